/*
 * Empty subclass of the JPush SDK's JCommonService; all behavior is inherited.
 */
package com.norvorix.ecg4gheart.serivce;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
