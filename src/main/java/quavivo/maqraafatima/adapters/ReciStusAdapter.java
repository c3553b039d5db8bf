/*
 * ListView adapter listing students alongside one HalaqaClass passed in at construction. Tapping a
 * name starts TeacherReciActivity with the whole student under "USER" and the HalaqaClass under
 * "HALAQA". Tapping the schedule label starts StuScheduleActivity with getStudent_halqa() under
 * "USER_HALAQA_ID". Putting these objects in extras needs StudentClass and HalaqaClass to be
 * Serializable or Parcelable.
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
import quavivo.maqraafatima.StuScheduleActivity;
import quavivo.maqraafatima.TeacherReciActivity;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.StudentClass;

public class ReciStusAdapter extends ArrayAdapter<StudentClass> {
    public static int adapterLayout= R.layout.reci_stu_list_item;

    Context mContext;
    ArrayList<StudentClass> items;
    /**
     * Shared by every row; the same object is sent with every name tap.
     */
    HalaqaClass mHalaqa;

    public ReciStusAdapter(Context context, ArrayList<StudentClass> items, HalaqaClass halaqa) {
        super(context, adapterLayout, items);

        mContext=context;
        this.items = items;
        this.mHalaqa=halaqa;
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
            holder.tvSchedule=(TextView) convertView.findViewById(R.id.scheduleTextView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the anonymous listeners can capture this row's student.
        final StudentClass stu = items.get(position);
        holder.tvName.setText(stu.getFullname());
        // Listeners are replaced on each bind so a recycled row acts on its current student, not
        // on the one it was inflated for.
        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent =new Intent(mContext, TeacherReciActivity.class);
                intent.putExtra("USER",stu);
                intent.putExtra("HALAQA",mHalaqa);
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
        TextView tvName,tvSchedule;
    }

}
