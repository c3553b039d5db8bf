/*
 * Shows each HalaqaClass as a row with its name and either a status text or a countdown to its
 * scheduled start. getView parses the start and end strings as hour:minute and puts them on the
 * calendar date of the schedule day as Joda DateTimes. It then compares them with the current
 * time: at the start or inside the window the row shows a status text, before the start it runs a
 * MyCountDownTimer that fills the hour, minute and second views, and after the end it stays blank.
 * Each row's timer lives in its ViewHolder so that recycling can cancel it.
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;

import quavivo.maqraafatima.MyCountDownTimer;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.models.HalaqaClass;

import org.joda.time.DateTime;

public class TeacherMainListAdapter extends ArrayAdapter<HalaqaClass>{

    Context                     mContext;
    ArrayList<HalaqaClass> items;
    public static       int      adapterLayout = R.layout.teacher_main_list_item;

    public TeacherMainListAdapter(Context context, ArrayList<HalaqaClass> items) {
        super(context, adapterLayout, items);
        this.mContext = context;
        this.items = items;
    }

    /**
     * Instance fields overwritten on every getView call; they hold only the values of the row
     * bound most recently.
     */
    DateTime startDate,startHalaqaTime, endHalaqaTime;

    @Override public View getView(final int position, View convertView, ViewGroup parent) {

        View  row;
        final ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(adapterLayout, parent, false);
            holder = new ViewHolder();
            holder.tvName   = (TextView)row.findViewById(R.id.nameTextView);
            holder.tvStatus     = (TextView)row.findViewById(R.id.statusTextView);

            holder.tvHours = (TextView)row.findViewById(R.id.hourTextView);
            holder.tvMinutes = (TextView)row.findViewById(R.id.minuteTextView);
            holder.tvSeconds   = (TextView)row.findViewById(R.id.secondsTextView);

            row.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            row = convertView;
        }

       final HalaqaClass hc = items.get(position);

        holder.tvName.setText(hc.getHname());


        Log.d("Sch_start", hc.getSch_strat());
        // Start hour
        StringTokenizer stStart = new StringTokenizer(hc.getSch_strat(), ":");
        int startHour     = Integer.valueOf(stStart.nextToken());
        int startMin = Integer.valueOf(stStart.nextToken());
        Log.d("Hour:Minute", startHour+":"+startMin);


        // End hour
        StringTokenizer stEnd = new StringTokenizer(hc.getSch_end(), ":");
        int endHour = Integer.valueOf(stEnd.nextToken());
        int endMin = Integer.valueOf(stEnd.nextToken());
        Log.d("Hour:Minute", endHour+":"+endMin);

        Calendar cal = Calendar.getInstance();
        cal.setTime(hc.getSch_day());

        startDate = DateTime.now();
        // Calendar months run 0 to 11 and Joda months run 1 to 12, hence the +1; March is 2 in
        // Calendar and 3 here. Hour and minute come from the parsed strings, and seconds are zero.
        startHalaqaTime = new DateTime(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH)+1, cal.get(Calendar.DAY_OF_MONTH),
                startHour, startMin);
        endHalaqaTime = new DateTime(cal.get(Calendar.YEAR),
                (cal.get(Calendar.MONTH)+1), cal.get(Calendar.DAY_OF_MONTH),
                endHour, endMin);

        // A recycled row stops the previous item's countdown and drops its text; an ended halaqa
        // keeps this blank status and 00:00:00.
        if (holder.cdt != null)
            holder.cdt.cancel();
        holder.tvStatus.setText("");
        holder.tvHours.setText("00");
        holder.tvMinutes.setText("00");
        holder.tvSeconds.setText("00");

        // Needs an exact match to the millisecond; the next branch covers times strictly between
        // start and end and shows the same text.
        if (startDate.isEqual(startHalaqaTime)) {
            holder.tvStatus.setText("لقد حان موعد التسميع");

        } else if (startDate.isAfter(startHalaqaTime) && startDate.isBefore(endHalaqaTime)) {
            holder.tvStatus.setText("لقد حان موعد التسميع");


        } else if (startHalaqaTime.isAfter(startDate)) {
            // Counts down the milliseconds left until the start, ticking every 1000 ms; for
            // example 90 minutes gives 5400000 ms. The timer is kept in the holder so the next
            // bind of this row view can cancel it.
            holder.cdt = new MyCountDownTimer(startHalaqaTime.getMillis() - startDate.getMillis(),1000, startDate, startHalaqaTime,
                    holder.tvHours, holder.tvMinutes, holder.tvSeconds, holder.tvStatus)
                    .start();

        }


        return row;
    }

    class ViewHolder {

        TextView tvName, tvStatus, tvHours, tvMinutes, tvSeconds;

        CountDownTimer cdt;
    }


}
