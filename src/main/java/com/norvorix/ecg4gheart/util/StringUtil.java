package com.norvorix.ecg4gheart.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Byte and hex helpers for the device protocol. A frame is AA AA CMD LEN PAYLOAD[LEN] XOR.
 * Waveform payloads (cmd 00-08) are int16 little-endian samples; cmd 08 interleaves 8 channels
 * (I, II, V1..V6) sample by sample.
 */
public class StringUtil {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex of each byte, joined by sep ("" gives a plain hex string).
     */
    public static String toHexString(byte[] bytes, String sep) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String byte2HexString(byte[] bytes) {
        return toHexString(bytes, "");
    }

    /**
     * Checksum of a whole frame: XOR of CMD, LEN and the payload, i.e. every byte between the two
     * header bytes and the trailing checksum byte.
     */
    public static byte calculateXor(byte[] frame) {
        byte xor = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            xor ^= frame[i];
        }
        return xor;
    }

    /**
     * The payload bytes of a frame (LEN bytes from offset 4), as unsigned values 0-255.
     */
    public static int[] changeNumber(byte[] frame) {
        int len = Math.min(frame[3] & 0xFF, Math.max(frame.length - 5, 0));
        int[] numbers = new int[len];
        for (int i = 0; i < len; i++) {
            numbers[i] = frame[4 + i] & 0xFF;
        }
        return numbers;
    }

    /**
     * Joins byte pairs (low, high) into int16 samples and deals them out to channelCount lists in
     * turn; with channelCount 1 list 0 holds every sample in order. A trailing odd byte is ignored.
     */
    public static ArrayList<ArrayList<Short>> dataPackedConvert2(int[] numbers, int channelCount) {
        ArrayList<ArrayList<Short>> channels = new ArrayList<>();
        for (int c = 0; c < channelCount; c++) {
            channels.add(new ArrayList<>());
        }
        for (int i = 0; i + 1 < numbers.length; i += 2) {
            short sample = (short) ((numbers[i] & 0xFF) | ((numbers[i + 1] & 0xFF) << 8));
            channels.get((i / 2) % channelCount).add(sample);
        }
        return channels;
    }

    /**
     * Bit number bit (0 = lowest) of b, as 0 or 1.
     */
    public static byte getBitVale(byte b, int bit) {
        return (byte) ((b >> bit) & 0x01);
    }

    /**
     * Hex decode ("0a1B.." to bytes). An odd-length string is read as if it had a leading '0'.
     * A string that is not hex is returned as its UTF-8 bytes.
     */
    public static byte[] stringToBytes(String hex) {
        String s = hex.length() % 2 == 0 ? hex : "0" + hex;
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return hex.getBytes(StandardCharsets.UTF_8);
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    /**
     * int16 little-endian samples; a trailing odd byte is ignored.
     */
    public static short[] byteToShort(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            shorts[i] = (short) ((bytes[2 * i] & 0xFF) | ((bytes[2 * i + 1] & 0xFF) << 8));
        }
        return shorts;
    }
}
