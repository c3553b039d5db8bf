/*
 * ListView adapter for message summaries: each row shows a name, subject, detail text and
 * formatted time. When the sender name is null the recipient name is shown instead. Times are
 * formatted by one SimpleDateFormat created per adapter, and rows reuse views through a tag
 * holder.
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import quavivo.maqraafatima.R;
import quavivo.maqraafatima.models.MsgClass;

public class MsgsAdapter extends ArrayAdapter<MsgClass> {
    public static int adapterLayout= R.layout.msgs_list_item;

    Context mContext;
    ArrayList<MsgClass> items;
    /**
     * Year-month-day followed by 24-hour hours and minutes; Locale.US keeps the digits Latin
     * whatever the device locale is.
     */
    SimpleDateFormat sdformat ;

    public MsgsAdapter(Context context, ArrayList<MsgClass> items) {
        super(context, adapterLayout, items);

        mContext=context;
        this.items = items;
        sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        // Views are inflated and looked up only for a new row; a recycled row brings its holder
        // back through getTag.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(adapterLayout, parent, false);

            holder = new ViewHolder();

            holder.tvName=(TextView) convertView.findViewById(R.id.nameTextView);
            holder.tvTime=(TextView) convertView.findViewById(R.id.timeTextView);
            holder.tvSubject=(TextView) convertView.findViewById(R.id.subjectTextView);
            holder.tvSummary=(TextView) convertView.findViewById(R.id.summaryTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MsgClass mc = items.get(position);
        // A null sender name picks the recipient name; if both are null the text is set to null,
        // which a TextView shows as empty.
        if(mc.getFromUserName()!=null) {
            holder.tvName.setText(mc.getFromUserName());
        }else{
            holder.tvName.setText(mc.getToUserName());
        }
        holder.tvSubject.setText(mc.getTitle());
        holder.tvSummary.setText(mc.getDetails());
        // When the date is null the time view is cleared, so a recycled row keeps no older
        // message's time.
        if(mc.getMsgDate()!=null) {
            String msgDate = sdformat.format(mc.getMsgDate());
            holder.tvTime.setText(msgDate);
        }else{
            holder.tvTime.setText("");
        }
        return convertView;
    }
    class ViewHolder{
        TextView tvName,tvTime,tvSubject,tvSummary;
    }

}
