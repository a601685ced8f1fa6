/*
 * Empty adapter for MyTabLayout.OnTabSelectedListener, so a subclass overrides just the tab events
 * it needs; all three callbacks do nothing.
 */
package com.norvorix.ecg4gheart.listener;

import com.norvorix.ecg4gheart.view.MyTabLayout;

public class MyTabSelectedListener implements MyTabLayout.OnTabSelectedListener {
    @Override
    public void onTabSelected(MyTabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(MyTabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(MyTabLayout.Tab tab) {

    }
}
