/*
 * Defines int codes that name event kinds: 1 to 50 for BLE, UI, lead and permission events, 808 to
 * 866 for device and action events, 900 to 904 for OSS uploads and 1000 to 1001 for raw data.
 * Nothing here checks that codes are unique, so a new code needs a value no other constant uses,
 * or any code comparing them cannot tell the two events apart.
 */
package com.norvorix.ecg4gheart.event;

public class EventAction {

    public static final int DEVICE_FOUND = 1;
    public static final int DEVICE_CONNECTED = 2;
    public static final int DEVICE_CONNECT_FAIL = 3;
    public static final int DEVICE_DISCONNECTED = 4;
    public static final int SCAN_START = 5;
    public static final int SCAN_FINISH = 6;
    public static final int WINDOW_FOCUS_CHANGED = 7;
    public static final int DEVICE_POPUP = 8;
    public static final int BASE_INFO_UPDATE = 9;
    public static final int BLUETOOTH_ON = 10;
    public static final int BLUETOOTH_OFF = 11;
    public static final int DEVICE_DATA_REFRESH = 12;

    /**
     * The small codes form one sequence from 1 through 50 across these groups, every value is
     * taken, and the next free one is 51.
     */
    public static final int DEVICE_START_CONNECT = 13;
    public static final int EVENT_PACKAGE_LOSS = 14;
    public static final int EVENT_HOLTER_SET = 15;
    public static final int DEVICE_INIT_FINISH = 16;
    public static final int DEVICE_HOLTER_MODE = 17;
    public static final int DEVICE_SERVICE_NAME = 18;
    public static final int DEVICE_WARN = 19;

    public static final int TIMER_BLE_START = 20;
    public static final int TIMER_BLE_CANCEL = 21;
    public static final int TIMER_INIT_START = 22;
    public static final int DEVICE_BIND_UPDATE = 23;

    public static final int ECG_DATA_NEW_FILE = 24;

    public static final int EVENT_WECHAT_CODE = 25;
    public static final int EVENT_WECHAT_OPENID = 26;
    public static final int CONTACTS_MESSAGE_UPDATE = 27;
    public static final int EVENT_REPORT_DATA_REFRESH = 28;
    public static final int EVENT_USERINFO_REFRESH = 29;
    public static final int EVENT_HR_VALUE_LIMIT = 30;
    public static final int EVENT_BLE_WAVE_SIZE = 31;
    public static final int EVENT_BLE_PERMISSION_DENIED = 32;
    /**
     * This is 50 rather than 33 because 33 to 49 are taken by the lead, Bluetooth state, location
     * and push constants below.
     */
    public static final int EVENT_BLE_PERMISSION_HAVE = 50;

    public static final int ECG_DATA_LEAD_I = 33;
    public static final int ECG_DATA_LEAD_II = 34;
    public static final int ECG_DATA_LEAD_III = 35;
    public static final int ECG_DATA_LEAD_V1 = 36;
    public static final int ECG_DATA_LEAD_V2 = 37;
    public static final int ECG_DATA_LEAD_V3 = 38;
    public static final int ECG_DATA_LEAD_V4 = 39;
    public static final int ECG_DATA_LEAD_V5 = 40;
    public static final int ECG_DATA_LEAD_V6 = 41;

    public static final int ECG_DATA_LEAD_AVR = 42;
    public static final int ECG_DATA_LEAD_AVL = 43;
    public static final int ECG_DATA_LEAD_AVF = 44;

    public static final int ECG_BLE_STATE_ON = 45;
    public static final int ECG_BLE_STATE_OFF = 46;

    public static final int ECG_LOCATION_ON = 47;
    public static final int ECG_LOCATION_OFF = 48;
    public static final int JPUSH_MESSAGE_RECEIVED = 49;

    //ECG
    public static final int ECG_DEVICE_NAME = 809;
    /**
     * The ECG block is not in order: 808 follows 809, and 835 sits among 816 to 824, so search the
     * whole class before picking a value.
     */
    public static final int ECG_USER_ID = 808;
    public static final int ECG_DATA = 810;
    public static final int ECG_HR_BATTERY = 811;
    public static final int ECG_MEMORY_INFO = 812;
    public static final int ECG_DATA_NEED_UPLOAD = 813;
    public static final int ECG_CHARGE_INFO = 814;
    public static final int ECG_DEVICE_VERSION = 815;
    public static final int ECG_FILE_MESSAGE = 816;
    public static final int ECG_FILE_CREATE_TIME = 835;
    public static final int ECG_LEAD_STATE = 817;
    public static final int ECG_WIFI_STATE = 818;
    public static final int ECG_UPLOAD_INFO = 819;
    public static final int ECG_ERROR_INFO = 820;
    public static final int ECG_WIFI_NAME = 821;
    public static final int ECG_WIFI_PWD = 822;
    public static final int SERVER_FILE_EXISTS = 823;
    public static final int SERVER_FILE_EXISTS1 = 824;

    /**
     * 838 here and 837 in the next group are split apart, while 825 to 834 and 836 stay free.
     */
    public static final int EVENT_DEVICE_STATE = 838;


    //OSS
    public static final int OSS_FILE_UPLOAD_START = 900;
    public static final int OSS_FILE_UPLOAD_PROGRESS = 901;
    public static final int OSS_FILE_UPLOAD_SUCCESS = 902;
    public static final int OSS_FILE_UPLOAD_FAIL = 903;
    public static final int OSS_FILE_UPLOAD_ERROR_MESSAGE = 904;

    public static final int EVENT_DEVICE_STATUS = 837;

    public static final int EVENT_ACTION_ATTACHED = 856;
    public static final int EVENT_ACTION_DETACHED = 857;
    public static final int EVENT_ACTION_PERMISSION = 858;
    public static final int EVENT_ACTION_UPLOAD_COUNT = 859;
    public static final int EVENT_ACTION_WIFI_SSID = 860;
    public static final int EVENT_ACTION_WIFI_PWD = 861;
    public static final int EVENT_ACTION_WIFI_RESULT = 862;
    public static final int EVENT_ACTION_COPY_COUNT = 863;
    public static final int EVENT_ACTION_COPY_ERROR = 864;
    public static final int EVENT_ACTION_COPY_PROGRESS = 865;
    public static final int EVENT_ACTION_COPY_FINISH = 866;

    public static final int EVENT_ACTION_SEND_DATA = 1000;
    public static final int EVENT_ACTION_RECEIVED_DATA = 1001;
}
