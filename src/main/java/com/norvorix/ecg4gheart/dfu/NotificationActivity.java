/*
 * Opened from a notification, it passes the launching intent's extras on to DfuActivity in a new
 * task and then finishes, so it shows no screen of its own.
 */
package com.norvorix.ecg4gheart.dfu;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent mainIntent = new Intent(this, DfuActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtras(getIntent().getExtras());
        startActivity(mainIntent);
        finish();
    }
}
