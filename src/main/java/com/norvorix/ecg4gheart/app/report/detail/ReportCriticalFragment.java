/*
 * Shows the AI prejudgement for one report. When its data is set up it asks the presenter for the
 * prejudgement of the report's user and file. The result fills a star rating, the file name, the
 * collection duration, an explanation, a suggestion and a tag cloud of keywords. Tapping a tag
 * requests the glossary entry for that keyword, and the success callback opens DefinitionsActivity
 * with the word as title and the returned text as content.
 */
package com.norvorix.ecg4gheart.app.report.detail;

import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.common.MvpBaseFragment;
import com.norvorix.ecg4gheart.model.CriticalInfo;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.util.ArrayList;
import java.util.List;

public class ReportCriticalFragment extends MvpBaseFragment<CriticalContract.Presenter> implements CriticalContract.View {

    private String userId;
    private RatingBar ratingBar;
    private TextView fileName, time, desc, suggest;
    private TagFlowLayout flowLayout;
    private ReportModel model;
    /**
     * Shared by the tag adapter and the click listener, so a tag's position is also its index
     * here.
     */
    private List<String> list = new ArrayList<>();

    @Override
    protected CriticalContract.Presenter getPresenter() {
        return new CriticalPresenter(this);
    }

    @Override
    protected void initView() {
        ratingBar = (RatingBar) findView(R.id.ratingBar);
        fileName = (TextView) findView(R.id.fileName);
        time = (TextView) findView(R.id.time);
        desc = (TextView) findView(R.id.desc);
        suggest = (TextView) findView(R.id.suggest);
        flowLayout = (TagFlowLayout) findView(R.id.flowLayout);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_report_critical;
    }

    @Override
    protected void initData() {
        userId = getArguments().getString("userId");
        // The request uses the model's own userId and fileName, not the userId argument read
        // above.
        model = (ReportModel) getArguments().getSerializable("data");
        // Without a model no request is sent, and the page keeps its layout defaults.
        if (model != null) {
            mPresenter.getAIPrejudge(model.userId, model.fileName);
        }
    }

    @Override
    protected void initListener() {
        flowLayout.setOnTagClickListener((view, position, parent) -> {
            // The field argument is sent empty, and the keyword at the tapped position is the word
            // looked up; returning true marks the click as handled.
            mPresenter.glossary("", list.get(position));
            return true;
        });
    }

    @Override
    public void getAIPrejudgeSuccess(CriticalInfo criticalInfo) {
        try {
            // starLevel sets both the star count and the rating, so every star shown is full, e.g.
            // 3 gives three full stars.
            ratingBar.setNumStars(criticalInfo.starLevel);
            ratingBar.setRating(criticalInfo.starLevel);
            fileName.setText(criticalInfo.fileName);
            time.setText("本次心电采集时长:" + criticalInfo.heartCheckTime);
            desc.setText(criticalInfo.starExplain);
            // A null suggestion shows "--".
            suggest.setText(criticalInfo.suggestion == null ? "--" : criticalInfo.suggestion);

            if (!TextUtils.isEmpty(criticalInfo.keywords)) {
                // Keywords are comma separated, e.g. "a,b" gives two tags; spaces around a comma
                // stay part of the tag text.
                String[] split = criticalInfo.keywords.split(",");
                for (String s : split) {
                    list.add(s);
                }
            }

            // Inflates one text view per keyword from the item layout, with the flow layout as
            // parent for layout params but not attached to it.
            TagAdapter mTagAdapter = new TagAdapter(list) {
                @Override
                public View getView(FlowLayout parent, int position, Object o) {
                    TextView tv = (TextView) LayoutInflater.from(requireActivity()).inflate(R.layout.item_text_view,
                            parent, false);
                    tv.setText((CharSequence) o);
                    return tv;
                }
            };
            flowLayout.setAdapter(mTagAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void glossarySuccess(String title, String content) {
        Intent intent = new Intent(requireActivity(), DefinitionsActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        startActivity(intent);
    }
}
