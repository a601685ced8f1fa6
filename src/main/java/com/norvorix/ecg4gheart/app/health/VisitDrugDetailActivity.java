/*
 * Shows one medication entry (name, daily count, dose, treatment course, start day) with its
 * attached pictures, either prefilled from a DrugModel passed in the "model" extra or blank for a
 * new entry. Pictures come from a bottom sheet that leads to the album or the camera, each behind
 * a permission request with an explanatory popup. The result arrives in onActivityResult, is
 * cropped by UCrop to 9:16 JPEG, and is uploaded; the returned URL is appended to picsBeans, which
 * backs the list adapter. Saving validates the fields, then sends an add or update request when a
 * visit record id is known, or hands the entry back to the caller in the result intent. isUpdate
 * records server-side changes so that leaving still reports RESULT_OK.
 */
package com.norvorix.ecg4gheart.app.health;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.norvorix.ecg4gheart.util.DateUtil;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.view.TimePickerView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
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

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VisitDrugDetailActivity extends BaseActivity implements OnItemChildClickListener {

    /**
     * Request codes for the album and camera results, told apart in onActivityResult alongside
     * UCrop.REQUEST_CROP, which reports the crop step.
     */
    public static final int REQUEST_CODE_PHOTOS_UPLOAD = 17;
    public static final int REQUEST_CODE_ALBUM_UPLOAD = 18;

    private RecyclerView recyclerViewPic;
    private QMUITopBar topBar;
    private LinearLayout drugImage;

    private TextView textName;
    private TextView textCount;
    private TextView textDose;
    private TextView textTreatment;
    private TextView textTime;
    private TimePickerView pickerTime;

    /**
     * Stays 0 when the extra is absent; checkData then returns the entry to the caller instead of
     * calling the server.
     */
    private int visitingRecordId;
    /**
     * The list the adapter draws, the list sent as "pics" on save, and, when editing, the same
     * object as model.pics, so uploads and deletes change the model's list as well.
     */
    private List<PictureModel> picsBeans;
    private PictureListAdapter pictureListAdapter;
    /**
     * Null means a new entry: the title, the save path (add versus update) and the record id sent
     * depend on it.
     */
    private DrugModel model;
    private QMUIBottomSheet bottomSheet;
    /**
     * Set by openCamera just before the capture intent starts, and read again when the camera
     * result returns as the crop source, so it must keep its value between those two calls.
     */
    private Uri photoUri;
    /**
     * Camera and album permission explanations; each is dismissed in its permission callback
     * whatever the answer.
     */
    private QMUIPopup popupDesc;
    private QMUIPopup popupDesc1;

    /**
     * Set after any successful add, update or picture delete on the server, so onBackPressed
     * reports RESULT_OK and the caller can reload.
     */
    private boolean isUpdate = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_visit_drug_detail;
    }

    @Override
    protected void initView() {
        topBar = (QMUITopBar) findView(R.id.topBar);
        drugImage = (LinearLayout) findView(R.id.drugImage);
        textName = (TextView) findView(R.id.textName);
        textCount = (TextView) findView(R.id.textCount);
        textDose = (TextView) findView(R.id.textDose);
        textTreatment = (TextView) findView(R.id.textTreatment);
        textTime = (TextView) findView(R.id.textTime);
        recyclerViewPic = (RecyclerView) findView(R.id.recyclerViewPic);
        recyclerViewPic.setLayoutManager(new LinearLayoutManager(this));
    }

    @Override
    protected void initData() {
        if (getIntent().hasExtra("visitingRecordId")){
            visitingRecordId = getIntent().getIntExtra("visitingRecordId", 0);
        }
        if (getIntent().hasExtra("model")) {
            model = (DrugModel) getIntent().getSerializableExtra("model");
            topBar.setTitle("用药记录详情");
            textName.setText(model.drugName);
            textCount.setText(model.drugNumber);
            textDose.setText(model.drugDose);
            textTreatment.setText(model.treatmentTotal);
            // checkData saves the day followed by " 00:00:00", so the first space-separated piece
            // is the day alone; an empty time leaves the view blank.
            if (!TextUtils.isEmpty(model.medicineTime)) {
                String array[] = model.medicineTime.split(" ");
                textTime.setText(array[0]);
            }
            picsBeans = model.pics;
        }else {
            topBar.setTitle("添加用药记录");
            picsBeans = new ArrayList<>();
        }
        // initListener dereferences pictureListAdapter, so it needs initData to have built it
        // first.
        pictureListAdapter = new PictureListAdapter(picsBeans);
        recyclerViewPic.setAdapter(pictureListAdapter);
    }

    @Override
    protected void initListener() {
        drugImage.setOnClickListener(this);
        textTime.setOnClickListener(this);
        pictureListAdapter.setOnItemChildClickListener(this);
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> onBackPressed());
        // Save runs validation first; nothing is sent or returned until every field is filled.
        topBar.addRightTextButton(getString(R.string.save), R.id.save).setOnClickListener(v -> checkData());
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.drugImage){
            showSelectDialog();
        }
        if (v.getId() == R.id.textTime){
            closeKeyBroad();
            // The picker is built on the first tap and reused after that, so its range and colours
            // are set once.
            if (pickerTime == null){
                Calendar calendar = Calendar.getInstance();
                Calendar calendar1 = Calendar.getInstance();
                // The range runs from 100 years back up to this moment, so no future start day can
                // be picked.
                calendar1.add(Calendar.YEAR, -100);
                pickerTime = new TimePickerBuilder(this, (date, v1) -> {
                    String time = DateUtil.getTime(date);
                    textTime.setText(time);
                })
                        .setRangDate(calendar1, calendar)
                        .setDate(calendar)
                        .isCenterLabel(false)
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();
            }
            pickerTime.show();
        }
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        // Only the delete icon inside a picture row is handled; other child views are ignored.
        if (view.getId() == R.id.iconDelete){
            PictureModel item = (PictureModel) adapter.getItem(position);
            deleteImage(item);
        }
    }

    private void showSelectDialog(){
        // The sheet is built once and reused on later taps.
        if (bottomSheet == null){
            bottomSheet = new QMUIBottomSheet.BottomListSheetBuilder(this)
                    .setTitle(getString(R.string.select_image))
                    .addItem(getResources().getString(R.string.select_from_album))
                    .addItem(getResources().getString(R.string.take_photo))
                    .setGravityCenter(true)
                    .setAddCancelBtn(true)
                    .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                        dialog.dismiss();
                        // Positions follow addItem order, album at 0 and camera at 1; reordering
                        // the items requires changing these indices too.
                        if (position == 0){
                            openAlbum(REQUEST_CODE_ALBUM_UPLOAD);
                        }
                        if (position == 1){
                            openCamera(REQUEST_CODE_PHOTOS_UPLOAD);
                        }
                    }).build();
        }
        bottomSheet.show();
    }

    @Override
    public void onBackPressed() {
        if (isUpdate){
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Album result: the picked image's URI is the crop source, and the crop output goes to the
        // file from FileUtils.initCropImage.
        if (requestCode == REQUEST_CODE_ALBUM_UPLOAD && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            FileUtils.getPath(this, uri);
            File croppedFile = FileUtils.initCropImage(this);
            UCrop.Options options = new UCrop.Options();
            int mToolbarColor = Color.GRAY;
            int activeColor = R.color.blue;
            int mAspectRatioX = 9;
            // A 9:16 portrait crop with bottom controls hidden, saved as JPEG at quality 50.
            int mAspectRatioY = 16;

            // 顶部状态栏颜色
            options.setStatusBarColor(mToolbarColor);
            // 控制控件的颜色
            options.setActiveControlsWidgetColor(getResources().getColor(activeColor));
            // 图片质量，决定了图片的清晰度
            options.setCompressionQuality(50);
            // 是否隐藏底部容器，默认显示
            options.setHideBottomControls(true);
            //设置compress format压缩格式
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            // 设置源地址和目标地址
            UCrop.of(uri, Uri.fromFile(croppedFile))
                    .withOptions(options)
                    .withAspectRatio(mAspectRatioX, mAspectRatioY)
                    .start(this);
        }
        // Camera result: the photo was written to photoUri through EXTRA_OUTPUT, so the crop reads
        // from photoUri rather than from the result intent.
        if (requestCode == REQUEST_CODE_PHOTOS_UPLOAD && resultCode == RESULT_OK) {
            File croppedFile = FileUtils.initCropImage(this);
            UCrop.Options options = new UCrop.Options();
            int mToolbarColor = Color.GRAY;
            int activeColor = R.color.blue;
            int mAspectRatioX = 9;
            int mAspectRatioY = 16;

            // 顶部状态栏颜色
            options.setStatusBarColor(mToolbarColor);
            // 控制控件的颜色
            options.setActiveControlsWidgetColor(getResources().getColor(activeColor));
            // 图片质量，决定了图片的清晰度
            options.setCompressionQuality(50);
            // 是否隐藏底部容器，默认显示
            options.setHideBottomControls(true);
            //设置compress format压缩格式
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            // 设置源地址和目标地址
            UCrop.of(photoUri, Uri.fromFile(croppedFile))
                    .withOptions(options)
                    .withAspectRatio(mAspectRatioX, mAspectRatioY)
                    .start(this);
        }
        // Crop result: the output URI is turned into a file path and that file is uploaded.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK && data != null) {
            Uri resultUri = UCrop.getOutput(data);
            String path = FileUtils.getPath(this, resultUri);
            System.out.println(path);
            File file = new File(path);
            uploadImage(file);
        }
    }

    /*打开相册*/
    public void openAlbum(int requestCode) {
        // The current permission state decides only whether the explanation popup appears; the
        // request below runs in both cases.
        boolean isGranted = rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("isGranted == " + isGranted);
        if (!isGranted) {
            //DisplayMetrics可以获取当前屏幕的分辨率
            DisplayMetrics displayMetrics = new DisplayMetrics();
            //getWindowManager()获取窗口管理
            //getDefaultDisplay()拿取显示的默认参数
            //getRealMetrics()表示实际显示的分辨率
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            //获取当前屏幕的宽度
            int widthPixels = displayMetrics.widthPixels;
            TextView textView = new TextView(this);
            textView.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText("相册权限使用说明：\n" +
                    "访问相册里面的照片用于后面图片的上传！");
            // The popup is the screen width minus 100 px wide, e.g. 1080 px gives 980 px, and is
            // anchored to the top bar.
            popupDesc1 = QMUIPopups.popup(this, widthPixels - 100)
                    .preferredDirection(1)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 1))
                    .shadow(true)
                    .arrow(false)
                    .view(textView)
                    .show(topBar);
        }
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(aBoolean -> {
            if (popupDesc1 != null) {
                popupDesc1.dismiss();
            }
            // A denied permission leaves the screen unchanged, with no message.
            if (aBoolean) {
                //调用相册
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, requestCode);
            }
        });
    }

    /**
     * 打开相机
     */
    public void openCamera(int requestCode) {
        boolean isGranted = rxPermissions.isGranted(Manifest.permission.CAMERA);
        if (!isGranted) {
            //DisplayMetrics可以获取当前屏幕的分辨率
            DisplayMetrics displayMetrics = new DisplayMetrics();
            //getWindowManager()获取窗口管理
            //getDefaultDisplay()拿取显示的默认参数
            //getRealMetrics()表示实际显示的分辨率
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
            //获取当前屏幕的宽度
            int widthPixels = displayMetrics.widthPixels;
            TextView textView = new TextView(this);
            textView.setLineSpacing(QMUIDisplayHelper.dp2px(this, 4), 1f);
            int padding = QMUIDisplayHelper.dp2px(this, 20);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText("相机权限使用说明：\n" + " 用于扫描设备二维码以及拍照上传图片等场景");
            // Same layout as the album popup but offset 30 dp and anchored to a different view.
            popupDesc = QMUIPopups.popup(this, widthPixels - 100)
                    .preferredDirection(1)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(this, 30))
                    .shadow(true)
                    .arrow(false)
                    .view(textView)
                    .show(findView(R.id.view));
        }
        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe(aBoolean -> {
                    if (popupDesc != null) {
                        popupDesc.dismiss();
                    }
                    if (aBoolean) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        photoUri = getDestinationUri();
                        if (Build.VERSION.SDK_INT >= 24) {
                            photoUri = FileProvider.getUriForFile(this,
                                    "com.norvorix.ecg4gheart.fileProvider",
                                    new File(photoUri.getPath()));
                        } else {
                            photoUri = getDestinationUri();
                        }
                        // The camera app writes the full image to this URI; onActivityResult then
                        // reads it back from photoUri.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(intent, requestCode);
                    }
                });
    }

    private Uri getDestinationUri() {
        // The current time in milliseconds keeps names distinct, e.g. 1700000000000 gives
        // fr_crop_1700000000000.jpg in the app's external Pictures directory.
        String fileName = String.format("fr_crop_%s.jpg", System.currentTimeMillis());
        Uri destinationUri = Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName));
        return destinationUri;
    }

    private void checkData() {
        String strName = textName.getText().toString();
        String strCount = textCount.getText().toString();
        String strDose = textDose.getText().toString();
        String strTreatment = textTreatment.getText().toString();
        String strTime = textTime.getText().toString();
        // Fields are checked in screen order and the first empty one shows its toast and stops the
        // save; values are not trimmed, so text made of spaces passes.
        if (TextUtils.isEmpty(strName)){
            Toast.makeText(this, "请输入药品名称", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(strCount)){
            Toast.makeText(this, "请输入每天服用药品次数", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(strDose)){
            Toast.makeText(this, "请输入单次剂量", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(strTreatment)){
            Toast.makeText(this, "请输入疗程详情", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(strTime)){
            Toast.makeText(this, "请选择开始服用时间", Toast.LENGTH_SHORT).show();
            return;
        }
        // A known visit record means the entry is stored on the server; the day is stored with a
        // midnight time appended.
        if (visitingRecordId != 0) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("drugName", strName);
            map.put("drugNumber", strCount);
            map.put("drugDose", strDose);
            map.put("treatmentTotal", strTreatment);
            map.put("medicineTime", strTime + " 00:00:00");
            map.put("visitingId", String.valueOf(visitingRecordId));
            map.put("pics", picsBeans);
            // No model means the entry is new; otherwise the update adds the existing record's id.
            if (model == null) {
                addUseMedicationRecord(map);
            }else {
                updateUseMedicationRecord(map);
            }
        }else {
            // Without a visit record id nothing is sent: the entry goes back to the caller in the
            // "data" extra and the screen closes.
            DrugModel drugModel = new DrugModel(0);
            drugModel.pics = picsBeans;
            drugModel.medicineTime = strTime + " 00:00:00";
            drugModel.treatmentTotal = strTreatment;
            drugModel.drugDose = strDose;
            drugModel.drugNumber = strCount;
            drugModel.drugName = strName;
            Intent intent = new Intent();
            intent.putExtra("data", drugModel);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    //关闭键盘
    private void closeKeyBroad(){
        InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when nothing holds focus, and the token is checked before
        // hiding the keyboard.
        if (imm.isActive()&&this.getCurrentFocus()!=null){
            if (this.getCurrentFocus().getWindowToken()!=null){
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * On resultCode "200" the screen closes with RESULT_OK; any other code hides the loading view
     * and stays open so the user can retry.
     */
    private void addUseMedicationRecord(HashMap<String, Object> map) {
        ApiRequest.addUseMedicationRecord(this, map, new HttpSubscriber(){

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
            public void onNext(HttpResult method) {
                super.onNext(method);
                hideLoading();
                if ("200".equals(method.resultCode)){
                    isUpdate = true;
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    private void updateUseMedicationRecord(HashMap<String, Object> map) {
        // The map is changed in place so the update body carries the existing record's id next to
        // the edited fields.
        map.put("id", model.id);
        ApiRequest.updateUseMedicationRecord(this, map, new HttpSubscriber(){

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
            public void onNext(HttpResult method) {
                super.onNext(method);
                hideLoading();
                if ("200".equals(method.resultCode)){
                    isUpdate = true;
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

    private void uploadImage(File file) {
        // The raw body is parsed as JSON; only resultCode "200" adds a picture, using
        // resultData.headPic as its address, while parse errors are printed and a network failure
        // shows a retry toast.
        ApiRequest.uploadImage(file, new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if (body != null){
                    try {
                        String str = body.string();
                        JSONObject object = new JSONObject(str);
                        System.out.println(object);
                        if ("200".equals(object.optString("resultCode"))) {
                            JSONObject dataObject = object.optJSONObject("resultData");
                            String url = dataObject.optString("headPic");
                            PictureModel model = new PictureModel();
                            model.picAddress = url;
                            // The picture is only added to the local list; it reaches the
                            // medication record when the entry is saved.
                            picsBeans.add(model);
                            pictureListAdapter.notifyDataSetChanged();
                        }
                    } catch (IOException | JSONException e){
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(VisitDrugDetailActivity.this, "图片上传失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The server delete uses the picture's id and address; the row is removed from the list and
     * the screen marked as updated only after resultCode "200".
     */
    private void deleteImage(PictureModel model) {
        ApiRequest.deleteVisitingRecordMedicationPic(this,
                String.valueOf(model.id), model.picAddress, new HttpSubscriber() {
            @Override
            public void onNext(HttpResult method) {
                super.onNext(method);
                if ("200".equals(method.resultCode)){
                    isUpdate = true;
                    picsBeans.remove(model);
                    pictureListAdapter.notifyDataSetChanged();
                }
            }
        });
    }
}
