/*
 * Settings screen for high-heart-rate reminders, with an on/off switch and two thresholds chosen
 * from pickers. Saved values are loaded from ACache into the views when the screen opens. Leaving
 * the screen, by the top-bar back icon or the system back key, goes through checkSelect.
 * checkSelect saves the switch, requires both thresholds while it is on, stores them and posts a
 * MsgEvent with action 30 before finishing.
 */
package com.norvorix.ecg4gheart.app.device;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.PickerUtil;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HrHighRemindActivity extends BaseActivity {

    private QMUITopBar topBar;
    private SwitchCompat switchHigh;
    private TextView textValue1, textValue2;
    private OptionsPickerView<String> pickerView1, pickerView2;
    private QMUILinearLayout layoutHigh1, layoutHigh2;

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.high_hr_remind));
        switchHigh = findView(R.id.switchHigh);
        textValue1 = findView(R.id.textValue1);
        textValue2 = findView(R.id.textValue2);
        layoutHigh1 = findView(R.id.layoutHigh1);
        layoutHigh2 = findView(R.id.layoutHigh2);
    }

    @Override
    protected void initData() {
        // The button gets the id R.id.icon_back, which onBackPressed looks up to run the same
        // checkSelect path.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> checkSelect());
        String hrOpen = ACache.get(HrHighRemindActivity.this).getString("hr_open");
        // Any cached value other than "1", including a missing one, leaves the switch off.
        switchHigh.setChecked("1".equals(hrOpen));
        String value1 = ACache.get(HrHighRemindActivity.this).getString("hr_remind_value1");
        String value2 = ACache.get(HrHighRemindActivity.this).getString("hr_remind_value2");
        if (!TextUtils.isEmpty(value1)) {
            textValue1.setText(value1);
        }
        if (!TextUtils.isEmpty(value2)) {
            textValue2.setText(value2);
        }
    }

    private void checkSelect() {
        // The switch state is saved before validation. A failed check below still keeps the new
        // on/off value even though the screen stays open.
        ACache.get(HrHighRemindActivity.this).put("hr_open", switchHigh.isChecked() ? "1" : "0");
        String value1 = textValue1.getText().toString();
        String value2 = textValue2.getText().toString();
        if (switchHigh.isChecked()) {
            // With the switch on, an empty threshold shows a toast and returns without finishing,
            // so the user cannot leave until both are picked. With the switch off, no thresholds
            // are saved and no result is set.
            if (TextUtils.isEmpty(value1) || TextUtils.isEmpty(value2)) {
                ToastUtil.showToast(HrHighRemindActivity.this,getString(R.string.complete_the_threshold_selection));
                return;
            } else {
                ACache.get(HrHighRemindActivity.this).put("hr_remind_value1", value1);
                ACache.get(HrHighRemindActivity.this).put("hr_remind_value2", value2);
                setResult(RESULT_OK);
            }
        }
        // Posted on every exit that reaches here, whether the switch is on or off.
        EventBus.getDefault().post(new MsgEvent(30));
        finish();
    }

    @Override
    protected void initListener() {
        layoutHigh1.setOnClickListener(this);
        layoutHigh2.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // Simulates a tap on the top-bar back button so the system back key also saves and
        // validates. It relies on initData having added that button.
        findView(R.id.icon_back).performClick();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutHigh1) {
            // Each picker is built on first tap and reused, so its list and callback are created
            // only once.
            if (pickerView1 == null) {
                List<String> options1Items = new ArrayList<>();
                // 61 ascending choices, 100 to 160. The callback maps the picked index straight to
                // its string, so index 0 becomes "100".
                for (int i = 100; i <= 160; i++) {
                    options1Items.add(String.valueOf(i));
                }
                pickerView1 = PickerUtil.getOptionsPicker(this, getString(R.string.threshold_1), (options1, options2, options3, v1) ->
                        textValue1.setText(options1Items.get(options1)));
                pickerView1.setPicker(options1Items);
            }
            pickerView1.show();
        }

        if (v.getId() == R.id.layoutHigh2) {
            if (pickerView2 == null) {
                List<String> options1Items = new ArrayList<>();
                // 21 descending choices, 60 down to 40, so index 0 becomes "60" and index 20
                // becomes "40".
                for (int i = 60; i >= 40; i--) {
                    options1Items.add(String.valueOf(i));
                }
                pickerView2 = PickerUtil.getOptionsPicker(this, getString(R.string.threshold_2), (options1, options2, options3, v1) ->
                        textValue2.setText(options1Items.get(options1)));
                pickerView2.setPicker(options1Items);
            }
            pickerView2.show();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_hr_high_remind;
    }
}
