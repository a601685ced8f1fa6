/*
 * Rebuilds framed packets from raw BLE notification chunks and turns each complete packet into
 * event-bus messages, and sometimes into follow-up device commands. A frame is two 0xAA bytes, a
 * type byte, a length byte, then length+1 more bytes whose last byte is an XOR check. run scans a
 * chunk byte by byte and copies bytes into a packet buffer. handleData then checks the XOR, tracks
 * packet loss and decodes the payload by type: ECG samples, device time, version, holter, file,
 * WiFi, lead, battery and status replies. All framing state lives in static BLEManager fields, so
 * a frame split across chunks is finished by the next instance, and chunks must be run in arrival
 * order.
 */
package com.norvorix.ecg4gheart.ble;

import static com.norvorix.ecg4gheart.ble.BLEManager.allDataCount;
import static com.norvorix.ecg4gheart.ble.BLEManager.head1Byte;
import static com.norvorix.ecg4gheart.ble.BLEManager.head2Byte;
import static com.norvorix.ecg4gheart.ble.BLEManager.head3Byte;
import static com.norvorix.ecg4gheart.ble.BLEManager.head4Byte;
import static com.norvorix.ecg4gheart.ble.BLEManager.lossCount;
import static com.norvorix.ecg4gheart.ble.BLEManager.onePack;
import static com.norvorix.ecg4gheart.ble.BLEManager.tempDataCount;
import static com.norvorix.ecg4gheart.ble.BLEManager.test;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.event.ChargeInfoEvent;
import com.norvorix.ecg4gheart.event.DeviceInfoEvent;
import com.norvorix.ecg4gheart.event.DeviceStateEvent;
import com.norvorix.ecg4gheart.event.DeviceStatusEvent;
import com.norvorix.ecg4gheart.event.ErrorInfoEvent;
import com.norvorix.ecg4gheart.event.FileMessageEvent;
import com.norvorix.ecg4gheart.event.FileNameEvent;
import com.norvorix.ecg4gheart.event.HolterModeEvent;
import com.norvorix.ecg4gheart.event.HolterSetEvent;
import com.norvorix.ecg4gheart.event.HrBatteryEvent;
import com.norvorix.ecg4gheart.event.LeadInfoEvent;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.event.StorageInfoEvent;
import com.norvorix.ecg4gheart.event.UploadInfoEvent;
import com.norvorix.ecg4gheart.event.UserIdEvent;
import com.norvorix.ecg4gheart.event.VersionInfoEvent;
import com.norvorix.ecg4gheart.event.WifiMessageEvent;
import com.norvorix.ecg4gheart.event.WifiStateEvent;
import com.norvorix.ecg4gheart.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public class BleHandleThread implements Runnable {

    /**
     * Raw chunk from one BLE notification; it may hold part of a frame, one frame or several
     * frames.
     */
    private byte[] value;
    /**
     * Read once in the constructor, so a mode change affects only chunks wrapped after the change.
     * When false, every ECG channel value goes through BLEManager.convertData.
     */
    private boolean professionalMode;

    public BleHandleThread(byte[] value) {
        this.value = value;
        professionalMode = BLEManager.getInstance().isProfessionalMode();
    }

    /**
     * Each byte either advances the four-byte header match or is copied into onePack. After a
     * frame completes, the loop goes on with the next byte in the chunk, so one chunk can finish
     * one frame and start another.
     */
    @Override
    public synchronized void run() {
        for (int i = 0; i < value.length; i++) {

            if (head1Byte != null&&head2Byte != null&&head3Byte != null&&head4Byte != null) {//开始给一个包数据赋值

                // A zero count means no payload bytes have been stored yet, so a new buffer is
                // sized from the length byte. For example, a length byte of 0x10 gives
                // allDataCount 17 (16 payload bytes plus the check byte) and a 21-byte onePack.
                if (tempDataCount == 0) {
                    allDataCount =  (head4Byte & 0xff)+ 1;
                    // 初始化一个新的包
                    onePack = new byte[allDataCount + 4];
                    onePack[0] = (byte) 0xAA;
                    onePack[1] = (byte) 0xAA;
                    onePack[2] = head3Byte;
                    onePack[3] = head4Byte;
                }

                // needNextCount is how many bytes the current frame still lacks. For example, with
                // allDataCount 17 and 10 bytes left in this chunk, all 10 are stored,
                // tempDataCount becomes 10 and run returns. The next chunk then needs 7 more
                // bytes.
                int needNextCount = allDataCount - tempDataCount;
                if (value.length - i < needNextCount) {
                    //剩余数据不足一个包,先缓存到onePack中,等待下一段数据
                    System.arraycopy(value, i, onePack, 4 + tempDataCount, value.length - i);
                    tempDataCount = tempDataCount + (value.length - i);
                    return;
                } else {
                    System.arraycopy(value, i, onePack, 4 + tempDataCount, needNextCount);
                    // Subtracting one makes up for the loop's own i++, so scanning resumes on the
                    // first byte after this frame.
                    i = i + needNextCount - 1;
                    tempDataCount = tempDataCount + needNextCount;
                    // After the else branch copies exactly the missing bytes, this test always
                    // holds. The shared header and count fields are reset before handleData so
                    // that the next 0xAA starts a fresh header search.
                    if (tempDataCount == allDataCount) {
                        //开始解析
                        tempDataCount = 0;
                        allDataCount = 0;
                        head1Byte = null;
                        head2Byte = null;
                        head3Byte = null;
                        head4Byte = null;
                        handleData(onePack);
                    }

                }
            } else {
                // Header search: a first 0xAA, then a second 0xAA, then any type byte, then any
                // length byte. Once all four are set, the next byte takes the branch above.
                if (head1Byte == null && value[i] == (byte) 0xAA) {
                    head1Byte = (byte) 0xAA;
                } else if (head2Byte == null && head1Byte != null && value[i] != (byte) 0xAA) {
                    // A byte other than 0xAA right after a lone 0xAA drops the partial match. That
                    // byte is not rechecked, which is harmless since it cannot be 0xAA.
                    head1Byte = null;
                } else if (head2Byte == null && head1Byte != null && value[i] == (byte) 0xAA) {
                    head2Byte = (byte) 0xAA;
                } else if (head3Byte == null && head2Byte != null) {
                    head3Byte = value[i];
                } else if (head3Byte != null) {
                    head4Byte = value[i];
                }
            }
        }
    }

    /**
     * Drops the packet unless its last byte matches StringUtil.calculateXor of the packet. A valid
     * packet is checked against every type test below, one by one, and each test reads the type at
     * offset 2 and payload from offset 4. The few length guards keep fixed offsets inside the
     * buffer.
     */
    private synchronized void handleData(byte[] newCache) {
        String str = StringUtil.toHexString(newCache," ");
        byte lastByte = newCache[newCache.length - 1];
        byte xorByte = StringUtil.calculateXor(newCache);
        if (lastByte == xorByte) {
            // Streaming types up to 0x08 are logged at verbose level and other replies at info
            // level, and only when BaseApp.isDebug is set.
            if ((newCache[2] & 0xFF) <= 8){
                if (BaseApp.isDebug)Log.v("lsy","received data == "+str);
            }else {
                if (BaseApp.isDebug)Log.i("lsy","received data == "+str);
            }
        } else {
            //包丢失了
            if ((newCache[2] & 0xFF) == 0x08) {
                //0x08的包才算
                if (!BLEManager.getInstance().isPkgLoss() && BLEManager.getInstance().isStartCheck()) {
                    // A bad check counts as loss only for type 0x08, only while loss is not
                    // already flagged, and only once BLEManager reports that checking has started.
                    // The count is not cleared by good packets. It is reset only by a valid 0x08
                    // packet while loss is flagged, or by a type 0x30 packet.
                    lossCount++;
                    // After 300 failed 0x08 checks, loss is flagged once and MsgEvent 14 is
                    // posted. Further failures are ignored until the flag clears.
                    if (lossCount >= 300) {
                        //疑似丢包中
                        BLEManager.getInstance().setPkgLoss(true);

                        EventBus.getDefault().post(new MsgEvent<>(14));
                    }
                }
            }
            System.out.println("package loss.........");
            return;
        }

        // Types below 0x08 carry a single sample list. When ecgFilter is set, the list is posted
        // unchanged. Otherwise the same list is placed under keys 0, 1 and 2 for test.filter, and
        // only the output for key 1 is posted as 810.
        if ((newCache[2] & 0xFF) < 0x08) {
            ArrayList<Short> data = (ArrayList<Short>) StringUtil.dataPackedConvert2(StringUtil.changeNumber(newCache), 1).get(0);

            if (BLEManager.getInstance().isEcgFilter()){
                EventBus.getDefault().post(new MsgEvent<>(810, data));
            }else {
                Map<Integer, ArrayList<Short>> rawData = new HashMap<>();
                byte[] com = {0x0,0x1,0x2};
                rawData.put(0,data);
                rawData.put(1,data);
                rawData.put(2,data);
                Map<Integer, ArrayList<Short>> filterData = test.filter(rawData, com);

                EventBus.getDefault().post(new MsgEvent<>(810, filterData.get(1)));
            }
        }

        // A valid 0x08 packet while loss is flagged clears the flag, resets the count and turns
        // checking off again.
        if ((newCache[2] & 0xFF) == 0x08) {
            if (BLEManager.getInstance().isPkgLoss()){
                lossCount = 0;
                BLEManager.getInstance().setPkgLoss(false);
                BLEManager.getInstance().setStartCheck(false);
            }

            // The flat sample list is interleaved in groups of eight: position 0 is I, 1 is II,
            // and 2 to 7 are V1 to V6. III, aVR, aVL and aVF are derived per group, so each of the
            // twelve lists gets one value per group.
            ArrayList<Short> bytes = (ArrayList<Short>) StringUtil.dataPackedConvert2(StringUtil.changeNumber(newCache), 1).get(0);
            ArrayList<Short> i = new ArrayList<>();//I
            ArrayList<Short> ii = new ArrayList<>();//II
            ArrayList<Short> iii = new ArrayList<>();//III

            ArrayList<Short> avr = new ArrayList<>();//avr
            ArrayList<Short> avl = new ArrayList<>();//avl
            ArrayList<Short> avf = new ArrayList<>();//avf

            ArrayList<Short> v1 = new ArrayList<>();
            ArrayList<Short> v2 = new ArrayList<>();
            ArrayList<Short> v3 = new ArrayList<>();
            ArrayList<Short> v4 = new ArrayList<>();
            ArrayList<Short> v5 = new ArrayList<>();
            ArrayList<Short> v6 = new ArrayList<>();

            short temp = 0;
            for (int b = 0; b < bytes.size(); b++) {
                short one = bytes.get(b);
                if (b % 8 == 0) {
                    if (!professionalMode) {
                        one = BLEManager.getInstance().convertData(1, one);
                    }
                    i.add(one);
                    temp = one;
                } else if (b % 8 == 1) {
                    if (!professionalMode) {
                        one = BLEManager.getInstance().convertData(2, one);
                    }
                    ii.add(one);
                    short aVRByte = (short) (-(temp + one) / 2);
                    short aVLByte = (short) (temp - (one) / 2);
                    short aVFByte = (short) (one - temp / 2);
                    iii.add((short) (one - temp));

                    avr.add(aVRByte);
                    avl.add(aVLByte);
                    avf.add(aVFByte);
                } else if (b % 8 == 2) {
                    if (!professionalMode) {
                        one = BLEManager.getInstance().convertData(7, one);
                    }
                    v1.add(one);
                } else if (b % 8 == 3) {
                    if (!professionalMode) {
                        one = BLEManager.getInstance().convertData(8, one);
                    }
                    v2.add(one);
                } else if (b % 8 == 4) {
                    if (!professionalMode) {
                        one = BLEManager.getInstance().convertData(9, one);
                    }
                    v3.add(one);
                } else if (b % 8 == 5) {
                    if (!professionalMode) {
                        one = BLEManager.getInstance().convertData(10, one);
                    }
                    v4.add(one);
                } else if (b % 8 == 6) {
                    if (!professionalMode) {
                        one = BLEManager.getInstance().convertData(11, one);
                    }
                    v5.add(one);
                } else {
                    if (!professionalMode) {
                        one = BLEManager.getInstance().convertData(12, one);
                    }
                    v6.add(one);
                }
            }

            // Event ids are fixed per lead: 33 to 35 for I, II and III, 36 to 41 for V1 to V6, and
            // 42 to 44 for aVR, aVL and aVF. The unfiltered branch below keeps the same ids but
            // looks up test.filter output by keys 0 to 11.
            if (BLEManager.getInstance().isEcgFilter()){
                EventBus.getDefault().post(new MsgEvent<>(33, i));
                EventBus.getDefault().post(new MsgEvent<>(34, ii));
                EventBus.getDefault().post(new MsgEvent<>(35, iii));

                EventBus.getDefault().post(new MsgEvent<>(42, avr));
                EventBus.getDefault().post(new MsgEvent<>(43, avl));
                EventBus.getDefault().post(new MsgEvent<>(44, avf));
                EventBus.getDefault().post(new MsgEvent<>(36, v1));
                EventBus.getDefault().post(new MsgEvent<>(37, v2));
                EventBus.getDefault().post(new MsgEvent<>(38, v3));
                EventBus.getDefault().post(new MsgEvent<>(39, v4));
                EventBus.getDefault().post(new MsgEvent<>(40, v5));
                EventBus.getDefault().post(new MsgEvent<>(41, v6));
            }else {
                Map<Integer,ArrayList<Short>> rawData = new HashMap<>();
                // Lists the twelve keys put into rawData below, in the same order.
                byte[] com = {0x0,0x1,0x2,0x3,0x4,0x5,0x6,0x7,0x8,0x9,0xA,0xB};
                rawData.put(0,i);
                rawData.put(1,ii);
                rawData.put(2,iii);
                rawData.put(3,avr);
                rawData.put(4,avl);
                rawData.put(5,avf);
                rawData.put(6,v1);
                rawData.put(7,v2);
                rawData.put(8,v3);
                rawData.put(9,v4);
                rawData.put(10,v5);
                rawData.put(11,v6);
                Map<Integer, ArrayList<Short>> filterData = test.filter(rawData, com);

                EventBus.getDefault().post(new MsgEvent<>(33, filterData.get(0)));
                EventBus.getDefault().post(new MsgEvent<>(34, filterData.get(1)));
                EventBus.getDefault().post(new MsgEvent<>(35, filterData.get(2)));

                EventBus.getDefault().post(new MsgEvent<>(42, filterData.get(3)));
                EventBus.getDefault().post(new MsgEvent<>(43, filterData.get(4)));
                EventBus.getDefault().post(new MsgEvent<>(44, filterData.get(5)));
                EventBus.getDefault().post(new MsgEvent<>(36, filterData.get(6)));
                EventBus.getDefault().post(new MsgEvent<>(37, filterData.get(7)));
                EventBus.getDefault().post(new MsgEvent<>(38, filterData.get(8)));
                EventBus.getDefault().post(new MsgEvent<>(39, filterData.get(9)));
                EventBus.getDefault().post(new MsgEvent<>(40, filterData.get(10)));
                EventBus.getDefault().post(new MsgEvent<>(41, filterData.get(11)));
            }
        }

        if ((newCache[2] & 0xFF) == 0x16){
            // The length byte is the payload size, and onePack holds length+5 bytes, so copying
            // len bytes from offset 4 always stays in bounds.
            int len = newCache[3] & 0xFF;
            VersionInfoEvent versionInfoEvent = new VersionInfoEvent();
            byte[] version = new byte[len];
            System.arraycopy(newCache,4,version,0,len);
            versionInfoEvent.data = version;
            versionInfoEvent.version = new String(versionInfoEvent.data).trim();
            EventBus.getDefault().post(new MsgEvent<>(815,versionInfoEvent));
        }

        // Receiving type 0x40 asks the device for its clock after a 300 ms delay on the main
        // looper. The reply arrives as type 0x10 below.
        if ((newCache[2] & 0xFF) == 0x40) {
            // 延迟300毫秒后获取设备时间
            new Handler(Looper.getMainLooper()).postDelayed(() -> BLEManager.getInstance().getDeviceTime(), 300);
        }

        // The device time is year-since-2000, month, day, hour, minute and second at offsets 4 to
        // 9. The month is turned into Calendar's zero-based form.
        if ((newCache[2] & 0xFF) == 0x10 && newCache.length > 9) {
            int year = newCache[4] & 0xFF;
            int month = newCache[5] & 0xFF;
            int day = newCache[6] & 0xFF;
            int hour = newCache[7] & 0xFF;
            int minute = newCache[8] & 0xFF;
            int second = newCache[9] & 0xFF;

            Calendar calendar = Calendar.getInstance();
            calendar.set(2000 + year, month - 1, day, hour, minute, second);

            Date nowDate = Calendar.getInstance().getTime();
            Date setDate = calendar.getTime();

            // The gap is whole seconds, because the millisecond difference is integer-divided
            // before abs. For example, 7300 ms gives 7 and triggers a resend of the time, while
            // 5900 ms gives 5 and counts as in sync.
            double l = Math.abs((nowDate.getTime() - setDate.getTime()) / 1000);
            // When out of sync, the time is set again after 300 ms, and the device can answer
            // again for another check. When in sync, init is marked finished, MsgEvent 16 is
            // posted, and the filter mode is queried after 500 ms.
            if (l > 5) {
                // 时间相差超过5秒,延迟300毫秒后重新设定时间
                new Handler(Looper.getMainLooper()).postDelayed(() -> BLEManager.getInstance().setTimeCommand(), 300);
            } else {
                //初始化完成
                BLEManager.getInstance().setInitFinish(true);
                EventBus.getDefault().post(new MsgEvent<>(16));
                if (BaseApp.isDebug)System.out.println("init finish ok......");
                new Handler(Looper.getMainLooper()).postDelayed(()-> BLEManager.getInstance().getEcgFilterMode(), 500);
            }
        }

        // Type 0x20 finishes init the same way as an in-sync clock, without any time comparison.
        if ((newCache[2] & 0xFF) == 0x20){
            //初始化完成
            BLEManager.getInstance().setInitFinish(true);
            EventBus.getDefault().post(new MsgEvent<>(16));
            if (BaseApp.isDebug)System.out.println("init finish ok......");
            new Handler(Looper.getMainLooper()).postDelayed(()-> BLEManager.getInstance().getEcgFilterMode(), 500);
        }
        if ((newCache[2] & 0xFF) == 0x30) {
            lossCount = 0;//重置丢包计数
            BLEManager.getInstance().setPkgLoss(false);
        }

        // A filter-mode reply sets ecgFilter only when offset 4 is 1, and anything else clears it.
        // This flag decides whether later ECG packets are posted raw or run through test.filter.
        if ((newCache[2] & 0xFF) == 0x57){
            int code = newCache[4] & 0xFF;
            BLEManager.getInstance().setEcgFilter(1 == code);
        }
        byte id = (byte) (newCache[2] & 0xFF);
        //最后将对应的数据包发送给外部
        if ((newCache[2] & 0xFF) == 0x18) {
            int len = newCache[3] & 0xFF;
            DeviceInfoEvent deviceInfoEvent = new DeviceInfoEvent();

            byte[] deviceName = new byte[len];
            System.arraycopy(newCache, 4, deviceName, 0, len);
            deviceInfoEvent.deviceName = deviceName;
            deviceInfoEvent.name = new String(deviceInfoEvent.deviceName).trim();
            EventBus.getDefault().post(new MsgEvent<>(809, deviceInfoEvent));
        }

        // Holter settings reply: mode and status bytes at offsets 4 and 5, posted as 15.
        if ((newCache[2] & 0xFF) == 0x50 && newCache.length > 5) {
            HolterSetEvent holterSetEvent = new HolterSetEvent();
            holterSetEvent.mode = newCache[4];
            holterSetEvent.status = newCache[5];
            EventBus.getDefault().post(new MsgEvent<>(15, holterSetEvent));
        }
        // Holter mode reply with mode, hours, minutes and seconds at offsets 4 to 7, posted as 17.
        if ((newCache[2] & 0xFF) == 0x51 && newCache.length > 7) {
            HolterModeEvent holterModeEvent = new HolterModeEvent();
            holterModeEvent.mode = newCache[4];
            holterModeEvent.hours = newCache[5];
            holterModeEvent.minutes = newCache[6];
            holterModeEvent.seconds = newCache[7];
            System.out.println(holterModeEvent.toString());
            EventBus.getDefault().post(new MsgEvent<>(17, holterModeEvent));
        }
        if ((newCache[2] & 0xFF) == 0x62) {
            int len = newCache[3] & 0xFF;
            FileNameEvent fileNameEvent = new FileNameEvent();
            byte[] fileName = new byte[len];
            System.arraycopy(newCache, 4, fileName, 0, len);
            fileNameEvent.fileName = fileName;
            fileNameEvent.name = new String(fileNameEvent.fileName).trim();
            System.out.println(fileNameEvent.toString());
            EventBus.getDefault().post(new MsgEvent<>(836, fileNameEvent));
        }
        // The user id bytes are posted as a hex string with no separator, under 808.
        if ((newCache[2] & 0xFF) == 0x63) {
            int len = newCache[3] & 0xFF;
            UserIdEvent userIdEvent = new UserIdEvent();
            byte[] userId = new byte[len];
            System.arraycopy(newCache, 4, userId, 0, len);
            userIdEvent.data = userId;
            userIdEvent.userId = StringUtil.toHexString(userIdEvent.data,"");
            EventBus.getDefault().post(new MsgEvent<>(808, userIdEvent));
        }
        // Stores only the byte at offset 4 as the file count. It shares event id 816 with the
        // B4/0x07 file list reply.
        if ((newCache[2] & 0xFF) == 0x67) {
            FileMessageEvent fileMessageEvent = new FileMessageEvent();
            fileMessageEvent.all = newCache[4];
            EventBus.getDefault().post(new MsgEvent<>(816, fileMessageEvent));
        }

        // B1 and B2 post 860 and 861 only when the reply byte at offset 4 is 0xA0. Any other value
        // posts nothing.
        if ((newCache[2] & 0xFF) == 0xB1) {
            if ((newCache[4] & 0xFF) == 0xA0) {
                //开启WIFI
                EventBus.getDefault().post(new MsgEvent<>(860));
            }
        }

        if ((newCache[2] & 0xFF) == 0xB2) {
            if ((newCache[4] & 0xFF) == 0xA0) {
                //关闭WIFI
                EventBus.getDefault().post(new MsgEvent<>(861));
            }
        }
        if ((newCache[2] & 0xFF) == 0xB3) {
            //wifi状态
            int wifiState = (newCache[4] & 0xFF);
            EventBus.getDefault().post(new MsgEvent<>(862, wifiState));
        }
        // Lead state bits: low-byte bits 0 to 7 map to RA, LA, LL and V1 to V5, and high-byte bits
        // 0 and 1 map to V6 and RL, each read with StringUtil.getBitVale. The result is posted as
        // 817.
        if ((newCache[2] & 0xFF) == 0x0E && newCache.length > 5) {
            //导联状态
            LeadInfoEvent leadBean = new LeadInfoEvent();
            leadBean.low = newCache[4];
            leadBean.high = newCache[5];
            byte lowA = StringUtil.getBitVale(leadBean.low, 0);
            byte lowB = StringUtil.getBitVale(leadBean.low, 1);
            byte lowC = StringUtil.getBitVale(leadBean.low, 2);
            byte lowD = StringUtil.getBitVale(leadBean.low, 3);
            byte lowE = StringUtil.getBitVale(leadBean.low, 4);
            byte lowF = StringUtil.getBitVale(leadBean.low, 5);
            byte lowG = StringUtil.getBitVale(leadBean.low, 6);
            byte lowH = StringUtil.getBitVale(leadBean.low, 7);

            byte highA = StringUtil.getBitVale(leadBean.high, 0);
            byte highB = StringUtil.getBitVale(leadBean.high, 1);
            leadBean.raV = lowA;
            leadBean.laV = lowB;
            leadBean.llV = lowC;
            leadBean.v1V = lowD;
            leadBean.v2V = lowE;
            leadBean.v3V = lowF;
            leadBean.v4V = lowG;
            leadBean.v5V = lowH;
            leadBean.v6V = highA;
            leadBean.rlV = highB;
            EventBus.getDefault().post(new MsgEvent<>(817, leadBean));
        }
        if ((newCache[2] & 0xFF) == 0x0F && newCache.length > 6) {
            // 接收心率、电池信息
            int heartRate = (newCache[4] & 0xFF) | ((newCache[5] << 8) & 0xFF00); // <<8
            int batteryTemp = newCache[6] & 0xFF;

            HrBatteryEvent hrBatteryBean = new HrBatteryEvent();
            hrBatteryBean.hr = heartRate;
            hrBatteryBean.battery = batteryTemp;
            System.out.println("hr is " + heartRate+",battery is "+batteryTemp);
            EventBus.getDefault().post(new MsgEvent<>(811, hrBatteryBean));
        }

        if ((newCache[2] & 0xFF) == 0x1F) {
            EventBus.getDefault().post(new MsgEvent<>(19));
        }
        // Type 0xB4 holds several replies, chosen by the sub-code at offset 4. Each sub-code has
        // its own minimum length.
        if ((newCache[2] & 0xFF) == 0xB4) {//wifi服务

            //文件传输进度
            if ((newCache[4] & 0xFF) == 0x00 && newCache.length > 6) {
                // Progress packets whose percent byte is 0xAE are not posted. All others post
                // percent and count as 819.
                if ((newCache[5] & 0xFF) != 0xAE) {//0xAE零散数据包不上传
                    UploadInfoEvent uploadInfoEvent = new UploadInfoEvent();
                    uploadInfoEvent.percent = newCache[5] & 0xFF;
                    uploadInfoEvent.count = newCache[6] & 0xFF;

                    System.out.println(uploadInfoEvent.toString());
                    EventBus.getDefault().post(new MsgEvent<>(819, uploadInfoEvent));
                }
            }
            //固件版本信息
            if ((newCache[4] & 0xFF) == 0x03 && newCache.length > 9) {
                // The version is five bytes from offset 5 and is posted under the same 815 id as
                // type 0x16. Only version is filled here, not data.
                byte[] softwareVersion = new byte[5];
                System.arraycopy(newCache, 5, softwareVersion, 0, 5);
                VersionInfoEvent versionInfoEvent = new VersionInfoEvent();
                versionInfoEvent.version = new String(softwareVersion);
                System.out.println(versionInfoEvent.toString());
                EventBus.getDefault().post(new MsgEvent<>(815, versionInfoEvent));
            }

            //固件存储信息
            if ((newCache[4] & 0xFF) == 0x06 && newCache.length > 8) {
                // Total and remaining storage are 16-bit little-endian values at offsets 5-6 and
                // 7-8. For example, 0x10 and 0x27 give 10000.
                int all = (((newCache[6] << 8) & 0xFF00)| (newCache[5] & 0xFF));
                int left = (((newCache[8] << 8) & 0xFF00) | (newCache[7] & 0xFF));
                StorageInfoEvent storageInfoEvent = new StorageInfoEvent();
                storageInfoEvent.all = all;
                storageInfoEvent.left = left;
                System.out.println(storageInfoEvent.toString());
                EventBus.getDefault().post(new MsgEvent<>(812, storageInfoEvent));
            }

            //获取文件列表信息
            if ((newCache[4] & 0xFF) == 0x07 && newCache.length > 7) {
                int file_all = ((0xFF00 & (newCache[6] << 8)) | (newCache[5] & 0xFF));
                // Converting to hex text and parsing it back as base 16 returns the unsigned byte
                // value unchanged.
                int reason = Integer.parseInt(Integer.toHexString(newCache[7] & 0xFF), 16);
                FileMessageEvent fileMessageEvent = new FileMessageEvent();
                fileMessageEvent.all = file_all;
                fileMessageEvent.finish = reason;
                System.out.println(fileMessageEvent.toString());
                EventBus.getDefault().post(new MsgEvent<>(816, fileMessageEvent));
            }

            //wifi实时信息
            if ((newCache[4] & 0xFF) == 0x08 && newCache.length > 10) {
                WifiStateEvent wifiStateEvent = new WifiStateEvent();
                wifiStateEvent.state = newCache[5] & 0xFF;
                wifiStateEvent.rssi = newCache[6] & 0xFF;
                wifiStateEvent.speed = newCache[7] & 0xFF;
                wifiStateEvent.fileCount = newCache[8] & 0xFF;
                wifiStateEvent.averageSpeed = newCache[9] & 0xFF;
                wifiStateEvent.errorInfo = newCache[10] & 0xFF;
                System.out.println(wifiStateEvent.toString());
                EventBus.getDefault().post(new MsgEvent<>(818, wifiStateEvent));
            }

            //wifi错误信息
            if ((newCache[4] & 0xFF) == 0x09 && newCache.length > 5) {
                // toBinaryString drops leading zeros, so only bytes of 0x80 or above give eight
                // digits. Any smaller error byte makes handleData return here and post nothing.
                String errorBin = Integer.toBinaryString(Integer.valueOf(Integer.toHexString(newCache[5] & 0xFF), 16));
                if (errorBin.length() != 8) {
                    return;
                }
                Pattern pattern = Pattern.compile("(.{1})");
                Matcher matcher = pattern.matcher(errorBin);
                ErrorInfoEvent errorInfoEvent = new ErrorInfoEvent();
                int count = 0;
                // The regex yields one binary digit per match, starting from bit 7, and parsing a
                // single 0 or 1 digit returns 0 or 1. Counts 2 to 7 are bits 5 down to 0. For
                // example, 0xA4 (10100100) sets bottomState and routerState to 1 and the other
                // four fields to 0.
                while (matcher.find()) {
                    int mm = Integer.parseInt(matcher.group(), 16);
                    if (count == 2) {
                        //底图
                        errorInfoEvent.bottomState = mm;
                    }
                    if (count == 3) {
                        //wifi
                        errorInfoEvent.wifiState = mm;
                    }
                    if (count == 4) {
                        //tf
                        errorInfoEvent.tfState = mm;
                    }
                    if (count == 5) {
                        //wifi链接
                        errorInfoEvent.routerState = mm;
                    }
                    if (count == 6) {
                        //服务器连接
                        errorInfoEvent.serverState = mm;
                    }
                    if (count == 7) {
                        //上传速度
                        errorInfoEvent.speedState = mm;
                    }
                    count++;
                }
                System.out.println(errorInfoEvent.toString());
                EventBus.getDefault().post(new MsgEvent<>(820, errorInfoEvent));
            }
        }

        // In type 0xB5, offset 4 is the sub-code, so the text is one byte shorter than the length
        // byte and starts at offset 5. For example, a length byte of 9 gives 8 characters at
        // offsets 5 to 12. A length byte of 0 gives an empty string.
        if ((newCache[2] & 0xFF) == 0xB5) {//wifi账号管理

            //账号
            if ((newCache[4] & 0xFF) == 0x01) {
                WifiMessageEvent wifiMessageEvent = new WifiMessageEvent();
                int length = (newCache[3] & 0xFF) - 1;
                byte[] data = new byte[Math.max(length, 0)];
                if (length >= 0) {
                    System.arraycopy(newCache, 5, data, 0, length);
                }
                wifiMessageEvent.name = new String(data);
                System.out.println(wifiMessageEvent.toString());
                EventBus.getDefault().post(new MsgEvent<>(821, wifiMessageEvent));
            }
            //密码
            if ((newCache[4] & 0xFF) == 0x02) {
                WifiMessageEvent wifiMessageEvent = new WifiMessageEvent();
                int length = (newCache[3] & 0xFF) - 1;
                byte[] data = new byte[Math.max(length, 0)];
                if (length >= 0) {
                    System.arraycopy(newCache, 5, data, 0, length);
                }
                wifiMessageEvent.password = new String(data);
                EventBus.getDefault().post(new MsgEvent<>(822, wifiMessageEvent));
            }
        }

        // Status reply with SD card, state and cache bytes at offsets 4 to 6, posted as 837.
        if ((newCache[2] & 0xFF) == 0xFD && newCache.length > 6) {
            DeviceStatusEvent deviceStatusEvent = new DeviceStatusEvent();
            deviceStatusEvent.sdCard = newCache[4];
            deviceStatusEvent.state = newCache[5];
            deviceStatusEvent.cache = newCache[6];

            EventBus.getDefault().post(new MsgEvent<>(837, deviceStatusEvent));
        }

        // The long status frame needs at least 44 bytes. The first three of the four systemStatus
        // bytes fill a nested DeviceStatusEvent with the same field order as the 0xFD reply.
        // Battery is at offset 43 and the whole event is posted as 838.
        if ((newCache[2] & 0xFF) == 0x79 && newCache.length > 43) {
            DeviceStateEvent deviceStateEvent = new DeviceStateEvent();
            deviceStateEvent.mqttConnected = newCache[26];
            deviceStateEvent.NXX_ErrStep = newCache[33];

            deviceStateEvent.systemStatus = new byte[4];
            System.arraycopy(newCache, 38, deviceStateEvent.systemStatus, 0, 4);

            deviceStateEvent.systemStep = newCache[42];

            DeviceStatusEvent statusEvent = new DeviceStatusEvent();
            statusEvent.sdCard = deviceStateEvent.systemStatus[0];
            statusEvent.state = deviceStateEvent.systemStatus[1];
            statusEvent.cache = deviceStateEvent.systemStatus[2];
            deviceStateEvent.statusEvent = statusEvent;
            deviceStateEvent.batteryPercent = newCache[43];

            EventBus.getDefault().post(new MsgEvent<>(838, deviceStateEvent));
        }

        // Charging is true only when offset 4 is exactly 1, and the result is posted as 814.
        if ((newCache[2] & 0xFF) == 0xFF) {
            ChargeInfoEvent chargeInfoEvent = new ChargeInfoEvent();
            chargeInfoEvent.isCharging = 1 == (newCache[4] & 0xFF);
            System.out.println(chargeInfoEvent.toString());
            EventBus.getDefault().post(new MsgEvent<>(814, chargeInfoEvent));
        }
    }
}
