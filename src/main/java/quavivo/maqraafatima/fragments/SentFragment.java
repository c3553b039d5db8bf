/*
 * Reuses InboxFragment as it is. The constructor sets the inherited box name, type, layout and
 * list id, so they are in place before any lifecycle method runs, including when the framework
 * recreates the fragment through this constructor.
 */
package quavivo.maqraafatima.fragments;

import android.os.Bundle;

import quavivo.maqraafatima.R;

/**
 * The sent box: InboxFragment's list over api/message/sent, whose messages open as sent.
 */
public class SentFragment extends InboxFragment {

    public SentFragment() {
        mBox = "sent";
        mType = 1;
        mLayout = R.layout.fragment_sent;
        mListId = R.id.sentListView;
    }

    public static SentFragment newInstance(String param1, String param2) {
        SentFragment fragment = new SentFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }
}
