/*
 * Hosts the message tabs. A ViewPager is filled by MsgsPagerAdapter, and a TabLayout is linked to
 * it, under a fixed title in MainActivity. It makes no requests itself.
 */
package quavivo.maqraafatima.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import quavivo.maqraafatima.MainActivity;
import quavivo.maqraafatima.R;
import quavivo.maqraafatima.adapters.MsgsPagerAdapter;

public class MsgsFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    ViewPager vpPager;
    TabLayout tlTabs;

    public MsgsFragment() {}

    public static MsgsFragment newInstance(String param1, String param2) {
        MsgsFragment fragment = new MsgsFragment();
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
        View v = inflater.inflate(R.layout.fragment_msgs, container, false);
        ((MainActivity) getActivity()).setTitle("الرسائل");
        vpPager = (ViewPager) v.findViewById(R.id.msgsViewPager);
        tlTabs = (TabLayout) v.findViewById(R.id.msgsTabLayout);
        // The child fragment manager ties the pages to this fragment, so they are created and
        // destroyed along with it rather than with the activity.
        vpPager.setAdapter(new MsgsPagerAdapter(getChildFragmentManager()));
        // Called after the adapter is set, so TabLayout builds one tab per page from the adapter's
        // page titles and keeps tab and page selection in step.
        tlTabs.setupWithViewPager(vpPager);
        return v;
    }
}
