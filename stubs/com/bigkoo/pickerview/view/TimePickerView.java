/**
 * Stand-in for Android-PickerView's TimePickerView (library not served): show() opens an
 * AlertDialog with a DatePicker limited to the builder's range; OK reports the date (00:00:00 local).
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.widget.DatePicker;

import com.bigkoo.pickerview.builder.TimePickerBuilder;

import java.util.Calendar;

/**
 * Unlike Android-PickerView, which draws its own scrolling wheels, this stub lets the user pick
 * only a year, month and day, and hands the DatePicker to the listener as its view.
 */
public class TimePickerView {
    private final TimePickerBuilder builder;
    private Calendar selected;

    public TimePickerView(TimePickerBuilder builder) {
        this.builder = builder;
        selected = builder.date != null ? (Calendar) builder.date.clone() : Calendar.getInstance();
    }

    public void show() {
        DatePicker picker = new DatePicker(builder.context);
        if (builder.startDate != null && builder.endDate != null
                && !builder.startDate.after(builder.endDate)) {
            picker.setMinDate(builder.startDate.getTimeInMillis());
            picker.setMaxDate(builder.endDate.getTimeInMillis());
        }
        picker.updateDate(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        AlertDialog dialog = new AlertDialog.Builder(builder.context)
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    selected = Calendar.getInstance();
                    selected.clear();
                    selected.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                    builder.listener.onTimeSelect(selected.getTime(), picker);
                })
                .create();
        dialog.show();
        PickerColors.apply(dialog, null, builder.submitColor, builder.cancelColor);
    }
}
