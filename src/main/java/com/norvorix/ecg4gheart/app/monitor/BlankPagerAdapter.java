/*
 * Feeds a ViewPager from a list of fragments held by reference, so the pager follows edits to that
 * list. When the fragment the superclass returns differs from the listed one, the listed one is
 * swapped in. Pages no longer listed are reported as gone and then removed directly through the
 * same FragmentManager.
 */
package com.norvorix.ecg4gheart.app.monitor;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class BlankPagerAdapter extends FragmentStatePagerAdapter {
    private FragmentManager fm;
    private List<Fragment> data;

    public BlankPagerAdapter(FragmentManager fm, List<Fragment> data) {
        super(fm);
        this.fm = fm;
        this.data = data;
    }

    @Override
    public Fragment getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager is given no pages.
        return data == null ? 0 : data.size();
    }

    /**
     * 判断data里面对应position的fragment是不是已经加载，如果没有，重新加载。
     */

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        //从一组Fragment中，根据position取出一个fragment对象
        Fragment targetFragment = data.get(position);

        // The superclass may hand back a fragment restored from saved state or made earlier for
        // this position. If that is not the listed object, the listed one is added to the
        // container and committed at once before being returned.
        if (fragment == targetFragment) {
            return fragment;
        } else {
            fm.beginTransaction().add(container.getId(), targetFragment).commitNowAllowingStateLoss();
            return targetFragment;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        if (object instanceof Fragment) {
            Fragment fragment = (Fragment) object;
            // POSITION_NONE makes the pager destroy this page after notifyDataSetChanged. A
            // fragment that is still listed and added keeps its list index.
            if (!fragment.isAdded() || !data.contains(fragment)) {
                return POSITION_NONE;
            }
        }

        return data.indexOf(object);
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Listed fragments go through the superclass, which keeps their saved state; unlisted ones
        // are removed outright with an immediate commit.
        if (data.contains(fragment)) {
            super.destroyItem(container, position, object);
        } else {
            fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }
}
