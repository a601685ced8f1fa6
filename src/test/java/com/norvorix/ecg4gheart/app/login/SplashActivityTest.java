/*
 * Checks the splash screen with a cached user model whose isCreate is 1. After 3 seconds a dialog
 * must be showing whose message contains the signature-check failure text, and no other screen has
 * been started.
 */
package com.norvorix.ecg4gheart.app.login;

import android.app.Dialog;
import android.widget.TextView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SplashActivityTest extends AppTest {

    @Test
    public void theSignatureCheckFailsAndItsTipShowsEvenWithACachedUser() {
        UserModel user = new UserModel();
        user.isCreate = 1;
        ACache.get(RuntimeEnvironment.getApplication()).put("user_model", user);
        SplashActivity splash = launch(SplashActivity.class);
        // Three seconds of idle time let the splash's delayed steps run before the dialog is read.
        idle(3000);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertTrue(((TextView) tip.findViewById(android.R.id.message)).getText().toString().contains("签名校验未通过"));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
