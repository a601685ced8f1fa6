/*
 * Shows and saves a user's lifestyle-habit record: meals, taste, meat/vegetable balance, smoking
 * with years, drinking and defecation. On start it fetches the stored record and fills the fields.
 * Tapping a field opens an option picker, or a multi-select bottom sheet for taste, and the choice
 * is written back into that field. Smoking and drinking are also kept as 0/1 flags, and the flags
 * are sent in place of the shown text. Save validates the fields and posts them to the add
 * endpoint when no record id is known, or to the update endpoint with the id otherwise; a
 * successful add refetches the record so later saves become updates.
 */
package com.norvorix.ecg4gheart.app.health;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.BaseActivity;
import com.norvorix.ecg4gheart.http.ApiRequest;
import com.norvorix.ecg4gheart.http.HttpResult;
import com.norvorix.ecg4gheart.http.HttpSubscriber;
import com.norvorix.ecg4gheart.model.DataModel;
import com.norvorix.ecg4gheart.model.HabitsModel;
import com.norvorix.ecg4gheart.util.ToastUtil;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.widget.QMUITopBar;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HabitsCustomsActivity extends BaseActivity {

    private QMUITopBar topBar;
    private TextView textMeals, textTaste, textMeatVegetable, textSmoke, textDrink, textDefecation;
    private RelativeLayout smokeYearLayout;
    private EditText textSmokeYear;

    private QMUIBottomSheet bottomSheet;
    /**
     * Each picker stays null until its field is first tapped; onClick builds it then and reuses
     * the same instance on later taps.
     */
    private OptionsPickerView<String> pickerMeals, pickerVegetable, pickerSmoke, pickerDrink, pickerDefecation;

    /**
     * Smoking flag in the form sent to the server, 1 for yes and 0 for no; written by fillView and
     * by the smoke picker.
     */
    private int smokeInt = 0;
    /**
     * Drinking flag with the same 1/0 meaning, written by fillView and by the drink picker.
     */
    private int drinkInt = 0;
    /**
     * Id of the loaded record; empty until fillView runs, and checkData uses that emptiness to
     * choose add over update.
     */
    private String id = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_habits_customs;
    }

    @Override
    protected void initView() {
        topBar = findView(R.id.topBar);
        topBar.setTitle(getString(R.string.habits_and_customs));
        textMeals = findView(R.id.textMeals);
        textTaste = findView(R.id.textTaste);
        textMeatVegetable = findView(R.id.textMeatVegetable);
        textSmoke = findView(R.id.textSmoke);
        textSmokeYear = findView(R.id.textSmokeYear);
        textDrink = findView(R.id.textDrink);
        textDefecation = findView(R.id.textDefecation);
        smokeYearLayout = findView(R.id.smokeYearLayout);
    }

    @Override
    protected void initData() {
        // The fetched record is written into the views bound in initView.
        habitsCustomsInfo();
    }

    @Override
    protected void initListener() {
        textMeals.setOnClickListener(this);
        textTaste.setOnClickListener(this);
        textMeatVegetable.setOnClickListener(this);
        textSmoke.setOnClickListener(this);
        textDrink.setOnClickListener(this);
        textDefecation.setOnClickListener(this);

        // Back closes the screen without saving any edits.
        topBar.addLeftImageButton(R.mipmap.icon_back, R.id.icon_back).setOnClickListener(v -> {
            finish();
        });
        // Save runs checkData, which may stop with a toast instead of sending anything.
        topBar.addRightTextButton(getString(R.string.save), R.id.save).setOnClickListener(v -> {
            checkData();
        });

    }

    /**
     * Copies a fetched record into the fields and derives the flags: a smoke or drink value of "0"
     * shows 否 and gives flag 0, and any other value shows 是 and gives flag 1. The years row is
     * shown only for exactly "1", so a value such as "2" shows 是 while the row stays hidden and
     * its text is cleared.
     */
    private void fillView(HabitsModel model) {
        id = String.valueOf(model.id);
        textMeals.setText(model.threeMeals);
        textTaste.setText(model.taste);
        textMeatVegetable.setText(model.meatVegetable);
        textSmoke.setText(model.smoke.equals("0") ? "否" : "是");
        textDrink.setText(model.drink.equals("0") ? "否" : "是");
        textDefecation.setText(model.defecation);

        if ("1".equals(model.smoke)) {
            smokeYearLayout.setVisibility(View.VISIBLE);
            textSmokeYear.setText(model.smokeYear);
        } else {
            smokeYearLayout.setVisibility(View.GONE);
            // Clearing here means a record without smoking starts with an empty years field.
            textSmokeYear.getText().clear();
        }

        if ("0".equals(model.smoke)) {
            smokeInt = 0;
        } else {
            smokeInt = 1;
        }

        if ("0".equals(model.drink)) {
            drinkInt = 0;
        } else {
            drinkInt = 1;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        // Each branch handles one field; the blocks are independent ifs, and a view id matches at
        // most one of them.
        if (v.getId() == R.id.textMeals) {
            if (pickerMeals == null) {
                // The list is captured by the picker callback; option index 0 is the yes entry and
                // index 1 is the no entry.
                final List<String> cardList = new ArrayList<>();
                cardList.add(getString(R.string.yes));
                cardList.add(getString(R.string.no));

                //条件选择器
                pickerMeals = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    //返回的分别是三个级别的选中位置
                    textMeals.setText(cardList.get(options1));
                })
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();

                pickerMeals.setPicker(cardList);
            }

            pickerMeals.show();
        }

        if (v.getId() == R.id.textTaste) {
            showBottomSheet();
        }

        if (v.getId() == R.id.textMeatVegetable) {
            if (pickerVegetable == null) {
                // Options come from a string-array resource, and the callback writes the chosen
                // entry's text, so that text is what gets saved.
                String[] optionsArray = getResources().getStringArray(R.array.array_data_vegetable);
                List<String> cardList = new ArrayList<>(Arrays.asList(optionsArray));

                //条件选择器
                pickerVegetable = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    //返回的分别是三个级别的选中位置
                    textMeatVegetable.setText(cardList.get(options1));
                })
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();

                pickerVegetable.setPicker(cardList);
            }

            pickerVegetable.show();
        }

        if (v.getId() == R.id.textSmoke) {
            if (pickerSmoke == null) {
                final List<String> cardList = new ArrayList<>();
                cardList.add(getString(R.string.yes));
                cardList.add(getString(R.string.no));

                //条件选择器
                pickerSmoke = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    //返回的分别是三个级别的选中位置
                    if (options1 == 0) {
                        // Index 0 is yes, so it sets the flag to 1 and shows the years row. Index
                        // 1 sets 0 and hides the row but keeps any typed years, which checkData
                        // then leaves out because the flag is 0.
                        smokeInt = 1;
                    } else {
                        smokeInt = 0;
                    }

                    textSmoke.setText(cardList.get(options1));

                    if (options1 == 0) {
                        smokeYearLayout.setVisibility(View.VISIBLE);
                    } else {
                        smokeYearLayout.setVisibility(View.GONE);
                    }
                })
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();

                pickerSmoke.setPicker(cardList);
            }

            pickerSmoke.show();
        }

        if (v.getId() == R.id.textDrink) {
            if (pickerDrink == null) {
                final List<String> cardList = new ArrayList<>();
                cardList.add(getString(R.string.yes));
                cardList.add(getString(R.string.no));

                //条件选择器
                pickerDrink = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    //返回的分别是三个级别的选中位置
                    if (options1 == 0) {
                        // Same index mapping as smoking: index 0 gives 1 and index 1 gives 0;
                        // drinking has no extra row.
                        drinkInt = 1;
                    } else {
                        drinkInt = 0;
                    }

                    textDrink.setText(cardList.get(options1));
                })
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();

                pickerDrink.setPicker(cardList);
            }

            pickerDrink.show();
        }

        if (v.getId() == R.id.textDefecation) {
            if (pickerDefecation == null) {
                String[] optionsArray = getResources().getStringArray(R.array.array_data_defecation);
                List<String> cardList = new ArrayList<>(Arrays.asList(optionsArray));

                //条件选择器
                pickerDefecation = new OptionsPickerBuilder(this, (options1, option2, options3, v1) -> {
                    //返回的分别是三个级别的选中位置
                    textDefecation.setText(cardList.get(options1));
                })
                        .setTextColorCenter(getResources().getColor(R.color.cyan))
                        .setSubmitColor(getResources().getColor(R.color.cyan))
                        .setCancelColor(getResources().getColor(R.color.colorText))
                        .build();

                pickerDefecation.setPicker(cardList);
            }

            pickerDefecation.show();
        }

    }

    //饮食口味
    private void showBottomSheet() {
        // The sheet is built once and reused, so check marks from earlier opens stay set,
        // including ones made before a cancel.
        if (bottomSheet != null) {
            bottomSheet.show();
            return;
        }
        bottomSheet = new QMUIBottomSheet(this);
        bottomSheet.addContentView(R.layout.layout_taste_bottom_sheet);
        // The order of these hard-coded options fixes the order of the joined taste text.
        List<DataModel>  cardList = new ArrayList<>();
        cardList.add(new DataModel("饮食偏咸"));
        cardList.add(new DataModel("喜好甜食"));
        cardList.add(new DataModel("饮食辛辣"));
        cardList.add(new DataModel("中油"));
        cardList.add(new DataModel("饮食清淡"));
        cardList.add(new DataModel("从不吃盐"));

        RecyclerView recyclerView = bottomSheet.getRootView().findViewById(R.id.recyclerView);
        // The options are laid out in three columns that scroll vertically.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));
        TasteListAdapter adapter = new TasteListAdapter(cardList);
        recyclerView.setAdapter(adapter);

        TextView textCancel = bottomSheet.getRootView().findViewById(R.id.textCancel);
        TextView textSure = bottomSheet.getRootView().findViewById(R.id.textSure);
        textCancel.setOnClickListener(view -> {
            bottomSheet.dismiss();
        });
        // Joins the checked options in list order, not click order, with a full-width comma. For
        // example, checking 中油 and then 饮食偏咸 gives "饮食偏咸，中油". With nothing checked the field
        // becomes empty, which checkData then rejects.
        textSure.setOnClickListener(view -> {
            bottomSheet.dismiss();
            StringBuilder stringBuilder = new StringBuilder();
            for (DataModel dataModel : cardList) {
                if (dataModel.checked) {
                    stringBuilder.append(dataModel.arg1);
                    stringBuilder.append("，");
                }
            }
            if (stringBuilder.length() >0 )
                stringBuilder.replace(stringBuilder.length() - 1, stringBuilder.length(), "");
            textTaste.setText(stringBuilder.toString());
        });

        // Tapping flips the checked flag on the shared list item and redraws every row so the mark
        // updates.
        adapter.setOnItemClickListener((baseQuickAdapter, view, i) -> {
            DataModel model = adapter.getItem(i);
            model.checked = !model.checked;
            adapter.notifyDataSetChanged();
        });

        bottomSheet.show();
    }


    //获取生活习惯
    private void habitsCustomsInfo() {
        // showLoading in onStart is paired with hideLoading in both onError and onNext, so the
        // indicator closes on either outcome.
        ApiRequest.habitsCustomsInfo(this, new HttpSubscriber() {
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
            public void onNext(HttpResult o) {
                super.onNext(o);
                hideLoading();
                // Only code "200" is parsed; any other code leaves the fields as they are.
                if ("200".equals(o.resultCode)) {
                    JSONObject jsonArray = null;
                    try {
                        // Gson turns the loosely typed resultData back into JSON text, and
                        // JSONObject checks that it is a JSON object. String.valueOf then returns
                        // that text for Gson to bind into HabitsModel. A payload that is not an
                        // object throws JSONException, which is logged and leaves the view
                        // unfilled.
                        jsonArray = new JSONObject(new Gson().toJson(o.resultData));
                        Type type = new TypeToken<HabitsModel>() {}.getType();
                        HabitsModel model = new Gson().fromJson(String.valueOf(jsonArray), type);
                        fillView(model);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    hideLoading();
                }
            }
        });
    }


    /**
     * Reads every field, validates it, builds the request map and sends it to add or update.
     */
    private void checkData() {
        String meals = textMeals.getText().toString();
        String taste = textTaste.getText().toString();
        String vegetable = textMeatVegetable.getText().toString();
        String smoke = textSmoke.getText().toString();
        String drink = textDrink.getText().toString();
        String defecation = textDefecation.getText().toString();
        String smokeYear = textSmokeYear.getText().toString();

        // The years check runs before the general check, so a smoker with no years gets this
        // message first.
        if (smoke.equals("是") && TextUtils.isEmpty(smokeYear)) {
            ToastUtil.showToast(this, "请输入吸烟年限");
            return;
        }

        // All six picker fields must hold text; years are not part of this check.
        if (TextUtils.isEmpty(meals) || TextUtils.isEmpty(taste) || TextUtils.isEmpty(vegetable)
                || TextUtils.isEmpty(smoke) || TextUtils.isEmpty(drink) || TextUtils.isEmpty(defecation)) {
            ToastUtil.showToast(this, "存在未填项，选项未保存");
            return;
        }

        Map<String, Object> arg = new HashMap<>();
        arg.put("threeMeals", meals);
        arg.put("taste", taste);
        arg.put("meatVegetable", vegetable);
        // The flag is sent as "1" or "0" rather than the displayed yes/no text.
        arg.put("smoke", String.valueOf(smokeInt));
        // The years value is sent only when smoking is yes and the field holds text.
        if (smokeInt == 1 && !TextUtils.isEmpty(smokeYear)) {
            arg.put("smokeYear", smokeYear);
        }
        arg.put("drink", String.valueOf(drinkInt));
        arg.put("defecation", defecation);

        // Without a loaded id the record is created; with one, the id is added to the map and the
        // record is updated.
        if (TextUtils.isEmpty(id)) {
            addLifeHabit(arg);
        } else {
            arg.put("id", id);
            updateLifeHabit(arg);
        }
    }

    //添加生活习惯
    private void addLifeHabit(Map<String, Object> arg) {
        ApiRequest.addLifeHabit(this, arg, new HttpSubscriber() {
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
            public void onNext(HttpResult o) {
                super.onNext(o);
                hideLoading();
                if ("200".equals(o.resultCode)) {
                    // Refetching after an add lets fillView pick up the record's id, so the next
                    // save goes to update instead of adding again.
                    habitsCustomsInfo();
                    showTips(getString(R.string.operation_succeeded), 2, 1000);
                }
            }
        });
    }

    //修改生活习惯
    private void updateLifeHabit(Map<String, Object> arg) {
        ApiRequest.updateLifeHabit(this, arg, new HttpSubscriber() {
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
            public void onNext(HttpResult o) {
                super.onNext(o);
                hideLoading();
                // No refetch here; the fields already show what was just saved.
                if ("200".equals(o.resultCode)) {
                    showTips(getString(R.string.operation_succeeded), 2, 1000);
                }
            }
        });
    }
}
