/*
 * Provides the two pages of the report detail screen: the critical summary at position 0 and the
 * detail page at 1. Both receive the same report model as their "data" argument. getItem builds
 * each fragment once. instantiateItem overwrites the cached fields with whatever the fragment
 * manager returns, so after a state restore the fields point at the live fragments. The share
 * button reads the detail page back through getItem(1).
 */
package com.norvorix.ecg4gheart.app.report.adapter;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvorix.ecg4gheart.app.report.detail.ReportCriticalFragment;
import com.norvorix.ecg4gheart.app.report.detail.ReportDetailFragment;
import com.norvorix.ecg4gheart.model.ReportModel;

public class ReportPagerAdapter extends FragmentPagerAdapter {

    private String userId;
    private ReportModel model;

    private ReportDetailFragment detailFragment;
    private ReportCriticalFragment criticalFragment;

    public ReportPagerAdapter(String userId, ReportModel model, FragmentManager fm) {
        super(fm);
        this.userId = userId;
        this.model = model;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (criticalFragment == null) {
                    criticalFragment = new ReportCriticalFragment();
                    Bundle bundle = new Bundle();
                    // The model travels as a Serializable under "data", the key the critical
                    // fragment reads.
                    bundle.putSerializable("data", model);
                    criticalFragment.setArguments(bundle);
                }
                return criticalFragment;
            case 1:
                if (detailFragment == null) {
                    detailFragment = new ReportDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", model);
                    detailFragment.setArguments(bundle);
                }
                return detailFragment;
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a restore the fragment manager hands back its own fragments, not getItem's.
        Object fragment = super.instantiateItem(container, position);
        // Any position other than 1 is cast to the critical fragment; only 0 and 1 occur because
        // getCount returns 2.
        if (position == 1) {
            detailFragment = (ReportDetailFragment) fragment;
        } else {
            criticalFragment = (ReportCriticalFragment) fragment;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Fixed at two pages, matching the two cases in getItem and the two radio buttons in the
        // activity.
        return 2;
    }
}
