/*
 * Binds a list of QueueStuClass entries to rows, each with a name, a chat button and a mic button,
 * for the one HalaqaClass given at construction. Tapping the name opens TeacherReciActivity for
 * that student, with the halaqa and a FROM_CONF flag. Tapping chat opens ChatActivity addressed to
 * the student's user id. Tapping the mic flips the student's mute flag in place and reports the
 * position and the new state through the registered OnStuMuteClickListener. Rows are recycled
 * through a ViewHolder kept in the view tag, and every listener is set again on each bind so it
 * refers to the current position.
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import quavivo.maqraafatima.ChatActivity;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.TeacherReciActivity;
import quavivo.maqraafatima.models.HalaqaClass;
import quavivo.maqraafatima.models.QueueStuClass;
import quavivo.maqraafatima.models.StudentClass;

public class TeacherConfStusAdapter extends ArrayAdapter<QueueStuClass>{

    /**
     * Callback for the mic button; isMute is the student's mute flag after it has been toggled,
     * not the value it had before.
     */
    public interface OnStuMuteClickListener {
        void onMuteClick(int position, boolean isMute);
    }

    /**
     * Receives mic toggles; the mic handler calls it directly, so it needs to be set before a
     * row's mic button can be tapped.
     */
    private OnStuMuteClickListener listener = null;

    Context                     mContext;
    /**
     * The same list handed to ArrayAdapter, so a position here matches getItem(position); the
     * click handlers read from it by position.
     */
    ArrayList<QueueStuClass> items;
    HalaqaClass mHalaqa;
    /**
     * Static and public, and read both by the constructor and on every inflation in getView, so
     * changing it affects every instance.
     */
    public static             int      adapterLayout = R.layout.conf_stu_list_item;

    public TeacherConfStusAdapter(Context context, ArrayList<QueueStuClass> items, HalaqaClass halaqaClass) {
        super(context, adapterLayout, items);
        this.mContext = context;
        this.items = items;
        this.mHalaqa = halaqaClass;
    }

    public void setOnStuMuteClickListener(OnStuMuteClickListener listener) {
        this.listener = listener;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {

        View  row;
        ViewHolder holder;

        // Only new rows are inflated and have their child views looked up; recycled rows reuse the
        // holder from the tag, so findViewById runs once per row view.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(adapterLayout, parent, false);
            holder = new ViewHolder();
            holder.tvName   = (TextView)row.findViewById(R.id.nameTextView);
            holder.ibtnChat   = (ImageButton)row.findViewById(R.id.chatImageButton);
            holder.ibtnMic  = (ImageButton)row.findViewById(R.id.micImageButton);
            row.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            row = convertView;
        }

        // Final so the anonymous listeners below can capture this item.
        final QueueStuClass stu = items.get(position);

        holder.tvName.setText(stu.getFullname());
        // Listeners
        holder.tvName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, TeacherReciActivity.class);
                intent.putExtra("FROM_CONF", true);
                intent.putExtra("USER", new StudentClass(stu));
                intent.putExtra("HALAQA", mHalaqa);
                mContext.startActivity(intent);
            }
        });
        // Reads items.get(position) when clicked rather than stu, so if the list has changed since
        // binding it uses whatever item is now at that position.
        holder.ibtnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContext.startActivity(
                        new Intent(mContext, ChatActivity.class)
                        .putExtra("EXAM_ID",  items.get(position).getExam_id())
                        .putExtra("FULLNAME", items.get(position).getFullname())
                        .putExtra("TO_USER_ID",  items.get(position).getUser_id())
                        .putExtra("TO_USER_NAME", items.get(position).getFullname())
                        .putExtra("HALAQA", mHalaqa.getHname())
                );
            }
        });

        // Check Mic state
        if (stu.isMice_mute())
            holder.ibtnMic.setImageResource(R.drawable.ic_mic_off_grey_500_24dp);
        else
            holder.ibtnMic.setImageResource(R.drawable.ic_mic_grey_500_24dp);

        holder.ibtnMic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changes the model object itself, and the icon set above is not refreshed here;
                // it follows the new flag on the next bind, for example after
                // notifyDataSetChanged.
                stu.setMice_mute(!stu.isMice_mute());
                listener.onMuteClick(position, stu.isMice_mute());
            }
        });

        return row;
    }

    class ViewHolder {

        TextView tvName;
        ImageButton ibtnChat, ibtnMic;

    }

}
