/*
 * RecyclerView adapter that draws a conversation, one message per row. Each row holds two
 * alternative layouts, and onBindViewHolder compares the message's sender ID with the current user
 * held in AppZone to choose which one is visible. The current user's messages go in the "recv"
 * layout with that user's initial as icon; all others go in the "send" layout with the first
 * character of toName. The list is kept by reference, so getItemCount follows whatever the caller
 * adds to it.
 */
package quavivo.maqraafatima.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import quavivo.maqraafatima.AppZone;
import quavivo.maqraafatima.MyRequestQueue;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.models.ChatMsgClass;

public class ChatMsgsAdapter extends RecyclerView.Adapter<ChatMsgsAdapter.MyViewHolder> {

    /**
     * Pattern for zone-less timestamps; Locale.US keeps the digits and field names fixed whatever
     * the device locale is.
     */
    private final SimpleDateFormat sdf;
    Context mContext;
    ArrayList<ChatMsgClass> items;
    ImageLoader imgLoader;
    /**
     * Name of the other party; its first character is the icon for every message not sent by the
     * current user, so it must not be empty.
     */
    String mToName;

    private OnItemClickListener listener=null;

    public ChatMsgsAdapter(Context context, ArrayList<ChatMsgClass> items, String toName)
    {
        this.items=items;
        imgLoader= MyRequestQueue.getInstance(context).getImageLoader();
        mContext=context;
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        mToName=toName;
    }
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chat_msgs_list_item,parent,false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        final ChatMsgClass cmc=items.get(position);

        // Messages sent by the current user are shown in the "recv" layout
        if(AppZone.mCurrentUser.getUser_id().equals(cmc.getFromUserID())) {
            // Both visibilities are set on every bind because holders are recycled; a holder last
            // used for the other side would otherwise show both layouts.
            holder.lRecv.setVisibility(View.VISIBLE);
            holder.lSend.setVisibility(View.GONE);

            // The icon is the first character of the full name, so an empty name throws
            // StringIndexOutOfBoundsException here.
            holder.tvRecvIcon.setText(""+ AppZone.mCurrentUser.getFullname().charAt(0));
            holder.tvRecvMsg.setText(cmc.getMessage());
        }else {
            holder.lRecv.setVisibility(View.GONE);
            holder.lSend.setVisibility(View.VISIBLE);

            holder.tvSenderIcon.setText(""+mToName.charAt(0));
            holder.tvSendMsg.setText(cmc.getMessage());
        }

    }

    /**
     * Goes through a Calendar only to get epoch milliseconds, then lets DateUtils compare them
     * with the current clock; SECOND_IN_MILLIS is the smallest unit reported and
     * FORMAT_ABBREV_RELATIVE shortens the unit words.
     */
    public CharSequence getRelativeTime(Date dateTime){
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(dateTime);

        return DateUtils.getRelativeTimeSpanString(
                cal.getTimeInMillis(),
                System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Stores the callback in listener; a later call replaces the earlier one.
     */
    public void setOnItemClickListener(final OnItemClickListener listener) {
        this.listener=listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Caches the lookups for both layouts of a row, so binding only toggles visibility and sets
     * text.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView tvSenderIcon,tvRecvIcon,tvSendMsg,tvSendDate,tvRecvMsg,tvRecvDate;
        LinearLayout lSend,lRecv;

        public MyViewHolder(View itemView) {
            super(itemView);

            lRecv=(LinearLayout) itemView.findViewById(R.id.recvLayout);
            lSend=(LinearLayout) itemView.findViewById(R.id.sendLayout);

            tvSenderIcon=(TextView) itemView.findViewById(R.id.senderIconTextView);
            tvRecvIcon=(TextView) itemView.findViewById(R.id.recvIconTextView);

            tvSendMsg=(TextView) itemView.findViewById(R.id.sendMsgTextView);
            tvSendDate=(TextView) itemView.findViewById(R.id.sendDateTextView);

            tvRecvMsg=(TextView) itemView.findViewById(R.id.recvMsgTextView);
            tvRecvDate=(TextView) itemView.findViewById(R.id.recvDateTextView);

        }
    }
}
