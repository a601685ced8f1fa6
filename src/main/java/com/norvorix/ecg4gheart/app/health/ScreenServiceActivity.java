/*
 * Shows a screening form for one classification, fills it from the server when a classification id
 * is passed in, and saves it back. initView binds the views, initData reads the intent extras and
 * may call getUserInfo, and initListener routes taps to onClick, which opens the sex and yes/no
 * pickers or runs updateUserInfo. getUserInfo sets isAdd and infoId, and updateUserInfo reads them
 * later to decide whether the save request carries an id. Each request shows a loading indicator
 * when it starts and hides it on error or on a result.
 */
package com.norvorix.ecg4gheart.app.health;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.ScreenInfo;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.widget.QMUITopBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenServiceActivity extends BaseActivity {

    private QMUITopBar mTopBar;
    private TextView textSex;
    private TextView textSmoke;
    private TextView textDrink;
    private TextView textTherapy;
    private TextView textSbp;
    private TextView textDbp;
    private TextView textTc;
    private TextView textTg;
    private TextView textHdlc;
    private TextView textAge;
    private Button btnSave;

    private String title = "";
    /**
     * The value -1 means no classification was passed; initData then skips the fetch, and a save
     * still sends "-1" as classificationId.
     */
    private int classificationId = -1;
    /**
     * Server id of the loaded record, used only after getUserInfo has set isAdd to false.
     */
    private int infoId;
    /**
     * Stays true until a fetch succeeds, so a save made without a loaded record leaves out the id
     * parameter.
     */
    private boolean isAdd = true;

    /**
     * Each picker is built on its field's first tap in onClick and kept here, so later taps reuse
     * the same instance and option list.
     */
    private OptionsPickerView<String> pickerSex;
    private OptionsPickerView<String> pickerSmoke;
    private OptionsPickerView<String> pickerDrink;
    private OptionsPickerView<String> pickerTherapy;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_screen_service;
    }

    @Override
    protected void initView() {
        mTopBar = (QMUITopBar) findView(R.id.topBar);
        mTopBar.setTitle(getString(R.string.screen_service));
        textSex = (TextView) findView(R.id.textSex);
        textSmoke = (TextView) findView(R.id.textSmoke);
        textDrink = (TextView) findView(R.id.textDrink);
        textTherapy = (TextView) findView(R.id.textTherapy);
        textSbp = (TextView) findView(R.id.textSbp);
        textDbp = (TextView) findView(R.id.textDbp);
        textTc = (TextView) findView(R.id.textTc);
        textTg = (TextView) findView(R.id.textTg);
        textHdlc = (TextView) findView(R.id.textHdlc);

        textAge = (TextView) findView(R.id.textAge);
        textSbp = (TextView) findView(R.id.textSbp);
        textDbp = (TextView) findView(R.id.textDbp);
        textTc = (TextView) findView(R.id.textTc);
        textTg = (TextView) findView(R.id.textTg);
        textHdlc = (TextView) findView(R.id.textHdlc);

        btnSave = (Button) findView(R.id.btnSave);
    }

    @Override
    protected void initData() {
        if (getIntent().hasExtra("classificationId")) {
            // Read only when the extra exists; otherwise the field keeps its initial value of -1.
            classificationId = getIntent().getIntExtra("classificationId", -1);
        }

        if (getIntent().hasExtra("title")) {
            title = getIntent().getStringExtra("title");
            // Replaces the default title set in initView.
            mTopBar.setTitle(title);
        }

        // Without an id the form starts empty and is saved as a new entry.
        if(classificationId != -1) getUserInfo();
    }

    @Override
    protected void initListener() {
        // The left button closes this screen and the right one opens the standard definition
        // screen.
        mTopBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());
        mTopBar.addRightImageButton(R.drawable.ic_baseline_desc, R.id.right).setOnClickListener(v -> startActivity(new Intent(ScreenServiceActivity.this, StandardDefinitionActivity.class)));
        // Only these four fields and the save button are routed to onClick; the numeric fields get
        // no listener here.
        textSex.setOnClickListener(this);
        textSmoke.setOnClickListener(this);
        textDrink.setOnClickListener(this);
        textTherapy.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each branch checks the clicked view's id, so at most one branch acts on a click.
        if (v.getId() == R.id.textSex) {
            // The option list is built once, together with the picker, and the selection lambda
            // keeps using it.
            if (pickerSex == null) {
                List<String> data = new ArrayList<>();
                data.add(getString(R.string.man));
                data.add(getString(R.string.woman));
                // options1 is the chosen row index into data, so 0 writes the first string and 1
                // the second.
                pickerSex = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    textSex.setText(data.get(options1));
                }).setCancelColor(getResources().getColor(R.color.colorText))
                        .setSubmitColor(getResources().getColor(R.color.cyan)).build();
                pickerSex.setPicker(data);
            }
            pickerSex.show();
        }

        if (v.getId() == R.id.textSmoke) {
            if (pickerSmoke == null) {
                List<String> data = new ArrayList<>();
                data.add(getString(R.string.yes));
                data.add(getString(R.string.no));
                pickerSmoke = new OptionsPickerBuilder(this, (options1, option2, options3, v12) -> {
                    textSmoke.setText(data.get(options1));
                }).setCancelColor(getResources().getColor(R.color.colorText))
                        .setSubmitColor(getResources().getColor(R.color.cyan)).build();
                pickerSmoke.setPicker(data);
            }
            pickerSmoke.show();
        }

        if (v.getId() == R.id.textDrink) {
            if (pickerDrink == null) {
                List<String> data = new ArrayList<>();
                data.add(getString(R.string.yes));
                data.add(getString(R.string.no));
                pickerDrink = new OptionsPickerBuilder(this, (options1, option2, options3, v13) -> {
                    textDrink.setText(data.get(options1));
                }).setCancelColor(getResources().getColor(R.color.colorText))
                        .setSubmitColor(getResources().getColor(R.color.cyan)).build();
                pickerDrink.setPicker(data);
            }
            pickerDrink.show();
        }

        if (v.getId() == R.id.textTherapy) {
            if (pickerTherapy == null) {
                List<String> data = new ArrayList<>();
                data.add(getString(R.string.yes));
                data.add(getString(R.string.no));
                pickerTherapy = new OptionsPickerBuilder(this, (options1, option2, options3, v14) -> {
                    textTherapy.setText(data.get(options1));
                }).setCancelColor(getResources().getColor(R.color.colorText))
                        .setSubmitColor(getResources().getColor(R.color.cyan)).build();
                pickerTherapy.setPicker(data);
            }
            pickerTherapy.show();
        }

        if (v.getId() == R.id.btnSave) {
            updateUserInfo();
        }
    }

    private void getUserInfo() {
        // The id is sent as a string, and the callbacks wrap the request in the loading indicator.
        ApiRequest.getInfoByClassificationId(this, String.valueOf(classificationId), new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                hideLoading();
                // Only a "200" code that carries data fills the form; any other result just hides
                // the loading indicator and leaves the fields unchanged.
                if ("200".equals(result.resultCode) && result.resultData != null) {
                    try {
                        // resultData is written back out with Gson, parsed as a JSONObject and
                        // then read into ScreenInfo; a JSONException is thrown here before any
                        // field is set, so the form stays unfilled.
                        JSONObject jsonObject = new JSONObject(new Gson().toJson(result.resultData));

                        ScreenInfo screenInfo = new Gson().fromJson(String.valueOf(jsonObject),
                                new TypeToken<ScreenInfo>() {
                                }.getType());

                        // Marks the form as editing an existing record, so updateUserInfo adds
                        // infoId as the "id" parameter.
                        isAdd = false;
                        infoId = screenInfo.id;

                        // Codes map 1 to man or yes and any other value to woman or no; for
                        // example smoke 0 and smoke 2 both show no.
                        textSex.setText(screenInfo.sex == 1 ? getString(R.string.man) : getString(R.string.woman));
                        textAge.setText(String.valueOf(screenInfo.age));
                        textSmoke.setText(screenInfo.smoke == 1 ? getString(R.string.yes) : getString(R.string.no));
                        textDrink.setText(screenInfo.drink == 1 ? getString(R.string.yes) : getString(R.string.no));
                        textTherapy.setText(screenInfo.ace == 1 ? getString(R.string.yes) : getString(R.string.no));
                        textDbp.setText(String.valueOf(screenInfo.dbp));
                        textSbp.setText(String.valueOf(screenInfo.sbp));
                        textTc.setText(String.valueOf(screenInfo.tc));
                        // textTg holds the fasting glucose value: it is filled from fbg and saved
                        // under fbg.
                        textTg.setText(String.valueOf(screenInfo.fbg));
                        textHdlc.setText(String.valueOf(screenInfo.hdl));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with a toast, so the order
     * of checks decides which message appears. Only when every check passes does it build the
     * parameter map and post it.
     */
    private void updateUserInfo() {

        if (TextUtils.isEmpty(textSex.getText())) {
            Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(textAge.getText())) {
            Toast.makeText(this, "请输入年龄", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(textSbp.getText().toString())) {
            Toast.makeText(this, "请输入收缩压", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(textDbp.getText().toString())) {
            Toast.makeText(this, "请输入舒张压", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both bounds are inclusive. For example SBP 120 with DBP 80 passes, SBP 80 with DBP 80
        // fails the last check, and SBP 305 fails the first.
        if (!TextUtils.isEmpty(textSbp.getText().toString()) && !TextUtils.isEmpty(textDbp.getText().toString())) {
            int sbpInt = Integer.parseInt(textSbp.getText().toString());
            int dbpInt = Integer.parseInt(textDbp.getText().toString());
            if (sbpInt < 10 || sbpInt > 300) {
                Toast.makeText(this, "血压请输入10~300以内的值", Toast.LENGTH_SHORT).show();
                return;
            } else if (dbpInt < 10 || dbpInt > 300) {
                Toast.makeText(this, "血压请输入10~300以内的值", Toast.LENGTH_SHORT).show();
                return;
            } else if (sbpInt <= dbpInt) {
                Toast.makeText(this, "收缩压应该大于舒张压，且不能相等", Toast.LENGTH_SHORT).show();
                return;
            }
        }


        // For each lab value the empty check runs before the parse, so an empty field gets its own
        // message rather than the general invalid-number toast.
        if (TextUtils.isEmpty(textTg.getText().toString())) {
            Toast.makeText(this, "请输入空腹血葡萄糖值", Toast.LENGTH_SHORT).show();
            return;
        }

        // Text in FBG, TC or HDL that cannot be parsed as a number goes to the catch below, which
        // shows one shared message.
        try {
            if (!TextUtils.isEmpty(textTg.getText().toString())) {
                Float tg = Float.parseFloat(textTg.getText().toString());
                Log.d("ddd", tg + "");
                // FBG 5.6 passes and 60 or -1 fails; TC and HDL below use 0 to 30 inclusive.
                if (tg < 0 || tg > 50) {
                    Toast.makeText(this, "空腹血葡萄糖FBG请输入0~50以内的值", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (TextUtils.isEmpty(textTc.getText().toString())) {
                Toast.makeText(this, "请输入总胆固醇TC值", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!TextUtils.isEmpty(textTc.getText().toString())) {
                Float tc = Float.parseFloat(textTc.getText().toString());
                if (tc < 0 || tc > 30) {
                    Toast.makeText(this, "总胆固醇TC请输入0~30以内的值", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            if (TextUtils.isEmpty(textHdlc.getText().toString())) {
                Toast.makeText(this, "请输入高密度脂蛋白HDL值", Toast.LENGTH_SHORT).show();
                return;
            }

            if (!TextUtils.isEmpty(textHdlc.getText().toString())) {
                Float hdlc = Float.parseFloat(textHdlc.getText().toString());
                if (hdlc < 0 || hdlc > 30) {
                    Toast.makeText(this, "高密度脂蛋白HDL请输入0~30以内的值", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        } catch (NumberFormatException e) {
            Toast.makeText(this, "请输入正确的数值", Toast.LENGTH_SHORT).show();
            return;
        }


        // Sex becomes "1" only when the text equals the literal 男 and "2" otherwise. The yes/no
        // fields become "1" only for the literal 是, so an unselected field is sent as "0".
        String sex = "男".equals(textSex.getText().toString()) ? "1" : "2";
        String smoke = "是".equals(textSmoke.getText().toString()) ? "1" : "0";
        String drink = "是".equals(textDrink.getText().toString()) ? "1" : "0";
        String ace = "是".equals(textTherapy.getText().toString()) ? "1" : "0";

        // Numeric values are sent as the text the user typed, not as the parsed numbers.
        String sbp = textSbp.getText().toString();
        String dbp = textDbp.getText().toString();
        String fbg = textTg.getText().toString();
        String tc = textTc.getText().toString();
        String hdl = textHdlc.getText().toString();
        String age = textAge.getText().toString();

        Map<String, String> params = new HashMap<>();
        params.put("sex", sex);
        params.put("age", age);
        params.put("smoke", smoke);
        params.put("drink", drink);
        params.put("ace", ace);
        params.put("sbp", sbp);
        params.put("dbp", dbp);
        params.put("fbg", fbg);
        params.put("tc", tc);
        params.put("hdl", hdl);
        params.put("classificationId", String.valueOf(classificationId));
        // The id is added only after a fetch succeeded, so the same call either saves a new record
        // or one that already exists.
        if (!isAdd) params.put("id", String.valueOf(infoId));

        ApiRequest.savePersonnelData(this, params, new HttpSubscriber() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                hideLoading();
            }

            @Override
            public void onNext(HttpResult result) {
                super.onNext(result);
                hideLoading();
                // On success the screen shows a confirmation and closes; any other code only hides
                // the loading indicator and keeps the form open for another attempt.
                if ("200".equals(result.resultCode)) {
                    Toast.makeText(ScreenServiceActivity.this,
                            getString(R.string.operation_succeeded), Toast.LENGTH_SHORT).show();

                    finish();
                }
            }
        });
    }

}
