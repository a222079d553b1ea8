package com.mivilor.shared;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * An id for this installation, made on first use and kept in preferences.
 */
public class FacetonesUID {
  private static final String PREFS_FILE = "prefs";
  private static final String PREF_UID = "facetones_uid";

  public static synchronized String getFacetonesUID(Context c) {
    SharedPreferences prefs = c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    String uid = prefs.getString(PREF_UID, null);
    if (uid == null) {
      uid = UUID.randomUUID().toString();
      prefs.edit().putString(PREF_UID, uid).commit();
    }
    return uid;
  }
}
