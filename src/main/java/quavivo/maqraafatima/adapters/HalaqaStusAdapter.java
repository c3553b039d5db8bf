/*
 * ListView adapter for students: each row shows a student's name and two tappable labels that open
 * other screens. getView uses the convertView-plus-tag holder pattern, inflating and looking up
 * views only when no recycled row is given. The details label starts StuDetailsActivity with the
 * student's user ID under "USER_ID". The schedule label starts StuScheduleActivity with
 * getStudent_halqa() under "USER_HALAQA_ID".
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import quavivo.maqraafatima.R;
import quavivo.maqraafatima.StuDetailsActivity;
import quavivo.maqraafatima.StuScheduleActivity;
import quavivo.maqraafatima.models.StudentClass;

public class HalaqaStusAdapter extends ArrayAdapter<StudentClass> {
    /**
     * Row layout, used both by the superclass constructor and by the inflation in getView.
     */
    public static int adapterLayout= R.layout.halaqa_stu_list_item;

    Context mContext;
    ArrayList<StudentClass> items;

    public HalaqaStusAdapter(Context context, ArrayList<StudentClass> items) {
        super(context, adapterLayout, items);

        mContext=context;
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so views are inflated and their
        // lookups cached in the tag; otherwise the cached holder is reused.
        if(convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(adapterLayout, parent, false);

            holder = new ViewHolder();

            holder.tvName=(TextView) convertView.findViewById(R.id.nameTextView);
            holder.tvSchedule=(TextView) convertView.findViewById(R.id.scheduleTextView);
            holder.tvDetails=(TextView) convertView.findViewById(R.id.detailsTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final StudentClass stu = items.get(position);
        holder.tvName.setText(stu.getFullname());
        // Listeners are set on every call, not only at inflation, so a recycled row's taps act on
        // the student now at this position rather than the one it first showed.
        holder.tvDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(mContext, StuDetailsActivity.class);
                intent.putExtra("USER_ID",stu.getUser_id());
                mContext.startActivity(intent);
            }
        });

        holder.tvSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(mContext, StuScheduleActivity.class);
                intent.putExtra("USER_HALAQA_ID",stu.getStudent_halqa());
                mContext.startActivity(intent);
            }
        });



        return convertView;
    }
    class ViewHolder{
        TextView tvName,tvDetails,tvSchedule;
    }

}
