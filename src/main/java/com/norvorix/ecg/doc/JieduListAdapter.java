/*
 * List adapter that fills one list_item_ecg_report2 row per DocBind6.ResultDataBean, showing the
 * entry's userName and avatar. Inflated rows keep a ViewHolder in their tag so recycled rows skip
 * the view lookups. notifyData swaps in a new list and asks the ListView to redraw.
 */
package com.norvorix.ecg.doc;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvorix.ecg.R;
import com.norvorix.ecg.doc.model.DocBind6;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class JieduListAdapter extends BaseAdapter {
    private List<DocBind6.ResultDataBean> beans;
    private Context context;
    public JieduListAdapter(Context context, List<DocBind6.ResultDataBean>beans){
        this.beans =beans;
        this.context=context;
    }

    /**
     * Stores the given list reference without copying it, so later changes the caller makes to
     * that list appear on the next redraw.
     */
    public void notifyData(List<DocBind6.ResultDataBean>beans){
        this.beans =beans;
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        // A null list is reported as zero rows instead of failing.
        return beans==null?0:beans.size();
    }

    @Override
    public DocBind6.ResultDataBean getItem(int position) {
        return beans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewHolder viewHolder = null;
        // Rows are inflated only when the ListView has no recycled view; otherwise the cached
        // holder is read back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_ecg_report2, null);
            viewHolder = new ViewHolder();
            viewHolder.rl=(RelativeLayout)convertView.findViewById(R.id.rl);
            viewHolder.photo=(SimpleDraweeView) convertView.findViewById(R.id.photo);
            viewHolder.name=(TextView)convertView.findViewById(R.id.name);
            viewHolder.name1=(TextView)convertView.findViewById(R.id.name1);
            viewHolder.name2=(TextView)convertView.findViewById(R.id.name2);
            viewHolder.name3=(TextView)convertView.findViewById(R.id.name3);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        DocBind6.ResultDataBean reportsBean = beans.get(position);
        viewHolder.name.setText(reportsBean.userName);
        if (!TextUtils.isEmpty(reportsBean.headIcon)) {
            viewHolder.photo.setImageURI(Uri.parse(reportsBean.headIcon));
        } else {
            // default avatar
            Uri uri = Uri.parse("res://com.norvorix.ecg4gdoctor/2131230997");
            viewHolder.photo.setImageURI(uri);
        }
        return convertView;
    }

    /**
     * Caches the row's child views; getView fills only name and photo, and the other fields are
     * looked up but never set.
     */
    class ViewHolder{
        private RelativeLayout rl;
        private SimpleDraweeView photo;
        private TextView name;
        private TextView name1;
        private TextView name2;
        private TextView name3;
    }
}
