/*
 * Shows a countdown screen. A duration in seconds from the intent extra "time" is shown as
 * HH:MM:SS, a DownTimer ticks it down once a second, and the activity closes itself when the timer
 * finishes. The title bar's back action and tv3 both close it early, and rl1 opens Kefu1Activity.
 * onCreate must set time before initTimeCount runs, because the timer's total is read from that
 * field.
 */
package com.norvorix.ecg.doc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvorix.ecg.Kefu1Activity;
import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.util.DownTimer;

public class WeiJiedu extends BaseBusinessActivity {


    private TextView tvV,tv3;

    private DownTimer countDownTimer;

    /**
     * Remaining duration in milliseconds. A missing extra leaves it at 0.
     */
    private long time=0;

    private RelativeLayout rl1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xy1);
        mCustomTitlebar.setTilte("购买反馈");
        mCustomTitlebar.setTitleBarDefaultStyle();
        mCustomTitlebar.setLeftListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvV = (TextView) findViewById(R.id.tvV);
        rl1 = (RelativeLayout) findViewById(R.id.rl1);
        tv3 = (TextView) findViewById(R.id.tv3);


        rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WeiJiedu.this, Kefu1Activity.class);
                startActivity(intent);
            }
        });


        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // the extra is in seconds
        time=getIntent().getLongExtra("time",0)*1000;
        // Drawn once before the timer starts so a value shows immediately. Hours are not wrapped,
        // while minutes and seconds are taken mod 60. For example, 3725 s shows 01:02:05, 90000 s
        // shows 25:00:00, and 0 shows 00:00:00.
        tvV.setText(String.format("%02d",time/1000/60/60)+":"+String.format("%02d",time/1000/60%60)+":"+String.format("%02d",time/1000%60));
        initTimeCount();

    }
    /**
     * Counts down the full time in 1000 ms steps. Each tick reformats remainTime exactly as
     * onCreate does, and onFinish closes the activity.
     */
    private void initTimeCount() {
        countDownTimer = new DownTimer();
        countDownTimer.setTotalTime(time);
        countDownTimer.setIntervalTime(1000);
        countDownTimer.setTimerLiener(new DownTimer.TimeListener() {
            @Override
            public void onInterval(long remainTime) {
                tvV.setText(String.format("%02d",remainTime/1000/60/60)+":"+String.format("%02d",remainTime/1000/60%60)+":"+String.format("%02d",remainTime/1000%60));
            }

            @Override
            public void onFinish() {
                finish();
            }
        });
        countDownTimer.start();
    }


    @Override
    protected boolean isShowTitleBar() {
        return true;
    }

}
