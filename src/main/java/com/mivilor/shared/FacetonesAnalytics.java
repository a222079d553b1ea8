/*
 * Turns each analytics call into one info-level line in the app's own log, built from the call's
 * arguments. start records a label for the build and account kind; the track and trace methods
 * never read it, so they work before start is called.
 */
package com.mivilor.shared;

import android.content.Context;

import java.util.Arrays;

/**
 * Stand-in for the Google Analytics tracker, which cannot be had here: each event is written to
 * the app's log (com.mivilor.shared.Log) instead of being sent.
 */
public class FacetonesAnalytics {

  public enum Category {
    General, Matching, Suggestions, FBLogin, Animation
  }

  public enum Action {
    Refresh, AutoRefresh, AutoMatching, Done, Next, SeeMore, Show, Attempt, Help, ExternalInstall, Upgrade,
    IncomingSMS
  }

  /**
   * Empty until start, and replaced on each call to it: start(ctx, "42", true) gives "development
   * 42".
   */
  private static String account = "";

  public static void start(Context context, String buildNumber, boolean useDevAccount) {
    account = (useDevAccount ? "development" : "production") + " " + buildNumber;
    Log.log(Log.LEVEL_INFO, "analytics start " + account);
  }

  public static void trackFacetonesApps(Action action, String referrer) {
    Log.log(Log.LEVEL_INFO, "analytics apps " + action + " " + referrer);
  }

  public static void trackFacetonesEvent(Category category, Action action, String... labels) {
    // Arrays.toString logs the labels in brackets, "[]" when none are given.
    Log.log(Log.LEVEL_INFO, "analytics event " + category + " " + action + " " + Arrays.toString(labels));
  }

  public static void trackFacetonesEvent(boolean libraryEvent, String format, String str, String... keys) {
    // libraryEvent has no effect on the logged line.
    Log.log(Log.LEVEL_INFO, "analytics event " + format + " " + str + " " + Arrays.toString(keys));
  }

  public static void traceSendToBgEvent(boolean sentToBg) {
    Log.log(Log.LEVEL_INFO, "analytics send to background " + sentToBg);
  }

  public static void traceBringToFgEvent(boolean sentToBg) {
    Log.log(Log.LEVEL_INFO, "analytics bring to foreground " + sentToBg);
  }
}
