/*
 * Receives a repeating alarm and starts an automatic sync through FacetonesSyncService each time
 * it fires. setUpRegularSync schedules that alarm on the elapsed-realtime clock. It uses the
 * urgent or the normal timeout, chosen by the sync frequency setting. The first firing is set from
 * the last sync time, and the same timeout is used as the repeat interval.
 */
package com.mivilor.client.facetones;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mivilor.client.facetones.model.Settings;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context cannot start the service, so the broadcast is ignored.
        if (context != null) {
            FacetonesSyncService.start(context, FacetonesSyncService.MODE_SYNC_AUTO, FacetonesSyncService.STATE_FB_REFRESH);
        }
    }
    
    public static void setUpRegularSync(Context context, int minSyncDelay, boolean reset) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		if (reset) {
			// Cancels the alarm that matches the same request code 0 and intent used when
			// scheduling below, so the new schedule replaces the old one instead of running beside
			// it.
			am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0));
		}

		Settings.SyncFrequency frequency = Settings.getSyncFrequency(context);
		long lastSyncTyme = Settings.getLastSyncTime(context);
		long[] timeouts = Settings.getSyncTimeouts(context);
		
		long syncTimeout = 0L;
		// URGENT picks the urgent timeout and every other frequency picks the normal one; the
		// chosen value is both the delay after the last sync and the repeat interval.
		if (frequency.equals(Settings.SyncFrequency.URGENT)) {
			syncTimeout = timeouts[Settings.INDEX_URGENT_TIMEOUT];
		} else {
			syncTimeout = timeouts[Settings.INDEX_NORMAL_TIMEOUT];
		}
		// The wall-clock due time is moved onto the elapsed-realtime clock. Example: last
		// 1,000,000 + timeout 600,000 − now 1,300,000 + elapsed 50,000 = 350,000. An overdue
		// sync fires minSyncDelay from now.
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 
				(  (lastSyncTyme + syncTimeout) < System.currentTimeMillis() ) ? 
						(SystemClock.elapsedRealtime() + minSyncDelay) : (lastSyncTyme + syncTimeout - System.currentTimeMillis() + SystemClock.elapsedRealtime() ), 
				syncTimeout, PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class), 0));
	}
}
