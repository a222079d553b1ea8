package com.mivilor.client.facetones.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

/**
 * Device facts for crash reports and crash mails.
 */
public class PhoneFeatures {

    public static String getDeviceInfo() {
        return "MANUFACTURER : " + Build.MANUFACTURER + "\nMODEL : " + Build.MODEL
            + "\nDEVICE : " + Build.DEVICE + "\nSDK : " + Build.VERSION.SDK_INT
            + "\nRELEASE : " + Build.VERSION.RELEASE;
    }

    /**
     * The line's own number, or an empty string when the phone does not tell it.
     */
    public static String getDevicePhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String number = tm == null ? null : tm.getLine1Number();
        return number == null ? "" : number;
    }
}
