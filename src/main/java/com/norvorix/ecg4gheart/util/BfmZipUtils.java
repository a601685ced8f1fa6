/*
 * Packs interleaved multi-channel 16-bit samples into a byte stream and unpacks them again. The
 * first byte holds the channel count, and the first sample of each channel follows as two
 * little-endian bytes. Each later sample is stored as its one-byte difference from the same
 * channel's previous sample. When that difference doesn't fit in a byte, the sample is stored as
 * the marker pair 90, -91 followed by its own two little-endian bytes. decompress reverses
 * compress using DataUtil's short/byte converters in the same byte order, and testCompress
 * round-trips a three-channel signal built from SIN_DATA.
 */
package com.norvorix.ecg4gheart.util;

/**
 * 心电数据压缩工具类
 */

public class BfmZipUtils {

    /**
     * Values used by testCompress to build its test signal.
     */
    static final short[] SIN_DATA = {2047, 130, 2150, 2201, 2252, 2304, 2355, 2405, 2456, 2506, 2556, 2606, 2655, 2704, 2753, 2801,
            2848, 2895, 2942, 2988, 3033, 3078, 3122, 3166, 3208, 3250, 3292, 3332, 3372, 3411, 3449, 3486,
            3522, 3557, 3591, 3625, 3657, 3688, 3718, 3748, 3776, 3803, 3829, 3853, 3877, 3900, 3921, 3941,
            3960, 3978, 3994, 4010, 4024, 4036, 4048, 4058, 4067, 4075, 4081, 4087, 4090, 4093, 4094, 4094,
            4093, 4090, 4087, 4081, 4075, 4067, 4058, 4048, 4036, 4024, 4010, 3994, 3978, 3960, 3941, 3921,
            3900, 3877, 3853, 3829, 3803, 3776, 3748, 3718, 3688, 3657, 3625, 3591, 3557, 3522, 3486, 3449,
            3411, 3372, 3332, 3292, 3250, 3208, 3166, 3122, 3078, 3033, 2988, 2942, 2895, 2848, 2801, 2753,
            2704, 2655, 2606, 2556, 2506, 2456, 2405, 2355, 2304, 2252, 2201, 2150, 2098, 2047, 1996, 1944,
            1893, 1842, 1790, 1739, 1689, 1638, 1588, 1538, 1488, 1439, 1390, 1341, 1293, 1246, 1199, 1152,
            1106, 1061, 1016, 972, 928, 886, 844, 802, 762, 722, 683, 645, 608, 572, 537, 503,
            469, 437, 406, 376, 346, 318, 291, 265, 241, 217, 194, 173, 153, 134, 116, 100,
            84, 70, 58, 46, 36, 27, 19, 13, 7, 4, 1, 0, 0, 1, 4, 7,
            13, 19, 27, 36, 46, 58, 70, 84, 100, 116, 134, 153, 173, 194, 217, 240,
            265, 291, 318, 346, 376, 406, 437, 469, 503, 537, 572, 608, 645, 683, 722, 762,
            802, 843, 885, 928, 972, 1016, 1061, 1106, 1152, 1199, 1246, 1293, 1341, 1390, 1439, 1488,
            1538, 1588, 1638, 1689, 1739, 1790, 1841, 1893, 1944, 1996};

    /**
     * 值压缩
     * @param samples 多通道
     * @param channelsSize 通道数量
     * @param out 输出缓冲区
     * @return 写入的字节数，失败返回0
     */
    public static int compress(final short[] samples, final int channelsSize, final byte[] out) {
        // Samples must be non-empty and hold a whole number of frames of channelsSize values;
        // every rejection returns 0, the same result as running out of output space later.
        if (samples == null || samples.length <= 0 || channelsSize <= 0 || samples.length < channelsSize || samples.length % channelsSize != 0 || out == null) {
            return 0;
        }
        int i = out.length;
        int len = samples.length / channelsSize;
        int sizeByteSum = 1;
        int max = -1;
        // The count is cast to one byte, so only channel counts up to 255 are kept; decompress
        // reads this byte back as unsigned.
        out[0] = (byte) channelsSize;
        byte[] tmp;
        for (int k = 0; k < channelsSize; k++) {
            tmp = DataUtil.short2ByteArray(samples[k], false);
            System.arraycopy(tmp, 0, out, sizeByteSum, tmp.length);
            sizeByteSum += tmp.length;
        }
        //其余各组按与上一组的差值编码
        if ((i + channelsSize) >= samples.length) {
            for (int k = 1; k < len; k++) {
                for (int j = 0; j < channelsSize; j++) {
                    // index - channelsSize is the same channel one frame earlier, so each delta
                    // follows one channel.
                    int index = k * channelsSize + j;
                    short tmpC = (short) (samples[index] - (short) samples[index - channelsSize]);
                    if (max < tmpC) {
                        max = tmpC;
                    }
                    // A delta of -91 written right after a 90 would read back as the literal
                    // marker, so that case is stored as a literal instead.
                    if ((-128 <= tmpC && 127 >= tmpC) && !(tmpC == -91 && out[sizeByteSum - 1] == 90)) {
                        // A one-byte delta needs sizeByteSum + 1 below out.length and a literal
                        // needs sizeByteSum + 4; when space runs out, sizeByteSum becomes -1 and
                        // the call returns 0.
                        if (sizeByteSum + 1 < i) {
                            out[sizeByteSum] = (byte) tmpC;
                            sizeByteSum = sizeByteSum + 1;
                        } else {
                            sizeByteSum = -1;
                            break;
                        }
                    } else if (sizeByteSum + 4 < i) {
                        out[sizeByteSum] = 90;
                        sizeByteSum += 1;
                        out[sizeByteSum] = (-91);
                        sizeByteSum += 1;
                        // Low byte first, then high byte, matching the little-endian header and
                        // byteArray2short(..., false) in decompress; for example, 1000 after 0 is
                        // stored as 90, -91, 0xE8, 0x03.
                        out[sizeByteSum++] = (byte) ((samples[index] & 0x000000ff) >> 0);
                        out[sizeByteSum++] = (byte) ((samples[index] & 0x0000ff00) >> 8);
                    } else {
                        sizeByteSum = -1;
                        break;
                    }
                }
                if (sizeByteSum < 0) {
                    return 0;
                }
            }
        } else {
            return 0;
        }
        // Example: two channels with samples {100, 200, 105, 190} give the bytes 2, 100, 0, 200,
        // 0, 5, -10 and a return of 7.
        return sizeByteSum;
    }

    public static int decompress(final byte[] in, final int inLen, final short[] out) {
        if (in == null || 1 >= inLen) {
            return 0;
        }

        // Reads the count byte as unsigned, so -1 becomes 255.
        int channelSize = (in[0] < 0) ? (256 + in[0]) : in[0];
        //如果记录为0
        if (0 >= channelSize || channelSize > inLen) {
            return 0;
        }
        if (out == null || 0 >= out.length) {
            return 0;
        }

        int offset = 1;
        int outputOffset = 0;
        // No bounds check is made on out here, so out must hold at least channelSize values or an
        // exception is thrown.
        for (int i = 0; i < channelSize; i++) {
            out[i] = DataUtil.byteArray2short(in, offset, false);
            offset += 2;
            outputOffset++;
        }

        // outputOffset is advanced before use, so outputOffset - 1 is the slot being filled, and
        // its final value is the number of samples written.
        while (offset < inLen) {
            outputOffset++;
            if (outputOffset > out.length) {
                return 0;
            }
            // The marker only counts when both of its bytes lie inside inLen; the literal's two
            // bytes follow it, and with the closing offset += 1 the case consumes four bytes.
            if (offset + 1 < inLen && 90 == in[offset] && (-91) == in[offset + 1]) {
                offset += 2;
                out[outputOffset - 1] = DataUtil.byteArray2short(in, offset, false);
                offset += 1;
            } else {
                // Adds the signed delta byte to the same channel one frame back.
                out[outputOffset - 1] = (short) ((short) out[outputOffset - 1 - channelSize] + in[offset]);
            }
            offset += 1;
        }
        return outputOffset;
    }

    /**
     * Little-endian read: buf[0] is the low byte and is masked so its sign does not reach the high
     * byte; for example, {0x34, 0x12} gives 0x1234.
     */
    public static short getShort(byte[] buf) {
        return (short) ((buf[1] << 8) | buf[0] & 0xff);
    }

    public static void main(String[] args) throws Exception {


        testCompress();
    }

    public static void testCompress() {
        short[] input = new short[SIN_DATA.length * 3];
        int index = 0;
        for (int i = 0; i < SIN_DATA.length; i++) {
            for (int k = 0; k < 3; k++) {
                // Each frame holds three channels, offset by 0, 10 and 20 from the scaled table
                // value.
                input[index++] = (short) (SIN_DATA[i] * 2.45 + (k * 10));
            }
        }
        byte[] out1 = new byte[SIN_DATA.length * 3 * 3];
        int outLen = compress(input, 3, out1);

        short[] output = new short[SIN_DATA.length * 3];
        // The returned count is not checked; the loop below compares every position against the
        // input.
        decompress(out1, outLen, output);
        int i = 0;
        for (i = 0; i < input.length; i++) {
            if (input[i] != output[i]) {
                System.out.println("error " + i);
                break;
            }
        }
        // i only reaches input.length when no mismatch broke the loop.
        if (i == input.length) {
            System.out.println("matches");
        }
    }

}
