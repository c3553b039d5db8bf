/*
 * ListView adapter for QueueStuClass entries. Each row shows the name and a microphone icon chosen
 * by isMice_mute(): the muted icon when it is true, the plain icon otherwise. Rows reuse their
 * views through a holder kept in the view's tag.
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import quavivo.maqraafatima.R;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.QueueStuClass;

public class StusConfAdapter extends ArrayAdapter<QueueStuClass> {
    /**
     * Layout passed to the superclass and inflated by getView.
     */
    public static int adapterLayout= R.layout.conf_stu_list_item2;

    Context mContext;
    ArrayList<QueueStuClass> items;
    HalaqaClass mHalaqa;

    public StusConfAdapter(Context context, ArrayList<QueueStuClass> items) {
        super(context, adapterLayout, items);

        mContext=context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its two views cached in the tag; a recycled row gets its
        // holder back from getTag.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(adapterLayout, parent, false);

            holder = new ViewHolder();

            holder.tvName=(TextView) convertView.findViewById(R.id.nameTextView);
            holder.imgMic=(ImageView) convertView.findViewById(R.id.micImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        QueueStuClass qsc = items.get(position);
        holder.tvName.setText(qsc.getFullname());
        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // The icon is set in both branches, so a recycled row never keeps the previous entry's
        // mute state.
        if(qsc.isMice_mute()){
            holder.imgMic.setImageResource(R.drawable.ic_mic_off_grey_500_24dp);
        }else{
            holder.imgMic.setImageResource(R.drawable.ic_mic_grey_500_24dp);
        }
        return convertView;
    }
    class ViewHolder{
        TextView tvName;
        ImageView imgMic;
    }

}
