/*
 * Groups MineItem nodes under a section heading for the node-tree adapter. The children list is
 * stored as passed, so changes the caller makes to it show up in the section.
 */
package com.norvorix.ecg4gheart.model;

import com.chad.library.adapter.base.entity.node.BaseExpandNode;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.List;

/**
 * Section header of the "mine" page, holding its MineItem entries.
 */
public class MineTitle extends BaseExpandNode {
    private final String title;
    private final List<BaseNode> children;

    public MineTitle(String title, List<BaseNode> children) {
        this.title = title;
        this.children = children;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public List<BaseNode> getChildNode() {
        return children;
    }
}
