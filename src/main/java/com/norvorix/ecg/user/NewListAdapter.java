/*
 * ListView adapter that shows each message's content and creation time from a NewsBean1 list. The
 * caller owns the list reference; notifyData swaps in a new reference and redraws, and getView
 * reuses rows through a ViewHolder kept in the row's tag.
 */
package com.norvorix.ecg.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvorix.ecg.R;

import java.util.List;

public class NewListAdapter extends BaseAdapter {
    private List<NewsBean1.ResultDataBean.DatasBean> beans;
    private Context context;

    public NewListAdapter(Context context, List<NewsBean1.ResultDataBean.DatasBean> beans) {
        this.beans = beans;
        this.context = context;
    }

    /**
     * Replaces the backing list by reference, not by copying, then asks the ListView to redraw.
     */
    public void notifyData(List<NewsBean1.ResultDataBean.DatasBean> datas) {
        this.beans = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        return beans == null ? 0 : beans.size();
    }

    @Override
    public NewsBean1.ResultDataBean.DatasBean getItem(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final ViewHolder viewHolder;
        // A row is inflated only when the ListView has none to recycle. Recycled rows carry their
        // holder in the tag, which avoids repeating the view lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_ecg_report22, null);
            viewHolder = new ViewHolder();
            viewHolder.tvReportName = convertView.findViewById(R.id.tv_report_name);
            viewHolder.tvReportTime = convertView.findViewById(R.id.tv_report_time);
            viewHolder.tvHeartRateStatus = convertView.findViewById(R.id.tv_heart_rate_status);
            viewHolder.tvHeartRateAverage = (TextView) convertView.findViewById(R.id.tv_heart_rate_average);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        NewsBean1.ResultDataBean.DatasBean bean = beans.get(position);
        // Only the name and time views are filled; the two heart-rate views are looked up but
        // never set.
        viewHolder.tvReportName.setText(bean.messageContent);
        viewHolder.tvReportTime.setText(bean.createTime);
        return convertView;
    }

    class ViewHolder {
        private TextView tvReportName;
        private TextView tvReportTime;
        private TextView tvHeartRateStatus;
        private TextView tvHeartRateAverage;
    }
}
