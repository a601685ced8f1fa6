/*
 * Binds each family member (UserModel) to a list row that shows the avatar, the name and the join
 * date, and controls whether the unbind action is visible. The current user id and the delete-mode
 * flag are read from ACache once, in the constructor, so later cache changes are not seen until a
 * new adapter is built. Taps on the unbind view are delivered through the adapter's child-click
 * listener.
 */
package com.norvorix.ecg4gheart.app.family;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class FamilyAdapter extends BaseQuickAdapter<UserModel, BaseViewHolder> {
    private Context context;
    private String userId;

    // 为 "0" 时，当前用户自己的条目显示解绑按钮
    private String modeDelete = "0";

    public FamilyAdapter(Context context, List<UserModel> list) {
        super(R.layout.item_account_member, list);
        this.context = context;
        userId =  ACache.get(context).getString("user_id");
        modeDelete = ACache.get(context).getString("mode_account_delete");

        // Registers the unbind text as a child-click target, so its taps go to whatever
        // child-click listener is set on this adapter.
        addChildClickViewIds(R.id.textUnbind);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, UserModel item) {
        ImageView head = helper.findView(R.id.icon);
        helper.setText(R.id.name, item.name);

        if (!TextUtils.isEmpty(item.headPic)) {
            // Relative picture paths are prefixed with the image host. Values that already start
            // with "http", which includes "https", are used unchanged.
            String headUrl = item.headPic.startsWith("http") ? item.headPic : "https://images.example/" + item.headPic;
            Glide.with(getContext()).load(headUrl).circleCrop().placeholder(R.mipmap.icon_user_man).error(R.mipmap.icon_user_man).into(head);
        }else {
            // Rows are recycled, so a pending Glide load for a previous member is cleared first.
            // Otherwise that load could replace the default icon after it is set.
            Glide.with(getContext()).clear(head);
            head.setImageResource(R.mipmap.icon_user_man);
        }

        // Visibility is set only when the flag equals "0": unbind is shown on the row whose userId
        // matches the cached id and hidden on the others. With any other flag value the layout's
        // default visibility applies.
        if ("0".equals(modeDelete)) {
            if(userId.equals(item.userId)) {
                helper.setVisible(R.id.textUnbind, true);
            }else {
                helper.setVisible(R.id.textUnbind, false);
            }
        }

        if (!TextUtils.isEmpty(item.createTime)) {
            // Keeps the text before the first space, which is the date part of a "date time"
            // value. A value with no space is shown whole.
            String[] time = item.createTime.split(" ");
            helper.setText(R.id.joinTime, getContext().getString(R.string.join_time) + time[0]);
        }
    }
}
