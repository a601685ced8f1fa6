/*
 * Static helpers that convert raw byte buffers to and from integers, hex text, packed BCD dates
 * and boxed arrays, plus date parsing, age calculation and two-digit padding. The
 * getU16/24/32Value array readers take an offset and a flag that chooses high-byte-first or
 * low-byte-first order. They build their results from getU8Value, which reads a byte as 0..255,
 * and return 0 when the range falls outside the array. Writers such as short2ByteArray and
 * int2ByteArray produce the matching byte layouts. The BCD date helpers rely on getBCD, BCD2Byte
 * and pad.
 */
package com.norvorix.ecg4gheart.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DataUtil {

    /**
     * 日期时间BCD数组
     */
    public static final int BCD_DATE_TIME_YEAR = 0;
    public static final int BCD_DATE_TIME_MOUTH = 1;
    public static final int BCD_DATE_TIME_DAY = 2;
    public static final int BCD_DATE_TIME_HOUR = 3;
    public static final int BCD_DATE_TIME_MINUTE = 4;
    public static final int BCD_DATE_TIME_SECOND = 5;

    /**
     * Prints the hex form of 12 zero bytes, which is 24 '0' characters.
     */
    public static void main(String[] args) throws Exception {
        byte[] p = new byte[12];
        String hh = byteToHex(p);
        System.out.println(hh);
    }

    public static String byteToHex(byte[] b) {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0XFF keeps negative bytes to two digits, so -1 gives "ff" rather than
            // "ffffffff"; short results get a leading 0, so {0x0A, -1} becomes "0aff".
            stmp = (Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1)
                hs += ("0" + stmp);
            else
                hs += stmp;
        }
        return hs.trim();
    }

    /**
     * 功  能：构造byte（行参长度为2的字符串(如“FF”)）
     * 参  数：s -- IN -- 合法长度为2的字符串
     * 返回值：byte
     */
    private static byte hexToByte(String s) {
        // Values 0x80 to 0xFF wrap to negative bytes, so "FF" gives -1; non-hex text throws
        // NumberFormatException.
        return (byte) Integer.parseInt(s, 16);
    }

    /**
     * 功  能：构造byte[]
     * 参  数：inputBuffer -- IN -- 需要构造byte[]的字符串
     * 返回值：构造出的byte[]，奇数长度时前面补0
     */
    public static byte[] hexToByteArray(String inputBuffer) {
        int j = inputBuffer.length();
        byte[] tempbuffer;

        // An odd-length string is read as if it had a leading zero, so "ABC" becomes "0ABC" and
        // then {0x0A, (byte) 0xBC}.
        if (j % 2 == 1) {
            tempbuffer = new byte[(j + 1) / 2];
            inputBuffer = "0" + inputBuffer;
            j++;
        } else
            tempbuffer = new byte[j / 2];


        int Temp = 0;
        for (int bp = 0; bp < j; bp = bp + 2) {
            tempbuffer[Temp] = hexToByte(inputBuffer.substring(bp, bp + 2));
            Temp++;
        }

        return tempbuffer;
    }


    /**
     * Selection sort, in place and ascending, of the first end bytes. The comparison is signed, so
     * bytes 0x80 to 0xFF sort before positive ones: {5, -1, 3} with end 3 becomes {-1, 3, 5}.
     */
    public static void Sort8S(byte[] sourceByte, int end) {
        int i, j; // 循环变量

        // If end is larger than the array, the array is left unchanged.
        if (sourceByte.length < end) {
            return;
        }
        int nIndex; // 存最小值下标
        byte temp; // 存放字节变量类型，用于交换

        for (i = 0; i < end - 1; i++) {
            nIndex = i;
            for (j = i + 1; j < end; j++)
                if (sourceByte[j] < sourceByte[nIndex]) {
                    nIndex = j;
                }
            temp = sourceByte[nIndex]; // 通过中间变量交换数
            sourceByte[nIndex] = sourceByte[i];
            sourceByte[i] = temp;
        }
    }


    /**
     * 生成Byte[] byteArray
     *
     * @param src 源数据
     * @return byteArray
     */
    public static Byte[] ByteArray(byte[] src) {
        // Null gives null, while an empty array gives an empty result.
        if (src == null) {
            return null;
        }
        Byte[] dst = new Byte[src.length];

        for (int i = 0; i < src.length; ++i) {
            dst[i] = new Byte(src[i]);
        }

        return dst;
    }

    /**
     * 将Byte[]转换为byte[]
     *
     * @param src
     * @return
     */
    public static final byte[] Convert2byteArray(Byte[] src) {
        // Unlike ByteArray(Byte[]), an empty input gives null here, and a null element throws on
        // byteValue.
        if (src == null || src.length <= 0) {
            return null;
        }
        byte[] dst = new byte[src.length];

        for (int i = 0; i < src.length; ++i) {
            dst[i] = src[i].byteValue();
        }
        return dst;
    }

    public static final Date parseDateString(String input, String pattern)
            throws Exception {
        try {
            //输入格式不填使用默认
            String sFormatFormat = pattern.isEmpty() ? defaultDatePattern : pattern;

            SimpleDateFormat sdf = new SimpleDateFormat(sFormatFormat);
            Date d = sdf.parse(input);
            return d;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * 获得 BCD 值
     */
    public static final byte getBCD(byte input) {
        // Packs a decimal 0..99 into BCD: 45 gives 4*16 + 5 = 0x45, and 87 gives 0x87, stored as
        // the negative byte -121.
        return (byte) (input / 10 * 16 + input % 10);
    }

    /**
     * 获得 16位值
     */
    public static final int getU16Value(byte[] src, int offset, boolean bHighFirst) {
        // A failed range check also returns 0, so it cannot be told apart from a real zero.
        if (src == null || offset < 0 || (offset + 2) > src.length) {
            return 0;
        }

        // With {0x12, 0x34}, high-first gives 0x1234 (4660) and low-first gives 0x3412 (13330).
        if (bHighFirst) {
            return getU16Value(src[offset + 0], src[offset + 1]);

        } else {
            return getU16Value(src[offset + 1], src[offset + 0]);
        }
    }

    /**
     * char values are used whole, not masked to 8 bits, so results are exact only when every char
     * is 0..255.
     */
    public static final int getU16Value(char[] src, int offset, boolean bHighFirst) {
        if (src == null || offset < 0 || (offset + 2) > src.length) {
            return 0;
        }

        if (bHighFirst) {
            return getU16Value(src[offset + 0], src[offset + 1]);

        } else {
            return getU16Value(src[offset + 1], src[offset + 0]);
        }
    }

    /**
     * Calendar 转为 4 字节 BCD 生日（年高两位、年低两位、月、日）
     */
    public static final byte[] Calendar2BirthdayBCDDateTime(Calendar calendar) {
        // Null gives four zero bytes; MONTH counts from 0, hence the +1. Year 1234, month 5, day 6
        // give {0x12, 0x34, 0x05, 0x06}, which bcdBirthday2SemicolonString turns back into
        // "1234-05-06".
        byte[] bcd = new byte[4];
        if (calendar != null) {
            int year = calendar.get(Calendar.YEAR);
            bcd[0] = getBCD((byte) (year / 100));
            bcd[1] = getBCD((byte) (year % 100));
            int month = calendar.get(Calendar.MONTH) + 1;
            bcd[2] = (byte) ((month / 10 << 4) + month % 10);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            bcd[3] = (byte) ((day / 10 << 4) + day % 10);
        }
        return bcd;
    }

    /**
     * 将Byte[]转换为byte[]
     */
    public static byte[] ByteArray(Byte[] src) {
        if (src == null) {
            return null;
        }
        byte[] dst = new byte[src.length];

        for (int i = 0; i < src.length; ++i) {
            // Unboxing a null element throws NullPointerException.
            dst[i] = src[i];
        }

        return dst;
    }

    public static final short getU8Value(byte cHigher) {
        int u8_higher_first = cHigher;
        // Maps a signed byte to 0..255, so -1 becomes 255; in the char overload below, char is
        // already unsigned, so the 256 branch never applies.
        return (short) ((u8_higher_first < 0) ? (256 + u8_higher_first) : u8_higher_first);
    }

    public static final short getU8Value(char cHigher) {
        int u8_higher_first = cHigher;
        return (short) ((u8_higher_first < 0) ? (256 + u8_higher_first) : u8_higher_first);
    }

    public static final int getU16Value(char cHigher, char cLower) {
        return  getU8Value(cHigher) * 256 + getU8Value(cLower);
    }

    public static final int getU16Value(byte cHigher, byte cLower) {
        return  getU8Value(cHigher) * 256 + getU8Value(cLower);
    }


    public static final int getU32Value(char[] src, int offset, boolean bHighFirst) {
        if (src == null || offset < 0 || (offset + 4) > src.length) {
            return 0;
        }
        if (bHighFirst) {
            return getU32Value(src[offset + 0], src[offset + 1], src[offset + 2], src[offset + 3]);

        } else {
            return getU32Value(src[offset + 3], src[offset + 2], src[offset + 1], src[offset + 0]);
        }
    }

    /**
     * Low-first reverses the four bytes before combining them; a range outside the array returns
     * 0.
     */
    public static final int getU32Value(byte[] src, int offset, boolean bHighFirst) {
        if (src == null || offset < 0 || (offset + 4) > src.length) {
            return 0;
        }
        if (bHighFirst) {
            return getU32Value(src[offset + 0], src[offset + 1], src[offset + 2], src[offset + 3]);

        } else {
            return getU32Value(src[offset + 3], src[offset + 2], src[offset + 1], src[offset + 0]);
        }
    }

    public static final int getU32Value(char cHigh, char cMidHigh, char cMidLow, char cLow) {
        return ( getU8Value(cHigh) << 24 ) + ( getU8Value(cMidHigh) << 16 ) + ( getU8Value(cMidLow) << 8 ) + ( getU8Value(cLow) << 0 );
    }

    public static final int getU32Value(byte cHigh, byte cMidHigh, byte cMidLow, byte cLow) {
        // The result is a signed int, so bytes FF FF FF FF give -1 rather than 4294967295.
        return ( getU8Value(cHigh) << 24 ) + ( getU8Value(cMidHigh) << 16 ) + ( getU8Value(cMidLow) << 8 ) + ( getU8Value(cLow) << 0 );
    }

    public static final int getU24Value(byte cHigh, byte cMid, byte cLow) {
        // Sign-extends a 24-bit two's-complement value by filling the top byte with 0xFF when
        // cHigh is negative, so {0xFF, 0xFF, 0xFE} gives -2 and {0x00, 0x01, 0x00} gives 256.
        return ( getU8Value( (cHigh < 0) ? (byte)0xFF : 0x00) << 24 ) + ( getU8Value(cHigh) << 16 ) + ( getU8Value(cMid) << 8 ) + ( getU8Value(cLow) << 0 );
    }

    public static final int getU24Value(byte[] src, int offset, boolean bHighFirst) {
        if (src == null || offset < 0 || (offset + 3) > src.length) {
            return 0;
        }
        if (bHighFirst) {
            return getU24Value(src[offset + 0], src[offset + 1], src[offset + 2]);

        } else {
            return getU24Value(src[offset + 2], src[offset + 1], src[offset + 0]);
        }
    }


    /**
     * byte数组转成short
     *
     * @param data
     * @param offset 开始位置
     * @return
     */
    public static short byteArray2short(byte[] data, int offset, boolean isBig) {
        // Has no bounds check. The cast wraps values above 32767, so {0xFF, 0xFF} gives -1.
        // BfmZipUtils reads its samples with isBig false, that is, low byte first.
        return (short) (isBig ?
                (getU8Value(data[offset + 0])) * 256 + getU8Value(data[offset + 1]) :
                (getU8Value(data[offset + 1])) * 256 + getU8Value(data[offset + 0]));
    }

    /**
     * The inverse of byteArray2short: 1000 with isBig false gives {0xE8, 0x03}.
     */
    public static final byte[] short2ByteArray(short value, boolean isBig) {
        byte[] b = new byte[2];
        if (isBig) {
            b[0] = (byte) ((value >> 8) & 0xFF);
            b[1] = (byte) ((value >> 0) & 0xFF);
        } else {
            b[0] = (byte) ((value >> 0) & 0xFF);
            b[1] = (byte) ((value >> 8) & 0xFF);
        }
        return b;
    }

    public static short[] byteArray2ShortArray(byte[] data, boolean isBig) {
        // Pairs are read from offset 0 in steps of 2, so data is expected to have an even length.
        short[] sArray = new short[data.length / 2];
        for (int i = 0, index = 0; i < data.length; index++) {
            sArray[index] = byteArray2short(data, i, isBig);
            i += 2;
        }
        return sArray;
    }

    /**
     * byte数组转成int
     *
     * @param data
     * @param offset 开始位置
     * @return
     */
    public static int byteArray2int(byte[] data, int offset, boolean isBig) {
        // Bytes are read as 0..255 and ORed into place, so {0x01, 0x02, 0x03, 0x04} gives
        // 0x01020304 big-endian and 0x04030201 little-endian.
        return isBig ?
                (getU8Value(data[offset + 0])) << 24 | (getU8Value(data[offset + 1])) << 16 | (getU8Value(data[offset + 2])) << 8 | (getU8Value(data[offset + 3])) << 0 :
                (getU8Value(data[offset + 3])) << 24 | (getU8Value(data[offset + 2])) << 16 | (getU8Value(data[offset + 1])) << 8 | (getU8Value(data[offset + 0])) << 0;
    }

    public static int[] byteArray2IntArray(byte[] data, boolean isBig) {
        // Reads in steps of 4, so data is expected to have a length that is a multiple of 4.
        int[] iArray = new int[data.length / 4];
        for (int i = 0, index = 0; i < data.length; index++) {
            iArray[index] = DataUtil.byteArray2int(data, i, isBig);
            i += 4;
        }
        return iArray;
    }

    /**
     * Byte i is shifted by 8*i, so b[0] is the lowest byte: {0x01, 0x02} gives 0x0201, which is
     * 513.
     */
    public int toLInt(byte[] b) {
        int value = 0;

        for (int i = 0; i < b.length; i++) {
            int shift = i * 8;
            value += (b[i] & 0xFF) << shift;
        }
        return value;
    }

    /**
     * Byte i is placed at shift (3 - i)*8, as if the array held four bytes high-first; shorter
     * arrays fill the top positions, so {0x01} gives 0x01000000, which is 16777216.
     */
    public static int toHInt(byte[] bs) {
        int num = 0;
        int ten;
        for (int i = 0; i < bs.length; i++) {
            ten = 3 - i;
            num += (bs[i] & 0xff) << (ten * 8);
        }
        return num;
    }

    /**
     * Used by parseDateString for an empty pattern and returned by getDatePattern.
     */
    public static final String defaultDatePattern = "yyyy-MM-dd HH:mm:ss";

    public static boolean isRunLinux() {
        // Case-insensitive match of "linux" anywhere in the os.name property.
        return System.getProperty("os.name").toLowerCase().indexOf("linux") >= 0;
    }

    public static String getDatePattern() {
        return defaultDatePattern;
    }

    public static final String pad(long in) {
        // Pads only single-digit values: 7 gives "07", while 12 and 1234 are unchanged.
        return in >= 10 ? String.valueOf(in) : "0" + String.valueOf(in);
    }

    public static final String pad(int in) {
        return in >= 10 ? String.valueOf(in) : "0" + String.valueOf(in);
    }

    // 单字节 BCD 转为十进制值
    private static int BCD2Byte(byte input) {
        // Each nibble is read as a decimal digit, masked first so 0x99 gives 99 rather than a
        // negative result: 0x45 gives 4*10 + 5 = 45.
        return (input & 0xFF) / 16 * 10 + (input & 0xFF) % 16;
    }

    /**
     * BCD 生日转为 yyyy-MM-dd 字符串
     *
     * @param input 4字节（完整年份）或 3字节（20YY）
     * @return 日期字符串，input 为 null 时返回空串
     */
    public static final String bcdBirthday2SemicolonString(byte[] input)  {
        if (input == null) {
            return "";
        }

        //4字节: YYYY-MM-DD，否则: 20YY-MM-DD
        if (4 == input.length) {
            return pad((DataUtil.BCD2Byte(input[0]) * 100 + DataUtil.BCD2Byte(input[1]))) + "-" +
                    pad(DataUtil.BCD2Byte(input[2])) + "-" +
                    pad(DataUtil.BCD2Byte(input[3]));
        } else {
            return pad((DataUtil.BCD2Byte(input[0]) + 2000)) + "-" +
                    pad(DataUtil.BCD2Byte(input[1])) + "-" +
                    pad(DataUtil.BCD2Byte(input[2]));
        }
    }

    public static final int getAge(String birthday) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
//        now
//        birthday
        Date start = new Date();
        // The birthday must match yyyy-MM-dd or a ParseException is thrown.
        Date end = simpleDateFormat.parse(birthday);
        // The deprecated Date getters work in the default time zone; only the differences between
        // the two dates are used.
        int year = start.getYear() - end.getYear();
        int years;
        // One year is taken off when the current month and day have not reached the birthday's,
        // and the birthday itself counts as reached. Example: born in month 6, day 20, with today
        // in month 5, day 10, thirty years later, gives 29.
        if (start.getMonth() > end.getMonth() || (start.getMonth() == end.getMonth() && start.getDate() >= end.getDate())) {
            years = year;
        } else {
            years = year - 1;
        }
        return years;
    }
    public static final int getAgebyDate(Date end) throws ParseException {
//        now
//        birthday
        Date start = new Date();
        // Same rule as getAge, applied to a Date that is already parsed.
        int year = start.getYear() - end.getYear();
        int years;
        if (start.getMonth() > end.getMonth() || (start.getMonth() == end.getMonth() && start.getDate() >= end.getDate())) {
            years = year;
        } else {
            years = year - 1;
        }
        return years;
    }
    //    返回字符串
    public static final String bytes2String(byte[] bytes)  {
        String rString = "";
        int i = 0;
        // A null array throws inside the try and so ends as "", just like a decoding failure.
        try {
            for (i = 0; i < bytes.length; i++) {
                if (bytes[i] == 0) {
                    break;
                }
            }
            // 未找到结束符 0 时返回空串
            if (i >= bytes.length) {
                i = 0;
            }
            // A zero in the first byte leaves i at 0, which also gives "".
            if (i > 0) {
                rString = new String(bytes, 0, i, "UTF-8");
            }
        } catch (Exception e) {
        }
        return rString;
    }
    /**
     * BCD 日期时间转为 yyyy-MM-dd HH:mm:ss 字符串
     *
     * @param input 7字节（完整年份）或 6字节（20YY）
     * @return 日期时间字符串，前4字节全为0时返回 null
     */
    public static final String bcdDateTime2SemicolonString(byte[] input) {
        if (input == null) {
            return "";
        }

        // The first eight hex digits cover the first four bytes, so all-zero leading bytes give
        // null, unlike the "" returned for null input.
        if (byteToHex(input).startsWith("00000000" )) {
            return null;
        }

        // Any length other than 7 takes the six-byte form; with {0x07, 0x05, 0x06, 0x08, 0x09,
        // 0x10}, it gives "2007-05-06 08:09:10".
        if (7 == input.length) {
            return pad((DataUtil.BCD2Byte(input[0]) * 100 + DataUtil.BCD2Byte(input[1]))) + "-" +
                    pad(DataUtil.BCD2Byte(input[2])) + "-" +
                    pad(DataUtil.BCD2Byte(input[3])) + " " +
                    pad(DataUtil.BCD2Byte(input[4])) + ":" +
                    pad(DataUtil.BCD2Byte(input[5])) + ":" +
                    pad(DataUtil.BCD2Byte(input[6]));
        } else {
            return pad((DataUtil.BCD2Byte(input[0]) + 2000)) + "-" +
                    pad(DataUtil.BCD2Byte(input[1])) + "-" +
                    pad(DataUtil.BCD2Byte(input[2])) + " " +
                    pad(DataUtil.BCD2Byte(input[3])) + ":" +
                    pad(DataUtil.BCD2Byte(input[4])) + ":" +
                    pad(DataUtil.BCD2Byte(input[5]));
        }
    }


    /**
     * 0x01020304 gives {1, 2, 3, 4} with isBig true and {4, 3, 2, 1} with isBig false.
     */
    public static final byte[] int2ByteArray(int value, boolean isBig) {
        byte[] b = new byte[4];
        if (isBig) {
            b[0] = (byte) ((value >> 24) & 0xFF);
            b[1] = (byte) ((value >> 16) & 0xFF);
            b[2] = (byte) ((value >> 8) & 0xFF);
            b[3] = (byte) ((value >> 0) & 0xFF);
        } else {
            b[0] = (byte) ((value >> 0) & 0xFF);
            b[1] = (byte) ((value >> 8) & 0xFF);
            b[2] = (byte) ((value >> 16) & 0xFF);
            b[3] = (byte) ((value >> 24) & 0xFF);
        }
        return b;
    }


    public static byte[] toHH(int res) {// int 转为 4 字节，高位在前
        byte[] targets = new byte[4];
        targets[3] = (byte) (res & 0xff);// 最低位
        targets[2] = (byte) ((res >> 8) & 0xff);
        targets[1] = (byte) ((res >> 16) & 0xff);
        // Once cast to a byte, the unsigned shift gives the same top byte as a shift with a mask,
        // so the result equals int2ByteArray(res, true).
        targets[0] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets;
    }

    /**
     * Low byte first, the same result as int2ByteArray(res, false).
     */
    public static byte[] toLH(int res) {
        byte[] bytes = new byte[4];
        bytes[0] = ((byte) (res & 0xff));
        bytes[1] = ((byte) ((res >> 8) & 0xff));
        bytes[2] = ((byte) ((res >> 16) & 0xff));
        bytes[3] = ((byte) ((res >> 24) & 0xff));
        return bytes;
    }


}
