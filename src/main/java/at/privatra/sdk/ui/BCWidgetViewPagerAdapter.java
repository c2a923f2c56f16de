/*
 * Serves pages from a caller-supplied list of fragments, which it keeps by reference, so the
 * list's order and size define the pages. After the list changes, notifyDataSetChanged rebuilds
 * every page.
 */
package at.privatra.sdk.ui;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 *
 * Custom adapter for the ViewPager
 *
 */
public class BCWidgetViewPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments;

    public BCWidgetViewPagerAdapter(FragmentManager fm, List<Fragment> list){
        super(fm);
        this.fragments = list;
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    // Returning POSITION_NONE makes the pager recreate every page when notifyDataSetChanged() is called
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }


    /**
     * Null gives the pager no adapter state to keep, so fragment states saved by
     * FragmentStatePagerAdapter are not kept.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }
}
