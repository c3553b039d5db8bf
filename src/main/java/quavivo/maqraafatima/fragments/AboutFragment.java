/*
 * Shows the fixed about text from a string resource and sets MainActivity's title to a fixed
 * label. It makes no requests and keeps no state beyond its arguments.
 */
package quavivo.maqraafatima.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import quavivo.maqraafatima.MainActivity;
import quavivo.maqraafatima.R;

public class AboutFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public AboutFragment() {}

    /**
     * The strings go into the arguments bundle, so they are restored when the system recreates the
     * fragment.
     */
    public static AboutFragment newInstance(String param1, String param2) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity, because the title is set through a cast to it; any other
        // host throws a ClassCastException.
        View v = inflater.inflate(R.layout.fragment_about, container, false);
        ((MainActivity) getActivity()).setTitle("عن المقرأة");
        ((TextView) v.findViewById(R.id.aboutTextView)).setText(getString(R.string.about_text));
        return v;
    }
}
