package com.norvorix.ecg4gheart.oss;

import com.norvorix.ecg4gheart.model.FileHeaderInfo;
import com.norvorix.ecg4gheart.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * 心电文件（.ecg，Holter 记录）文件头解析。
 * <p>
 * The header is the MDP packet header of the MQTT live data (api.md §2), with the declaration
 * widened to 8 bytes and Code5/Code2 following it. Numbers are little-endian; the whole header
 * lies in the first {@link #HEAD_SIZE} bytes:
 * <pre>
 * offset     size  content
 * 0          4     00 00 00 01 (anything else: not a header, parse gives null)
 * 4          6     recorder MAC, 6 bytes          -> mac "AA:BB:CC:DD:EE:FF"
 * 10         8     firmware version, ASCII, NUL-padded -> version (trimmed)
 * 18         8     declaration, ASCII, NUL-padded -> fileMark (trimmed):
 *                  "MDP-MSS" for .mss timer records, another mark (e.g. "MDP-ECG") for .ecg Holter files
 * 26         4     L5 = length of Code5, u32, at least 23
 * 30         L5    Code5: [0..1] year u16, [2] month 1-12, [3] day, [4] hour, [5] minute, [6] second
 *                  of the record start -> time "yyyy.MM.dd HH:mm";
 *                  [7..22] user id, 16 bytes -> userId in lower-case hex (the id the app
 *                  gives the recorder with command 60, BLEManager.setUserIdCommand)
 * 30+L5      2     gap, ignored
 * 32+L5      4     L2 = length of Code2, u32, at least 5
 * 36+L5      L2    Code2: [0] lead count -> leadNum; [1..4] record length in seconds u32
 *                  -> recordTime "HH:mm:ss" (hours may pass 24)
 * then the data segments (not read here).
 * </pre>
 * fileName and fileLen are the file's own name and length.
 */
public class EcgFileHeaderParse {

    public static final int HEAD_SIZE = 256;

    public static FileHeaderInfo parseFile(File file) {
        byte[] head = new byte[HEAD_SIZE];
        int len = 0;
        try (FileInputStream in = new FileInputStream(file)) {
            int read;
            while (len < HEAD_SIZE && (read = in.read(head, len, HEAD_SIZE - len)) > 0) {
                len += read;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return parse(head, len, file.getName(), file.length());
    }

    /**
     * Parses the first len bytes of a file; null when they hold no valid header.
     */
    public static FileHeaderInfo parse(byte[] head, int len, String fileName, long fileLen) {
        if (len < 30 || head[0] != 0 || head[1] != 0 || head[2] != 0 || head[3] != 1) return null;
        int l5 = u32(head, 26);
        if (l5 < 23 || 36 + l5 > len) return null;
        int l2 = u32(head, 32 + l5);
        if (l2 < 5 || 36 + l5 + l2 > len) return null;

        FileHeaderInfo info = new FileHeaderInfo();
        info.mac = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                head[4] & 0xFF, head[5] & 0xFF, head[6] & 0xFF, head[7] & 0xFF, head[8] & 0xFF, head[9] & 0xFF);
        info.version = ascii(head, 10, 8);
        info.fileMark = ascii(head, 18, 8);
        int c5 = 30;
        int year = (head[c5] & 0xFF) | ((head[c5 + 1] & 0xFF) << 8);
        info.time = String.format(Locale.US, "%04d.%02d.%02d %02d:%02d",
                year, head[c5 + 2] & 0xFF, head[c5 + 3] & 0xFF, head[c5 + 4] & 0xFF, head[c5 + 5] & 0xFF);
        info.userId = StringUtil.byte2HexString(Arrays.copyOfRange(head, c5 + 7, c5 + 23));
        int c2 = 36 + l5;
        info.leadNum = head[c2] & 0xFF;
        long seconds = u32(head, c2 + 1) & 0xFFFFFFFFL;
        info.recordTime = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        info.fileName = fileName;
        info.fileLen = fileLen;
        return info;
    }

    private static int u32(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8) | ((b[off + 2] & 0xFF) << 16) | ((b[off + 3] & 0xFF) << 24);
    }

    private static String ascii(byte[] b, int off, int size) {
        int end = off;
        while (end < off + size && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.US_ASCII).trim();
    }
}
