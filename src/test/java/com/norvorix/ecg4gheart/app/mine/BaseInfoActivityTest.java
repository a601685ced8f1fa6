/*
 * Tests the profile screen a new user reaches after an SMS login. Its own pick opens a row's
 * picker, takes the first NumberPicker in the dialog, sets it only for an index of 0 or more and
 * confirms. A negative index keeps the preset value, as used for the birthday. The first test
 * fills every field with a camera photo and submits. It expects home with actionType 1, a
 * QR-scanner start and a cached user holding the profile and a readable photo URL. The second
 * shows an incomplete profile is refused and closing goes back to login.
 */
package com.norvorix.ecg4gheart.app.mine;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.norvorix.ecg4gheart.AppTest;
import com.norvorix.ecg4gheart.R;
import com.norvorix.ecg4gheart.app.MainActivity;
import com.norvorix.ecg4gheart.app.login.LoginActivity;
import com.norvorix.ecg4gheart.ble.QRScannerActivity;
import com.norvorix.ecg4gheart.model.UserModel;
import com.norvorix.ecg4gheart.util.ACache;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BaseInfoActivityTest extends AppTest {

    /** Opens the picker of a row and confirms the entry at {@code index} (the date picker: its preset date). */
    private static void pick(BaseInfoActivity info, int row, int index) {
        tap(info, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // For the date picker this is its first NumberPicker, which is left at its preset date.
        NumberPicker picker = (NumberPicker) find(dialog.getWindow().getDecorView(), v -> v instanceof NumberPicker);
        if (index >= 0) {
            picker.setValue(index);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static String text(BaseInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void aNewUserCompletesTheProfileWithAPhotoAndGoesHome() throws Exception {
        BaseInfoActivity info = logInWithCode("13504000101", BaseInfoActivity.class);
        assertTrue(info.findViewById(R.id.layoutScan).isShown());
        // Back does not close the profile screen for a new user.
        info.onBackPressed();
        assertFalse(info.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tap(info, R.id.layoutHeadImage);
        tapInDialog(info.getString(R.string.take_photo));
        answerPhoto(info);
        type(info, R.id.edName, "张伟");
        pick(info, R.id.layoutSex, 1);
        pick(info, R.id.layoutBirthday, -1);
        // Index 40 must read back as 180 and index 30 as 65, as asserted below.
        pick(info, R.id.layoutHeight, 40);
        pick(info, R.id.layoutWeight, 30);
        pick(info, R.id.layoutPacemaker, 1);
        type(info, R.id.editMedicalHistory, "高血压");
        assertEquals("女", text(info, R.id.textSex));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The preset birthday is January 1, 40 years before yesterday's year. For yesterday in
        // year Y the text must start with Y−40 then -01-01; only the first 10 characters are
        // compared.
        assertEquals((yesterday.get(Calendar.YEAR) - 40) + "-01-01", text(info, R.id.textBirthday).substring(0, 10));
        assertEquals("180", text(info, R.id.textHeight));
        assertEquals("65", text(info, R.id.textWeight));
        assertEquals("否", text(info, R.id.textPacemaker));

        tap(info, R.id.layoutScan);
        // Submitting through this dialog finishes the screen once the profile is accepted.
        tapInDialog("提交");
        waitFor(info::isFinishing);
        UserModel user = (UserModel) ACache.get(info).getAsObject("user_model");
        MainActivity home = next(info, MainActivity.class);
        // Home is told to act with actionType 1. After a second it starts the QR scanner for a
        // result.
        assertEquals(1, home.getIntent().getIntExtra("actionType", 0));
        idle(1000);
        assertEquals(QRScannerActivity.class.getName(),
                shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(1, user.isCreate);
        assertEquals("张伟", user.name);
        // The stored head picture URL must serve a non-empty body, so the photo reached the
        // server.
        try (InputStream photo = new URL(user.headPic).openStream()) {
            assertTrue(photo.readAllBytes().length > 0);
        }
    }

    @Test
    public void anIncompleteProfileIsNotSentAndCloseGoesBackToLogin() {
        BaseInfoActivity info = logInWithCode("13504000102", BaseInfoActivity.class);
        type(info, R.id.edName, "李雷");
        tap(info, R.id.layoutWeb);
        tapInDialog("提交");
        // The profile is refused while only the name is filled.
        assertEquals(info.getString(R.string.basic_information_is_mandatory), toast());
        assertFalse(info.isFinishing());
        tap(info, R.id.textClose);
        assertTrue(info.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
        // Closing started exactly one screen, the login.
        assertNull(shadowOf(info).getNextStartedActivity());
    }
}
