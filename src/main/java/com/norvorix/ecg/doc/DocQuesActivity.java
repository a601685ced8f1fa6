/*
 * Shows a single fixed help image inside a zoomable PhotoView, below a title bar whose back action
 * closes the screen.
 */
package com.norvorix.ecg.doc;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.report.adapter.DocListAdapter;
import com.norvorix.ecg.report.model.AllReportBeanV1;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jaeger.library.StatusBarUtil;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class DocQuesActivity extends BaseBusinessActivity {
    private ListView listView;
    private LinearLayout ll;
    private RelativeLayout rlAge;
    private RelativeLayout rlSex;
    private TextView tv;
    private PhotoView photoview;
    private TextView sc;
    private SimpleDraweeView photo;
    private TextView name;
    private TextView name1;
    private TextView name2;
    private TextView name3;
    private TextView noReport;
    DocListAdapter reportAdapter;
    private List<AllReportBeanV1.ItemsBean> mDatas = new ArrayList<>();
    /**
     * Sets a fully translucent status bar, which onCreate then recolours with colorPrimary.
     */
    @Override
    protected void setStatusBar() {
        StatusBarUtil.setTranslucent(this,0);
    }

    @Override
    protected boolean isShowTitleBar() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pans rather than resizes the window when a soft keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_more111);
        // The title text is hard-coded here instead of coming from string resources.
        setTitleBar("如何关联医生", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.finish();
            }
        });
        mCustomTitlebar.setLineGone();
        StatusBarUtil.setColorNoTranslucent(this, getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();
        photoview=(PhotoView)findViewById(R.id.photoview);
        // The image is set once from a drawable, and PhotoView supplies the pinch and double-tap
        // zoom.
        photoview.setImageResource(R.drawable.tttq);
    }
}
