/*
 * Finds whether any installed package looks like a Mivilor client and stores the answer as a
 * preference integer: 0 for unknown, 1 for present, 2 for absent. hasMivilorApplication reads the
 * stored value and scans installed packages only when nothing was stored yet.
 * updateCurrentPackagesData also runs upgrade housekeeping when it gets a replaced-package intent,
 * then rescans and stores the result.
 */
package com.mivilor.client.facetones;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.mivilor.client.facetones.model.Settings;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Log;
import com.mivilor.shared.Utilities;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

/**
 * Static helpers that detect installed Mivilor apps and run housekeeping when the package is
 * upgraded.
 */
public class FacetonesSettings extends Settings
{

    private static final String PREF_HAS_MIVILOR_PKG = "has_mivilor_pkg";
    
    private static final int MIVILOR_EXIST = 1;
    private static final int MIVILOR_DONT_EXIST = 2;
    
    private static final String MIVILOR_VMC_PACKAGE_START = "com.mivilor";
    private static final String MIVILOR_VMC_PACKAGE_END = ".client";
    private static final String MIVILOR_VMC_QA_PACKAGE = "com.vr1ng0123" + MIVILOR_VMC_PACKAGE_END;
    private static final String CRASH_PREFIX = "crash-";
    
    private static Context _context;

    public static boolean hasMivilorApplication(Context c)
    {
        _context = c;
        SharedPreferences prefs = c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // 0 is the default for a missing key and means no check was saved. It triggers a full
        // scan, which also saves its result.
        int mivilorValue = prefs.getInt(PREF_HAS_MIVILOR_PKG, 0);

        boolean has = true;
        if (mivilorValue == 0)
        {
            has = updateCurrentPackagesData(c, null); 
        }
        else if (mivilorValue != 1)
            has = false;
        return has;
    }
    
    public static void saveHasMivilorApplication(Context c, boolean has)
    {
        int value = has ? MIVILOR_EXIST : MIVILOR_DONT_EXIST;
        setSharedPreferencesInt(c, PREF_HAS_MIVILOR_PKG, value);
        _context = c;
    }

    public static boolean updateCurrentPackagesData(Context context, Intent intent)
    {
        _context = context;
        boolean mivilorInstalled = false;
        Log.log("DEBUG", "---upgrade updateCurrentPackagesData");
        
        // Housekeeping runs only for a package-replaced broadcast whose EXTRA_REPLACING is true.
        // Any other intent, or null, goes straight to the package scan.
        if(intent != null &&(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)))
        {
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING,false);
            
            if(replacing)
            {
                File dbFile = context.getDatabasePath("facetones.db");
                Uri data = intent.getData();
                // A replaced package whose data URI does not contain "facetones" returns false at
                // once, without scanning or saving, so the stored answer stays as it was.
                if (!data.toString().contains("facetones"))
                    return mivilorInstalled;
                    
                // Migration runs only while the facetones database file does not exist yet.
                if (!dbFile.exists())
                {
                    android.util.Log.i("FacetonesApp", "Migrating existing data...");
                    FacebookContactHandler.migrateData(context);
                }
                // Read and cleared by Settings.wasPackageReplaced on the next refresh.
                setSharedPreferencesBoolean(context, PREF_WAS_UPGRADED, true);
                FacetonesAnalytics.start(context, context.getString(R.string.build_number), Configurator.useGoogleAnalyticsDevelopmentAccount());
                FacetonesAnalytics.trackFacetonesApps(FacetonesAnalytics.Action.Upgrade, "NO_REFERRER");
                Log.log("DEBUG", "---upgrade updateCurrentPackagesData Settings.setPostedLike false");
                // save version info in a file
                Utilities.writeVersionInfo(context, SocialNetworkProvider.APPLICATION_FOLDER);
                // delete crashes data
                android.util.Log.d("TEST", "getCrashFiles");
                // Deletes every file whose name starts with "crash-" in the facetones folder on
                // external storage.
                if(getCrashFiles().length > 0)
                    for (File file : getCrashFiles())
                    {
                        android.util.Log.d("TEST", "getCrashFiles  Jorunn "+ getCrashFiles().length);
                        file.delete();
                    }
            }
        }
        
        
        // verify if mivilor installed and save into sharedpreferences result
        mivilorInstalled = hasMivilorInInstalledPackages(context);
        saveHasMivilorApplication(context, mivilorInstalled);
        
        return mivilorInstalled;
    }
    
    public static File[] getCrashFiles()
    {
        // listFiles returns null when the folder is missing or cannot be read. That becomes an
        // empty array, so callers can read length and loop without a null check.
        File[] files = getCrashDirectory().listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                String name = pathname.getName();
                return name.startsWith(CRASH_PREFIX);
            }
        });
        if (files == null)
            files = new File[0];
        return files;
    }

    private static File getCrashDirectory()
    {
        // Resolved against the external storage root on each call.
        return new File(Environment.getExternalStorageDirectory(), "facetones/");
    }
    
    /**
     * Stops at the first matching package name; an empty package list gives false.
     */
    private static boolean hasMivilorInInstalledPackages(Context context)
    {
        _context = context;
        boolean has = false;
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packagesInfo = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for(ApplicationInfo packageInfo : packagesInfo)
        {
            String name = packageInfo.packageName;
            if (isMivilorPackage(name))
            {
                has = true;
                break;
            }
        }
        return has;
    }
    
    private static boolean isMivilorPackage(String packageName)
    {
        // Because && binds tighter than ||, this matches names that start with "com.mivilor" and
        // end with ".client", such as "com.mivilor.client", or the fixed QA package name.
        return packageName.startsWith(MIVILOR_VMC_PACKAGE_START) && packageName.endsWith(MIVILOR_VMC_PACKAGE_END) || packageName.equals(MIVILOR_VMC_QA_PACKAGE); 
    }

}
