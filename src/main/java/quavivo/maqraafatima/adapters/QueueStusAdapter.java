/*
 * ListView adapter for a queue of students, showing each one's name and exam status. The status is
 * drawn in the accent colour when it equals either of two literal strings, and in the primary
 * colour otherwise. Rows reuse cached views through a tag holder.
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import quavivo.maqraafatima.R;
import quavivo.maqraafatima.models.QueueStuClass;

public class QueueStusAdapter extends ArrayAdapter<QueueStuClass> {
    public static int adapterLayout= R.layout.queue_stu_list_item;

    Context mContext;
    ArrayList<QueueStuClass> items;

    public QueueStusAdapter(Context context, ArrayList<QueueStuClass> items) {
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
            convertView = LayoutInflater.from(mContext).inflate(adapterLayout, parent, false);

            holder = new ViewHolder();

            holder.tvName=(TextView) convertView.findViewById(R.id.nameTextView);
            holder.tvStatus=(TextView) convertView.findViewById(R.id.statusTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        QueueStuClass qsc = items.get(position);
        holder.tvName.setText(qsc.getFullname());
        // setText tolerates null, but the comparison below calls equals on getExam_status(), so a
        // null status throws NullPointerException.
        holder.tvStatus.setText(qsc.getExam_status());
        holder.tvStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));

        // Two distinct literal strings count as the same status; a status equal to neither gets
        // the primary colour. Setting the colour in both branches keeps a recycled row from
        // keeping the accent colour.
        if(qsc.getExam_status().equals("يسمع الأن") || qsc.getExam_status().equals("يسمع الآن") ) {
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        }else{
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
        }


        return convertView;
    }
    class ViewHolder{
        TextView tvName,tvStatus;
    }

}
