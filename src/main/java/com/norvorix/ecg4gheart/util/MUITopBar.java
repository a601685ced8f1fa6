/*
 * Sets up a QMUI top bar with a title, a back button that finishes the given activity, and a
 * background color.
 */
package com.norvorix.ecg4gheart.util;

import android.app.Activity;

import com.norvorix.ecg4gheart.R;
import com.qmuiteam.qmui.widget.QMUITopBar;

/**
 * @ClassName: MUITopBar
 * @Description: MUI标题栏封装
 */
public class MUITopBar {
    public static void init(Activity context, QMUITopBar topBar, String title, int leftIcon, int bgColor) {
        topBar.setTitle(title);
        topBar.addLeftImageButton(leftIcon, R.id.icon_back)
                .setOnClickListener(v -> context.finish());
        // bgColor must be a color resource id, not an ARGB value, because it is looked up through
        // getColor.
        topBar.setBackgroundColor(context.getResources().getColor(bgColor));
    }
}
