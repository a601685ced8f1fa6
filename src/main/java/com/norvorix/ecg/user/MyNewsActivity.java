/*
 * Message-center entry screen with two rows, each opening NewsListActivity for one message
 * category. A tap passes a title for the list screen's heading and a type code that
 * NewsListActivity forwards to its news request: "4" with the ECG report messages title and "1"
 * with the system messages title.
 */
package com.norvorix.ecg.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.jaeger.library.StatusBarUtil;

public class MyNewsActivity extends BaseBusinessActivity {

    private RelativeLayout rl1,rl2;
    private TextView tv1,tv2,tv3,tv4;

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this, 0);
    }
    @Override
    protected boolean isShowTitleBar() {
        return true;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before the findViewById calls below, or those lookups return
        // null.
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_my_news);
        // The title-bar back action closes only this screen.
        setTitleBar("我的消息", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // Paints the status bar opaque in the primary color, matching the title bar styled on the
        // next line.
        StatusBarUtil.setColorNoTranslucent(this, getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();

        rl1 = findViewById(R.id.rl1);
        tv1 = findViewById(R.id.tv1);
        tv2 = findViewById(R.id.tv2);
        rl2 = findViewById(R.id.rl2);
        tv3 = findViewById(R.id.tv3);
        tv4 = findViewById(R.id.tv4);

        rl1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type extra selects the category that NewsListActivity requests, and the
                // title becomes that screen's heading.
                Intent intent3=new Intent(MyNewsActivity.this,NewsListActivity.class);
                intent3.putExtra("title", "心电报告消息");
                intent3.putExtra("type", "4");
                startActivity(intent3);
            }
        });
        rl2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent3=new Intent(MyNewsActivity.this,NewsListActivity.class);
                intent3.putExtra("title", "系统消息");
                intent3.putExtra("type","1");
                startActivity(intent3);
            }
        });
    }
}
