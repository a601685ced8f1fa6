package com.norvorix.ecg4gheart.model;

import androidx.annotation.DrawableRes;

import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

/**
 * Entry of the "mine" page grid; id is one of MineFragment's ITEM_* constants.
 */
public class MineItem extends BaseNode {
    public int id;
    public int drawable;
    public String name;

    public MineItem(int id, @DrawableRes int drawable, String name) {
        this.id = id;
        this.drawable = drawable;
        this.name = name;
    }

    @Override
    public List<BaseNode> getChildNode() {
        return null;
    }
}
