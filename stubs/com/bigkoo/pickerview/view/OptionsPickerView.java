/**
 * Stand-in for Android-PickerView's OptionsPickerView (library not served): show() opens an
 * AlertDialog with a NumberPicker over the items; OK reports the chosen index to the listener.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.os.Build;
import android.util.TypedValue;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.ArrayList;
import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder builder;
    private List<T> items = new ArrayList<>();
    private int selected;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
    }

    public void setPicker(List<T> items) {
        this.items = items;
    }

    public void setSelectOptions(int option) {
        selected = option;
    }

    public void show() {
        if (items.isEmpty()) return;
        NumberPicker picker = new NumberPicker(builder.context);
        String[] labels = new String[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setWrapSelectorWheel(false);
        picker.setValue(Math.max(0, Math.min(selected, labels.length - 1)));
        // NumberPicker's setTextColor and setTextSize exist only from API 29, so below that this
        // stub ignores the builder's centre colour and text size, unlike the library, which styles
        // its own wheels.
        if (Build.VERSION.SDK_INT >= 29) {
            if (builder.textColorCenter != null) picker.setTextColor(builder.textColorCenter);
            if (builder.contentTextSizeSp > 0) {
                picker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, builder.contentTextSizeSp,
                        builder.context.getResources().getDisplayMetrics()));
            }
        }
        AlertDialog dialog = new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    selected = picker.getValue();
                    builder.listener.onOptionsSelect(selected, 0, 0, picker);
                })
                .create();
        dialog.show();
        PickerColors.apply(dialog, builder.titleColor, builder.submitColor, builder.cancelColor);
    }
}
