/*
 * Shows one zoomable help image on how to link a doctor, under a titled top bar whose back button
 * closes the screen; the base activity gets the layout from getLayoutId and the setup hooks fill
 * in views, image and listeners.
 */
package com.norvorix.ecg4gheart.app.mine.doctor;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.github.chrisbanes.photoview.PhotoView;
import com.qmuiteam.qmui.widget.QMUITopBar;

public class DoctorDescActivity extends BaseActivity {

    private QMUITopBar topBar;
    private PhotoView photoView;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        photoView = findView(R.id.photoView);
        topBar.setTitle("如何关联医生");
    }

    @Override
    protected void initData() {
        photoView.setImageResource(R.mipmap.icon_doctor_bind_desc);
        // Opens the image already zoomed to 1.3 times, with animation, instead of fitted to the
        // view.
        photoView.setScale(1.3f,true);
    }

    @Override
    protected void initListener() {

        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back)
                .setOnClickListener(v -> finish());

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doctor_desc;
    }

}
