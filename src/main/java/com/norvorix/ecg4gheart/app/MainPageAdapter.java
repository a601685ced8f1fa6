/*
 * Supplies the four main tabs to a pager. Each fragment is built on first request and the same
 * instance is handed back afterwards, while the page count comes from the constructor rather than
 * from the number of cases.
 */
package com.norvorix.ecg4gheart.app;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.norvorix.ecg4gheart.app.device.DeviceFragment;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.monitor.MonitorFragment;
import com.norvorix.ecg4gheart.app.report.ReportFragment;

public class MainPageAdapter extends FragmentStatePagerAdapter {
    /**
     * Number of pages reported to the pager; positions 0 to 3 have fragments, so a count of 4
     * covers every case.
     */
    private int count;

    private MonitorFragment monitorFragment;
    private DeviceFragment deviceFragment;
    private ReportFragment reportFragment;
    private MineFragment mineFragment;

    public MainPageAdapter(int count, FragmentManager fragmentManager) {
        super(fragmentManager);
        this.count = count;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                if (null == monitorFragment)
                    monitorFragment = new MonitorFragment();
                return monitorFragment;
            case 1:
                if (null == deviceFragment)
                    deviceFragment = new DeviceFragment();
                return deviceFragment;
            case 2:
                if (null == reportFragment)
                    reportFragment = new ReportFragment();
                return reportFragment;
            case 3:
                if (null == mineFragment)
                    mineFragment = new MineFragment();
                return mineFragment;

            default:
                break;
        }
        // Any position other than 0 to 3 lands here and yields null, so with a count of 5 the
        // pager would receive null for position 4.
        return null;
    }

    @Override
    public int getCount() {
        return count;
    }

}
