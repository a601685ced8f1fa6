/*
 * Screen for creating a family group. It shows the logged-in user's cached name and phone as
 * read-only, lets the user pick a square avatar from the album or the camera, and takes a group
 * name. Setup is split across the getLayoutId, initView, initData and initListener overrides. The
 * avatar goes from the album or camera request to onActivityResult, then through UCrop, and ends
 * up in cropPath. Pressing create checks cropPath and the name, uploads the image, and passes the
 * returned headPic to the create request; a "200" result code finishes the screen with RESULT_OK.
 */
package com.norvorix.ecg4gheart.app.family;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.FileProvider;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.norvorix.ecg4gheart.util.FileUtils;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;
import com.qmuiteam.qmui.widget.popup.QMUIPopup;
import com.qmuiteam.qmui.widget.popup.QMUIPopups;
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FamilyCreateActivity extends BaseActivity {

    /**
     * Request codes that tell album picks from camera captures in onActivityResult. UCrop's
     * REQUEST_CROP is the third code handled there.
     */
    public static final int REQUEST_CODE_ALBUM_UPLOAD   = 88;
    public static final int REQUEST_CODE_PHOTOS_UPLOAD  = 66;
    /**
     * Set in openCamera before the camera is launched and read in onActivityResult as the crop
     * source, so the two must run in that order.
     */
    private Uri photoUri;

    private QMUIBottomSheet bottomSheet;
    private QMUITopBar topBar;
    private TextView textName;
    private TextView textPhone;
    private AppCompatEditText edName;
    private QMUIRoundButton btnCreate;
    private ImageView iconFamily;

    private UserModel userModel;
    /**
     * Local path of the cropped avatar. It stays empty until a crop succeeds, and checkData treats
     * empty as "no avatar chosen".
     */
    private String cropPath = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_family_create;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.create_family_group));
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> finish());

        textName = findView(R.id.textName);
        textPhone = findView(R.id.textPhone);
        btnCreate = findView(R.id.btnCreate);
        iconFamily = findView(R.id.iconFamily);
        edName = findView(R.id.edName);
    }

    @Override
    protected void initData() {
        // Requires a UserModel cached under "user_model"; without one, userModel is null here.
        userModel = (UserModel) ACache.get(FamilyCreateActivity.this).getAsObject("user_model");
        textName.setText(userModel.name);
        textPhone.setText(userModel.phone == null ? "" : userModel.phone);

        textName.setEnabled(false);
        textPhone.setEnabled(false);
    }

    @Override
    protected void initListener() {
        iconFamily.setOnClickListener(v -> showSelectDialog());
        btnCreate.setOnClickListener(v -> checkData());
    }

    /**
     * The avatar is checked before the name, and each failed check shows a toast and returns
     * early. Only when both pass does the upload-then-create chain start. The name check rejects
     * only an empty string.
     */
    private void checkData() {
        if(TextUtils.isEmpty(cropPath)) {
            ToastUtil.showToast(FamilyCreateActivity.this, "请选择家庭头像");
            return;
        }

        if(TextUtils.isEmpty(edName.getText().toString())) {
            ToastUtil.showToast(FamilyCreateActivity.this, "请输入家庭名称");
            return;
        }

        uploadImage(cropPath);
    }

    private void showSelectDialog() {
        // The sheet is built on the first tap and reused on later taps.
        if (bottomSheet == null) {
            bottomSheet = new QMUIBottomSheet.BottomListSheetBuilder(FamilyCreateActivity.this)
                    .setTitle(getString(R.string.family_image))
                    .addItem(getResources().getString(R.string.select_from_album))
                    .addItem(getResources().getString(R.string.take_photo))
                    .setGravityCenter(true)
                    .setAddCancelBtn(true)
                    .setOnSheetItemClickListener((dialog, itemView, position, tag) -> {
                        dialog.dismiss();
                        // Position 0 is the first item added (album) and position 1 the second
                        // (camera).
                        if (position == 0) {
                            openAlbum(REQUEST_CODE_ALBUM_UPLOAD);
                        }

                        if (position == 1) {
                            openCamera(REQUEST_CODE_PHOTOS_UPLOAD);
                        }
                    })
                    .build();
        }

        bottomSheet.show();
    }

    public void openAlbum(int code) {
        // The explanation popup appears only when the permission is not yet granted. It is shown
        // before the system prompt, so the user sees the reason while being asked.
        boolean isGranted = rxPermissions.isGranted(Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("isGranted == " + isGranted);
        if(!isGranted) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
            int width = outMetrics.widthPixels;

            TextView textView = new TextView(FamilyCreateActivity.this);
            textView.setLineSpacing(QMUIDisplayHelper.dp2px(FamilyCreateActivity.this, 4), 1.0f);
            int padding = QMUIDisplayHelper.dp2px(FamilyCreateActivity.this, 20);
            textView.setPadding(padding, padding, padding, padding);

            textView.setText("相册权限使用说明：\n" + "访问相册里面的照片用于后面图片的上传！");
            // Popup width is the real screen width minus 100 px; for example, a 1080 px-wide
            // display gives 980 px.
            popupDesc1 = QMUIPopups.popup(FamilyCreateActivity.this, width - 100)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(FamilyCreateActivity.this, 1))
                    .shadow(true)
                    .arrow(false)
                    .view(textView)
                    .show(topBar);
        }

        // The request is made even when the permission is already granted. RxPermissions then
        // emits true at once, so the picker opens directly.
        rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(granted -> {
                    // The explanation popup is dismissed whatever the outcome. A denial simply
                    // returns without opening the picker.
                    if (popupDesc1 != null) {
                        popupDesc1.dismiss();
                    }

                    if (granted) {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, code);
                    }
                });
    }



    public void openCamera(int code) {
        if(!rxPermissions.isGranted(Manifest.permission.CAMERA)) {
            DisplayMetrics outMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
            int width = outMetrics.widthPixels;

            TextView textView = new TextView(FamilyCreateActivity.this);
            textView.setLineSpacing(QMUIDisplayHelper.dp2px(FamilyCreateActivity.this, 4), 1.0f);
            int padding = QMUIDisplayHelper.dp2px(FamilyCreateActivity.this, 20);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText("相机权限使用说明：\n 用于扫描设备二维码以及拍照上传图片等场景");
            popupDesc = QMUIPopups.popup(FamilyCreateActivity.this, width - 100)
                    .preferredDirection(QMUIPopup.DIRECTION_BOTTOM)
                    .offsetYIfBottom(QMUIDisplayHelper.dp2px(FamilyCreateActivity.this, 30))
                    .shadow(true)
                    .arrow(false)
                    .view(textView)
                    .show(findView(R.id.view));
        }

        rxPermissions.request(Manifest.permission.CAMERA)
                .subscribe(granted -> {
                    if (popupDesc != null) {
                        popupDesc.dismiss();
                    }
                    if(granted) {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // A file URI in the app-specific Pictures directory with a timestamped
                        // name of the form fr_crop_<millis>.jpg.
                        photoUri = getDestinationUri();
                        //通过FileProvider创建一个content类型的Uri
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            photoUri = FileProvider.getUriForFile(FamilyCreateActivity.this, "com.norvorix.ecg4gheart.fileProvider", new File(photoUri.getPath()));
                        } else {
                            photoUri = getDestinationUri();
                        }
                        // The camera app writes the full-size photo to photoUri, so
                        // onActivityResult reads the photo from there and not from the returned
                        // intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        startActivityForResult(intent, code);
                    }
                });
    }

    private Uri getDestinationUri() {
        String fileName = String.format("fr_crop_%s.jpg", System.currentTimeMillis());
        // getExternalFilesDir needs no storage permission, and its contents are removed when the
        // app is uninstalled.
        return Uri.fromFile(new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), fileName));
    }


    private QMUIPopup popupDesc;
    private QMUIPopup popupDesc1;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For an album pick, the picked content URI is cropped straight into a fresh file from
        // FileUtils.initCropImage.
        if(requestCode == REQUEST_CODE_ALBUM_UPLOAD && resultCode == RESULT_OK) {
            FileUtils.getPath(FamilyCreateActivity.this, data.getData());
            File  bitmapFile  = FileUtils.initCropImage(FamilyCreateActivity.this);
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(Color.GRAY);
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue));
            options.setCompressionQuality(100);
            options.setHideBottomControls(true);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            Uri destinationUri = Uri.fromFile(bitmapFile);
            // Forces a 1:1 crop capped at 500×500 px, saved as JPEG at quality 100. UCrop reports
            // back with REQUEST_CROP, which the third branch below handles.
            UCrop.of(data.getData(), destinationUri)
                    .withOptions(options)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(500, 500)
                    .start(this);
        }

        //相机上传
        if(requestCode == REQUEST_CODE_PHOTOS_UPLOAD && resultCode == RESULT_OK) {
            // Uses the photoUri stored by openCamera as the crop source, with the same square
            // options as the album branch.
            Uri destinationUri = Uri.fromFile(FileUtils.initCropImage(FamilyCreateActivity.this));
            UCrop.Options options = new UCrop.Options();
            options.setStatusBarColor(Color.GRAY);
            options.setActiveControlsWidgetColor(getResources().getColor(R.color.blue));
            options.setCompressionQuality(100);
            options.setHideBottomControls(true);
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
            UCrop.of(photoUri, destinationUri)
                    .withOptions(options)
                    .withAspectRatio(1, 1)
                    .withMaxResultSize(500, 500)
                    .start(this);
        }

        //裁剪结果
        if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK) {
            if (data != null) {
                // getOutput returns the destination URI that was given to UCrop.of. It is turned
                // back into a file path so it can be uploaded later.
                final Uri resultUri = UCrop.getOutput(data);
                cropPath =  FileUtils.getPath(this, resultUri);
                System.out.println(cropPath);
                // The preview shows the avatar as a circle; the file that gets uploaded stays
                // square.
                Glide.with(this).load(new File(cropPath)).circleCrop().into(iconFamily);

                if (BaseApp.isDebug) {
                    Log.i("lsy", "cropPath is " + cropPath);
                }
            }
        }
    }

    private void uploadImage(String headIconUrl) {
        File file = new File(headIconUrl);
        // Uses a plain Retrofit callback, not HttpSubscriber, so no loading indicator is shown
        // during the upload.
        ApiRequest.uploadImage(file,new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                ResponseBody body = response.body();
                if(body != null) {
                    try {
                        String json = body.string();
                        JSONObject jsonObject = new JSONObject(json);
                        JSONObject resultData = jsonObject.optJSONObject("resultData");
                        // A response without resultData ends the chain here, and no group is
                        // created.
                        if (resultData == null) return;
                        // optString returns an empty string when the key is absent, and that value
                        // is still passed on to creation.
                        String headPic = resultData.optString("headPic");

                        createFamily(headPic);

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });
    }

    /**
     * Sends the raw name text together with the uploaded headPic. onStart shows the loading
     * indicator, and both onError and onNext hide it. Only resultCode "200" closes the screen with
     * RESULT_OK; any other code leaves the form open.
     */
    private void createFamily(String headPic) {
        ApiRequest.createFamily(this, edName.getText().toString(), headPic, new HttpSubscriber() {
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
                if("200".equals(httpResult.resultCode)) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }

}
