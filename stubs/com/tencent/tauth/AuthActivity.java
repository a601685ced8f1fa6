/** Part of the QQ SDK stand-in (SDK not served): tells the user QQ sign-in is unavailable and finishes cancelled. */
package com.tencent.tauth;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "QQ登录不可用", Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }
}
