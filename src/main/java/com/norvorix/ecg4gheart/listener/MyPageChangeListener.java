/*
 * Empty adapter for ViewPager.OnPageChangeListener, so a subclass can override only the
 * page-change callbacks it needs instead of all three.
 */
package com.norvorix.ecg4gheart.listener;

import androidx.viewpager.widget.ViewPager;

public class MyPageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
