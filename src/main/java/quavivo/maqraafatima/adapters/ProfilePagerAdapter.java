/*
 * Gives a two-page profile pager. Position 1 builds the profile info fragment and every other
 * position the password fragment, with tab titles read from items at the same index.
 */
package quavivo.maqraafatima.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import quavivo.maqraafatima.fragments.ProfileInfoFragment;
import quavivo.maqraafatima.fragments.ProfilePasswordFragment;

public class ProfilePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * getCount is this array's length, so a third entry would create a page that getItem also
     * fills with the password fragment.
     */
    String[] items={"تغيير كلمة المرور","البيانات الشخصية"};
    public ProfilePagerAdapter(FragmentManager fm){
        super(fm);
    }
    @Override
    public Fragment getItem(int position) {
        if(position==1)
            return ProfileInfoFragment.newInstance("","");
        else
            return ProfilePasswordFragment.newInstance("","");
    }

    @Override
    public int getCount() {
        return items.length;
    }
    public CharSequence getPageTitle(int position){
        return items[position];
    }
}
