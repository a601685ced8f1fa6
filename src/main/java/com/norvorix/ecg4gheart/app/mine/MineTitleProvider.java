/*
 * Renders MineTitle header nodes for the node-based adapter. View type 0 maps them to
 * item_mine_title, and convert writes the node's title text; a null node is skipped.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.Context;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.MineTitle;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class MineTitleProvider extends BaseNodeProvider {
    private Context context;

    public MineTitleProvider(Context context){
        this.context = context;
    }
    @Override
    public int getItemViewType() {
        // Type 0 differs from MineItemProvider's 1. The cast in convert assumes only MineTitle
        // nodes carry this type.
        return 0;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_mine_title;
    }

    @Override
    public void convert(BaseViewHolder helper, BaseNode item) {
        if(item==null)return;
        MineTitle title = (MineTitle) item;
        helper.setText(R.id.title, title.getTitle());
    }
}
