/*
 * Opens a scanner for QR codes and returns the decoded text to the calling activity as the "mac"
 * extra with RESULT_OK, finishing as soon as one code is read. The bar title defaults to the
 * bind-device string and is replaced by a "title" extra when the caller supplies one. The back
 * button and the step view close the screen without setting a result.
 */
package com.norvorix.ecg4gheart.ble;

import android.content.Intent;
import android.graphics.Bitmap;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.mylhyl.zxing.scanner.OnScannerCompletionListener;
import com.mylhyl.zxing.scanner.ScannerOptions;
import com.mylhyl.zxing.scanner.ScannerView;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * 二维码扫描
 */

public class QRScannerActivity extends BaseActivity implements OnScannerCompletionListener {
    private ScannerView mScannerView;
    private QMUITopBar topBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qr_scanner_view;
    }

    @Override
    protected void initView() {
        mScannerView = (ScannerView) findView(R.id.scannerView);
        topBar = (QMUITopBar) findView(R.id.topBar);
        topBar.setTitle(getString(R.string.bind_device));
    }

    @Override
    protected void initData() {
        // topBar must already be assigned by initView, so this relies on initView running before
        // initData.
        if (getIntent().hasExtra("title")) {
            String title = getIntent().getStringExtra("title");
            topBar.setTitle(title);
        }

        // Only QR codes are decoded. The frame corners, frame border and laser line all use the
        // cyan colour, and no tip text is shown.
        ScannerOptions.Builder builder = new ScannerOptions.Builder();
        ScannerOptions options = builder
                .setScanMode(BarcodeFormat.QR_CODE) //扫描类型
                .setFrameCornerColor(getResources().getColor(R.color.cyan)) //设置取景框边角颜色
                .setFrameStrokeColor(getResources().getColor(R.color.cyan)) //设置取景框线条(边框)颜色
                .setLaserLineColor(getResources().getColor(R.color.cyan)) //设置扫描线颜色
                .setTipText("")                                  //设置提示文字
                .setFrameCornerInside(true)                               //设置取景框四角向内
                .build();
        mScannerView.setScannerOptions(options);
    }

    @Override
    protected void initListener() {
        mScannerView.setOnScannerCompletionListener(this);
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> finish());
        findView(R.id.step).setOnClickListener(view -> finish());
    }

    @Override
    public void onScannerCompletion(Result rawResult, ParsedResult parsedResult, Bitmap barcode) {
        // The raw decoded text is returned unchanged under the "mac" key, with no check of its
        // format.
        Intent result = new Intent();
        result.putExtra("mac", rawResult.getText());
        //RESULT_OK表示返回成功
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    protected void onResume() {
        // The scanner view is resumed and paused together with the activity, ahead of the
        // superclass calls.
        mScannerView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mScannerView.onPause();
        super.onPause();
    }
}
