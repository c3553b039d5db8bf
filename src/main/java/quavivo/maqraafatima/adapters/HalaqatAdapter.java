/*
 * ListView adapter that shows each HalaqaClass's name and level in a row. View lookups are cached
 * in a holder stored as the row's tag, so reused rows skip findViewById.
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import quavivo.maqraafatima.R;
import quavivo.maqraafatima.models.HalaqaClass;

public class HalaqatAdapter extends ArrayAdapter<HalaqaClass> {
    public static int adapterLayout= R.layout.teacher_halaqat_list_item;

    Context mContext;
    ArrayList<HalaqaClass> items;

    public HalaqatAdapter(Context context, ArrayList<HalaqaClass> items) {
        super(context, adapterLayout, items);

        mContext=context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null)
        {
            // attachToRoot false lets the ListView add the row itself while the parent still
            // supplies the layout parameters.
            convertView = LayoutInflater.from(mContext).inflate(adapterLayout, parent, false);

            holder = new ViewHolder();

            holder.tvName=(TextView) convertView.findViewById(R.id.nameTextView);
            holder.tvLevel=(TextView) convertView.findViewById(R.id.levelTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both texts are set on every bind, so a recycled row never keeps the values of the item
        // it showed before.
        HalaqaClass hc = items.get(position);
        holder.tvName.setText(hc.getHname());
        holder.tvLevel.setText(hc.getHlevel());

        return convertView;
    }
    class ViewHolder{
        TextView tvName,tvLevel;
    }

}
