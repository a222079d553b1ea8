package com.mivilor.shared;

/**
 * Build switches. This build uses the production accounts, posts to the wall and takes the sync
 * timeouts from the resources.
 */
public class Configurator {

  public static boolean disablePostToWall() {
    return false;
  }

  public static boolean useFacetonesDevelopmentAccount() {
    return false;
  }

  public static boolean useGoogleAnalyticsDevelopmentAccount() {
    return false;
  }

  /**
   * Urgent and normal sync timeouts in milliseconds, or null so that Settings reads
   * R.string.sync_urgent_timeout and R.string.sync_normal_timeout.
   */
  public static long[] getSyncTimeouts() {
    return null;
  }
}
