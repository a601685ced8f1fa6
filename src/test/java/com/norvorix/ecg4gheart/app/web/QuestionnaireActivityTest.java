/*
 * Opens the questionnaire from the Mine tab and checks that its WebView loads the server's
 * questionnaire page for the signed-in user. It then fetches that same URL over HTTP to confirm it
 * answers 200 with an HTML form.
 */
package com.norvorix.ecg4gheart.app.web;

import android.webkit.WebView;

import com.norvorix.ecg4gheart.AppConfig;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.health.HealthTest;
import com.norvorix.ecg4gheart.app.mine.MineFragment;
import com.norvorix.ecg4gheart.util.ACache;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QuestionnaireActivityTest extends HealthTest {

    @Test
    public void theQuestionnaireOpensTheServersPageOfTheUser() throws IOException {
        MainActivity main = signIn("13508700001", "问卷");
        tapMineItem(main, MineFragment.ITEM_QUESTION);
        QuestionnaireActivity questionnaire = next(main, QuestionnaireActivity.class);
        String url = shadowOf((WebView) questionnaire.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals(AppConfig.apiBase() + "questionnaire?userId=" + ACache.get(main).getAsString("user_id"), url);

        // The page is fetched directly because Robolectric's WebView records the loaded URL
        // without fetching or rendering it.
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        try (InputStream in = page.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies the whole body into memory before it is decoded as UTF-8 and
            // searched for the form tag.
            in.transferTo(out);
            assertTrue(out.toString(StandardCharsets.UTF_8.name()).contains("<form"));
        }
    }
}
