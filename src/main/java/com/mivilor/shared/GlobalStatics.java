package com.mivilor.shared;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * State shared between the phone receiver and the activities it starts. It is kept in
 * preferences, so a receiver and an activity in another process instance see the same values.
 */
public class GlobalStatics {
  public static final int ADVERT_CALL_BYE_TYPE_TEXT = 1;
  public static final int ADVERT_SMS_TYPE = 2;

  private static final String PREFS_FILE = "global_statics";
  private static final String PREF_PLAYING_SMS = "playing_sms_animation";
  private static final String PREF_SMS_NUMBER = "sms_number";
  private static final String PREF_SMS_CALLER_NAME = "sms_caller_name";
  private static final String PREF_SMS_ANIMATION_PATH = "sms_animation_path";
  private static final String PREF_SMS_PENDING = "sms_pending";

  private static SharedPreferences getPrefs(Context c) {
    return c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
  }

  public static boolean getIsPlayingSMSAnimation(Context c) {
    return getPrefs(c).getBoolean(PREF_PLAYING_SMS, false);
  }

  public static void setIsPlayingSMSAnimation(Context c, boolean playing) {
    getPrefs(c).edit().putBoolean(PREF_PLAYING_SMS, playing).commit();
  }

  /**
   * Stores the sender of the incoming SMS and the folder of the animation to play for it. Empty
   * strings and pending false clear it.
   */
  public static void setIncomingSMSData(Context c, String number, String callerName, String animationPath,
      boolean pending) {
    getPrefs(c).edit()
        .putString(PREF_SMS_NUMBER, number)
        .putString(PREF_SMS_CALLER_NAME, callerName)
        .putString(PREF_SMS_ANIMATION_PATH, animationPath)
        .putBoolean(PREF_SMS_PENDING, pending)
        .commit();
  }

  /**
   * Appends the stored number, caller name and animation folder to the given builders.
   */
  public static void getIncomingSMSData(Context c, StringBuilder number, StringBuilder callerName,
      StringBuilder animationPath) {
    SharedPreferences prefs = getPrefs(c);
    number.append(prefs.getString(PREF_SMS_NUMBER, ""));
    callerName.append(prefs.getString(PREF_SMS_CALLER_NAME, ""));
    animationPath.append(prefs.getString(PREF_SMS_ANIMATION_PATH, ""));
  }
}
