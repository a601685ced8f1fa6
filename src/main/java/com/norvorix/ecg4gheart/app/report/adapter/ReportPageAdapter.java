/*
 * Serves up to three report tabs to a pager from a fixed map of positions: 0 is EcgReportFragment,
 * 1 is EcgDataFragment and 2 is EcgFileFragment. Each fragment is created on its first request and
 * cached in a field, so later getItem calls for the same position return the same instance. The
 * page count comes from the constructor, and any position outside 0 to 2 yields null.
 */
package com.norvorix.ecg4gheart.app.report.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvorix.ecg4gheart.app.report.EcgDataFragment;
import com.norvorix.ecg4gheart.app.report.EcgFileFragment;
import com.norvorix.ecg4gheart.app.report.EcgReportFragment;

public class ReportPageAdapter extends FragmentStatePagerAdapter {

    /**
     * The pager asks only for positions below this count.
     */
    private int count;
    private EcgReportFragment reportFragment;
    private EcgFileFragment fileFragment;
    private EcgDataFragment dataFragment;

    public ReportPageAdapter(int count, FragmentManager fm) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (reportFragment == null) {
                    reportFragment = new EcgReportFragment();
                }
                return reportFragment;
            case 1:
                if (dataFragment == null) {
                    dataFragment = new EcgDataFragment();
                }
                return dataFragment;
            case 2:
                if (fileFragment == null) {
                    fileFragment = new EcgFileFragment();
                }
                return fileFragment;
            default: return null;
        }
    }

    @Override
    public int getCount() {
        return count;
    }
}
