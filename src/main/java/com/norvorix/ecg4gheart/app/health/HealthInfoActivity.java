/*
 * Shows the user profile cached under "user_model" as a form of health rows, lets the user fill
 * the blank rows through picker dialogs, and saves the whole form to the server. initView binds
 * the views. initData fills them from the cached UserModel and locks each row whose profile value
 * is already set. initListener sends row taps to onClick and the save button to updateUserInfo.
 * Each picker writes its choice straight into its TextView, so the TextViews are the only form
 * state; updateUserInfo reads them back, validates, uploads, and on success rewrites the cached
 * UserModel before closing.
 */
package com.norvorix.ecg4gheart.app.health;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.DateUtil;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class HealthInfoActivity extends BaseActivity {

    private QMUITopBar topBar;
    /**
     * Loaded in initData and changed in place after a successful save, then written back to the
     * cache under the same "user_model" key.
     */
    private UserModel userModel;

    private TextView textAbo;
    private TextView textRh;
    private TextView textName;
    private TextView textRealName;
    private TextView textSex;
    private TextView textBirthday;
    private TextView textHeight;
    private TextView textWeight;
    private TextView textHeart;

    private ImageView imageSex;
    private ImageView imageBirthday;

    /**
     * Each picker is built on the first tap of its row and kept here, so later taps reuse the same
     * dialog and its last state.
     */
    private OptionsPickerView<String> pickerAbo;
    private OptionsPickerView<String> pickerRh;
    private OptionsPickerView<String> pickerSex;
    private OptionsPickerView<String> pickerHeart;
    private OptionsPickerView<String> pickerHeight;
    private OptionsPickerView<String> pickerWeight;
    private TimePickerView pickerBirthday;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_health_info;
    }

    @Override
    protected void initView() {
        topBar = (QMUITopBar) findView(R.id.topBar);
        topBar.setTitle(getString(R.string.base_info));

        textName = (TextView) findView(R.id.textName);
        textRealName = (TextView) findView(R.id.textRealName);
        textSex = (TextView) findView(R.id.textSex);
        textBirthday = (TextView) findView(R.id.textBirthday);
        textHeight = (TextView) findView(R.id.textHeight);
        textWeight = (TextView) findView(R.id.textWeight);
        textAbo = (TextView) findView(R.id.textAbo);
        textRh = (TextView) findView(R.id.textRh);
        textHeart = (TextView) findView(R.id.textHeart);

        imageSex = (ImageView) findView(R.id.imageSex);
        imageBirthday = (ImageView) findView(R.id.imageBirthday);
    }

    @Override
    protected void initData() {
        // The UserModel fields are plain strings, copied unchanged into the rows.
        userModel = (UserModel) ACache.get(this).getAsObject("user_model");

        textName.setText(userModel.name);
        textRealName.setText(userModel.realName);
        textSex.setText(userModel.sex);
        textBirthday.setText(userModel.birthday);
        textHeight.setText(userModel.height);
        textWeight.setText(userModel.weight);
        textAbo.setText(userModel.abo);
        textRh.setText(userModel.rh);
        textHeart.setText(userModel.heart);

        // Identity values are cached apart from the profile; id_number is read only when id_type
        // is "idcard".
        String idType = ACache.get(this).getString("id_type");
        String realName = ACache.get(this).getString("real_name");
        String idNumber = ACache.get(this).getString("id_number");

        // When an identity type is cached, sex is taken from the cached number of a resident ID
        // card. The cached real name fills both name fields if the profile has none.
        if (!TextUtils.isEmpty(idType)) {
            if ("idcard".equals(idType)) textSex.setText(DateUtil.judgeGender(idNumber));
            // These disables and hidden arrows are provisional: the lines after this block set the
            // final enabled state and arrow visibility of name, sex and birthday from the profile
            // values alone.
            textBirthday.setEnabled(false);
            textSex.setEnabled(false);
            textName.setEnabled(false);

            imageSex.setVisibility(View.INVISIBLE);
            imageBirthday.setVisibility(View.INVISIBLE);

            if (TextUtils.isEmpty(userModel.realName)) {
                textRealName.setText(realName);
                textName.setText(realName);
            }
        }

        // Final lock rule: a row stays tappable only while its profile value is empty. For
        // example, a cached height of "170" disables the height row, while an empty heart value
        // leaves that row open. Blood type and Rh are never disabled.
        textName.setEnabled(TextUtils.isEmpty(userModel.name));
        textSex.setEnabled(TextUtils.isEmpty(userModel.sex));
        textBirthday.setEnabled(TextUtils.isEmpty(userModel.birthday));
        textHeight.setEnabled(TextUtils.isEmpty(userModel.height));
        textWeight.setEnabled(TextUtils.isEmpty(userModel.weight));
        textHeart.setEnabled(TextUtils.isEmpty(userModel.heart));

        // The arrow icons follow the same rule and mark only the rows that can still be picked.
        imageSex.setVisibility(TextUtils.isEmpty(userModel.sex) ? View.VISIBLE : View.INVISIBLE);
        imageBirthday.setVisibility(TextUtils.isEmpty(userModel.birthday) ? View.VISIBLE : View.INVISIBLE);
        findView(R.id.imageHeight).setVisibility(TextUtils.isEmpty(userModel.height) ? View.VISIBLE : View.INVISIBLE);
        findView(R.id.imageWeight).setVisibility(TextUtils.isEmpty(userModel.weight) ? View.VISIBLE : View.INVISIBLE);
        findView(R.id.imageHeart).setVisibility(TextUtils.isEmpty(userModel.heart) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void initListener() {
        // The activity itself handles these clicks, and onClick tells the rows apart by view id;
        // the two name fields get no listener here.
        textSex.setOnClickListener(this);
        textBirthday.setOnClickListener(this);
        textHeight.setOnClickListener(this);
        textWeight.setOnClickListener(this);
        textAbo.setOnClickListener(this);
        textRh.setOnClickListener(this);
        textHeart.setOnClickListener(this);

        // Back closes without saving and drops any picks; save runs validation and the upload.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        topBar.addRightTextButton(getString(R.string.save), R.id.save).setOnClickListener(v -> updateUserInfo());
    }

    private void updateUserInfo() {
        // Only the two name fields are trimmed. Picker rows hold the exact option text, or
        // whatever initData put there if they were never picked.
        String realName = textRealName.getText().toString().trim();
        String name = textName.getText().toString().trim();
        String sex = textSex.getText().toString();
        String birthday = textBirthday.getText().toString();
        String height = textHeight.getText().toString();
        String weight = textWeight.getText().toString();
        String abo = textAbo.getText().toString();
        String rh = textRh.getText().toString();
        String heart = textHeart.getText().toString();
        HashMap<String, String> map = new HashMap<>();

        // Required checks run in row order and stop at the first blank field with a toast naming
        // it. Real name, blood type and Rh are optional.
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showToast("姓名为必填项");
            return;
        }
        if (TextUtils.isEmpty(sex)) {
            ToastUtil.showToast("性别为必填项");
            return;
        }
        if (TextUtils.isEmpty(birthday)) {
            ToastUtil.showToast("出生日期为必填项");
            return;
        }
        if (TextUtils.isEmpty(height)) {
            ToastUtil.showToast("身高为必填项");
            return;
        }
        if (TextUtils.isEmpty(weight)) {
            ToastUtil.showToast("体重为必填项");
            return;
        }
        if (TextUtils.isEmpty(heart)) {
            ToastUtil.showToast("是否佩戴起搏器为必填项");
            return;
        }

        if (!TextUtils.isEmpty(name)) {
            map.put("name", name);
        }
        // Optional fields are left out of the request when blank, rather than sent as empty
        // strings.
        if (!TextUtils.isEmpty(realName)) {
            map.put("realName", realName);
        }
        if (!TextUtils.isEmpty(sex)) {
            map.put("sex", sex);
        }
        if (!TextUtils.isEmpty(birthday)) {
            map.put("birthday", birthday);
        }
        if (!TextUtils.isEmpty(height)) {
            map.put("height", height);
        }
        if (!TextUtils.isEmpty(weight)) {
            map.put("weight", weight);
        }
        if (!TextUtils.isEmpty(rh)) {
            map.put("rh", rh);
        }
        if (!TextUtils.isEmpty(abo)) {
            map.put("abo", abo);
        }
        if (!TextUtils.isEmpty(heart)) {
            map.put("heart", heart);
        }
        map.put("userSource", String.valueOf(1));

        // The subscriber drives the loading overlay: it shows on start and hides on both error and
        // reply. A reply with a code other than "200" only hides the overlay and leaves the form
        // open and unchanged.
        ApiRequest.updateInfo(this, map, new HttpSubscriber() {

            @Override
            public void onStart() {
                super.onStart();
                HealthInfoActivity.this.showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                HealthInfoActivity.this.hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                HealthInfoActivity.this.hideLoading();

                if ("200".equals(result.resultCode)) {
                    // The cached model is updated from the map that was sent, not from the server
                    // reply. realName is not copied back, and abo or rh become null when they were
                    // blank and so never put in the map.
                    userModel.name = map.get("name");
                    userModel.sex = map.get("sex");
                    userModel.birthday = map.get("birthday");
                    userModel.height = map.get("height");
                    userModel.weight = map.get("weight");
                    userModel.abo = map.get("abo");
                    userModel.rh = map.get("rh");
                    userModel.heart = map.get("heart");

                    // The updated model is stored in the cache first, then a MsgEvent is posted on
                    // the default EventBus.
                    ACache.get(HealthInfoActivity.this).put("user_model", userModel);
                    EventBus.getDefault().post(new MsgEvent<>(29));

                    HealthInfoActivity.this.showTips(getString(R.string.operation_succeeded), 2, 1000);
                    // Finishing is posted to the main looper 1100 ms later rather than done at
                    // once, so the success tip stays on screen briefly before the activity closes.
                    new Handler(Looper.getMainLooper()).postDelayed(HealthInfoActivity.this::finish, 1100L);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.textSex) {
            closeKeyBroad();
            if (pickerSex == null) {
                List<String> data = new ArrayList<>();
                data.add(getString(R.string.man));
                data.add(getString(R.string.woman));
                // The sex options are the localized man and woman strings, and the chosen label is
                // stored as text.
                pickerSex = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> textSex.setText(data.get(options1)))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.black7))
                        .build();
                pickerSex.setPicker(data);
            }
            pickerSex.show();
        }

        if (v.getId() == R.id.textBirthday) {
            closeKeyBroad();
            if (pickerBirthday == null) {
                // Choices run from the start of 1900 to yesterday, so today and later days cannot
                // be picked. The wheel opens on January 1 forty years before yesterday's year, so
                // a year Y opens at Y−40.
                Calendar selectDate = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                Calendar endData = Calendar.getInstance();
                selectDate.add(Calendar.DATE, -1);
                startDate.set(1900, 0, 1);
                endData.set(selectDate.get(Calendar.YEAR) - 40, 0, 1);
                // DateUtil.getTime turns the chosen Date into the text that updateUserInfo later
                // sends as birthday.
                pickerBirthday = new TimePickerBuilder(this, (date, v1) -> textBirthday.setText(DateUtil.getTime(date)))
                        .setRangDate(startDate, selectDate)
                        .setDate(endData)
                        .isCenterLabel(false)
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
            }
            pickerBirthday.show();
        }

        if (v.getId() == R.id.textHeight) {
            closeKeyBroad();
            if (pickerHeight == null) {
                List<String> data = new ArrayList<>();
                // Heights run from 140 to 230 inclusive, 91 options; setSelectOptions(35)
                // preselects index 35, which is "175".
                for (int j = 140; j < 231; j++) {
                    data.add(String.valueOf(j));
                }
                pickerHeight = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> textHeight.setText(data.get(options1)))
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
                pickerHeight.setPicker(data);
                pickerHeight.setSelectOptions(35);
            }
            pickerHeight.show();
        }

        if (v.getId() == R.id.textWeight) {
            closeKeyBroad();
            if (pickerWeight == null) {
                List<String> data = new ArrayList<>();
                // Weights run from 10 to 200 inclusive, 191 options; index 45 is preselected,
                // which is "55".
                for (int j = 10; j < 201; j++) {
                    data.add(String.valueOf(j));
                }
                pickerWeight = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> textWeight.setText(data.get(options1)))
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
                pickerWeight.setPicker(data);
                pickerWeight.setSelectOptions(45);
            }
            pickerWeight.show();
        }

        if (v.getId() == R.id.textAbo) {
            closeKeyBroad();
            if (pickerAbo == null) {
                // The blood type options come from a string array resource and are copied into a
                // list that both the picker and its callback use.
                String[] stringArray = getResources().getStringArray(R.array.array_data_abo);
                List<String> datas = new ArrayList<>(Arrays.asList(stringArray));
                pickerAbo = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> textAbo.setText(datas.get(options1)))
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
                pickerAbo.setPicker(datas);
            }
            pickerAbo.show();
        }

        if (v.getId() == R.id.textRh) {
            closeKeyBroad();
            if (pickerRh == null) {
                String[] stringArray = getResources().getStringArray(R.array.array_data_rh);
                List<String> datas = new ArrayList<>(Arrays.asList(stringArray));
                pickerRh = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> textRh.setText(datas.get(options1)))
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
                pickerRh.setPicker(datas);
            }
            pickerRh.show();
        }

        if (v.getId() == R.id.textHeart) {
            // Yes/no options; the chosen label text, not its index, is what gets sent as heart.
            if (pickerHeart == null) {
                List<String> data = new ArrayList<>();
                data.add(getString(R.string.yes));
                data.add(getString(R.string.no));
                pickerHeart = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> textHeart.setText(data.get(options1)))
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
                pickerHeart.setPicker(data);
            }
            pickerHeart.show();
        }
    }

    /**
     * 隐藏当前焦点窗口的软键盘
     */
    private void closeKeyBroad() {
        // The isActive, focus and window token checks skip the hide call when no input method is
        // active or no view has focus, because hideSoftInputFromWindow needs a token.
        // HIDE_NOT_ALWAYS does not hide a keyboard that was shown with SHOW_FORCED.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
