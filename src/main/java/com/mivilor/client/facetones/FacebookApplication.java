/*
 * Application entry point that sets up process-wide state in onCreate. It stores the application
 * context in a static that other classes read through getContext, and builds the user agent from
 * the package version. It then refreshes package data, cleans old matching when Facebook is not
 * active, starts the log, installs a crash handler and starts analytics. Finally it registers
 * CallHandlerLibraryCallbacks with the call-handler library. The crash handler writes "crash-"
 * report files under external storage, which getCrashFiles lists back. Fonts are loaded from
 * assets on first use and kept per instance.
 */
package com.mivilor.client.facetones;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Environment;

import com.mivilor.client.callHandler.Library_callHandler;
import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.client.facetones.util.PhoneFeatures;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.FacetonesUID;
import com.mivilor.shared.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.Charset;

public class FacebookApplication extends Application
    implements ApplicationInterface {

    private static final String CRASH_PREFIX = "crash-";
    private static String userAgent;
    private static String versionName;
    private static String versionIDForServer;
    private Typeface     regularFont, boldFont;
    private static boolean advertisingDisabled = false;
    final String clientName = "MivilorFacetones";
    /**
     * Null until onCreate runs, and set before anything else there.
     */
    private static Context context;
    private static String APPLICATION_DIRECTORY = "/facetones";

    public FacebookApplication() {
        super();
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        try {
            // For example, versionName "2.1 beta" gives the user agent "MivilorFacetones/2.1_beta".
            versionName =
                getPackageManager().getPackageInfo(getPackageName(), 0)
                                   .versionName;
            versionIDForServer = versionName;
            userAgent = (clientName + "/" + versionIDForServer)
                        .replace(' ', '_');
        } catch (PackageManager.NameNotFoundException e) {
            // When the package is not found, the assert does nothing unless assertions are
            // enabled, the agent falls back to the bare client name, and versionIDForServer stays
            // null in the log head below.
            assert (false);
            userAgent = clientName;
        }
        FacetonesSettings.updateCurrentPackagesData(context,null);
        // Old matching is cleaned only in init state 1. The flag is true when the Mivilor
        // application is absent.
        if (Settings.getFacebookInitState(this) == Settings.STATE_FACEBOOK_NOT_ACTIVE) {
            FacebookContactHandler.cleanOldFacebookMatching(this,
                FacetonesSettings.hasMivilorApplication(context) ? false : true);
        }
        Log.log("INFO", "MivilorFacetones #### run " + userAgent);

        String strLogHead = "================\n" + versionIDForServer + "\n";
        Log.setLogDir(APPLICATION_DIRECTORY);
        Log.startNew(context, strLogHead);
        // Read once here, and the crash handler uses this captured value, so no reflection runs
        // while a crash is being handled.
        final String advertisingTag = getAdvertisingTag();
        Log.log("INFO", "FacebookApplication.onCreate " + context);
        // Saved before it is replaced, so each crash still reaches the previous handler after its
        // report is written.
        final Thread.UncaughtExceptionHandler defaultHandler =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable ex) {
                // Any failure while writing the report is swallowed so the original exception
                // still reaches the previous handler; what was written is still closed into the file.
                OutputStreamWriter out = null;
                try {
                    // createTempFile puts a unique part between "crash-" and ".txt", so each crash
                    // gets its own file in the directory that getCrashFiles scans.
                    out = new OutputStreamWriter(new FileOutputStream(File.createTempFile(
                        CRASH_PREFIX, ".txt", getCrashDirectory())), getCrashEncoding());
                    out.write(userAgent + "\n\n");
                    StringWriter sw = new StringWriter();
                    ex.printStackTrace(new PrintWriter(sw));
                    String strError = sw.getBuffer().toString();
                    out.write(strError);
                    out.write("\n");
                    out.write(PhoneFeatures.getDeviceInfo());
                    out.write("\n");
                    out.write(PhoneFeatures.getDevicePhoneNumber(context));
                    if(advertisingTag != null){
                        out.write("\n");
                        out.write("AD PROVIDER : " + advertisingTag);
                    }
                    out.write("\n");
                    String uid = FacetonesUID.getFacetonesUID(getContext());
                    out.write("UiD : " + uid + "\n");

                    android.util.Log.e("", strError);
                } catch (Exception ignored) {
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
                defaultHandler.uncaughtException(t, ex);
            }

        });
        FacetonesAnalytics.start(context,getString(R.string.build_number),
                                Configurator.useGoogleAnalyticsDevelopmentAccount());
        // Registration is the last step, so the library receives the callbacks only after logging,
        // crash handling and analytics are in place.
        Library_callHandler.init(context, true, new CallHandlerLibraryCallbacks());
    }

    /**
     * Same check as CallHandlerLibraryCallbacks.initialize: persisted friend data is loaded only
     * while FacebookHandler reports no friends.
     */
    public void initialize() {
        android.util.Log.i("FacebookApplication", "#### initialize"
                        + " friendCnt=" + SocialNetworkProvider.getFriendCount());
        if (FacebookHandler.getFriendCount() == 0) {
            FacebookHandler.getPersistentData();
        }
    }

    @Override
    public Typeface getFont(boolean isBold) {
        Typeface ret = null;
        try {
            if (isBold) {
                if (boldFont == null) {
                    boldFont =
                        Typeface.createFromAsset(getAssets(), "myriadprobold.ttf");
                }
                ret = boldFont;
            } else {
                if (regularFont == null) {
                    regularFont =
                        Typeface.createFromAsset(getAssets(), "myriadpro.ttf");
                }
                ret = regularFont;
            }
        } catch (Exception e) {
            // On any asset failure the default bold face is returned, even for a regular request,
            // and the cached field stays null, so the next call tries again.
            ret = Typeface.DEFAULT_BOLD;
        }
        return ret;
    }

    @Override
    public File[] getCrashFiles() {
        File[] files = getCrashDirectory().listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith(CRASH_PREFIX);
            }
        });
        // listFiles returns null when the directory is missing or unreadable; callers get an empty
        // array instead.
        return files != null ? files : new File[0];
    }

    private static File getCrashDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "facetones/");
    }

    @Override
    public Charset getCrashEncoding() {
        return Charset.forName("UTF-8");
    }

    @Override
    public String getDevicePhoneNumber(){
        return PhoneFeatures.getDevicePhoneNumber(context);
    }

    /**
     * A static that is not saved anywhere, so it is false again each time the process starts.
     */
    public static void setAdvertisingDisabled(boolean _advertisingDisabled){
        advertisingDisabled = _advertisingDisabled;
    }

    public static boolean isAdvertisingDisabled(){
        return advertisingDisabled;
    }

    private Class getAdvertisingPlugin() {
        Class clazz = null;
        try {
            clazz = Class.forName("com.mivilor.client.ads.AdsImpl");
        } catch (ClassNotFoundException e) {

        }
        return clazz;
    }

    /**
     * Returns null when the ads class is absent, cannot be instantiated, has no public no-argument
     * getTag, or throws. Loading the class by name lets the app run without it.
     */
    private String getAdvertisingTag(){
        String result = null;
        try{
            Class AdsClass = getAdvertisingPlugin();
            if(AdsClass != null){
                Object instance = AdsClass.newInstance();
                Method method = AdsClass.getMethod("getTag", new Class[]{});
                Object output = method.invoke(instance, new Object[]{});
                result = (String) output;
            }
        } catch (Exception e){
        }

        return result;
    }
}
