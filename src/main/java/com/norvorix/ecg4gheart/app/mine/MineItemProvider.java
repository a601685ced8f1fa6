/*
 * Renders MineItem nodes for the node-based adapter. View type 1 maps them to item_mine_content,
 * and convert puts the node's name and drawable resource into the row; a null node is skipped.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.Context;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.MineItem;
import com.chad.library.adapter.base.entity.node.BaseNode;
import com.chad.library.adapter.base.provider.BaseNodeProvider;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

public class MineItemProvider extends BaseNodeProvider {
    private Context context;
    public MineItemProvider(Context context){
        this.context = context;
    }
    @Override
    public int getItemViewType() {
        // Type 1 differs from MineTitleProvider's 0, which keeps items and headers apart. The cast
        // in convert assumes only MineItem nodes carry this type.
        return 1;
    }

    @Override
    public int getLayoutId() {
        return R.layout.item_mine_content;
    }

    @Override
    public void convert(BaseViewHolder helper, BaseNode item) {
        if(item==null)return;
        MineItem itemContent = (MineItem) item;
        helper.setText(R.id.content, itemContent.name);
        helper.setImageResource(R.id.image, itemContent.drawable);
    }
}
