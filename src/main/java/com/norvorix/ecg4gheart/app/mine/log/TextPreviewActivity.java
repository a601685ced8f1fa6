/*
 * Shows a text file whose absolute path arrives as the "path" extra. The top bar shows the file
 * name, and the body shows the whole file decoded as UTF-8, or an error string if reading fails.
 */
package com.norvorix.ecg4gheart.app.mine.log;

import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 日志文件预览：extra path 为文件的绝对路径，显示文件的文本内容。
 */
public class TextPreviewActivity extends BaseActivity {

    private QMUITopBar topBar;
    private TextView textContent;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_text_preview;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        textContent = findView(R.id.textContent);
    }

    @Override
    protected void initData() {
        File file = new File(getIntent().getStringExtra("path"));
        topBar.setTitle(file.getName());
        try (FileInputStream in = new FileInputStream(file)) {
            // The buffer is sized from the file length at open time. The loop repeats because one
            // read may return fewer bytes. It stops at end of stream, so only the n bytes actually
            // read are decoded: a 100-byte file that yields 60 bytes shows those 60.
            byte[] data = new byte[(int) file.length()];
            int n = 0;
            while (n < data.length) {
                int read = in.read(data, n, data.length - n);
                if (read < 0) break;
                n += read;
            }
            textContent.setText(new String(data, 0, n, "UTF-8"));
        } catch (IOException e) {
            textContent.setText(R.string.file_parsing_error);
        }
    }

    @Override
    protected void initListener() {
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
    }
}
