/*
 * Feeds a BaseNodeAdapter grid with two kinds of node, a title provider that spans the full row
 * and an item provider, and gives each node its view type by its class.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.content.Context;

import com.norvorix.ecg4gheart.model.MineItem;
import com.norvorix.ecg4gheart.model.MineTitle;
import com.chad.library.adapter.base.BaseNodeAdapter;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

/**
 * “我的”页面网格：分组标题（类型 0，占满一行）和功能项（类型 1）。
 */
public class MineListAdapter extends BaseNodeAdapter {

    public MineListAdapter(Context context, List<BaseNode> data) {
        super(data);
        addFullSpanNodeProvider(new MineTitleProvider(context));
        addNodeProvider(new MineItemProvider(context));
    }

    @Override
    protected int getItemType(List<? extends BaseNode> data, int position) {
        // The type returned here picks the provider registered for it, so 0 and 1 must match the
        // title and item providers; any other node class gets -1.
        BaseNode node = data.get(position);
        if (node instanceof MineTitle) {
            return 0;
        } else if (node instanceof MineItem) {
            return 1;
        }
        return -1;
    }
}
