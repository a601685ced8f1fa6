/*
 * A classic list adapter that shows each user's name in a row, with the row icon always hidden.
 * Rows follow the view holder pattern. A row is inflated and its child views cached in its tag
 * only when no recycled view is passed in; recycled rows reuse the cached references. The list is
 * held by reference, as passed to the constructor.
 */
package com.norvorix.ecg4gheart.app.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.UserModel;

import java.util.List;

public class MemberListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;

    /**
     * A null list is treated as empty by getCount.
     */
    private List<UserModel> userModels;
    public MemberListAdapter(Context context, List<UserModel> list) {
        super();
        this.context = context;
        this.userModels = list;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Caches a row's child views so that rebinding a recycled row skips findViewById.
     */
    static class ViewHolder {
        public TextView text;
        public ImageView menuIcon;
    }

    @Override
    public int getCount() {
        return userModels == null ? 0 : userModels.size();
    }

    @Override
    public Object getItem(int position) {
        return userModels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows its slot, not its user, when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.simple_list_item_with_icon, null);
            holder.menuIcon = (ImageView) convertView.findViewById(R.id.menuIcon);
            holder.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            // The tag was set when this row was first inflated, so it always holds a ViewHolder.
            holder = (ViewHolder) convertView.getTag();
        }

        UserModel userModel = userModels.get(position);
        holder.text.setText(userModel.name);
        // Hidden on every bind, so recycled rows never show the icon.
        holder.menuIcon.setVisibility(View.GONE);
        return convertView;
    }
}
