/*
 * Checks that each of the two links on the login screen opens WebViewActivity with the matching
 * top-bar title and page address. AppTest's helpers open the login screen, tap views and pick up
 * the activity started next, and the agreement page is also closed with its back icon.
 */
package com.norvorix.ecg4gheart.app.web;

import android.webkit.WebView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.qmuiteam.qmui.widget.QMUITopBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTest {

    /**
     * Fails before reading if the top bar is not shown, so a title set on a hidden bar cannot
     * pass.
     */
    private static String title(WebViewActivity page) {
        QMUITopBar topBar = page.findViewById(R.id.topBar);
        assertTrue(topBar.isShown());
        return topBar.getTitleView().getText().toString();
    }

    @Test
    public void theLoginPageLinksOpenTheAgreementAndThePolicy() {
        LoginActivity login = openLogin();

        tap(login, R.id.textAgreement);
        WebViewActivity agreement = next(login, WebViewActivity.class);
        assertEquals(login.getString(R.string.user_agreement), title(agreement));
        // Robolectric's WebView shadow records the last URL loaded; for the agreement only the
        // file name is checked, while the policy address must match in full.
        String url = shadowOf((WebView) agreement.findViewById(R.id.webView)).getLastLoadedUrl();
        assertNotNull(url);
        assertTrue(url.contains("user_agreement_cn.pdf"));
        tap(agreement, R.id.icon_back);
        assertTrue(agreement.isFinishing());

        tap(login, R.id.textPolicy);
        WebViewActivity policy = next(login, WebViewActivity.class);
        assertEquals(login.getString(R.string.privacy_policy), title(policy));
        assertEquals("https://resource.mallsite.example/personageOne/#/policyAgreementTemplate?code=NO000003",
                shadowOf((WebView) policy.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
