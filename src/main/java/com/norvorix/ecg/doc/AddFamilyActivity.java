/*
 * Collects a family avatar and name and creates the family on the server, then opens
 * MyMemberActivity on success. Tapping the avatar row opens a bottom sheet whose gallery or camera
 * choice starts a TakePhoto crop flow; takeSuccess shows the image and uploads it, and only the
 * upload's reply fills icon. Submit needs both icon and a non-empty name, so it cannot go ahead
 * until the upload has succeeded. TakePhoto is wrapped by TakePhotoInvocationHandler so its
 * permission checks pass through invoke and onRequestPermissionsResult, and it needs onCreate,
 * onSaveInstanceState and onActivityResult forwarded to it.
 */
package com.norvorix.ecg.doc;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvorix.ecg.R;
import com.norvorix.ecg.base.BaseBusinessActivity;
import com.norvorix.ecg.base.api.DocApi;
import com.norvorix.ecg.base.api.LoginApi;
import com.norvorix.ecg.doc.model.FamilyAddBean;
import com.norvorix.ecg.record.PhotoBean1;
import com.norvorix.ecg.report.model.User;
import com.blankj.utilcode.util.LogUtils;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.jaeger.library.StatusBarUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.lzy.okgo.callback.StringCallback;
import com.namexzh.baselibrary.util.DisplayUtil;
import com.namexzh.baselibrary.util.ToastUitl;
import com.namexzh.baselibrary.util.ToastUtils;
import com.namexzh.baselibrary.view.ActionSheetDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import me.shaohui.bottomdialog.BottomDialog;

import okhttp3.Call;
import okhttp3.Response;

import org.devio.takephoto.app.TakePhoto;
import org.devio.takephoto.app.TakePhotoImpl;
import org.devio.takephoto.model.CropOptions;
import org.devio.takephoto.model.InvokeParam;
import org.devio.takephoto.model.TContextWrap;
import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;
import org.devio.takephoto.permission.InvokeListener;
import org.devio.takephoto.permission.PermissionManager;
import org.devio.takephoto.permission.TakePhotoInvocationHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFamilyActivity extends BaseBusinessActivity implements
        TakePhoto.TakeResultListener, InvokeListener {
    String[] items = {"男","女"};
    int defaultHeight = 170;
    int defaultWeight = 60;
    String sex = "1";
    /**
     * Remote URL of the uploaded avatar; stays null until LoginApi.upPhoto1 returns a usable
     * result, and submit is refused while it is empty.
     */
    String icon = null;
    ActionSheetDialog.OnSheetItemClickListener onSheetItemClickListener = new ActionSheetDialog.OnSheetItemClickListener() {
        @Override
        public void onClick(int which) {
            tvValueSex.setText(items[which - 1]);
        }
    };

    String agentId;
    String agentName;

    private RelativeLayout rlPhone;
    private TextView tvPhone;
    private ImageView ivRight;
    private SimpleDraweeView tvValuePhone;
    private RelativeLayout rlname;
    private TextView tvname;
    private EditText etName;
    private RelativeLayout rlname11;
    private TextView tvname11;
    private EditText etName11;
    private RelativeLayout rlname1;
    private TextView tvname1;
    private EditText etName1;
    private Button btnNext;
    private RelativeLayout rltz;
    private TextView tvtz;
    private TextView tvValuetz;
    private RelativeLayout rlzz;
    private TextView tvzz;
    private TextView tvValuezz;
    private RelativeLayout rlSex;
    private TextView tvSex;
    private TextView tvValueSex;
    private RelativeLayout rlAge;
    private TextView tvAge;
    private TextView tvValueAge;
    private RelativeLayout rlAge1;
    private TextView tvAge1;
    private TextView tvValueAge1;
    private RelativeLayout rlAge11;
    private TextView tvAge11;
    private TextView tvValueAge11;
    private KProgressHUD kProgressHUD;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // TakePhoto writes its pending pick or crop state into the bundle, so a flow in progress
        // survives the activity being recreated.
        this.getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to TakePhoto first, so gallery, camera and crop returns reach
        // takeSuccess or takeFail; request code 1 with data also fills tvValueAge11 from the
        // "value" extra.
        this.getTakePhoto().onActivityResult(requestCode, resultCode, intent);
        if(requestCode == 1&&intent!=null){
            String value = intent.getStringExtra("value");
            tvValueAge11.setText(value);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // getTakePhoto() builds the proxy on first use and restores its saved state here, ahead of
        // super.onCreate.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info2);
        // The title bar's back action finishes the screen; isShowTitleBar returns true so the base
        // class shows it.
        setTitleBar("新增账户", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        StatusBarUtil.setColorNoTranslucent(this,getResources().getColor(R.color.colorPrimary));
        mCustomTitlebar.setTitleBarDefaultStyle();
        rlPhone = (RelativeLayout) findViewById(R.id.rlPhone);
        tvPhone = (TextView) findViewById(R.id.tvPhone);
        ivRight = (ImageView) findViewById(R.id.ivRight);
        tvValuePhone = (SimpleDraweeView) findViewById(R.id.tvValuePhone);
        rlname = (RelativeLayout) findViewById(R.id.rlname);
        tvname = (TextView) findViewById(R.id.tvname);
        etName = (EditText) findViewById(R.id.etName);
        rlname11 = (RelativeLayout) findViewById(R.id.rlname11);
        tvname11 = (TextView) findViewById(R.id.tvname11);
        etName11 = (EditText) findViewById(R.id.etName11);
        rlname1 = (RelativeLayout) findViewById(R.id.rlname1);
        tvname1 = (TextView) findViewById(R.id.tvname1);
        etName1 = (EditText) findViewById(R.id.etName1);
        btnNext = (Button) findViewById(R.id.btnNext);
        // Nickname and phone are shown read-only from the static User holder; the create request
        // below does not include them.
        etName11.setText(User.nickname);
        etName11.setEnabled(false);
        etName1.setText(User.userPhone);
        etName1.setEnabled(false);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order, avatar URL first and then name; each failure shows a
                // message and leaves the screen open for another try.
                if(TextUtils.isEmpty(icon)){
                    ToastUtils.show(activity,"请选择家庭头像",Toast.LENGTH_SHORT);
                    return;
                }
                if(TextUtils.isEmpty(etName.getText().toString())){
                    ToastUtils.show(activity,"请输入家庭名称",Toast.LENGTH_SHORT);
                    return;
                }
                // kProgressHUD is assigned later in onCreate, but a click can only arrive after
                // onCreate has returned, so it is set by then.
                kProgressHUD.show();
                FamilyAddBean familyAddBean = new FamilyAddBean();
                familyAddBean.familyIcon=icon;
                familyAddBean.familyName=etName.getText().toString();
                // The request head carries a fixed app key and the current access token as the
                // session.
                familyAddBean.head = new FamilyAddBean.Head();
                familyAddBean.head.app_key="a_bmecg";
                familyAddBean.head.session=User.access_token;
                DocApi.createFa(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        // Dismissed before parsing, so the spinner closes on every server answer.
                        kProgressHUD.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(s);
                            // Only "200" opens MyMemberActivity; any other code or an unparsable
                            // body closes this screen with a failure message, while a transport
                            // error in onError keeps it open so the user can submit again.
                            if("200".equals(jsonObject.optString("resultCode"))){
                                Intent intent = new Intent(AddFamilyActivity.this,MyMemberActivity.class);
                                startActivity(intent);
                                finish();
                                ToastUitl.showToast(activity,"创建成功");
                            }else{
                                finish();
                                ToastUitl.showToast(activity,"创建失败，请重试");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            finish();
                            ToastUitl.showToast(activity,"创建失败，请重试");
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        kProgressHUD.dismiss();
                        ToastUitl.showToast(activity,"创建失败，请重试");
                    }
                }, familyAddBean);
            }
        });






        rlPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new BottomDialog is built on each tap, and each of its three buttons dismisses
                // it first.
                final BottomDialog bottomDialog = BottomDialog.create(getSupportFragmentManager());
                bottomDialog.setLayoutRes(R.layout.dialog_photo)
                        .setViewListener(new BottomDialog.ViewListener() {
                            @Override
                            public void bindView(View v) {
                                TextView tvxc = v.findViewById(R.id.tvxc);
                                TextView tvps = v.findViewById(R.id.tvps);
                                tvxc.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        bottomDialog.dismiss();
                                        TakePhoto takePhoto1 = getTakePhoto();
                                        // setWithOwnCrop(true) uses TakePhoto's own crop screen;
                                        // the output goes to a new random-UUID .jpg in the
                                        // external storage root, so each pick gets its own file.
                                        CropOptions cropOptions = new CropOptions.Builder().setWithOwnCrop(true).create();
                                        takePhoto1.onPickFromGalleryWithCrop(Uri.fromFile(new File(Environment
                                                .getExternalStorageDirectory().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".jpg")),
                                                cropOptions);
                                    }
                                });
                                tvps.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        bottomDialog.dismiss();
                                        TakePhoto takePhoto1 = getTakePhoto();
                                        CropOptions cropOptions = new CropOptions.Builder().setWithOwnCrop(true).create();
                                        // Same as the gallery path, but the image comes from the
                                        // camera.
                                        takePhoto1.onPickFromCaptureWithCrop(Uri.fromFile(new File(Environment
                                                .getExternalStorageDirectory().getAbsolutePath() + "/" + UUID.randomUUID().toString() + ".jpg")),
                                                cropOptions);
                                    }
                                });
                                v.findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        bottomDialog.dismiss();
                                    }
                                });
                            }
                        })
                        .setDimAmount(0.6f)     // Dialog window dim amount(can change window background color.), range：0 to 1.
                        .setHeight(DisplayUtil.dip2px(activity,245))         // Dialog height, in pixel value, or you can use BottomDialog.WRAP_CONTENT(default).
                        .show();
            }
        });
        // Cancellable, so back can close the spinner while a create request is still running; the
        // request itself is not cancelled here and its callbacks still run.
        kProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.ss150))
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setWindowColor(Color.parseColor("#5BA2D6"))
                .setDimAmount(0.5f);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Turns the grant result into a permission type, and handlePermissionsResult then resumes
        // or drops the call saved in invokeParam.
        PermissionManager.TPermissionType type = PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handlePermissionsResult(this, type, invokeParam, this);
    }

    /**
     * The TakePhoto call that was waiting on a permission prompt; set only in invoke when the
     * check returns WAIT.
     */
    private InvokeParam invokeParam;

    @Override
    public PermissionManager.TPermissionType invoke(InvokeParam invokeParam) {
        // Runs through the proxy before TakePhoto actions; saving invokeParam on WAIT lets
        // onRequestPermissionsResult carry out that same call once the user answers.
        PermissionManager.TPermissionType type = PermissionManager.checkPermission(TContextWrap.of(this), invokeParam.getMethod());
        if (PermissionManager.TPermissionType.WAIT.equals(type)) {
            this.invokeParam = invokeParam;
        }
        return type;
    }

    private TakePhoto takePhoto;

    /**
     * Builds one proxied TakePhoto on first use and reuses it, so the state restored in onCreate
     * and the results forwarded later all reach the same instance.
     */
    public TakePhoto getTakePhoto() {
        if (takePhoto == null) {
            takePhoto = (TakePhoto) TakePhotoInvocationHandler.of(this).bind(new TakePhotoImpl(this, this));
        }
        return takePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
        // Every returned path is logged, but only the first image is used.
        ArrayList<TImage> images = result.getImages();
        for (int i = 0; i < images.size(); i++) {
            Log.i("debug", "takeFail:" + images.get(i).getOriginalPath());
        }
        if (images.size() > 0) {
            BitmapFactory.decodeFile(images.get(0).getOriginalPath());
            // The local file is shown at once, clipped to a circle by the rounding settings below.
            tvValuePhone.setImageURI(Uri.fromFile(new File(images.get(0).getOriginalPath())));
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setRoundAsCircle(true);
            roundingParams.setCornersRadius(DisplayUtil.dip2px(activity,30));
            tvValuePhone.getHierarchy().setRoundingParams(roundingParams);
            // icon is set only when the upload answers, so until then, or if it fails, submit is
            // refused.
            LoginApi.upPhoto1(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    LogUtils.d(s);
                    PhotoBean1 photoBean = new Gson().fromJson(s, PhotoBean1.class);
                    // An upload counts only with a non-null parse, resultCode 200 and non-empty
                    // resultData; a value starting with "http" is kept as is, while a bare path
                    // gets the image host put in front.
                    if(photoBean!=null&&photoBean.resultCode==200&&!TextUtils.isEmpty(photoBean.resultData)){
                        if(photoBean.resultData.startsWith("http")){
                            icon = photoBean.resultData;
                        }else{
                            icon = "https://images.example/"+photoBean.resultData;
                        }
                    }
                }
            },new File(images.get(0).getOriginalPath()));
        }
    }

    @Override
    protected boolean isShowTitleBar() {
        return true;
    }

    @Override
    public void takeFail(TResult result, String msg) {
        // Failures and cancels are only logged; icon and the preview keep their earlier values.
        Log.i("debug", "takeFail:" + msg);
    }

    @Override
    public void takeCancel() {
        Log.i("debug", getResources().getString(R.string.msg_operation_canceled));
    }
}
