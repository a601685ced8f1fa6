/*
 * Shows one health-examination record and lets the user edit it. If the launching intent carries a
 * serialized "model", its fields are filled in for editing; otherwise an empty add form starts. A
 * report picture comes from the album or the camera, goes through a 9:16 uCrop step and is
 * uploaded, and the returned address is appended to picsBeans, the list the horizontal picture
 * adapter shows. Save runs checkData, which validates the fields and sends them, with the picture
 * list, to the add or the update API depending on whether model is set. isUpdate records any
 * successful server change so that leaving returns RESULT_OK to the caller.
 */
package com.norvorix.ecg4gheart.app.health;

import android.Manifest;
import android.app.Activity;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.ExaminationModel;
import com.norvorix.ecg4gheart.model.PictureModel;
import com.norvorix.ecg4gheart.util.DateUtil;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.qmuiteam.qmui.layout.QMUILinearLayout;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class ExaminationDetailActivity extends BaseActivity implements OnItemChildClickListener {

    /**
     * onActivityResult routes on these codes, so they must differ from each other and from
     * UCrop.REQUEST_CROP.
     */
    public static final int REQUEST_CODE_PHOTOS_UPLOAD = 20;
    public static final int REQUEST_CODE_ALBUM_UPLOAD = 21;

    /**
     * Set after any successful add, update or picture delete, and read by onBackPressed to decide
     * whether the caller gets RESULT_OK.
     */
    private boolean isUpdate = false;

    private QMUITopBar topBar;
    private TextView textTime, textName, textSbp, textDbp, textFbg, textTc, textHdl, textTg, textUa;
    private QMUILinearLayout reportImage;
    private RecyclerView recyclerViewPic;
    private TimePickerView pickerTime;
    private QMUIBottomSheet bottomSheet;
    /**
     * popupDesc explains the camera permission and popupDesc1 the album permission; each is
     * dismissed once the matching permission result arrives.
     */
    private QMUIPopup popupDesc, popupDesc1;
    /**
     * Written in openCamera and read again in onActivityResult as the crop source, so it must hold
     * its value across the camera round trip.
     */
    private Uri photoUri;

    /**
     * Backs the picture adapter; in edit mode it is the model's own pics list rather than a fresh
     * one.
     */
    private List<PictureModel> picsBeans;
    private PictureListAdapter pictureListAdapter;
    /**
     * Null in add mode; a non-null value makes checkData call the update API and supplies the
     * record id.
     */
    private ExaminationModel model;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_examination_record_detail;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        textTime = findView(R.id.textTime);
        textName = findView(R.id.textName);
        textSbp = findView(R.id.textSbp);
        textDbp = findView(R.id.textDbp);
        textFbg = findView(R.id.textFbg);
        textTc = findView(R.id.textTc);
        textHdl = findView(R.id.textHdl);
        textTg = findView(R.id.textTg);
        textUa = findView(R.id.textUa);

        reportImage = findView(R.id.reportImage);

        recyclerViewPic = findView(R.id.recyclerViewPic);
        LinearLayoutManager manager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerViewPic.setLayoutManager(manager);
    }

    @Override
    protected void initData() {
        if (getIntent().hasExtra("model")) {
            topBar.setTitle("体检记录详情");
            model = (ExaminationModel) getIntent().getSerializableExtra("model");
            if (!TextUtils.isEmpty(model.examinationTime)) {
                // Only the date part before the first space is shown, matching what the picker
                // writes and what checkData expects before appending the time.
                textTime.setText(model.examinationTime.split(" ")[0]);
            }
            textName.setText(model.examinationDept);
            textSbp.setText(model.sp);
            textDbp.setText(model.dp);
            textFbg.setText(model.fbg);
            textTc.setText(model.tc);
            textHdl.setText(model.hdl);
            textTg.setText(model.tg);
            textUa.setText(model.ua);
            // Uploads and deletions later change this same list object, so model.pics changes
            // along with it.
            picsBeans = model.pics;
        } else {
            topBar.setTitle("添加体检记录");
            picsBeans = new ArrayList<>();
        }

        // uploadImage and deleteImage change picsBeans and then notify this adapter to redraw.
        pictureListAdapter = new PictureListAdapter(picsBeans);
        recyclerViewPic.setAdapter(pictureListAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.textTime) {
            closeKeyBroad();
            // The picker is built once and reused, so its range is fixed when it first opens: 100
            // years back up to that moment, with no future dates.
            if (pickerTime == null) {
                Calendar selectedDate = Calendar.getInstance();

                Calendar startDate = Calendar.getInstance();
                startDate.add(Calendar.YEAR, -100);

                pickerTime = new TimePickerBuilder(this, (date, v1) -> {
                    textTime.setText(DateUtil.getTime(date));
                })
                        .setRangDate(startDate, selectedDate)
                        .setDate(selectedDate)
                        .isCenterLabel(false)
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
            }
            pickerTime.show();
        }
        if (v.getId() == R.id.reportImage) {
            showSelectDialog();
        }
    }

    private void showSelectDialog() {
        // The sheet is built once; positions follow the addItem order, so 0 is the album and 1 is
        // the camera, and cancel matches neither.
        if (bottomSheet == null) {
            bottomSheet = new QMUIBottomSheet.BottomListSheetBuilder(this)
                    .addItem(getString(R.string.select_from_album))
                    .addItem(getResources().getString(R.string.take_photo))
                    .setTitle(getString(R.string.select_image))
                    .setGravityCenter(true)
                    .setAddCancelBtn(true)
                    .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                        // Dismissing before launching keeps the sheet from still showing when the
                        // user returns from the picker or camera.
                        dialog.dismiss();
                        if (position == 0) openAlbum(REQUEST_CODE_ALBUM_UPLOAD);
                        if (position == 1) openCamera(REQUEST_CODE_PHOTOS_UPLOAD);
                    }).build();
        }
        bottomSheet.show();
    }

    /**
     * Shows an explanation popup under the top bar only when read access is not yet granted, then
     * requests the permission either way. On grant it opens the system image picker with the given
     * request code; on denial it only closes the popup.
     */
    public void openAlbum(int code) {
        boolean isGranted = rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("isGranted == " + isGranted);
        if (!isGranted) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            // The popup width is the full real screen width minus 100 px.
            int maxWidth = metrics.widthPixels;
            TextView textView = new TextView(this);
            textView.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText("相册权限使用说明：\n访问相册里面的照片用于后面图片的上传！");
            popupDesc1 = QMUIPopups.popup(this, maxWidth - 100)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 1))
                    .shadow(true)
                    .arrow(false)
                    .view(textView)
                    .show(topBar);
        }
        // Requesting a permission that is already granted reports granted at once without
        // prompting, so both cases share this path.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    if (popupDesc1 != null) popupDesc1.dismiss();
                    if (granted) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, code);
                    }
                });
    }

    /**
     * Same flow as openAlbum for the camera, with the popup anchored to R.id.view at a 30 dp
     * offset, before the capture intent is launched.
     */
    public void openCamera(int code) {
        if (!rxPermissions.isGranted(Manifest.permission.CAMERA)) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int maxWidth = metrics.widthPixels;
            TextView textView = new TextView(this);
            textView.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText("相机权限使用说明：\n 用于扫描设备二维码以及拍照上传图片等场景");
            popupDesc = QMUIPopups.popup(this, maxWidth - 100)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 30))
                    .shadow(true)
                    .arrow(false)
                    .view(textView)
                    .show(findView(R.id.view));
        }
        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe(granted -> {
                    if (popupDesc != null) popupDesc.dismiss();
                    if (granted) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        photoUri = getDestinationUri();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            photoUri = FileProvider.getUriForFile(this, "com.norvorix.ecg4gheart.fileProvider", new File(photoUri.getPath()));
                        } else {
                            photoUri = getDestinationUri();
                        }
                        // The camera writes the full image to photoUri, so onActivityResult crops
                        // from photoUri and ignores the returned intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(intent, code);
                    }
                });
    }

    private Uri getDestinationUri() {
        // The millisecond timestamp gives each capture its own name, of the form
        // fr_crop_<millis>.jpg.
        String imageFileName = String.format("fr_crop_%s.jpg", System.currentTimeMillis());
        return Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), imageFileName));
    }

    @Override
    protected void initListener() {
        textTime.setOnClickListener(this);
        reportImage.setOnClickListener(this);
        // Needs initData to have run first, because pictureListAdapter is created there.
        pictureListAdapter.setOnItemChildClickListener(this);
        // Back goes through onBackPressed, so the isUpdate result also applies to the toolbar
        // button.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(view -> onBackPressed());
        topBar.addRightTextButton(getString(R.string.save), R.id.save).setOnClickListener(v -> checkData());
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        if (view.getId() == R.id.iconDelete) {
            deleteImage((PictureModel) adapter.getItem(position));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_ALBUM_UPLOAD && resultCode == Activity.RESULT_OK) {
            FileUtils.getPath(this, data.getData());
            File destFile = FileUtils.initCropImage(this);
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(Color.GRAY);
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue));
            options.setCompressionQuality(50);
            options.setHideBottomControls(true);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            // The album path crops straight from the picked content URI.
            UCrop.of(data.getData(), Uri.fromFile(destFile))
                    .withOptions(options)
                    .withAspectRatio(9, 16)
                    .start(this);
        }

        if (requestCode == REQUEST_CODE_PHOTOS_UPLOAD && resultCode == Activity.RESULT_OK) {
            File destFile = FileUtils.initCropImage(this);
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(Color.GRAY);
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue));
            options.setCompressionQuality(50);
            options.setHideBottomControls(true);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            // The camera path crops from photoUri as set in openCamera, since the captured image
            // is written there.
            UCrop.of(photoUri, Uri.fromFile(destFile))
                    .withOptions(options)
                    .withAspectRatio(9, 16)
                    .start(this);
        }

        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK && data != null) {
            Uri resultUri = UCrop.getOutput(data);
            // The crop output URI is resolved to a file path and uploaded as it stands.
            String resultPath = FileUtils.getPath(this, resultUri);
            System.out.println(resultPath);
            uploadImage(new File(resultPath));
        }
    }

    /**
     * Uses Luban to compress the image at path, skipping files under 100 KB, into the crop
     * directory, then uploads the result; start and error callbacks do nothing.
     */
    private void compressImage(String path) {
        Luban.with(this)
                .load(path)
                .ignoreBy(100)
                .setTargetDir(FileUtils.initCropImage(this).getPath())
                .setCompressListener(new OnCompressListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(File file) {
                        uploadImage(file);
                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                }).launch();
    }

    /**
     * Stops at the first failing check with a toast, in this order: time, institution, the
     * blood-pressure pair, SP greater than DP, then the lab values. Empty optional fields are
     * skipped, and all range bounds are inclusive.
     */
    private void checkData() {
        String timeStr = textTime.getText().toString();
        if (TextUtils.isEmpty(timeStr)) {
            ToastUtil.showToast(this, "请选择体检时间");
            return;
        }

        String nameStr = textName.getText().toString();
        if (TextUtils.isEmpty(nameStr)) {
            ToastUtil.showToast(this, "请输入体检机构");
            return;
        }

        String spStr = textSbp.getText().toString();
        String dpStr = textDbp.getText().toString();

        // SP and DP must be both empty or both filled, each within 10 to 300.
        if (!TextUtils.isEmpty(spStr)) {
            int sp = Integer.parseInt(spStr);
            if (sp < 10 || sp > 300) {
                ToastUtil.showToast(this, "血压请输入10~300以内的值");
                return;
            }
            if (TextUtils.isEmpty(dpStr)) {
                ToastUtil.showToast(this, "请输入血压DP");
                return;
            }
        }

        if (!TextUtils.isEmpty(dpStr)) {
            int dp = Integer.parseInt(dpStr);
            if (dp < 10 || dp > 300) {
                ToastUtil.showToast(this, "血压请输入10~300以内的值");
                return;
            }
            if (TextUtils.isEmpty(spStr)) {
                ToastUtil.showToast(this, "请输入血压SP");
                return;
            }
        }

        // For example, SP 120 with DP 80 passes, while SP 80 with DP 80 fails because SP must be
        // strictly greater.
        if (!TextUtils.isEmpty(spStr) && !TextUtils.isEmpty(dpStr)) {
            int sp = Integer.parseInt(spStr);
            int dp = Integer.parseInt(dpStr);
            if (sp <= dp) {
                ToastUtil.showToast(this, " 血压数值SP大于DP，且不能相等");
                return;
            }
        }

        // Only these decimal fields are parsed inside the try, so any text that is not a number in
        // one of them shows the generic invalid-value toast.
        try {
            if (!TextUtils.isEmpty(textFbg.getText().toString())) {
                Float fbg = Float.parseFloat(textFbg.getText().toString());
                if (fbg < 0 || fbg > 50) {
                    ToastUtil.showToast(this, "空腹血葡萄糖FBG请输入0~50以内的值");
                    return;
                }
            }

            if (!TextUtils.isEmpty(textTc.getText().toString())) {
                Float tc = Float.parseFloat(textTc.getText().toString());
                if (tc < 0 || tc > 30) {
                    ToastUtil.showToast(this, "总胆固醇TC请输入0~30以内的值");
                    return;
                }
            }

            if (!TextUtils.isEmpty(textHdl.getText().toString())) {
                Float hdl = Float.parseFloat(textHdl.getText().toString());
                if (hdl < 0 || hdl > 30) {
                    ToastUtil.showToast(this, "高密度脂蛋白HDL请输入0~30以内的值");
                    return;
                }
            }

            if (!TextUtils.isEmpty(textTg.getText().toString())) {
                Float tg = Float.parseFloat(textTg.getText().toString());
                if (tg < 0 || tg > 40) {
                    ToastUtil.showToast(this, "甘油三酯TG请输入0~40以内的值");
                    return;
                }
            }

            if (!TextUtils.isEmpty(textUa.getText().toString())) {
                Float ua = Float.parseFloat(textUa.getText().toString());
                if (ua < 0 || ua > 3000) {
                    ToastUtil.showToast(this, "尿酸UA请输入0~3000以内的值");
                    return;
                }
            }
        } catch (NumberFormatException e) {
            ToastUtil.showToast(this, "请输入正确的数值");
            return;
        }


        // Every field is sent as its text, blank ones as empty strings, together with the current
        // picture list.
        Map<String, Object> map = new HashMap<>();
        // The stored time carries a midnight time suffix that the list and detail views strip off
        // again for display.
        map.put("examinationTime", timeStr + " 00:00:00");
        map.put("examinationDept", nameStr);
        map.put("sp", spStr);
        map.put("dp", dpStr);
        map.put("fbg", textFbg.getText().toString());
        map.put("tc", textTc.getText().toString());
        map.put("hdl", textHdl.getText().toString());
        map.put("tg", textTg.getText().toString());
        map.put("ua", textUa.getText().toString());
        map.put("pics", picsBeans);

        // A record passed in through the intent means an edit; otherwise a new record is created.
        if (model != null) {
            updatePhysicalExamination(map);
        } else {
            addPhysicalExamination(map);
        }
    }

    private void addPhysicalExamination(Map<String, Object> map) {
        // Shows the loading indicator on start and hides it on error or reply. Only resultCode
        // "200" marks isUpdate, shows the success tip and finishes with RESULT_OK 1100 ms later;
        // any other code leaves the screen open.
        ApiRequest.addPhysicalExamination(this, map, new HttpSubscriber() {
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
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                hideLoading();
                if ("200".equals(httpResult.resultCode)) {
                    isUpdate = true;
                    showTips(getString(R.string.operation_succeeded), 2, 1000);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }, 1100);
                }
            }
        });
    }

    private void updatePhysicalExamination(Map<String, Object> map) {
        // Adds the record id so the server updates the existing record; the rest works as in
        // addPhysicalExamination.
        map.put("id", model.id);
        ApiRequest.updatePhysicalExamination(this, map, new HttpSubscriber() {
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
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                hideLoading();
                if ("200".equals(httpResult.resultCode)) {
                    isUpdate = true;
                    showTips(getString(R.string.operation_succeeded), 2, 1000);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }, 1100);
                }
            }
        });
    }

    /**
     * Posts the file through a plain Retrofit callback. On resultCode "200" it reads
     * resultData.headPic as the picture address, appends a new PictureModel holding only that
     * address, and refreshes the list. A null body or another code only hides the loading
     * indicator; only a network failure shows the retry toast.
     */
    private void uploadImage(File file) {
        showLoading();
        ApiRequest.uploadImage(file, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                hideLoading();
                ResponseBody body = response.body();
                if (body != null) {
                    try {
                        String response_ = body.string();
                        JSONObject object = new JSONObject(response_);
                        System.out.println(object);
                        if ("200".equals(object.optString("resultCode"))) {
                            JSONObject jsonObject = object.optJSONObject("resultData");
                            String picAddress = jsonObject.optString("headPic");
                            PictureModel pictureModel = new PictureModel();
                            pictureModel.picAddress = picAddress;
                            picsBeans.add(pictureModel);
                            // The refresh is posted to the UI thread before the adapter is
                            // touched.
                            runOnUiThread(() -> pictureListAdapter.notifyDataSetChanged());
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        hideLoading();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                hideLoading();
                ToastUtil.showToast(ExaminationDetailActivity.this, "图片上传失败，请重试");
            }
        });
    }

    private void deleteImage(PictureModel model) {
        // Deletes on the server using the picture's id and address, with no loading indicator.
        // Only a "200" reply removes it from the local list and marks the record as changed.
        ApiRequest.deletePhysicalExaminationReportPic(this, String.valueOf(model.id), model.picAddress, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult httpResult) {
                super.onNext(httpResult);
                if ("200".equals(httpResult.resultCode)) {
                    isUpdate = true;
                    picsBeans.remove(model);
                    pictureListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Without a change the caller gets the default result instead of RESULT_OK.
        if (isUpdate) setResult(Activity.RESULT_OK);
        finish();
    }

    private void closeKeyBroad() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The focus and window-token checks keep hideSoftInputFromWindow from running when no
        // focused view has a window, such as when the keyboard was never opened.
        if (inputMethodManager.isActive()
                && getCurrentFocus() != null
                && getCurrentFocus().getWindowToken() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
