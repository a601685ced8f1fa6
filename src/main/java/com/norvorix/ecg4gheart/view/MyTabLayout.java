/*
 * Builds a horizontal bar of tabs, each a vertical icon-and-label view made by newTab and attached
 * by addTab, which numbers tabs in the order they are added. The bar tracks the selected tab; a
 * tap on a tab's view goes through Tab.select to selectTab, which recolours the old and new labels
 * and notifies the listeners. The first tab added becomes selected without any listener call. Tab
 * gravity decides whether tabs share the width by weight or wrap their content.
 */
package com.norvorix.ecg4gheart.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.norvorix.ecg4gheart.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom tab bar: a row of tabs, each an icon above a label. The first tab added starts selected;
 * the selected tab's label is shown in the highlight colour.
 */
public class MyTabLayout extends LinearLayout {

    /** Tabs share the width equally. */
    public static final int GRAVITY_FILL = 0;
    /** Tabs take their own width, centred. */
    public static final int GRAVITY_CENTER = 1;

    /**
     * Tabs in the order added; a tab's position is its index in this list.
     */
    private final List<Tab> tabs = new ArrayList<>();
    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    /**
     * Null until the first addTab.
     */
    private Tab selectedTab;
    private int tabGravity = GRAVITY_FILL;

    public interface OnTabSelectedListener {
        void onTabSelected(Tab tab);

        void onTabUnselected(Tab tab);

        void onTabReselected(Tab tab);
    }

    public static class Tab {
        private final MyTabLayout parent;
        private final LinearLayout view;
        private final ImageView iconView;
        private final TextView textView;
        /**
         * Stays -1 until addTab assigns the tab's index.
         */
        private int position = -1;

        Tab(MyTabLayout parent) {
            this.parent = parent;
            Context context = parent.getContext();
            view = new LinearLayout(context);
            view.setOrientation(VERTICAL);
            view.setGravity(Gravity.CENTER);
            int pad = parent.dp(4);
            view.setPadding(pad, pad, pad, pad);
            iconView = new ImageView(context);
            view.addView(iconView, new LayoutParams(parent.dp(24), parent.dp(24)));
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            textView.setGravity(Gravity.CENTER);
            view.addView(textView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A tap anywhere on the tab's view selects it, or fires onTabReselected if it is
            // already selected.
            view.setOnClickListener(v -> select());
        }

        public Tab setText(@StringRes int resId) {
            textView.setText(resId);
            return this;
        }

        public Tab setIcon(@DrawableRes int resId) {
            iconView.setImageResource(resId);
            return this;
        }

        public int getPosition() {
            return position;
        }

        public void select() {
            parent.selectTab(this);
        }

        void setSelected(boolean selected) {
            view.setSelected(selected);
            textView.setTextColor(ContextCompat.getColor(view.getContext(), selected ? R.color.cyan : R.color.gray));
        }
    }

    public MyTabLayout(Context context) {
        this(context, null);
    }

    public MyTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    public void addTab(Tab tab) {
        // The position is taken before the add, so the first tab gets 0, the second 1, and so on.
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, tabLayoutParams());
        // Each new tab starts unselected; only when nothing is selected yet is it marked selected,
        // and no listener is told of that first selection.
        tab.setSelected(false);
        if (selectedTab == null) {
            selectedTab = tab;
            tab.setSelected(true);
        }
    }

    public void setTabGravity(int gravity) {
        tabGravity = gravity;
        // Tabs already added get fresh layout params, so a gravity change after adding tabs still
        // applies to them.
        for (Tab tab : tabs) {
            tab.view.setLayoutParams(tabLayoutParams());
        }
    }

    public int getTabCount() {
        return tabs.size();
    }

    @Nullable
    public Tab getTabAt(int index) {
        return index >= 0 && index < tabs.size() ? tabs.get(index) : null;
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        // The same listener object is registered at most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void selectTab(Tab tab) {
        // Tapping the current tab only fires onTabReselected; its look and the selection stay as
        // they are.
        if (tab == selectedTab) {
            // Listeners are walked over a copy, so a listener may add another listener while being
            // called without breaking the loop.
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                l.onTabReselected(tab);
            }
            return;
        }
        Tab old = selectedTab;
        selectedTab = tab;
        // The old tab is unselected and reported before the new one is selected and reported.
        if (old != null) {
            old.setSelected(false);
            for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
                l.onTabUnselected(old);
            }
        }
        tab.setSelected(true);
        for (OnTabSelectedListener l : new ArrayList<>(listeners)) {
            l.onTabSelected(tab);
        }
    }

    private LayoutParams tabLayoutParams() {
        if (tabGravity == GRAVITY_FILL) {
            // Zero width with weight 1 gives every tab an equal share, e.g. four tabs each take a
            // quarter of the bar.
            return new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        }
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel: 4 dp at density 2.625 is 10.5, and adding 0.5 before
        // truncating gives 11.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
