/*
 * Holds two helpers: one computes an age in whole years from a Date or an "MM/dd/yy" string,
 * returning -1 for null or unparsable input. The other writes the app's versionName into a
 * "version" file under a subdirectory of external storage, silently giving up on any failure.
 */
package com.mivilor.shared;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utilities {

  public static int getAge(Date dateOfBirth) {

    int age = -1;

    if (dateOfBirth == null) {
      return age;
    }

    Calendar today = Calendar.getInstance();
    Calendar birthDate = Calendar.getInstance();

    birthDate.setTime(dateOfBirth);

    // A future birth date throws. The String overload does not catch this, so it reaches that
    // caller too.
    if (birthDate.after(today)) {
      throw new IllegalArgumentException("Can't be born in the future");
    }

    age = today.get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);

    // The year difference drops by one when the birthday is judged not yet reached. For a birth on
    // 10 March 1990 and today 1 February 2020, 30 becomes 29, since MONTH is zero-based: 2 > 1.
    if ((birthDate.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) > 3) || (birthDate.get(Calendar.MONTH) > today.get(Calendar.MONTH))) {
      age--;

    } else if ((birthDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)) && (birthDate.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
      age--;

    }

    return age;
  }

  public static int getAge(String dateOfBirth) {

    int age = -1;

    if (dateOfBirth == null) {
      return age;
    }

    // "yy" puts two-digit years within 80 years before and 20 after the time of parsing. Lenient
    // parsing rolls out-of-range fields over, so "13/01/90" becomes January 1991.
    SimpleDateFormat sdfSource = new SimpleDateFormat("MM/dd/yy");
    Date date;

    try {
      date = sdfSource.parse(dateOfBirth);
      return getAge(date);

    } catch (ParseException e) {
    }

    // Reached only when parsing fails.
    return age;

	}
	
	/**
	 * A fixed UTF-8 charset keeps the file's encoding independent of the platform default.
	 */
	private static final Charset charset = Charset.forName("UTF-8");

  public static void writeVersionInfo(Context context, String resourceSubdir) {
    String version;

    try {
      version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      // A package with no versionName writes nothing.
      if (version == null)
        return;
    } catch (PackageManager.NameNotFoundException e) {
      return;
    }

    // The directory is not created here. If it is missing, FileOutputStream throws
    // FileNotFoundException, which is dropped.
    File f = new File(Environment.getExternalStorageDirectory() + "/" + resourceSubdir, "version");

    OutputStreamWriter w = null;
    try {
      // Without append mode, any existing version file is overwritten.
      w = new OutputStreamWriter(new FileOutputStream(f), charset);
      w.write(version);
    } catch (IOException ioe) {
    } finally {
      if (w != null) {
        try {
          w.close();
        } catch (IOException ioe) {
        }
      }
    }
  }
}
