/*
 * Supplies a ViewPager with a plain list of fragments. Callers add pages with addFragment before
 * the pager reads them, and each page position maps straight to a list index.
 */
package es.talvera.android.oneclick.activity.wifitools.medidorinterf.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter with one page per added fragment, in the order they were added.
 */
public class MedidorInterf4V2FragmentAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<Fragment>();

    public MedidorInterf4V2FragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0..getCount()-1 throws IndexOutOfBoundsException from the list.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
