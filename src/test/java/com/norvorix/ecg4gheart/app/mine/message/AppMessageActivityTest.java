/*
 * Drives the in-app message list end to end against the local test server. Holter uploads made
 * through the same HTTP calls as the app's uploader leave report-ready messages, and the test then
 * pages, refreshes, opens and marks them read. uploadHolter sends each request through call, and
 * row and unread read the rendered list, so both need the addressed row to be laid out. The steps
 * depend on their order: eleven uploads fill one full page plus one, and a twelfth upload moves
 * the former newest message to the second row, which is the row that gets clicked.
 */
package com.norvorix.ecg4gheart.app.mine.message;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.mine.CacheDataActivity;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.app.mine.MineFragmentTest;
import com.norvorix.ecg4gheart.app.report.detail.ReportActivity;
import com.norvorix.ecg4gheart.model.ReportModel;
import com.norvorix.ecg4gheart.util.ACache;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppMessageActivityTest extends AppTest {

    /**
     * Uploads a Holter recording as the app's uploader does (OSS object, then notifyServer); the
     * server's analysis then leaves a "report ready" message (type 2) for the user.
     */
    private static void uploadHolter(String userId, String fileName) throws IOException {
        // The STS map from getOssToken supplies the key id and security token for the OSS headers
        // below; call has already failed the test unless the status was 200.
        Map<?, ?> sts = (Map<?, ?>) call("POST", "api/getOssToken", null, null).get("resultData");
        // 2 × 256 × 4 = 2048 bytes of samples; seeding Random with the file name's hash makes the
        // same name always produce the same bytes.
        byte[] samples = new byte[2 * 256 * 4];
        new Random(fileName.hashCode()).nextBytes(samples);
        Map<String, String> oss = new HashMap<>();
        oss.put("Authorization", "OSS " + sts.get("accessKeyId") + ":x");
        oss.put("x-oss-security-token", (String) sts.get("securityToken"));
        // The object is stored first; notifyServer is only sent after this PUT has returned 200.
        call("PUT", "oss/ecg/holter/" + userId + "/" + fileName, oss, samples);
        Map<String, String> body = new HashMap<>();
        body.put("userId", userId);
        body.put("fileName", fileName);
        body.put("leadNum", "1");
        body.put("startTime", "2026-05-01 08:00:00");
        body.put("device", "C0:00:00:00:00:01");
        Map<String, String> json = new HashMap<>();
        json.put("Content-Type", "application/json");
        // The notification body is the map serialized by Gson and encoded as UTF-8 JSON.
        call("POST", "api/notifyServer", json, new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Sends one request to the local test server, sets each header and writes the body only when
     * one is given, then fails the test unless the status is 200. The response is parsed into a
     * Map only when it starts with '{'; any other body, including an empty one, yields null.
     */
    private static Map<?, ?> call(String method, String path, Map<String, String> headers, byte[] body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (headers != null) headers.forEach(c::setRequestProperty);
        if (body != null) {
            // setDoOutput must come before getOutputStream, otherwise HttpURLConnection will not
            // open the output stream.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return text.startsWith("{") ? new Gson().fromJson(text, Map.class) : null;
        }
    }

    /**
     * Text of one TextView in the row at position. findViewHolderForAdapterPosition returns null
     * for a row that is not laid out, so callers only ask for visible positions.
     */
    private static String row(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * A row counts as unread while its state marker is VISIBLE; GONE and INVISIBLE both count as
     * read.
     */
    private static boolean unread(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.state).getVisibility() == View.VISIBLE;
    }

    @Test
    public void messagesPageRefreshMarkReadAndOpenTheirReport() throws IOException {
        MainActivity home = signIn("13510000011", "郑一");
        String userId = ACache.get(home).getString("user_id");
        // Eleven uploads, H01.dat to H11.dat (%02d pads to two digits), give one full page of ten
        // plus one more on the next page.
        for (int i = 1; i <= 11; i++) {
            uploadHolter(userId, String.format("H%02d.dat", i));
        }
        MineFragment mine = MineFragmentTest.openMine(home);
        MineFragmentTest.lastStarted(home);
        mine.requireView().findViewById(R.id.imgMessage).performClick();
        // Launches the messages screen with the intent that the click on imgMessage started.
        AppMessageActivity messages = launch(AppMessageActivity.class, MineFragmentTest.lastStarted(home));
        RecyclerView list = messages.findViewById(R.id.recyclerView);
        SmartRefreshLayout refresh = messages.findViewById(R.id.refreshLayout);
        // The first page holds ten messages, newest first, so row 0 is the report for H11.dat.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("报告已生成", row(list, 0, R.id.title));
        assertTrue(row(list, 0, R.id.desc).contains("H11.dat"));
        assertTrue(unread(list, 0));

        // Loading more fetches the one remaining message: 10 + 1 = 11 rows.
        refresh.autoLoadMore();
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        idle(1000);
        // Once the list is complete, a further load-more attempt returns false.
        assertFalse(refresh.autoLoadMore());   // all loaded: no more pages

        uploadHolter(userId, "H12.dat");
        refresh.autoRefresh();
        // A refresh reloads only the first page, so the count goes back to 10, H12.dat takes row 0
        // and H11.dat moves to row 1.
        waitFor(() -> list.getAdapter().getItemCount() == 10 && row(list, 0, R.id.desc).contains("H12.dat"));

        // a type-2 message opens its report and is marked read
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent report = MineFragmentTest.lastStarted(messages);
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("H11.dat", ((ReportModel) report.getSerializableExtra("data")).fileName);
        assertEquals(userId, report.getStringExtra("userId"));
        ReportActivity opened = launch(ReportActivity.class, report);   // its report caches under its record
        tap(opened, R.id.radio1);
        // The report is loaded once its tips text starts with the file name and two spaces; the
        // cache screen must then list a Holter report row dated today.
        waitFor(() -> ((TextView) opened.findViewById(R.id.textTips)).getText().toString().startsWith("H11.dat  "));
        CacheDataActivity cache = launch(CacheDataActivity.class, new Intent(home, CacheDataActivity.class));
        String rows = MineFragmentTest.texts(cache.findViewById(R.id.recyclerView));
        assertTrue(rows, rows.contains(cache.getString(R.string.holter_report) + "\n" + java.time.LocalDate.now() + "\n"));
        // Only the clicked row turns read; row 0 (H12.dat) stays unread.
        waitFor(() -> !unread(list, 1));
        assertTrue(unread(list, 0));

        // mark all read: here, on the server, and the push badge cleared
        JPushInterface.badgeNumber = -1;
        messages.findViewById(R.id.right).performClick();
        assertEquals(0, JPushInterface.badgeNumber);
        waitFor(() -> !unread(list, 0));
        // A fresh screen loads from the server again, so read rows here show that the server kept
        // the mark-all state.
        AppMessageActivity again = launch(AppMessageActivity.class, new Intent(home, AppMessageActivity.class));
        RecyclerView list2 = again.findViewById(R.id.recyclerView);
        waitFor(() -> list2.getAdapter().getItemCount() == 10);
        for (int i = 0; i < 3; i++) assertFalse(unread(list2, i));
    }
}
