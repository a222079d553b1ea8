/*
 * Turns a URL passed in the starting intent into a view intent and launches it, first setting its
 * own window to show over the lock screen, turn the screen on and dismiss the keyguard. It then
 * finishes at once and shows no content of its own.
 */
package com.mivilor.client.callHandler;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class DummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // Show over the lock screen, wake the device and dismiss the keyguard.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Intent i;
        // The starting intent must carry extras, or getExtras() returns null and this line throws.
        // The "SmsUrl" string is parsed as a URI exactly as given.
        String sms_url = getIntent().getExtras().getString("SmsUrl");
        i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(sms_url));
        startActivity(i);
        // Finishing right after the launch keeps this activity off the back stack.
        finish();
    }
}
