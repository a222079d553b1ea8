package com.mivilor.bundle;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivilor.client.R;

/**
 * The market link of the Mivilor app named by R.string.mivilor_package_name.
 */
public class BundleContentHandler {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    /**
     * Returns null when no installed app opens market links.
     */
    public static Uri getMarketVmcUriReference() {
        Uri uri = Uri.parse("market://details?id=" + context.getString(R.string.mivilor_package_name));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (context.getPackageManager().queryIntentActivities(intent, 0).isEmpty())
            return null;
        return uri;
    }
}
