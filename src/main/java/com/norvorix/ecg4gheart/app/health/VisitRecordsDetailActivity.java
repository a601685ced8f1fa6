/*
 * Shows one visit record for editing, or an empty form for a new one, and saves it to the server.
 * initData picks the mode: a serializable "data" extra fills the fields and sets model, and every
 * later branch treats a non-null model as edit and a null model as add. Taps on the time,
 * department, drug and image rows open pickers, the drug screen, or an album/camera chooser.
 * Chosen images pass through a UCrop step and are uploaded one by one, and each returned address
 * is appended to picsBeans, which backs the adapter and is sent with the record. The save button
 * runs checkData, which calls addVisitRecords or updateVisitRecords, and isUpdate tracks
 * server-side changes so the screen can report RESULT_OK to its caller.
 */
package com.norvorix.ecg4gheart.app.health;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.DrugModel;
import com.norvorix.ecg4gheart.model.PictureModel;
import com.norvorix.ecg4gheart.model.VisitingRecordModel;
import com.norvorix.ecg4gheart.util.DateUtil;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements OnItemChildClickListener so the delete icons in the picture adapter route back to
 * onItemChildClick. Plain view clicks arrive through onClick, registered in initListener.
 */
public class VisitRecordsDetailActivity extends BaseActivity
        implements OnItemChildClickListener {

    private QMUITopBar topBar;
    private TextView textTime;                  //就诊时间
    private TextView textName;                  //就诊机构
    private TextView textDepartment;            //所属科室
    private TextView textDesc;                  //病情描述
    private TextView textResult;                //诊断结果
    private TextView textDrug;                  //用药选择
    private LinearLayout recordsImage;          //选择图片
    private RecyclerView recyclerView;
    /**
     * Built on the first tap of the time row and reused afterwards, so its date range is fixed at
     * that moment.
     */
    private TimePickerView pickerTime;          //时间选择器
    private OptionsPickerView<String> pickerDepartment; //科室选择器
    private QMUIBottomSheet bottomSheet;                //底部弹窗
    /**
     * Permission explanation popups for the camera and the album. Each is dismissed once the
     * matching permission request answers.
     */
    private QMUIPopup popupDesc;
    private QMUIPopup popupDesc1;                       //弹窗

    /**
     * Request codes for the camera and album results; both lead into a UCrop step in
     * onActivityResult. The drug screen uses the literal 101 instead.
     */
    public final static int REQUEST_CODE_PHOTOS_UPLOAD = 9;     //选择拍照
    public final static int REQUEST_CODE_ALBUM_UPLOAD = 16;     //选择相册

    /**
     * Medications chosen in add mode, sent as visitingRecordMedications. In edit mode nothing
     * fills it, because onActivityResult ignores drug results when model is set and the drug
     * screen gets the record id instead.
     */
    private List<DrugModel> drugModels = new ArrayList<>();
    private PictureListAdapter pictureListAdapter;

    private VisitingRecordModel model;
    /**
     * Shared by the adapter and the save params, so uploads and deletions change this list in
     * place and then notify the adapter. In edit mode it is the model's own list.
     */
    private List<PictureModel> picsBeans;       //图片列表
    /**
     * Set after a successful save or image deletion; onBackPressed then returns RESULT_OK so the
     * caller can refresh.
     */
    private boolean isUpdate = false;
    /**
     * Camera output target. It is kept in a field because the capture result arrives later in
     * onActivityResult, where it becomes the crop source.
     */
    private Uri photoUri;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_visit_records_detail;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        textTime = findView(R.id.textTime);
        textName = findView(R.id.textName);
        textDepartment = findView(R.id.textDepartment);
        textDesc = findView(R.id.textDesc);
        textResult = findView(R.id.textResult);
        textDrug = findView(R.id.textDrug);
        recordsImage = findView(R.id.recordsImage);
        recyclerView = findView(R.id.recyclerView);
        // Horizontal layout, so attached pictures scroll sideways in a single row.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    protected void initData() {
        // The presence of this extra selects edit mode. Without it, model stays null and the form
        // starts empty.
        if(getIntent().hasExtra("data")){
            model = (VisitingRecordModel) getIntent().getSerializableExtra("data");
            // Only the part before the first space is shown, so a value like "<date> <time>"
            // appears as "<date>". checkData appends a midnight time back when saving.
            String time = model.visitingTime.split(" ")[0];
            textTime.setText(time);
            textName.setText(model.visitingInstitution);
            textDepartment.setText(model.department);
            textDesc.setText(model.illnessDescription);
            textResult.setText(model.diagnosticResult);
            picsBeans = model.pics;
            topBar.setTitle(getString(R.string.records_detail));
        } else {
            picsBeans = new ArrayList<>();
            topBar.setTitle("添加就诊记录");
        }
        // The adapter is created after picsBeans is set, so both modes share one list instance
        // with the save params.
        pictureListAdapter = new PictureListAdapter(picsBeans);
        recyclerView.setAdapter(pictureListAdapter);
    }

    @Override
    protected void initListener() {
        textTime.setOnClickListener(this);
        textDepartment.setOnClickListener(this);
        recordsImage.setOnClickListener(this);
        textDrug.setOnClickListener(this);
        // pictureListAdapter is created in initData, so this call needs initData to have run first
        // or it throws NullPointerException.
        pictureListAdapter.setOnItemChildClickListener(this);
        topBar.addLeftImageButton(R.mipmap.icon_back,R.id.icon_back)
                .setOnClickListener(v -> onBackPressed());
        topBar.addRightTextButton(getString(R.string.save),R.id.save)
                .setOnClickListener(v -> checkData());
    }

    @Override
    public void onItemChildClick(@NonNull BaseQuickAdapter<?, ?> adapter, @NonNull View view, int position) {
        // Only the delete icon of a picture item is handled; other child clicks are ignored.
        if(view.getId() == R.id.iconDelete){
            PictureModel pictureModel = (PictureModel) adapter.getItem(position);
            deleteImage(pictureModel);
        }
    }

    /**
     * Checks the three required fields in order and stops at the first empty one with a toast.
     * Description and diagnostic result may be empty.
     */
    private void checkData() {
        String time = textTime.getText().toString();
        if(TextUtils.isEmpty(time)){
            ToastUtil.showToast(this,"请选择就诊时间");
            return;
        }
        String name = textName.getText().toString();
        if(TextUtils.isEmpty(name)){
            ToastUtil.showToast(this,"请输入就诊机构");
            return;
        }
        String department = textDepartment.getText().toString();
        if(TextUtils.isEmpty(department)){
            ToastUtil.showToast(this,"请输入所属科室");
            return;
        }
        String desc = textDesc.getText().toString();
        String result = textResult.getText().toString();

        HashMap<String, Object> params = new HashMap<>();
        // The field holds only the date text, so " 00:00:00" is appended: "<date>" is sent as
        // "<date> 00:00:00", mirroring the split in initData.
        params.put("visitingTime", time + " 00:00:00");
        params.put("visitingInstitution", name);
        params.put("department", department);
        params.put("illnessDescription", desc);
        params.put("diagnosticResult", result);
        params.put("visitingRecordMedications", drugModels);
        params.put("pics", picsBeans);
        // A null model means the form was opened without a record, so a new one is created.
        // Otherwise updateVisitRecords adds the existing id.
        if(model == null){
            addVisitRecords(params);
        } else {
            updateVisitRecords(params);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the drug screen started from onClick. Its result is used only in add mode, and an
        // empty or missing list leaves the current choice unchanged instead of clearing it.
        if(requestCode == 101 && resultCode == RESULT_OK && model == null){
            List<DrugModel> itemModels = (List<DrugModel>) data.getSerializableExtra("data");
            if(itemModels != null && itemModels.size() > 0){
                drugModels.clear();
                drugModels.addAll(itemModels);
            }
        }
        // Album pick: the picked Uri goes straight into UCrop. UCrop writes a 9:16 JPEG at quality
        // 50 into the file from FileUtils.initCropImage, with its bottom controls hidden.
        if (requestCode == REQUEST_CODE_ALBUM_UPLOAD && resultCode == RESULT_OK) {
            String path = FileUtils.getPath(this, data.getData());
            File cropImage = FileUtils.initCropImage(this);
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(Color.GRAY);
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue));
            options.setCompressionQuality(50);
            options.setHideBottomControls(true);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            UCrop.of(data.getData(), Uri.fromFile(cropImage))
                    .withOptions(options)
                    .withAspectRatio(9f, 16f)
                    .start(this);
        }

        // A camera capture with EXTRA_OUTPUT gives no image Uri in data, so the crop source is the
        // photoUri saved when the camera was launched. The crop options match the album branch.
        if (requestCode == REQUEST_CODE_PHOTOS_UPLOAD && resultCode == RESULT_OK) {
            File cropImage = FileUtils.initCropImage(this);
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(Color.GRAY);
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue));
            options.setCompressionQuality(50);
            options.setHideBottomControls(true);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            UCrop.of(photoUri, Uri.fromFile(cropImage))
                    .withOptions(options)
                    .withAspectRatio(9f, 16f)
                    .start(this);
        }
        // Crop finished: the output Uri is resolved to a file path and uploaded. The picture joins
        // the list only after the upload succeeds.
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP && data != null) {
            Uri output = UCrop.getOutput(data);
            String path = FileUtils.getPath(this, output);
            uploadImage(new File(path));
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        if (view.getId() == R.id.textTime) {
            closeKeyBroad();
            // The picker is built once. Its range runs from 100 years before the first tap up to
            // that moment, and it opens on that moment, so later dates cannot be picked.
            if (pickerTime == null) {
                Calendar selectedDate = Calendar.getInstance();
                Calendar startDate = Calendar.getInstance();
                startDate.add(Calendar.YEAR, -100);

                pickerTime = new TimePickerBuilder(this, (date, v) -> {
                    //选中事件回调

                    textTime.setText(DateUtil.getTime(date));
                }).setRangDate(startDate, selectedDate)
                        .setDate(selectedDate)
                        .isCenterLabel(false)
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
            }
            // The keyboard was closed above so the bottom picker is not hidden behind it.
            pickerTime.show();
        }
        if (view.getId() == R.id.textDepartment) {
            closeKeyBroad();
            if (pickerDepartment == null) {
                // Department names come from a string array resource. The callback's option1 is an
                // index into the same list, so option1 = 2 puts the third entry into the field.
                String[] stringArray = getResources().getStringArray(R.array.array_data_department);
                List<String> list = new ArrayList<>(Arrays.asList(stringArray));
                pickerDepartment = new OptionsPickerBuilder(this, (option1, option2, option3, pickerView) -> {
                    //选中事件回调
                    textDepartment.setText(list.get(option1));
                }).setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
                pickerDepartment.setPicker(list);
            }
            pickerDepartment.show();
        }

        if (view.getId() == R.id.textDrug) {
            Intent intent = new Intent(this, VisitRecordsDrugActivity.class);
            // In edit mode the drug screen gets the record id. In add mode it gets the current
            // in-memory list, so earlier choices are shown again.
            if(model != null){
                intent.putExtra("visitingRecordId", model.id);
            } else {
                intent.putExtra("drugModels", (Serializable) drugModels);
            }
            startActivityForResult(intent,101);
        }

        if (view.getId() == R.id.recordsImage) {
            showSelectDialog();
        }
    }


    //初始化底部弹窗
    private void showSelectDialog() {
        if (bottomSheet == null) {
            // The sheet is built once and reused. Position 0 is the album and position 1 is the
            // camera, following the order of the addItem calls.
            bottomSheet = new QMUIBottomSheet.BottomListSheetBuilder(this)
                    .setTitle(getString(R.string.select_image))
                    .addItem(getResources().getString(R.string.select_from_album))
                    .addItem(getResources().getString(R.string.take_photo))
                    .setGravityCenter(true)
                    .setAddCancelBtn(true)
                    .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                        // The sheet closes before either flow starts, so the permission popup and
                        // system prompt appear without it.
                        dialog.dismiss();
                        if(position == 0) {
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
     * 打开相册
     */
    @SuppressLint("CheckResult")
    public void openAlbum(int requestCode) {
        // When the permission is not yet held, an explanation popup appears under the top bar
        // before the system prompt. It is the screen width minus 100 px wide, so a 1080 px screen
        // gives 980 px.
        boolean granted = rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("isGranted == " + granted);
        if(!granted) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int screenWidth = dm.widthPixels;

            TextView textPadding = new TextView(this);
            textPadding.setLineSpacing(QMUIDisplayHelper.dp2px(this,4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            textPadding.setPadding(padding, padding, padding ,padding);
            textPadding.setText("相册权限使用说明：\n访问相册里面的照片用于后面图片的上传！");

            popupDesc1 = QMUIPopups.popup(this, screenWidth - 100)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 1))
                    .shadow(true)
                    .arrow(false)
                    .view(textPadding)
                    .show(topBar);

        }

        // The request runs in both cases. Any answer closes the popup, and only a grant opens the
        // gallery picker, whose result comes back with requestCode.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted1 -> {
            if(popupDesc1 != null){
                popupDesc1.dismiss();
            }
            if (granted1) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, requestCode);
            }
        });
    }


    /**
     * 打开相机
     */
    @SuppressLint("CheckResult")
    public void openCamera(int requestCode) {
        // Same flow as openAlbum but for the camera permission. Here the popup hangs under the
        // view with id R.id.view, offset 30 dp downward.
        boolean granted = rxPermissions.isGranted(Manifest.permission.CAMERA);
        if(!granted) {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            int screenWidth = dm.widthPixels;

            TextView textPadding = new TextView(this);
            textPadding.setLineSpacing(QMUIDisplayHelper.dp2px(this,4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            textPadding.setPadding(padding, padding, padding ,padding);
            textPadding.setText("相机权限使用说明：\n 用于扫描设备二维码以及拍照上传图片等场景");

            int offset = QMUIDisplayHelper.dp2px(this, 30);

            popupDesc = QMUIPopups.popup(this, screenWidth - 100)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(offset)
                    .shadow(true)
                    .arrow(false)
                    .view(textPadding)
                    .show(findView(R.id.view));

        }

        rxPermissions.request(Manifest.permission.CAMERA).subscribe(granted12 -> {
            if(popupDesc != null){
                popupDesc.dismiss();
            }
            if (granted12) {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                photoUri = getDestinationUri();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    File photoFile = new File(photoUri.getPath());
                    photoUri = FileProvider.getUriForFile(this,
                            "com.norvorix.ecg4gheart.fileProvider",
                            photoFile);
                } else {
                    photoUri = getDestinationUri();
                }
                // EXTRA_OUTPUT makes the camera write the full image to photoUri instead of
                // returning only a thumbnail.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(cameraIntent, requestCode);
            }
        });
    }

    private Uri getDestinationUri() {
        // A millisecond timestamp keeps file names distinct, for example fr_crop_1234.jpg for
        // millis 1234. The file sits in the app's external Pictures directory.
        String fileName = String.format("fr_crop_%s.jpg", System.currentTimeMillis());
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName);
        return Uri.fromFile(file);
    }

    /**
     * 隐藏软键盘
     */
    private void closeKeyBroad() {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        boolean active = inputMethodManager.isActive();
        // The keyboard is hidden only when a focused view with a window token exists; otherwise
        // nothing happens.
        if (active && this.getCurrentFocus() != null) {
            if (this.getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK only after a save or a deletion; otherwise the activity finishes with
        // the default cancelled result.
        if(isUpdate){
            setResult(RESULT_OK);
        }
        finish();
    }

    private void uploadImage(File file){
        // The upload answer is parsed by hand from the raw body. resultCode must be the string
        // "200", and resultData.headPic becomes the new picture's address. Other codes and parse
        // errors are only printed, with no message to the user.
        ApiRequest.uploadImage(file, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if(body != null){
                    try {
                        String result = body.string();
                        JSONObject object = new JSONObject(result);
                        System.out.println(object);
                        String resultCode = object.optString("resultCode");
                        if("200".equals(resultCode)){
                            JSONObject resultData = object.optJSONObject("resultData");
                            String headPic = resultData.optString("headPic");
                            PictureModel model = new PictureModel();
                            model.picAddress = headPic;
                            picsBeans.add(model);
                            pictureListAdapter.notifyDataSetChanged();
                        }
                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Only transport failures reach here; a non-200 answer goes through onResponse
                // instead.
                ToastUtil.showToast(VisitRecordsDetailActivity.this, "图片上传失败，请重试");
            }
        });
    }

    //删除照片
    private void deleteImage(PictureModel model){
        // The server deletion runs first. The local entry is removed only after a "200" result,
        // and isUpdate is set because the stored record changed.
        ApiRequest.deleteVisitingRecordPic(this, String.valueOf(model.id),
                model.picAddress, new HttpSubscriber(){
                    @Override
                    public void onNext(HttpResult result) {
                        super.onNext(result);
                        if("200".equals(result.resultCode)){
                            isUpdate = true;
                            picsBeans.remove(model);
                            pictureListAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    //编辑就诊记录
    private void updateVisitRecords(HashMap<String, Object> params) {
        // The existing id tells the server which record to overwrite; the other params match the
        // add request.
        params.put("id", model.id);
        ApiRequest.updateVisitingRecord(this, params, new HttpSubscriber() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        // Loading shows at start and hides on both error and response, so a
                        // non-200 answer simply leaves the form open for another try.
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
                        if ("200".equals(result.resultCode)) {
                            isUpdate = true;
                            showTips(getString(R.string.operation_succeeded), QMUITipDialog.Builder.ICON_TYPE_SUCCESS, 1000);
                            // Finishing waits 1100 ms, slightly longer than the 1000 ms tip, so
                            // the success tip is seen before the screen closes with RESULT_OK.
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(() -> {
                                        setResult(RESULT_OK);
                                        finish();
                                    }, 1100);
                        }
                    }
                });
    }

    //添加就诊记录
    private void addVisitRecords(HashMap<String, Object> params) {
        // Same flow as updateVisitRecords but without an id, so the server creates a new record.
        // On "200" the screen closes with RESULT_OK after the tip.
        ApiRequest.addVisitingRecord(this, params, new HttpSubscriber() {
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
                        if ("200".equals(result.resultCode)) {
                            isUpdate = true;
                            showTips(getString(R.string.operation_succeeded), QMUITipDialog.Builder.ICON_TYPE_SUCCESS, 1000);
                            new Handler(Looper.getMainLooper())
                                    .postDelayed(() -> {
                                        setResult(RESULT_OK);
                                        finish();
                                    }, 1100);
                        }
                    }
                });
    }
}
