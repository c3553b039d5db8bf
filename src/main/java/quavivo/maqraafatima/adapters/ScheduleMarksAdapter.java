/*
 * ListView adapter for schedule records shown as cards. Each card shows a status line, a type
 * line, a from/to pair and a date; when getLid() is 2 it also shows a second pair and a second
 * mark. A details section stays collapsed until the card is tapped, and an absent record never
 * expands. Because rows are recycled, getView resets every visibility and colour it touches on
 * each bind.
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import quavivo.maqraafatima.R;
import quavivo.maqraafatima.models.ScheduleMarkClass;

public class ScheduleMarksAdapter extends ArrayAdapter<ScheduleMarkClass> {
    public static int adapterLayout= R.layout.schedule_marks_list_item;

    Context mContext;
    ArrayList<ScheduleMarkClass> items;
    /**
     * Formats the day as yyyy/MM/dd in Locale.US; getDay() must return a value that
     * SimpleDateFormat can format.
     */
    SimpleDateFormat sdf;

    public ScheduleMarksAdapter(Context context, ArrayList<ScheduleMarkClass> items) {
        super(context, adapterLayout, items);

        mContext=context;
        this.items = items;
        sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;

        if(convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(adapterLayout, parent, false);

            holder = new ViewHolder();

            holder.cvRow=(CardView) convertView.findViewById(R.id.cardView);
            holder.tvStatus=(TextView) convertView.findViewById(R.id.statusTextView);
            holder.tvRevMark=(TextView) convertView.findViewById(R.id.revMarkTextView);
            holder.tvType=(TextView) convertView.findViewById(R.id.typeTextView);
            holder.tvFrom=(TextView) convertView.findViewById(R.id.fromTextView);
            holder.tvTo=(TextView) convertView.findViewById(R.id.toTextView);
            holder.tvRevFrom=(TextView) convertView.findViewById(R.id.revToTextView);
            holder.tvRevTo=(TextView) convertView.findViewById(R.id.revFromTextView);
            holder.tvDate=(TextView) convertView.findViewById(R.id.dateTextView);
            holder.lDetails=(LinearLayout) convertView.findViewById(R.id.detailsLayout);
            holder.lRev=(LinearLayout) convertView.findViewById(R.id.revLayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final ScheduleMarkClass smc = items.get(position);

        // Collapses the details on every bind, so a recycled card that was expanded for another
        // record starts closed.
        holder.lDetails.setVisibility(View.GONE);
        // An absent session ("غائب") shows the status text and date in the accent colour and cannot
        // expand; any other shows its date in the card's plain text colour, that of the type line.
        if(!smc.getAttend().equals("غائب")) {
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorPrimary));
            // Copies the type line's colour list rather than a fixed colour, which undoes the
            // accent colour a recycled absent row may have left.
            holder.tvDate.setTextColor(holder.tvType.getTextColors());
            // The mark is concatenated into the label, so a null mark shows as the text "null".
            holder.tvStatus.setText("درجة الحفظ : " + smc.getMark());
        }else{
            holder.tvStatus.setText(smc.getAttend());
            holder.tvStatus.setTextColor(ContextCompat.getColor(mContext,R.color.colorAccent));
            holder.tvDate.setTextColor(ContextCompat.getColor(mContext, R.color.colorAccent));
        }
        // 2 is the only getLid() value that shows the second mark and its section; any other hides
        // both, so recycled rows lose them too.
        if(smc.getLid()==2){
            holder.lRev.setVisibility(View.VISIBLE);
            holder.tvRevMark.setVisibility(View.VISIBLE);
            holder.tvRevMark.setText("درجة المراجعة : "+smc.getMark_rev());
        }else {
            holder.tvRevMark.setVisibility(View.GONE);
            holder.lRev.setVisibility(View.GONE);
        }
        holder.tvFrom.setText(smc.getFaya());
        holder.tvTo.setText(smc.getToaya());
        // The second pair's texts are set even when lRev is hidden.
        holder.tvRevFrom.setText(smc.getFaya_rev());
        holder.tvRevTo.setText(smc.getToaya_rev());
        holder.tvType.setText("نوع التلاوة : "+smc.getType());
        holder.tvDate.setText(sdf.format(smc.getDay()));



        // The final copy lets the listener reach this row's details; the listener is replaced on
        // each bind, so it always reads the current record.
        final ViewHolder holderRef=holder;
        holder.cvRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The absence check is repeated at tap time, so an absent card never expands; for
                // any other card each tap flips details between VISIBLE and GONE.
                if(!smc.getAttend().equals("غائب")) {
                    holderRef.lDetails.setVisibility(holderRef.lDetails.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            }
        });

        return convertView;
    }
    class ViewHolder{
        CardView cvRow;
        TextView tvStatus,tvRevMark,tvType,tvFrom,tvTo,tvDate,tvRevFrom,tvRevTo;
        LinearLayout lDetails,lRev;
    }

}
