/*
 * General-purpose list item with an index, two string arguments and a checked flag. It also works
 * as an XBanner entry by giving arg1 as the banner URL.
 */
package com.norvorix.ecg4gheart.model;

import com.stx.xhb.xbanner.entity.BaseBannerInfo;

public class DataModel implements BaseBannerInfo {

    public int index;
    public String arg1;
    public String arg2;
    public boolean checked;

    @Override
    public Object getXBannerUrl() {
        // The banner loads whatever arg1 holds, so arg1 must be set before this object is used as
        // a banner entry.
        return arg1;
    }

    @Override
    public String getXBannerTitle() {
        // No title is supplied, so the banner always gets null.
        return null;
    }

    public DataModel(){}

    public DataModel(String arg1){
        this.arg1 = arg1;
    }

    public DataModel(int index, String arg1) {
        this.index = index;
        this.arg1 = arg1;
    }

    public DataModel(String arg1, String arg2) {
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    public DataModel(int index, String arg1, boolean checked) {
        this.index = index;
        this.arg1 = arg1;
        this.checked = checked;
    }
}
