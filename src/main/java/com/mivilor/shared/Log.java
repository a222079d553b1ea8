/*
 * Appends timestamped log lines to a text file on external storage, each line tagged with its
 * level, thread and the first calling app class and method, and also echoes each message to
 * logcat. Logging stays off until startLogging finds the "enable" marker and sets current, and
 * write does nothing before that. startNew moves the previous log to a backup name and writes a
 * header with the initial message and the active network. setLogDir should be called first,
 * because getLogDir joins logDir into the path as text. Writers are synchronized on the class, so
 * the lines of one message are never interleaved with another's.
 */
package com.mivilor.shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class Log {
  private static final String TAG = "Facetones";

  /**
   * Frames from this class are skipped so that the logged caller is the code that asked to log.
   */
  private static final String thisClassName = Log.class.getName();
  /**
   * Only frames whose class starts with this prefix count as callers. If none match, the line
   * shows "null.null".
   */
  private static final String thisPackageName = "com.mivilor.client.facetones";
  public static final String LEVEL_INFO = "INFO",
      LEVEL_DEBUG = "DEBUG",
      LEVEL_ERROR = "ERROR",
      LEVEL_FATAL = "FATAL";

  /**
   * SimpleDateFormat is not thread-safe; it is shared here but only used inside the synchronized
   * write.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy");
  /**
   * Each line of a multi-line message, such as a stack trace, gets its own prefix. Trailing empty
   * pieces are dropped, so "a\nb\n" writes two lines.
   */
  private static final Pattern newLines = Pattern.compile("\n");

  /**
   * Path relative to the external storage root.
   */
  private static String logDir;
  /**
   * Null means logging is off; set only by startLogging.
   */
  private static File current;


  public static boolean canLog() {
    return current != null;
  }

  public static synchronized void write(String level, String message) {
    if (canLog()) {
      // Logcat always gets the whole message at info priority, whatever the level.
      android.util.Log.i(TAG, message);
      Thread thread = Thread.currentThread();
      String className = null, methodName = null;
      // The stack also holds frames for getStackTrace and write; the loop's filter skips both.
      StackTraceElement[] stack = thread.getStackTrace();
      // find the first caller frame outside this class that belongs to the app
      for (StackTraceElement sElem : stack) {
        String className_temp = sElem.getClassName();
        if (className_temp.equals(thisClassName) || !className_temp.startsWith(thisPackageName)) {
          continue;
        }
        className = className_temp.substring(className_temp.lastIndexOf('.') + 1);
        methodName = sElem.getMethodName();
        break;
      }
      String date;
      try {
        date = dateFormat.format(new Date());
      } catch (Exception e) {
        // A formatting failure still writes the line, just without a timestamp.
        date = "";
      }
      OutputStreamWriter w = null;
      try {
        // The file is opened in append mode and closed on every call, so each line reaches the
        // file before write returns. IO errors are dropped.
        w = new OutputStreamWriter(new FileOutputStream(current, true));
        for (String line : newLines.split(message)) {
          w.write(date + " [" + level + "] {Thread[" + thread.getName() + "]}: " + className + "." + methodName + ": " + line + "\n");
        }
      } catch (IOException ioe) {

      } finally {
        if (w != null)
          try {
            w.close();
          } catch (IOException ignored) {
          }
      }
    }
  }

  public static void setLogDir(String s) {
    logDir = s;
  }

  private static File getLogDir() {
    // For example, logDir "app" gives <external storage>/app/logs.
    return new File(Environment.getExternalStorageDirectory(), logDir + "/logs");
  }

  private static File getLogConfigDir() {
    // A fixed location, independent of logDir, so the marker can be found before any directory is
    // configured.
    return new File(Environment.getExternalStorageDirectory(), "mivilor/logs");
  }

  /**
   * Logging is opt-in: it turns on only if a file named "enable" exists in mivilor/logs on external
   * storage. Once current is set, later calls return true without checking again.
   */
  public static synchronized boolean startLogging() {

    if (!canLog()) {
      File configDir = getLogConfigDir();
      if (!new File(configDir, "enable").exists()) {
        // this tells us to leave off logging
        current = null;
        return false;
      } else {
        File dir = getLogDir();
        if (!dir.exists())
          dir.mkdirs();
        // If mkdirs fails, later writes hit IOException, which write swallows.
        current = new File(getLogDir(), "FacetonesLog.txt");
      }
    }
    return true;
  }

  public static synchronized void startNew(Context context, String strInitialMessage) {

    if (startLogging()) {

      // This keeps the previous session one step back under the backup name.
      if (current.exists())
        current.renameTo(new File(getLogDir(), "FacetonesLogBack.txt"));
      // The context must not be null. getActiveNetworkInfo returns null when no network is active,
      // reported as "none".
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo ni = cm.getActiveNetworkInfo();
      String nws;
      boolean available = false;
      if (ni == null) {
        nws = "none";
      } else {
        nws = ni.getTypeName();
        available = ni.isAvailable();
      }

      Log.log(LEVEL_INFO, strInitialMessage);
      Log.log(LEVEL_INFO, "Active network: " + nws + (available ? "" : " (unavailable)"));
    }
  }

  public static void log(String level, String s) {
    // A null message is logged as the literal text "null".
    if (s == null)
      write(level, "null");
    else
      write(level, s);
  }

  public static void log(String level, Throwable t) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    // The full trace, including any causes, becomes one message that write splits into prefixed
    // lines.
    t.printStackTrace(pw);
    write(level, sw.getBuffer().toString());
  }
}
