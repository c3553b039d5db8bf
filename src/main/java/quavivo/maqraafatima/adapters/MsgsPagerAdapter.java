/*
 * Gives a ViewPager two message tabs. Position 1 builds the inbox fragment and every other
 * position the sent fragment, while titles come from items at the same index, so the array order
 * must match the getItem branches.
 */
package quavivo.maqraafatima.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import quavivo.maqraafatima.fragments.InboxFragment;
import quavivo.maqraafatima.fragments.SentFragment;

public class MsgsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * getCount is this array's length, so adding a title would add a page that getItem fills with
     * the sent fragment.
     */
    String[] items={"صندوق الصادر","صندوق الوارد"};
    public MsgsPagerAdapter(FragmentManager fm){
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if(position==1)
            return InboxFragment.newInstance("","");
        else
            return SentFragment.newInstance("","");
    }
    public CharSequence getPageTitle(int position){
        return items[position];
    }
    @Override
    public int getCount() {
        return items.length;
    }
}
