/*
 * Builds the data for the "mine" page as a two-level tree of BaseNode objects for a node-based
 * RecyclerView adapter. Two MineTitle group headers each own a list of MineItem entries, and each
 * entry is made from an integer code, a drawable resource and a label read from string resources.
 * A fresh list is built on every call. Labels are resolved through the given context, so they
 * follow whatever locale that context carries.
 */
package com.norvorix.ecg4gheart.util;

import android.content.Context;

import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.model.MineItem;
import com.norvorix.ecg4gheart.model.MineTitle;
import com.chad.library.adapter.base.entity.node.BaseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据填充
 */
public class DataUtils {

    /**
     * 生成我的数据
     */
    public static List<BaseNode> getMineEntity(Context context) {
        // The top level holds only the two group headers; the items live inside each header's
        // children list, not in this list.
        List<BaseNode> mineList = new ArrayList<>();
        // Codes in the first group run from 100 to 108 and in the second from 200 to 207, so the
        // hundreds digit marks the group; new entries should keep every code unique.
        MineItem realnameAuth = new MineItem(100,R.drawable.ic_baseline_authentication,
                context.getString(R.string.realname_auth));
        MineItem mall = new MineItem(101,R.drawable.ic_baseline_mall,
                context.getString(R.string.mall));
        MineItem myOrder = new MineItem(102,R.drawable.ic_baseline_order,
                context.getString(R.string.my_order));
        MineItem useGuide = new MineItem(103,R.drawable.ic_baseline_use_guide,
                context.getString(R.string.use_guide));
        MineItem customService = new MineItem(104,R.drawable.ic_baseline_customer_service,
                context.getString(R.string.customer_service));
        MineItem familyAccount = new MineItem(105,R.drawable.ic_baseline_affection_account,
                context.getString(R.string.family_account));
        MineItem usbDevice = new MineItem(106,R.drawable.ic_baseline_usb,
                context.getString(R.string.usb_device));
        MineItem clearCache = new MineItem(107,R.drawable.ic_baseline_clear_cache,
                context.getString(R.string.clear_cache));
        MineItem more = new MineItem(108,R.drawable.ic_baseline_more,
                context.getString(R.string.more));
        // The add order is the display order inside the group, so reordering these lines moves the
        // entries on screen.
        List<BaseNode> children = new ArrayList<>();
        children.add(realnameAuth);
        children.add(mall);
        children.add(myOrder);
        children.add(useGuide);
        children.add(customService);
        children.add(familyAccount);
        children.add(usbDevice);
        children.add(clearCache);
        children.add(more);
        MineTitle mineTitle = new MineTitle(context.getString(R.string.common_tools), children);
        // Marked as expanded so the group's children are shown from the start instead of being
        // folded under the header.
        mineTitle.setExpanded(true);
        mineList.add(mineTitle);

        // The second group follows the same pattern with its own code range, starting at 200.
        MineItem firstAidInfo = new MineItem(200,R.drawable.ic_baseline_first_aid_info,
                context.getString(R.string.first_aid_info));
        MineItem currentMedication = new MineItem(201,R.drawable.ic_baseline_medication,
                context.getString(R.string.current_medication));
        MineItem medicalRecords = new MineItem(202,R.drawable.ic_baseline_medical_records,
                context.getString(R.string.medical_records));
        MineItem baseInfo = new MineItem(203,R.drawable.ic_baseline_baseinfo,
                context.getString(R.string.base_info));
        MineItem examinationRecord = new MineItem(204,R.drawable.ic_baseline_physical_examination_record,
                context.getString(R.string.physical_examination_record));
        MineItem habitsAndCustoms = new MineItem(205,R.drawable.ic_baseline_habits_and_customs,
                context.getString(R.string.habits_and_customs));
        MineItem screenService = new MineItem(206,R.drawable.ic_baseline_screen_service,
                context.getString(R.string.screen_service));
        MineItem questionnaire = new MineItem(207,R.drawable.ic_baseline_question,
                context.getString(R.string.questionnaire));
        // This second group needs a list of its own; reusing the first list would put the same
        // nodes under both headers.
        List<BaseNode> children1 = new ArrayList<>();
        children1.add(firstAidInfo);
        children1.add(currentMedication);
        children1.add(medicalRecords);
        children1.add(baseInfo);
        children1.add(examinationRecord);
        children1.add(habitsAndCustoms);
        children1.add(screenService);
        children1.add(questionnaire);
        MineTitle mineTitle1 = new MineTitle(context.getString(R.string.health_records), children1);
        mineTitle1.setExpanded(true);
        // The headers are added in display order: common tools first, then health records.
        mineList.add(mineTitle1);
        // The result always holds two headers, with nine and eight children.
        return mineList;
    }
}
