/** Part of the Android-PickerView stand-in (library not served): colours the dialog's title and buttons. */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

class PickerColors {
    static void apply(AlertDialog dialog, Integer title, Integer submit, Integer cancel) {
        if (submit != null) dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(submit);
        if (cancel != null) dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(cancel);
        TextView titleView = dialog.findViewById(android.R.id.title);
        if (title != null && titleView != null) titleView.setTextColor(title);
    }
}
