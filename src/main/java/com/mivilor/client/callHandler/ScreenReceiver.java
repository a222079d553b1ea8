/*
 * Keeps two static flags up to date from broadcasts: whether the screen is on and whether a
 * headset is plugged in. Other code can read these flags at any time. wasScreenOn starts true and
 * headsetPlugged starts false until the first matching broadcast arrives.
 */
package com.mivilor.client.callHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenReceiver extends BroadcastReceiver {
    public static boolean wasScreenOn = true;
    public static boolean headsetPlugged = false;

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("Mivilor","#### Received intent for screen receiver");
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        	Log.i("Mivilor","#### ScreenReceiver receive ACTION_SCREEN_OFF");
            wasScreenOn = false;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
        	Log.i("Mivilor","#### ScreenReceiver receive ACTION_SCREEN_ON");
            wasScreenOn = true;
        }
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
        	// A "state" of 0 means unplugged; any other value, for example 1, counts as plugged.
        	int state = intent.getExtras().getInt("state");
        	if (state==0){
        		Log.i("Mivilor","#### ScreenReceiver HEADSET UN-PLUGGED");
                headsetPlugged = false;
        	}else {
        		Log.i("Mivilor","#### ScreenReceiver HEADSET PLUGGED");
                headsetPlugged = true;
        		
        	}

        }
    }
}
