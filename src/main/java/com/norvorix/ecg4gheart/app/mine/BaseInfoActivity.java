/*
 * Edits the signed-in user's profile: name, sex, birthday, height, weight, pacemaker answer,
 * medical history and avatar. initData shows the cached user model at once and asks the presenter
 * for the server copy, which returns through baseInfoSuccess and repaints the form. Saving goes
 * through checkData: a pending cropped avatar is uploaded first, then uploadImageSuccess clears
 * cropPath and calls checkData again with the returned picture, so the profile map reaches
 * updateInfo. uploadInfoSuccess merges the saved fields into the cached model and leaves the
 * screen one second later. The showName flag switches between an editing mode and a completion
 * mode that submits through scan or web actions.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.FileProvider;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.common.MvpBaseActivity;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.DateUtil;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

public class BaseInfoActivity extends MvpBaseActivity<BaseInfoContract.Presenter> implements BaseInfoContract.View {

    private QMUITopBar topBar;
    private LinearLayout layoutHeadImage;
    private TextView textSex;
    private TextView textBirthday;
    private TextView textHeight;
    private TextView textWeight;
    private TextView textPacemaker;
    private AppCompatEditText edName;
    private QMUILinearLayout layoutSex;
    private QMUILinearLayout layoutBirthday;
    private QMUILinearLayout layoutHeight;
    private QMUILinearLayout layoutWeight;
    private QMUILinearLayout layoutPacemaker;
    private ImageView userImage;
    /**
     * Starts as the "user_model" cache entry and is replaced by the server copy in
     * baseInfoSuccess. uploadInfoSuccess writes the saved fields back into this object.
     */
    private UserModel userModel;
    /**
     * Each picker is built on the first tap of its row and then reused, so reopening it keeps the
     * last wheel position.
     */
    private TimePickerView pickerBirthday;
    private OptionsPickerView<String> pickerSex;
    private OptionsPickerView<String> pickerHeight;
    private OptionsPickerView<String> pickerWeight;
    private OptionsPickerView<String> pickerPacemaker;
    private QMUIBottomSheet bottomSheet;
    public static final int REQUEST_CODE_PHOTOS_UPLOAD = 4, REQUEST_CODE_ALBUM_UPLOAD = 5;
    /**
     * Where the camera is told to write its photo. onActivityResult reads it again as the crop
     * source, so it must keep its value between launching the camera and getting the result.
     */
    private Uri photoUri;
    private ImageView sexRight;
    private ImageView birthdayRight;
    private AppCompatEditText editMedicalHistory;
    private QMUILinearLayout layoutScan;
    private QMUILinearLayout layoutWeb;
    private TextView textClose;
    /**
     * Only a "showName" intent extra changes the default true. False is completion mode: scan, web
     * and close entries are shown, the name stays editable and the top bar gets no back or save
     * buttons.
     */
    private boolean showName = true;//为true：跳转过来修改信息或者基本信息，需要修改默认界面
    /**
     * Set by the scan dialog (1) or the web dialog (2) just before submitting. It is passed to
     * MainActivity when the intent carries "home".
     */
    private int actionType = 1;//1：扫码  2：网页

    @Override
    protected BaseInfoContract.Presenter getPresenter() {
        return new BaseInfoPresenter(this);
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_base_info;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        textSex = findView(R.id.textSex);
        textBirthday = findView(R.id.textBirthday);
        textHeight = findView(R.id.textHeight);
        textWeight = findView(R.id.textWeight);
        textPacemaker = findView(R.id.textPacemaker);
        layoutSex = findView(R.id.layoutSex);
        layoutHeadImage = findView(R.id.layoutHeadImage);
        layoutBirthday = findView(R.id.layoutBirthday);
        layoutHeight = findView(R.id.layoutHeight);
        layoutWeight = findView(R.id.layoutWeight);
        layoutPacemaker = findView(R.id.layoutPacemaker);
        edName = findView(R.id.edName);
        editMedicalHistory = findView(R.id.editMedicalHistory);
        userImage = findView(R.id.userImage);
        sexRight = findView(R.id.sexRight);
        birthdayRight = findView(R.id.birthdayRight);
        layoutScan = findView(R.id.layoutScan);
        layoutWeb = findView(R.id.layoutWeb);
        textClose = findView(R.id.textClose);

    }

    @Override
    protected void initData() {
        userModel = (UserModel) ACache.get(this).getAsObject("user_model");

        // The flag is read only when the extra is present, so a launch without it stays in editing
        // mode.
        if (getIntent().hasExtra("showName")) {
            showName = getIntent().getBooleanExtra("showName", true);
        }

        if (!showName) {
            topBar.setTitle("完善资料");
            layoutScan.setVisibility(View.VISIBLE);
            layoutWeb.setVisibility(View.VISIBLE);
            textClose.setVisibility(View.VISIBLE);
        } else {
            topBar.setTitle(getString(R.string.base_info));
            layoutScan.setVisibility(View.GONE);
            layoutWeb.setVisibility(View.GONE);
            textClose.setVisibility(View.GONE);
        }

        // Cached values appear immediately, and the server response later repaints the same views
        // through baseInfoSuccess.
        setBaseInfo(userModel);
        mPresenter.baseInfo(this);
    }

    /**
     * A row is written only when its model value is non-empty, so an empty server value leaves
     * whatever is already on screen. In editing mode each filled row is disabled, and only the
     * empty rows can still be picked. In completion mode the rows stay enabled.
     */
    private void setBaseInfo(UserModel model) {
        String name = model.name;
        // The name is locked only in editing mode. In completion mode it is left blank for the
        // user to type.
        if (!TextUtils.isEmpty(name) && showName) {
            edName.setText(name);
            edName.setEnabled(false);
        }
        String sex = model.sex;
        if (!TextUtils.isEmpty(sex)) {
            textSex.setText(sex);
            layoutSex.setEnabled(!showName);
        }

        String birthday = model.birthday;
        if (!TextUtils.isEmpty(birthday)) {
            textBirthday.setText(birthday);
            layoutBirthday.setEnabled(!showName);
        }


        String height = model.height;
        if (!TextUtils.isEmpty(height)) {
            textHeight.setText(height);
            layoutHeight.setEnabled(!showName);
        }

        String weight = model.weight;
        if (!TextUtils.isEmpty(weight)) {
            textWeight.setText(weight);
            layoutWeight.setEnabled(!showName);
        }


        String heart = model.heart;
        if (!TextUtils.isEmpty(heart)) {
            textPacemaker.setText(heart);
            layoutPacemaker.setEnabled(!showName);
        }

        String diseaseHistory = model.diseaseHistory;
        if (!TextUtils.isEmpty(diseaseHistory)) {
            editMedicalHistory.setText(diseaseHistory);
        }

        // When the model has no ID type, the value cached under "id_type" is used instead.
        String idType = model.idType;
        if (TextUtils.isEmpty(idType)) {
            idType = ACache.get(this).getString("id_type");
        }
        // Any known ID type locks sex and birthday and hides their arrows. When a resident ID
        // card number is also known, both fields are overwritten with values derived from it, and
        // the name is locked even in completion mode.
        if (!TextUtils.isEmpty(idType)) {

            sexRight.setVisibility(View.GONE);
            birthdayRight.setVisibility(View.GONE);

            layoutSex.setEnabled(false);
            layoutBirthday.setEnabled(false);

            // When the model has no ID number, the number cached under "id_number" is used
            // instead.
            String idNumber = model.idNumber;
            if (TextUtils.isEmpty(idNumber)) {
                idNumber = ACache.get(this).getString("id_number");
            }


            // Only the "idcard" type derives values from the number. The result of
            // DateUtil.countAge is what gets shown in the birthday row.
            if (!TextUtils.isEmpty(idNumber) && "idcard".equals(idType)) {
                String gender = DateUtil.judgeGender(idNumber);
                textSex.setText(gender);

                String age = DateUtil.countAge(idNumber);
                textBirthday.setText(age);

                edName.setEnabled(false);
            }
        }


        String headPic = model.headPic;
        if (!TextUtils.isEmpty(headPic)) {
            // A path that does not start with "http" (which also covers https) gets a fixed HTTPS
            // host prefix. A full URL is loaded as it is.
            if (!headPic.startsWith("http")) {
                headPic = "https://cdn.example/" + headPic;
            }
            // The default man icon shows while the picture loads and again if it fails. The
            // picture is cropped to a circle.
            Glide.with(this)
                    .load(headPic)
                    .placeholder(R.mipmap.icon_user_man)
                    .circleCrop()
                    .error(R.mipmap.icon_user_man)
                    .into(userImage);
        }

        // This runs after the ID block, so in editing mode it replaces the GONE set there for the
        // sex and birthday arrows. An arrow is visible only for a row whose model value is empty.
        if (showName) {
            findView(R.id.sexRight).setVisibility(TextUtils.isEmpty(model.sex) ? View.VISIBLE
                    : View.INVISIBLE);
            findView(R.id.birthdayRight).setVisibility(TextUtils.isEmpty(model.birthday) ? View.VISIBLE
                    : View.INVISIBLE);
            findView(R.id.heightRight).setVisibility(TextUtils.isEmpty(model.height) ? View.VISIBLE
                    : View.INVISIBLE);
            findView(R.id.weightRight).setVisibility(TextUtils.isEmpty(model.weight) ? View.VISIBLE
                    : View.INVISIBLE);
            findView(R.id.pacemakerRight).setVisibility(TextUtils.isEmpty(model.heart) ? View.VISIBLE
                    : View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the screen only when the activity was started without a "showName" extra.
        // With the extra present, Back does nothing, and the top bar back button calls this method
        // too.
        if (!getIntent().hasExtra("showName"))
            finish();
    }

    @Override
    protected void initListener() {
        // Every row routes to this activity's onClick, which tells them apart by view id.
        layoutSex.setOnClickListener(this);
        layoutBirthday.setOnClickListener(this);
        layoutHeight.setOnClickListener(this);
        layoutWeight.setOnClickListener(this);
        layoutPacemaker.setOnClickListener(this);
        layoutHeadImage.setOnClickListener(this);
        layoutScan.setOnClickListener(this);
        layoutWeb.setOnClickListener(this);
        textClose.setOnClickListener(this);

        // Back and save exist only in editing mode. Completion mode submits through the scan and
        // web dialogs instead.
        if (showName) {
            topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> onBackPressed());
            // An empty head image means no headPic key is sent, unless the avatar upload path
            // supplies one.
            topBar.addRightTextButton(getResources().getString(R.string.save), R.id.save).setOnClickListener(v -> checkData(""));
        }
        // Each inserted chunk must consist entirely of CJK ideographs, ASCII letters, digits or
        // underscores, or the whole chunk is dropped. For example, pasting "a b" inserts nothing
        // because of the space. A deletion has an empty source that fails the "+" pattern, but
        // returning "" then matches the deletion anyway.
        InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> {
            // 只允许字母、数字、下划线和汉字
            String regex = "^[\\u4E00-\\u9FA5A-Za-z0-9_]+$";
            if (!Pattern.compile(regex).matcher(source).matches())
                return "";
            else
                return null;
        };
        edName.setFilters(new InputFilter[]{inputFilter});
    }

    /**
     * The checks are separate ifs. Each view id matches at most one branch.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layoutSex) {
            // The keyboard is hidden first so it does not cover the picker.
            closeKeyBroad();
            if (pickerSex == null) {
                List<String> sex = new ArrayList<>();
                sex.add(getString(R.string.man));
                sex.add(getString(R.string.woman));
                // The callback uses options1 as an index into the same list the picker shows.
                pickerSex = new OptionsPickerBuilder(this, (int options1, int option2, int options3, View v) ->
                        textSex.setText(sex.get(options1))
                ).build();
                pickerSex.setPicker(sex);
            }
            pickerSex.show();
        }
        if (view.getId() == R.id.layoutBirthday) {
            closeKeyBroad();
            if (pickerBirthday == null) {
                Calendar selectedDate = Calendar.getInstance();// 系统当前时间
                Calendar startDate = Calendar.getInstance();
                Calendar endDate = Calendar.getInstance();
                // The selectable range runs from 1900-01-01 up to yesterday. The wheel opens on
                // January 1 of the year 40 years before yesterday's year; if yesterday falls in
                // year Y, it opens at Y-40.
                selectedDate.add(Calendar.DATE, -1);
                startDate.set(1900, Calendar.JANUARY, 1);
                endDate.set(selectedDate.get(Calendar.YEAR) - 40, Calendar.JANUARY, 1);
                pickerBirthday = new TimePickerBuilder(this, (date, v) ->
                        textBirthday.setText(DateUtil.getTime(date))).setRangDate(startDate, selectedDate).setDate(endDate).build();
            }
            pickerBirthday.show();
        }
        if (view.getId() == R.id.layoutHeight) {
            closeKeyBroad();
            if (pickerHeight == null) {
                List<String> height = new ArrayList<>();
                // The list covers heights 140 to 230, which is 91 entries. Index 35 makes the
                // wheel open on 175.
                for (int i = 140; i < 231; i++) {
                    height.add(String.valueOf(i));
                }
                pickerHeight = new OptionsPickerBuilder(this, (int options1, int option2, int options3, View v) ->
                        textHeight.setText(height.get(options1))
                ).build();
                pickerHeight.setPicker(height);
                pickerHeight.setSelectOptions(35);
            }
            pickerHeight.show();
        }
        if (view.getId() == R.id.layoutWeight) {
            closeKeyBroad();
            if (pickerWeight == null) {
                List<String> weight = new ArrayList<>();
                // The list covers weights 35 to 200, which is 166 entries. Index 25 makes the
                // wheel open on 60.
                for (int i = 35; i < 201; i++) {
                    weight.add(String.valueOf(i));
                }
                pickerWeight = new OptionsPickerBuilder(this, (int options1, int option2, int options3, View v) ->
                        textWeight.setText(weight.get(options1))
                ).build();
                pickerWeight.setPicker(weight);
                pickerWeight.setSelectOptions(25);
            }
            pickerWeight.show();
        }
        if (view.getId() == R.id.layoutPacemaker) {
            closeKeyBroad();
            if (pickerPacemaker == null) {
                List<String> heart = new ArrayList<>();
                // "Yes" sits at index 0 and "no" at index 1, and the chosen label itself is what
                // gets saved.
                heart.add(getString(R.string.yes));
                heart.add(getString(R.string.no));
                pickerPacemaker = new OptionsPickerBuilder(this, (int options1, int option2, int options3, View v) ->
                        textPacemaker.setText(heart.get(options1))
                ).build();
                pickerPacemaker.setPicker(heart);
            }
            pickerPacemaker.show();
        }
        if (view.getId() == R.id.layoutHeadImage) {
            showSelectDialog();
        }
        if (view.getId() == R.id.layoutScan) {
            // The confirmation warns that the data can't be changed after submitting. The first
            // action only closes the dialog, and the second records scan as the action type before
            // validating and sending.
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("请再次确认填写信息无误，提交后将不能修改信息，请谨慎!")
                    .addAction("修改", (dialog, index) -> dialog.dismiss())
                    .addAction("提交", (dialog, index) -> {
                        dialog.dismiss();
                        actionType = 1;
                        checkData("");
                    }).create().show();
        }

        if (view.getId() == R.id.layoutWeb) {
            // This dialog is the same as the scan one, except that submitting records action type
            // 2.
            new QMUIDialog.MessageDialogBuilder(this)
                    .setMessage("请再次确认填写信息无误，提交后将不能修改信息，请谨慎!")
                    .addAction("修改", (dialog, index) -> dialog.dismiss())
                    .addAction("提交", (dialog, index) -> {
                        dialog.dismiss();
                        actionType = 2;
                        checkData("");
                    }).create().show();
        }

        if (view.getId() == R.id.textClose) {
            // Closing abandons completion and returns to the login screen.
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    @Override
    public void baseInfoSuccess(UserModel model) {
        // The server model is cached and becomes the userModel that uploadInfoSuccess updates.
        ACache.get(this).put("user_model", model);
        userModel = model;

        setBaseInfo(model);
    }

    /**
     * The local path of a cropped avatar that has not been uploaded yet. While it is non-empty,
     * checkData uploads the image instead of sending the profile.
     */
    private String cropPath = "";

    @Override
    public void uploadImageSuccess(String headPic) {
        // cropPath is cleared before re-entering checkData. Otherwise the call would upload the
        // same file again instead of sending the profile.
        cropPath = "";
        checkData(headPic);
    }

    @Override
    public void uploadInfoSuccess(HashMap<String, String> map) {
        // Only the keys that were sent are copied. diseaseHistory and userSource reach the server
        // but are not written into the cached model.
        if (map.containsKey("name")) userModel.name = map.get("name");
        if (map.containsKey("sex")) userModel.sex = map.get("sex");
        if (map.containsKey("birthday")) userModel.birthday = map.get("birthday");
        if (map.containsKey("height")) userModel.height = map.get("height");
        if (map.containsKey("weight")) userModel.weight = map.get("weight");
        if (map.containsKey("heart")) userModel.heart = map.get("heart");
        if (map.containsKey("headPic")) userModel.headPic = map.get("headPic");

        // The cached model is marked as created before it is stored.
        userModel.isCreate = 1;
        ACache.get(this).put("user_model", userModel);

        // After one second, a launch carrying "home" opens MainActivity with the chosen action
        // type. Any other launch returns RESULT_OK to its caller.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (getIntent().hasExtra("home")) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("actionType", actionType);
                startActivity(intent);
                finish();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        }, 1000);

    }

    /**
     * First pass: if a cropped image is pending, it is uploaded and control comes back through
     * uploadImageSuccess. Second pass: the form is validated and sent with headImage as headPic.
     */
    private void checkData(String headImage) {
        if (!TextUtils.isEmpty(cropPath)) {
            File file = new File(cropPath);
            mPresenter.uploadImage(file);
        } else {
            // requireNonNull throws if the edit text has no Editable. The name is trimmed, so a
            // name of only spaces counts as empty.
            String name = Objects.requireNonNull(edName.getText()).toString().trim();
            String sex = textSex.getText().toString();
            String birthday = textBirthday.getText().toString();
            String height = textHeight.getText().toString();
            String weight = textWeight.getText().toString();
            String heart = textPacemaker.getText().toString();
            // All six fields are required, and one empty field shows a toast and stops the save.
            // Medical history is optional.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(sex) || TextUtils.isEmpty(birthday) || TextUtils.isEmpty(height) || TextUtils.isEmpty(weight) || TextUtils.isEmpty(heart)) {
                ToastUtil.showToast(this, getString(R.string.basic_information_is_mandatory));
                return;
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("name", name);
            map.put("sex", sex);
            map.put("birthday", birthday);
            map.put("height", height);
            map.put("weight", weight);
            map.put("heart", heart);
            if (!TextUtils.isEmpty(headImage)) {
                map.put("headPic", headImage);
            }
            // userSource is always sent as "1".
            map.put("userSource", String.valueOf(1));


            // The diseaseHistory key is always present in the map, even when the field is empty.
            String diseaseHistory = editMedicalHistory.getText().toString();
            if (TextUtils.isEmpty(diseaseHistory)) {
                map.put("diseaseHistory", "");
            } else {
                map.put("diseaseHistory", diseaseHistory);
            }
            mPresenter.updateInfo(this, map);
        }
    }

    private void showSelectDialog() {
        // The sheet is built once and reused. Position 0 opens the album and position 1 the
        // camera, and a cancel button is added.
        if (bottomSheet == null) {
            bottomSheet = new QMUIBottomSheet.BottomListSheetBuilder(this).addItem(getResources().getString(R.string.select_from_album)).addItem(getResources().getString(R.string.take_photo)).setTitle(getString(R.string.upload_image)).setGravityCenter(true).setAddCancelBtn(true).setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                dialog.dismiss();
                if (position == 0) {
                    openAlbum(REQUEST_CODE_ALBUM_UPLOAD);
                }
                if (position == 1) {
                    openCamera(REQUEST_CODE_PHOTOS_UPLOAD);
                }
            }).build();
        }
        bottomSheet.show();
    }

    /**
     * Permission explanation popups anchored below the top bar while the system prompt is pending.
     * They are dismissed once access is granted.
     */
    private QMUIPopup popupDesc1;
    private QMUIPopup popupDesc2;

    public void openAlbum(int requestCode) {
        // The explanation appears only when access is not yet granted, but the permission request
        // is made on every call.
        boolean isGranted = rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("isGranted == " + isGranted);
        if (!isGranted) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
            int screenWidth = outMetrics.widthPixels;

            TextView view = new TextView(this);
            view.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            view.setPadding(padding, padding, padding, padding);
            view.setText("相册权限使用说明：\n" + "访问相册里面的照片选择后用来更新用户的头像信息！");
            // The popup is 100 pixels narrower than the full screen width.
            popupDesc1 = QMUIPopups.popup(this, screenWidth - 100)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 1))
                    .shadow(true)
                    .arrow(false)
                    .view(view)
                    .show(topBar);

        }
        // When access is granted, the popup is closed and the system image picker starts. Its
        // result arrives in onActivityResult under the given request code.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
            if (granted) {
                if (popupDesc1 != null) {
                    popupDesc1.dismiss();
                }
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, requestCode);
            }
        });
    }

    public void openCamera(int requestCode) {
        // This follows the same popup-then-request pattern as the album, using the camera
        // permission.
        if (!rxPermissions.isGranted(Manifest.permission.CAMERA)) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
            int screenWidth = outMetrics.widthPixels;
            TextView view = new TextView(this);
            view.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            view.setPadding(padding, padding, padding, padding);
            view.setText("相机权限使用说明：\n" + "用于拍照来更新用户的头像信息！");
            popupDesc2 = QMUIPopups.popup(this, screenWidth - 100)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 1))
                    .shadow(false)
                    .arrow(false)
                    .view(view)
                    .show(topBar);
        }

        rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted -> {
            if (granted) {
                if (popupDesc2 != null) {
                    popupDesc2.dismiss();
                }
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoUri = getDestinationUri();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoUri = FileProvider.getUriForFile(BaseInfoActivity.this, "com.norvorix.ecg4gheart.fileProvider", new File(photoUri.getPath()));
                } else {
                    photoUri = getDestinationUri();
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intent, requestCode);
            } else {
                // On denial, a tip is shown for 1.5 seconds and the explanation popup is removed
                // after 2 seconds.
                showTips("相机权限被拒绝\n请在设置-权限管理中打开", 3, 1500);
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    if (popupDesc2 != null) {
                        popupDesc2.dismiss();
                    }
                }, 2000);
            }
        });
    }

    private Uri getDestinationUri() {
        // The name carries the current time in milliseconds, so each call yields a new file, such
        // as fr_crop_ followed by that number and .jpg.
        String ss = String.format("fr_crop_%s.jpg", System.currentTimeMillis());
        return Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), ss));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picked content URI is the crop source, and a fresh file from FileUtils.initCropImage
        // is the destination. The crop is square, at most 500 by 500 pixels, saved as JPEG at
        // quality 80.
        if (requestCode == REQUEST_CODE_ALBUM_UPLOAD && resultCode == RESULT_OK) {
            FileUtils.getPath(this, data.getData());
            File imgCropFile = FileUtils.initCropImage(BaseInfoActivity.this);

            UCrop.Options options = new UCrop.Options(); // 初始化UCrop配置
            options.setStatusBarColor(Color.GRAY); // 设置状态栏颜色
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue)); // 设置控件活动颜色
            options.setCompressionQuality(80); // 设置压缩质量
            options.setHideBottomControls(true); // 设置是否隐藏底部控件
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            UCrop.of(data.getData(), Uri.fromFile(imgCropFile)).withOptions(options).withAspectRatio(1, 1).withMaxResultSize(500, 500).start(this);
        }
        // The camera photo at photoUri is cropped with the same square, 500-pixel, JPEG-80
        // settings.
        if (requestCode == REQUEST_CODE_PHOTOS_UPLOAD && resultCode == RESULT_OK) {
            File imgCropFile = FileUtils.initCropImage(BaseInfoActivity.this);
            Uri dstPath = Uri.fromFile(imgCropFile);
            UCrop.Options options = new UCrop.Options(); // 初始化UCrop配置
            options.setStatusBarColor(Color.GRAY); // 设置状态栏颜色
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue)); // 设置控件活动颜色
            options.setCompressionQuality(80); // 设置压缩质量
            options.setHideBottomControls(true); // 设置是否隐藏底部控件
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            UCrop.of(photoUri, dstPath).withOptions(options).withAspectRatio(1, 1).withMaxResultSize(500, 500).start(this);
        }

        //完成剪裁
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            if (data != null) {
                cropPath = FileUtils.getPath(BaseInfoActivity.this, UCrop.getOutput(data));
                Glide.with(this).load(new File(cropPath)).circleCrop().into(userImage);
                if (BaseApp.isDebug)
                    Log.i("lsy", "cropPath is " + cropPath);
            }
        }
    }

    /**
     * The keyboard is hidden only when the input method is active and a focused view with a window
     * token exists, which avoids a null token.
     */
    private void closeKeyBroad() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager.isActive() && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


}
