/*
 * Parses one received ECG packet and turns its waveform segments into per-lead sample blocks
 * posted on the EventBus. run checks a fixed 4-byte marker and walks the Code5, Code2 and Code4
 * header blocks using little-endian 32-bit length fields. It then reads up to three data segments,
 * each a 16-byte header plus body, and hands every segment to handleData. handleData dispatches on
 * the segment type: waveform bodies are optionally decompressed and passed to handWaveData, while
 * other types are decoded field by field and only logged when BaseApp.isDebug is set. handWaveData
 * appends samples to the twelve lead lists held in fields and posts them ten at a time, with
 * postedCount marking how far earlier calls already posted.
 */
package com.norvorix.ecg4gheart.ble;

import com.norvorix.ecg4gheart.BaseApp;
import com.norvorix.ecg4gheart.event.MsgEvent;
import com.norvorix.ecg4gheart.util.BfmZipUtils;
import com.norvorix.ecg4gheart.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

/**
 * 解析心电数据包线程
 */
public class MqttHandleThread implements Runnable {

    /**
     * Packet bytes as given to the constructor; run reads them in place and takes every offset
     * from the length fields inside them.
     */
    private byte[] value;

    /**
     * Index into the lead lists up to which blocks of ten have been posted. It only grows by whole
     * blocks, so it is always a multiple of 10, and it lets a later waveform segment in the same
     * run resume where the previous one stopped.
     */
    private int postedCount = 0;

    /**
     * Per-lead sample lists, filled by handWaveData and kept for the life of this object. Nothing
     * in this class removes from them, so each waveform segment appends after the samples of
     * earlier ones. III, aVR, aVL and aVF are derived; the rest come straight from the packet.
     */
    ArrayList<Short> listLeadI = new ArrayList<>();   //I
    ArrayList<Short> listLeadII = new ArrayList<>();  //II
    ArrayList<Short> listLeadIII = new ArrayList<>();
    ArrayList<Short> listLeadAVR = new ArrayList<>();
    ArrayList<Short> listLeadAVL = new ArrayList<>();
    ArrayList<Short> listLeadAVF = new ArrayList<>();
    ArrayList<Short> listLeadV1 = new ArrayList<>();
    ArrayList<Short> listLeadV2 = new ArrayList<>();
    ArrayList<Short> listLeadV3 = new ArrayList<>();
    ArrayList<Short> listLeadV4 = new ArrayList<>();
    ArrayList<Short> listLeadV5 = new ArrayList<>();
    ArrayList<Short> listLeadV6 = new ArrayList<>();

    /**
     * The array is stored without copying, so changes the caller makes to it afterwards are seen
     * by run.
     */
    public MqttHandleThread(byte[] value) {
        this.value = value;
    }

    /**
     * Decodes in a fixed order because each block's offset is the sum of the lengths before it.
     * Any failed range check returns at once, so segments already passed to handleData keep their
     * effect while later ones are skipped.
     */
    @Override
    public void run() {
        // 26 bytes cover the marker, the declaration text and the Code5 length field read below,
        // so those fixed-offset reads cannot run past the end.
        if (value == null || value.length < 26) return;
        // Only packets that start with the bytes 00 00 00 01 are parsed; any other packet is
        // ignored without a message.
        if (value[0] == 0 && value[1] == 0 &&
                value[2] == 0 && value[3] == 1) { //0000 0001
            byte[] declare = new byte[8];  //声明
            // Eight bytes at offset 18 are read as text, and a packet whose trimmed text matches
            // MDP-MSS in any letter case is dropped here.
            System.arraycopy(value, 18, declare, 0, 8);
            String declareStr = new String(declare).trim();
            if ("MDP-MSS".equalsIgnoreCase(declareStr)) return;

            /**************Code5 start*********************/
            byte[] code5Byte = new byte[4];  //代码物理长度5
            System.arraycopy(value, 22, code5Byte, 0, 4);
            // Builds an unsigned little-endian 32-bit value from the four bytes; masking each
            // shifted byte stops sign extension, so bytes 17 00 00 00 give 23. A set top bit
            // yields a negative int, which inRange then rejects.
            int code5Length1 = (0xff & code5Byte[0])//处理负数
                    | ((0xff00 & (code5Byte[1] << 8)))
                    | ((0xff0000 & (code5Byte[2] << 16)))
                    | ((0xff000000 & (code5Byte[3] << 24)));
            if (BaseApp.isDebug) System.out.println("code5Len== " + code5Length1);
            // At least 23 bytes are required because the 7-byte time and the 16-byte user ID are
            // copied out of Code5 below.
            if (code5Length1 < 23 || !inRange(value, 26, code5Length1)) return;
            byte[] code5 = new byte[code5Length1];  //头代码Code5
            System.arraycopy(value, 26, code5, 0, code5.length);
            //时间
            byte[] time = new byte[7];
            System.arraycopy(code5, 0, time, 0, 7);
            if (BaseApp.isDebug)
                System.out.println("time== " + StringUtil.byte2HexString(time));

            //用户ID BYTE[16]
            byte[] userId = new byte[16];
            System.arraycopy(code5, 7, userId, 0, 16);
            if (BaseApp.isDebug)
                System.out.println("userId== " + StringUtil.byte2HexString(userId));
            /**************Code5 stop**********************/
            //字段Code2 start
            byte[] code2Byte = new byte[4];  //代码物理长度2
            // The Code2 length field sits two bytes after the end of Code5, which starts at 26.
            // With a 23-byte Code5 the field is read at 51 and Code2 begins at 55.
            int destPosition = 26 + code5Length1 + 2;
            if (!inRange(value, destPosition, 4)) return;
            System.arraycopy(value, destPosition, code2Byte, 0, 4);
            int code2Length1 = (0xff & code2Byte[0])//处理负数
                    | ((0xff00 & (code2Byte[1] << 8)))
                    | ((0xff0000 & (code2Byte[2] << 16)))
                    | ((0xff000000 & (code2Byte[3] << 24)));
            if (BaseApp.isDebug) System.out.println("code2Len== " + code2Length1);
            // Code2 must hold at least one byte, because its first byte is read as the lead count.
            if (code2Length1 < 1 || !inRange(value, destPosition + 4, code2Length1)) return;
            byte[] code2 = new byte[code2Length1];  //头代码Code2
            System.arraycopy(value, destPosition + 4, code2, 0, code2.length);

            //导程数
            int leadNum = code2[0] & 0xFF;
            if (BaseApp.isDebug) System.out.println("leadNum== " + leadNum);
            //字段Code2 stop

            //字段Code4 start
            byte[] code4Byte = new byte[4];  //代码物理长度4
            // Equals destPosition + 4 + code2Length1 + 2, i.e. another two-byte gap after Code2.
            // With Code5 = 23 and Code2 = 1 the Code4 length is read at 58 and Code4 starts at 62.
            int destPosition2 = 32 + code5Length1 + code2Length1 + 2;
            if (!inRange(value, destPosition2, 4)) return;
            System.arraycopy(value, destPosition2, code4Byte, 0, 4);
            int code4Length1 = (0xff & code4Byte[0])//处理负数
                    | ((0xff00 & (code4Byte[1] << 8)))
                    | ((0xff0000 & (code4Byte[2] << 16)))
                    | ((0xff000000 & (code4Byte[3] << 24)));
            if (BaseApp.isDebug) System.out.println("code4Len== " + code4Length1);
            // Code4 has no minimum size, so a zero length is accepted and yields an empty array.
            if (!inRange(value, destPosition2 + 4, code4Length1)) return;
            byte[] code4 = new byte[code4Length1];  //头代码Code4
            System.arraycopy(value, destPosition2 + 4, code4, 0, code4.length);

            //字段Code4 stop
            //字段Code1 start
            byte[] code1Byte = new byte[16];
            // The first segment header follows Code4 with no gap, at 38 + Code5 + Code2 + Code4,
            // e.g. 62 when Code4 is empty in the example above.
            int destPosition3 = 38 + code5Length1 + code2Length1 + code4Length1;
            if (!inRange(value, destPosition3, code1Byte.length)) return;
            System.arraycopy(value, destPosition3, code1Byte, 0, code1Byte.length);
            //压缩类型
            byte[] type1Bytes = new byte[2];
            // Within each 16-byte segment header, bytes 0-1 give the segment type read in
            // handleData and bytes 6-7 the compression type. Bytes 8-11 and 12-15 hold the two
            // body lengths; all of these fields are little-endian.
            System.arraycopy(code1Byte, 6, type1Bytes, 0, type1Bytes.length);
            //判断该代码是否有压缩
            int type1 = (0x00FF & type1Bytes[0])//处理负数
                    | ((0xFF00 & (type1Bytes[1] << 8))); //0:无压缩  5:压缩
            if (BaseApp.isDebug) System.out.println("encode type1 == " + type1);
            //加密前的长度
            byte[] lenBytes1 = new byte[4];
            System.arraycopy(code1Byte, 8, lenBytes1, 0, lenBytes1.length);
            int len1 = (0xff & lenBytes1[0])//处理负数
                    | ((0xff00 & (lenBytes1[1] << 8)))
                    | ((0xff0000 & (lenBytes1[2] << 16)))
                    | ((0xff000000 & (lenBytes1[3] << 24)));
            if (BaseApp.isDebug) System.out.println("加密前的数据长度1 = " + len1);
            //加密后的长度
            byte[] lenBytes2 = new byte[4];
            System.arraycopy(code1Byte, 12, lenBytes2, 0, lenBytes2.length);
            int len2 = (0xff & lenBytes2[0])//处理负数
                    | ((0xff00 & (lenBytes2[1] << 8)))
                    | ((0xff0000 & (lenBytes2[2] << 16)))
                    | ((0xff000000 & (lenBytes2[3] << 24)));
            if (BaseApp.isDebug) System.out.println("加密后的数据长度1 = " + len2);

            //是否有加密
            if (type1 == 5) {  //有加密
                len1 = len2;
            }
            //len1用于计算数据段code3的大小
            if (!inRange(value, destPosition3 + 16, len1)) return;
            byte[] code3 = new byte[len1];
            System.arraycopy(value, destPosition3 + 16, code3, 0, code3.length);
            //处理对接收到的数据解析
            handleData(code1Byte, code3, type1);
            //字段Code1 stop

            //第二个数据段 start
            byte[] code1Byte2 = new byte[16];
            // The second header begins where the first body ends; with the first header at 62 and
            // a 200-byte body it is read at 278.
            int destPosition4 = destPosition3 + 16 + len1;
            if (!inRange(value, destPosition4, code1Byte2.length)) return;
            System.arraycopy(value, destPosition4, code1Byte2, 0, code1Byte2.length);
            byte[] type2Bytes = new byte[2];
            System.arraycopy(code1Byte2, 6, type2Bytes, 0, type2Bytes.length);
            int type2 = (0x00FF & type2Bytes[0])//处理负数
                    | ((0xFF00 & (type2Bytes[1] << 8)));
            if (BaseApp.isDebug) System.out.println("encode type2 == " + type2);
            byte[] lenBytes3 = new byte[4];
            System.arraycopy(code1Byte2, 8, lenBytes3, 0, lenBytes3.length);
            int len3 = (0xff & lenBytes3[0])//处理负数
                    | ((0xff00 & (lenBytes3[1] << 8)))
                    | ((0xff0000 & (lenBytes3[2] << 16)))
                    | ((0xff000000 & (lenBytes3[3] << 24)));
            if (BaseApp.isDebug) System.out.println("加密前的数据长度2 = " + len3);
            byte[] lenBytes4 = new byte[4];
            System.arraycopy(code1Byte2, 12, lenBytes4, 0, lenBytes4.length);
            int len4 = (0xff & lenBytes4[0])//处理负数
                    | ((0xff00 & (lenBytes4[1] << 8)))
                    | ((0xff0000 & (lenBytes4[2] << 16)))
                    | ((0xff000000 & (lenBytes4[3] << 24)));
            if (BaseApp.isDebug) System.out.println("加密后的数据长度2 = " + len4);
            if (type2 == 5) {  //有加密
                len3 = len4;
            }
            if (!inRange(value, destPosition4 + 16, len3)) return;
            byte[] code3Second = new byte[len3];
            System.arraycopy(value, destPosition4 + 16, code3Second, 0, code3Second.length);
            handleData(code1Byte2, code3Second, type2);
            //第二个数据段 stop

            //第三个数据段 start
            byte[] code1Byte3 = new byte[16];
            // The third segment is found the same way and is the last one read; any bytes after
            // its body are ignored.
            int destPosition5 = destPosition4 + 16 + len3;
            if (!inRange(value, destPosition5, code1Byte3.length)) return;
            System.arraycopy(value, destPosition5, code1Byte3, 0, code1Byte3.length);
            byte[] type3Bytes = new byte[2];
            System.arraycopy(code1Byte3, 6, type3Bytes, 0, type3Bytes.length);
            int type3 = (0x00FF & type3Bytes[0])//处理负数
                    | ((0xFF00 & (type3Bytes[1] << 8)));
            if (BaseApp.isDebug) System.out.println("encode type3 == " + type3);
            byte[] lenBytes5 = new byte[4];
            System.arraycopy(code1Byte3, 8, lenBytes5, 0, lenBytes5.length);
            int len5 = (0xff & lenBytes5[0])//处理负数
                    | ((0xff00 & (lenBytes5[1] << 8)))
                    | ((0xff0000 & (lenBytes5[2] << 16)))
                    | ((0xff000000 & (lenBytes5[3] << 24)));
            if (BaseApp.isDebug) System.out.println("加密前的数据长度3 = " + len5);
            byte[] lenBytes6 = new byte[4];
            System.arraycopy(code1Byte3, 12, lenBytes6, 0, lenBytes6.length);
            int len6 = (0xff & lenBytes6[0])//处理负数
                    | ((0xff00 & (lenBytes6[1] << 8)))
                    | ((0xff0000 & (lenBytes6[2] << 16)))
                    | ((0xff000000 & (lenBytes6[3] << 24)));
            if (BaseApp.isDebug) System.out.println("加密后的数据长度3 = " + len6);
            if (type3 == 5) {  //有加密
                len5 = len6;
            }
            if (!inRange(value, destPosition5 + 16, len5)) return;
            byte[] code3Third = new byte[len5];
            System.arraycopy(value, destPosition5 + 16, code3Third, 0, code3Third.length);
            handleData(code1Byte3, code3Third, type3);
            //第三个数据段 stop
        }
    }

    /**
     * Checks that length bytes starting at offset fit in data; comparing offset with data.length -
     * length avoids the overflow that offset + length could hit. For a 30-byte array, offset 26
     * passes with length 4 and fails with length 5, and a zero length passes whenever offset is at
     * most data.length.
     */
    private static boolean inRange(byte[] data, int offset, int length) {
        return offset >= 0 && length >= 0 && offset <= data.length - length;
    }

    //处理数据段
    private void handleData(byte[] head16, byte[] tail, int encode) {
        // Reads the segment type from header bytes 0-1 as an unsigned 16-bit value and dispatches
        // on it: 100 carries waveform samples, 108 and 110 carry fields that are decoded and
        // logged only, and any other type is ignored.
        byte[] classTypeBytes = new byte[2];
        System.arraycopy(head16, 0, classTypeBytes, 0, classTypeBytes.length);
        //数据段类型
        int code = (0x00FF & classTypeBytes[0])//处理负数
                | ((0xFF00 & (classTypeBytes[1] << 8)));
        if (BaseApp.isDebug) System.out.println("code == " + code);
        if (code == 100) {  //处理数据波形
            short[] array = null;
            // Any encode value other than 0 goes through decompress. The output buffer holds
            // tail.length shorts, and only the returned count of them are samples.
            if (encode == 0) {  //无压缩
                array = StringUtil.byteToShort(tail);
            } else { //压缩
                array = new short[tail.length];
                int index = BfmZipUtils.decompress(tail, tail.length, array);
                if (BaseApp.isDebug) System.out.println("index = " + index);
                array = Arrays.copyOf(array, index);
            }
            handWaveData(array);
        } else if (code == 108) {  //处理其他信息
            byte[] otherLenBytes = new byte[4];
            System.arraycopy(head16, 8, otherLenBytes, 0, otherLenBytes.length);
            int len = (0xff & otherLenBytes[0])//处理负数
                    | ((0xff00 & (otherLenBytes[1] << 8)))
                    | ((0xff0000 & (otherLenBytes[2] << 16)))
                    | ((0xff000000 & (otherLenBytes[3] << 24)));
            if (BaseApp.isDebug) System.out.println("len == " + len);

            // A length below 52 leaves fewer than 44 body bytes, too few for the fixed fields up
            // to index 43 read below; the range check keeps the copy inside tail.
            if (len < 8 + 44 || !inRange(tail, 8, len - 8)) return;
            byte[] otherBodyBytes = new byte[len - 8];
            System.arraycopy(tail, 8, otherBodyBytes, 0, otherBodyBytes.length);
            byte[] heartRateBytes = new byte[2];
            System.arraycopy(otherBodyBytes, 0, heartRateBytes, 0, heartRateBytes.length);
            // Heart rate is an unsigned little-endian 16-bit value, so bytes 48 00 give 72.
            int hr = (0x00FF & heartRateBytes[0]) | ((0xFF00 & (heartRateBytes[1] << 8)));
            if (BaseApp.isDebug) System.out.println("hr = " + hr);

            byte arrhythmia = otherBodyBytes[2];  //心律失常
            byte setActive = otherBodyBytes[3]; //设置状态

            // Twelve unsigned little-endian 16-bit values at body offsets 4 to 27, one per lead in
            // the same order as the lead list fields; bytes 28 to 41 are not read.
            int stI = (0x00FF & otherBodyBytes[4]) | ((0xFF00 & (otherBodyBytes[5] << 8)));
            int stII = (0x00FF & otherBodyBytes[6]) | ((0xFF00 & (otherBodyBytes[7] << 8)));
            int stIII = (0x00FF & otherBodyBytes[8]) | ((0xFF00 & (otherBodyBytes[9] << 8)));
            int stAVR = (0x00FF & otherBodyBytes[10]) | ((0xFF00 & (otherBodyBytes[11] << 8)));
            int stAVL = (0x00FF & otherBodyBytes[12]) | ((0xFF00 & (otherBodyBytes[13] << 8)));
            int stAVF = (0x00FF & otherBodyBytes[14]) | ((0xFF00 & (otherBodyBytes[15] << 8)));
            int stV1 = (0x00FF & otherBodyBytes[16]) | ((0xFF00 & (otherBodyBytes[17] << 8)));
            int stV2 = (0x00FF & otherBodyBytes[18]) | ((0xFF00 & (otherBodyBytes[19] << 8)));
            int stV3 = (0x00FF & otherBodyBytes[20]) | ((0xFF00 & (otherBodyBytes[21] << 8)));
            int stV4 = (0x00FF & otherBodyBytes[22]) | ((0xFF00 & (otherBodyBytes[23] << 8)));
            int stV5 = (0x00FF & otherBodyBytes[24]) | ((0xFF00 & (otherBodyBytes[25] << 8)));
            int stV6 = (0x00FF & otherBodyBytes[26]) | ((0xFF00 & (otherBodyBytes[27] << 8)));
            if (BaseApp.isDebug)
                System.out.println("stI to stV6 values = " + stI + "," + stII + "," + stIII + "," + stAVR + "," + stAVL + "," + stAVF
                        + "," + stV1 + "," + stV2 + "," + stV3 + "," + stV4 + "," + stV5 + "," + stV6);

            //导联信息所占字节数
            int byteOccupyAmount = otherBodyBytes[42] & 0xFF;
            // Byte 42 gives n, the size of both the lead dictionary and the lead status, which
            // follow it back to back from offset 43. The body must hold 43 + 2n bytes, e.g. 49 for
            // n = 3, or the rest is skipped.
            if (43 + 2 * byteOccupyAmount > otherBodyBytes.length) return;

            //导联字典
            byte[] leadDBytes = new byte[byteOccupyAmount];
            System.arraycopy(otherBodyBytes, 43, leadDBytes, 0, leadDBytes.length);
            if (BaseApp.isDebug) System.out.println("导联字典 = " + StringUtil.byte2HexString(leadDBytes));
            //导联状态
            byte[] leadSBytes = new byte[byteOccupyAmount];
            System.arraycopy(otherBodyBytes, 43 + leadDBytes.length, leadSBytes, 0, leadSBytes.length);
            if (BaseApp.isDebug) System.out.println("导联状态 = " + StringUtil.byte2HexString(leadSBytes));

            //电池电量
            int electricity = otherBodyBytes[otherBodyBytes.length - 1] & 0xFF;
            if (BaseApp.isDebug) System.out.println("voltage = " + electricity);
        } else if (code == 110) {//开关机时间和存储空间信息
            // 21 bytes is the least that reaches the SIM byte at index 20.
            if (tail.length < 21) return;
            byte[] onTimeByteArray = new byte[6];  //开机
            System.arraycopy(tail, 4, onTimeByteArray, 0, onTimeByteArray.length);
            if (BaseApp.isDebug)
                System.out.println("开机时间 = " + StringUtil.byte2HexString(onTimeByteArray));
            //关机
            byte[] offTimeByteArray = new byte[6];  //关机
            System.arraycopy(tail, 10, offTimeByteArray, 0, offTimeByteArray.length);
            if (BaseApp.isDebug)
                System.out.println("关机时间 = " + StringUtil.byte2HexString(offTimeByteArray));
            //剩余存储空间
            byte[] freeSpaceByteArray = new byte[4];  //剩余存储空间
            System.arraycopy(tail, 16, freeSpaceByteArray, 0, freeSpaceByteArray.length);
            // Same unsigned little-endian 32-bit decode as the header lengths; a set top bit would
            // print as a negative number.
            int freeSpace = (0xff & freeSpaceByteArray[0])//处理负数
                    | ((0xff00 & (freeSpaceByteArray[1] << 8)))
                    | ((0xff0000 & (freeSpaceByteArray[2] << 16)))
                    | ((0xff000000 & (freeSpaceByteArray[3] << 24)));
            if (BaseApp.isDebug) System.out.println("剩余存储空间 = " + freeSpace + " M");
            //SIM卡状态
            byte[] sim4GByteArray = new byte[1];  //SIM卡状态
            System.arraycopy(tail, 20, sim4GByteArray, 0, sim4GByteArray.length);
            if (BaseApp.isDebug)
                System.out.println("SIM卡状态 = " + StringUtil.byte2HexString(sim4GByteArray));

        }
    }

    //拆分各导联波形数据, 每10个点发送一次
    private void handWaveData(short[] array) {
        short firstLead = 0; // 最近一次的I导数据
        for (int k = 0; k < array.length; k++) {  //每8个数据一组, 依次为I, II, V1~V6
            short data = array[k];
            int serialNum = k % 8;
            if (serialNum == 0) { //对于字节序号为0的数据, 适用于I导
                listLeadI.add(data);
                firstLead = data;
            } else if (serialNum == 1) {  //II导
                // Derived leads use integer division that truncates toward zero, then a cast to
                // short. With I = 100 and II = 60: III = -40, aVR = -80, aVL = 100 - 30 = 70 and
                // aVF = 60 - 50 = 10.
                listLeadII.add(data);
                // 计算生成III AVR AVL AVF导联数据
                short tempAVR = (short) -((firstLead + data) / 2);
                short tempAVL = (short) (firstLead - data / 2);
                short tempAVF = (short) (data - firstLead / 2);
                short tempIII = (short) (data - firstLead);
                listLeadIII.add(tempIII);
                listLeadAVR.add(tempAVR);
                listLeadAVL.add(tempAVL);
                listLeadAVF.add(tempAVF);
            } else { //其余导联
                if (serialNum == 2) {
                    listLeadV1.add(data);
                } else if (serialNum == 3) {
                    listLeadV2.add(data);
                } else if (serialNum == 4) {
                    listLeadV3.add(data);
                } else if (serialNum == 5) {
                    listLeadV4.add(data);
                } else if (serialNum == 6) {
                    listLeadV5.add(data);
                } else {
                    listLeadV6.add(data);
                }
            }
        }
        // Local buffers for one block of ten samples per lead; each posted event gets a copy
        // before they are cleared, so listeners never share these lists.
        ArrayList<Short> pass1 = new ArrayList<>(); //i
        ArrayList<Short> pass2 = new ArrayList<>(); //ii
        ArrayList<Short> pass3 = new ArrayList<>(); //iii
        ArrayList<Short> pass4 = new ArrayList<>(); //avr
        ArrayList<Short> pass5 = new ArrayList<>(); //avl
        ArrayList<Short> pass6 = new ArrayList<>(); //avf
        ArrayList<Short> pass7 = new ArrayList<>(); //v1
        ArrayList<Short> pass8 = new ArrayList<>(); //v2
        ArrayList<Short> pass9 = new ArrayList<>(); //v3
        ArrayList<Short> pass10 = new ArrayList<>(); //v4
        ArrayList<Short> pass11 = new ArrayList<>(); //v5
        ArrayList<Short> pass12 = new ArrayList<>(); //v6
        // The walk resumes after the last posted block of the field lists. Only index k of every
        // list is read, bounded by the size of lead II.
        for (int k = postedCount; k < listLeadII.size(); k += 1) {
            try {

                pass1.add(listLeadI.get(k));
                pass2.add(listLeadII.get(k));
                pass3.add(listLeadIII.get(k));
                pass4.add(listLeadAVR.get(k));
                pass5.add(listLeadAVL.get(k));
                pass6.add(listLeadAVF.get(k));
                pass7.add(listLeadV1.get(k));
                pass8.add(listLeadV2.get(k));
                pass9.add(listLeadV3.get(k));
                pass10.add(listLeadV4.get(k));
                pass11.add(listLeadV5.get(k));
                pass12.add(listLeadV6.get(k));
                // Blocks end at absolute indices 9, 19, 29 and so on, and postedCount is a
                // multiple of 10, so every posted block holds exactly ten samples per lead. With
                // 25 samples in lead II and postedCount 0, blocks post at k = 9 and 19 and
                // postedCount becomes 20. Samples 20-24 are dropped with the local buffers and
                // reread on the next call.
                if ((k + 1) % 10 == 0) {
                    // Event codes per lead: 33 I, 34 II, 35 III, 42 aVR, 43 aVL, 44 aVF, and 36 to
                    // 41 for V1 to V6.
                    EventBus.getDefault().post(new MsgEvent<>(33, new ArrayList<>(pass1)));
                    EventBus.getDefault().post(new MsgEvent<>(34, new ArrayList<>(pass2)));
                    EventBus.getDefault().post(new MsgEvent<>(35, new ArrayList<>(pass3)));
                    EventBus.getDefault().post(new MsgEvent<>(42, new ArrayList<>(pass4)));
                    EventBus.getDefault().post(new MsgEvent<>(43, new ArrayList<>(pass5)));
                    EventBus.getDefault().post(new MsgEvent<>(44, new ArrayList<>(pass6)));
                    EventBus.getDefault().post(new MsgEvent<>(36, new ArrayList<>(pass7)));
                    EventBus.getDefault().post(new MsgEvent<>(37, new ArrayList<>(pass8)));
                    EventBus.getDefault().post(new MsgEvent<>(38, new ArrayList<>(pass9)));
                    EventBus.getDefault().post(new MsgEvent<>(39, new ArrayList<>(pass10)));
                    EventBus.getDefault().post(new MsgEvent<>(40, new ArrayList<>(pass11)));
                    EventBus.getDefault().post(new MsgEvent<>(41, new ArrayList<>(pass12)));
                    pass1.clear();
                    pass2.clear();
                    pass3.clear();
                    pass4.clear();
                    pass5.clear();
                    pass6.clear();
                    pass7.clear();
                    pass8.clear();
                    pass9.clear();
                    pass10.clear();
                    pass11.clear();
                    pass12.clear();
                    postedCount = k + 1;
                    // Waits 39 ms after each block, so the thread running run blocks that long per
                    // block and listeners receive blocks spaced at least that far apart.
                    Thread.sleep(39);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops posting; postedCount already points past
                // the last block sent.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // If a call ends mid-group, some lists are shorter than lead II. get then throws,
                // this catch prints the trace and returns, and postedCount stays at the last full
                // block.
                e.printStackTrace();
                return;
            }
        }
    }
}
