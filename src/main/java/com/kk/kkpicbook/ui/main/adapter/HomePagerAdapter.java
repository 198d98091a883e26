/*
 * Builds four list pages for the home pager, passing each one a levelId from 1 to 4 in its
 * arguments. instantiateItem swaps each stored page for whatever the pager actually attaches,
 * which can be a page restored after a recreation. getFragment and refreshFragment then reach that
 * attached page, and refreshFragment asks it to reload its units.
 */
package com.kk.kkpicbook.ui.main.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.kk.kkpicbook.library.util.ResourceUtils;
import com.kk.kkpicbook.ui.main.HomeListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds four pages built up front; after a recreation the restored pages take their places.
 */
public class HomePagerAdapter extends FragmentPagerAdapter {
    private List<HomeListFragment> fragments = new ArrayList<>();
    
    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }
    
    public HomePagerAdapter(FragmentManager fm) {
        super(fm);
        int n = 4;
        // One page per grade level, level ids start at 1
        for (int i = 0; i < n; ++i) {
            HomeListFragment fragment = new HomeListFragment();
            Bundle data = new Bundle();
            data.putInt("levelId", i + 1);
            fragment.setArguments(data);
            fragments.add(fragment);
        }
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a recreation the pager hands back the page it restored, which replaces the built one.
        HomeListFragment fragment = (HomeListFragment) super.instantiateItem(container, position);
        // Keeping the attached instance here means refreshFragment reloads the page that is on
        // screen, not one that was never attached.
        fragments.set(position, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
       if (getFragment(position) == null) {
           return "";
       }
       // The key uses the 0-based position, so position 2 reads "home_grade_level_2"; out-of-range
       // positions get an empty title.
       return ResourceUtils.getStringByName("home_grade_level_" + position);
    }
    
    public HomeListFragment getFragment(int index) {
        return index >= 0 && index < fragments.size() ? fragments.get(index) : null;
    }
    
    /**
     * Out-of-range indexes and empty slots are ignored; otherwise the page reloads its unit list
     * through getUnitList.
     */
    public void refreshFragment(int index) {
        if (fragments == null || index < 0 || index >= fragments.size()) {
            return;
        }
        
        if (fragments.get(index) == null) {
            return;
        }
        
        fragments.get(index).getUnitList();
    }
}
