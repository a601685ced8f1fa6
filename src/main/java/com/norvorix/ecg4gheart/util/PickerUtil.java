/*
 * Builds an options picker from the Android-PickerView library with the app's title, cancel,
 * submit and selected-text colors and a content text size of 20. The returned view has no data
 * yet. The caller must supply options with setPicker and call show, and the listener then receives
 * the selected indexes.
 */
package com.norvorix.ecg4gheart.util;

import androidx.fragment.app.FragmentActivity;

import com.norvorix.ecg4gheart.R;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

/**
 * @ClassName: PickerUtil
 * @Description: 选择器封装
 */
public class PickerUtil {

    public static OptionsPickerView<String> getOptionsPicker(FragmentActivity context, String title,
                                                             OnOptionsSelectListener listener) {
        return new OptionsPickerBuilder(context, listener)
                .setTitleText(title)
                .setTitleColor(context.getResources().getColor(R.color.colorText))
                .setCancelColor(context.getResources().getColor(R.color.black6))
                .setSubmitColor(context.getResources().getColor(R.color.cyan))
                .setTextColorCenter(context.getResources().getColor(R.color.cyan))
                .setContentTextSize(20)
                .build();

    }
}
