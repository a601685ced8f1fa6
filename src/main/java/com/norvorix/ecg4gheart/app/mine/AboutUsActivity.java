/*
 * Shows the about page with a top bar, a logo and a record-number label. Tapping the label opens
 * the web view screen on a filing lookup site. In debug builds, tapping the logo eleven times
 * within 2.5 seconds opens the debug mode screen.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.web.WebViewActivity;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.util.MUITopBar;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class AboutUsActivity extends BaseActivity {

    private QMUITopBar topBar;
    private ImageView imageLogo;
    private TextView recordNumber;

    /**
     * Sliding window of the last COUNTS logo tap times, oldest at index 0; continuousClick shifts
     * it left and appends each new tap at the end.
     */
    long[] mHits = new long[COUNTS];
    static final long DURATION = 2500;
    static final int COUNTS = 11;

    @Override
    protected void initView() {
        topBar = findViewById(R.id.topBar);
        MUITopBar.init(this, topBar, getString(R.string.about_us), R.mipmap.icon_back, R.color.pageBackground);
        imageLogo = findView(R.id.imageLogo);
        recordNumber = findView(R.id.recordNumber);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about_us;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initListener() {
        imageLogo.setOnClickListener(v -> {
            if (BaseApp.isDebug) {
                continuousClick(COUNTS, DURATION);
            }
        });
        recordNumber.setOnClickListener(v -> {
            Intent intent = new Intent(AboutUsActivity.this, WebViewActivity.class);
            intent.putExtra("url", "https://beian.miit.gov.cn/");
            intent.putExtra("title", "备案查询");
            startActivity(intent);
        });
    }

    /**
     * Works on the COUNTS-long mHits window and the DURATION field. It fires when the oldest of
     * the last eleven taps is no older than DURATION: for taps at 0, 200, ..., 2000 ms, mHits[0]
     * is 0 and 0 >= 2000 - 2500 holds, so the debug screen opens.
     */
    private void continuousClick(int count, long time) {
        System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
        mHits[mHits.length -1] = SystemClock.uptimeMillis();
        if (mHits[0] >= (SystemClock.uptimeMillis() - DURATION)) {
            // A fresh array empties the window, so another full run of eleven taps is needed to
            // open the screen again.
            mHits = new long[COUNTS];
            Toast.makeText(this, "您已经入调试选项", Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, DebugModeActivity.class));
        }
    }

}
