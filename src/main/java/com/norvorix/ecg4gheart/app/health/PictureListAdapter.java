/*
 * Binds each PictureModel to an item_picture_list row and loads its picture with Glide. It
 * registers the delete icon for child clicks, so the adapter's child-click listener receives taps
 * on it.
 */
package com.norvorix.ecg4gheart.app.health;

import android.text.TextUtils;
import android.widget.ImageView;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.PictureModel;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class PictureListAdapter extends BaseQuickAdapter<PictureModel, BaseViewHolder> {

    public PictureListAdapter(List<PictureModel> data) {
        super(R.layout.item_picture_list, data);
        addChildClickViewIds(R.id.iconDelete);
    }

    @Override
    protected void convert(BaseViewHolder helper, PictureModel item) {
        if (!TextUtils.isEmpty(item.picAddress)) {
            // Addresses starting with "http", which includes https, are used as they are; any
            // other address is treated as a path under a fixed image host.
            String url = item.picAddress.startsWith("http") ? item.picAddress : "https://images.picture-host.example/" + item.picAddress;
            Glide.with(getContext())
                    .load(url)
                    .centerCrop()
                    .placeholder(R.mipmap.icon_empty_view)
                    .error(R.mipmap.icon_empty_view)
                    .into((ImageView) helper.getView(R.id.image));
        } else {
            ImageView imageView = helper.getView(R.id.image);
            // Clearing cancels any Glide load still pending on this recycled view, so it cannot
            // replace the empty icon set next.
            Glide.with(getContext()).clear(imageView);
            imageView.setImageResource(R.mipmap.icon_empty_view);
        }
    }
}
