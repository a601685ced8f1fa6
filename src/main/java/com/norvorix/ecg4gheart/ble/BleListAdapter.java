/*
 * Binds each scanned BleDevice to one row of the item_device_list layout, showing its name and MAC
 * address.
 */
package com.norvorix.ecg4gheart.ble;

import com.norvorix.ecg4gheart.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.clj.fastble.data.BleDevice;

import java.util.List;

public class BleListAdapter extends BaseQuickAdapter<BleDevice, BaseViewHolder> {

    public BleListAdapter(List<BleDevice> list) {
        super(R.layout.item_device_list, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, BleDevice item) {
        // The name and MAC are set as returned by BleDevice.
        helper.setText(R.id.deviceName, item.getName());
        helper.setText(R.id.deviceMac, item.getMac());
    }
}
