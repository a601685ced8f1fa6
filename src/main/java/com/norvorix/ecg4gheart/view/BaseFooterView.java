package com.norvorix.ecg4gheart.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Blank list footer, so the last row can scroll clear of the buttons below the list.
 */
public class BaseFooterView extends View {

    public BaseFooterView(Context context) {
        super(context);
        int height = (int) (60 * context.getResources().getDisplayMetrics().density);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }
}
