/*
 * Creates a fresh tab fragment each time the pager asks for a position, with the page count fixed
 * by the constructor.
 */
package sk.dorravio.vbtaxi.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import sk.dorravio.vbtaxi.fragments.OrderPanelTabDestinationsFragment;
import sk.dorravio.vbtaxi.fragments.OrderPanelTabDiscountsFragment;
import sk.dorravio.vbtaxi.fragments.OrderPanelTabParametersFragment;

/**
 * Order panel pages in the order its tabs are added: parameters, destinations, discounts.
 */
public class OrderPanelPagerAdapter extends FragmentStatePagerAdapter {

    private final int mNumOfTabs;

    public OrderPanelPagerAdapter(FragmentManager fm, int numOfTabs) {
        // With this behaviour only the page on screen reaches the resumed state; the other pages
        // stop at started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Position 0 and any position above 2 give the parameters tab, so a numOfTabs above 3
        // would repeat that page.
        switch (position) {
            case 1:
                return new OrderPanelTabDestinationsFragment();
            case 2:
                return new OrderPanelTabDiscountsFragment();
            default:
                return new OrderPanelTabParametersFragment();
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
