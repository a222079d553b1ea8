/*
 * Runs friend refresh, data restore and friend picture loading on background threads inside an
 * Android service, coordinated through static fields shared with callers. start records the sync
 * mode and state, takes a partial wake lock for a manual sync and starts the service;
 * loadFriendProfilePictures sets the picture process and starts it as well. Each onStart launches
 * one thread that runs processSync, which chooses the work from the process and state and then
 * calls cleanup. The works counter is guarded by the class lock that start and
 * loadFriendProfilePictures also hold, and it lets only the last thread to finish stop the
 * service, clear running and release the wake lock.
 */
package com.mivilor.client.facetones;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.shared.Log;

public class FacetonesSyncService extends Service {
    public static final int MODE_SYNC_MANUAL = 1;
    public static final int MODE_SYNC_AUTO = 2;
    public static final int STATE_RESTORE = 2;
    public static final int STATE_FB_REFRESH = 3;
    public static final int PROCESS_NONE = 0;
    public static final int PROCESS_LOADING_CONTACTS = 1;
    public static final int PROCESS_FB_REFRESH = 2;
    public static final int PROCESS_FB_RESTORE = 3;
    public static final int PROCESS_FB_LOAD_FRIEND_PICTURES = 4;

    /**
     * These are -1 until the first start; cleanup sets _process to PROCESS_NONE, never back to -1.
     */
    private static int _mode = -1;
    private static int _state = -1;
    private static int _process = -1;
    private static boolean _downloadDone;
    
    private static SocialNetworkProvider snHandler;
    /**
     * Taken only for a manual sync and kept across all work threads until the last cleanup, or
     * onDestroy, releases it.
     */
    private static PowerManager.WakeLock wakeLock;
    private static final String WAKE_LOKE_TAG = "Facetones sync"; 
    
    private static SocialNetworkData socialNetworkData;
    
      
    private static boolean running = false;
    // Work threads under way: a refresh and a picture loading may run at once.
    private static int works = 0;
    
    /**
     * True only for MODE_SYNC_MANUAL; before the first start _mode is -1, so it returns false.
     */
    public static boolean isManualSync()
    {
        return (_mode == MODE_SYNC_MANUAL ? true : false);
    }
    
    public static boolean isRunning()
    {
        return running; 
    }
    
    /**
     * Returns the process under way: PROCESS_LOADING_CONTACTS for a new sync, or the current
     * _process when one is already running. In that case mode and state are ignored, and a manual
     * request only brings the progress to the activity.
     */
    static synchronized int start(Context context, int mode, int state)
    {
        int ret = PROCESS_NONE;
        if(running)
        {
            if(mode == MODE_SYNC_MANUAL)
            {
                snHandler.showProcessInActivity(true);
            }
            Log.log("DEBUG", "#### FacetonesSyncService already running.");
            ret = _process;
        }
        else
        {
            if(mode == MODE_SYNC_MANUAL)
            {
                // The new lock is acquired before the old one is released, so no gap opens between
                // the two locks.
                PowerManager.WakeLock oldWakeLock = wakeLock;             
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);                
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOKE_TAG);
                Log.log("DEBUG", "#### before wakeLock.acquire()");
                if(false == wakeLock.isHeld())
                    wakeLock.acquire();
                Log.log("DEBUG", "#### after wakeLock.acquire()");
                if(oldWakeLock != null)
                    oldWakeLock.release();
            }
            _mode = mode;
            _state = state;
            _process = PROCESS_LOADING_CONTACTS;     
            snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, context);
            ret = _process;
            snHandler.showProcessInActivity(_mode == MODE_SYNC_MANUAL);
            
            Log.log("DEBUG", "#### startService FacetonesSyncService");
            
            Intent intent = new Intent(context, FacetonesSyncService.class);
            intent.putExtra("mode", _mode);
            intent.putExtra("state", _state);
            intent.putExtra("process", _process);
            context.startService(intent);
            // running becomes false again only in cleanup, after the last work thread ends.
            running = true;
        }
        return ret;
    }
    
    /**
     * Neither checks nor sets running, so a picture-loading thread can start alongside a sync. The
     * data is kept in a static field and also put in the intent.
     */
    static synchronized void loadFriendProfilePictures(Context context, SocialNetworkProvider snHandler, SocialNetworkData snData)
    {
        _process = PROCESS_FB_LOAD_FRIEND_PICTURES;
        
        if(snHandler != null)
            FacetonesSyncService.snHandler = snHandler;
        FacetonesSyncService.socialNetworkData = snData;
        Intent intent = new Intent(context, FacetonesSyncService.class);
        intent.putExtra("process", _process);
        intent.putExtra("snData", socialNetworkData);
        context.startService(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
    }
    
    @Override
    public void onStart(Intent intent, int startId) 
    {
        super.onStart(intent, startId);
        // Extras are read back only when _process is PROCESS_NONE, the value cleanup leaves
        // behind; getInt gives 0 for any key the extras lack.
        if(_process == PROCESS_NONE)
        {
            if(intent.getExtras() != null)
            {
                _process = intent.getExtras().getInt("process");
                _mode = intent.getExtras().getInt("mode");
                _state = intent.getExtras().getInt("state");
                _process = intent.getExtras().getInt("process");
                socialNetworkData = intent.getParcelableExtra("snData");
                running = true;
            }
        }
        
        synchronized (FacetonesSyncService.class) {
            // Counted on the calling thread before the new thread starts, so cleanup in a faster
            // earlier thread cannot reach zero and stop the service while this work is pending.
            works++;
        }
        Thread thr = new Thread()
        {
            @Override
            public void run()
            {
                processSync();
            }
        };
        thr.start();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A sync started since cleanup stopped the service holds the new wake lock.
        if (!running)
            releaseWakelock();
    }
    
    private void processSync() {
        Log.log("INFO", "#### FacetonesSyncService process started. " + _state);
        // When start and loadFriendProfilePictures left no handler, one is created here with the
        // service as its context.
        if(snHandler == null)
        {
            snHandler = FacebookHandler.getInstance(FacebookHandler.class, this);
            if(_mode == MODE_SYNC_MANUAL)
            {
                snHandler.showProcessInActivity(true);
            }
        }
        // Picture loading takes precedence over _state. A state other than refresh or restore does
        // no work but still reaches cleanup. Each thread reports its own process, whatever
        // another work thread sets meanwhile.
        int process = _process;
        if(process == PROCESS_FB_LOAD_FRIEND_PICTURES)
        {
            Log.log("INFO", "#### FacetonesSyncService PROCESS_FB_LOAD_FRIEND_PICTURES started. ");
            snHandler.loadingFriendPictures(socialNetworkData);
        }
        else if(_state == STATE_FB_REFRESH)
        {
            Log.log("DEBUG", "#### _state == STATE_FB_REFRESH ");
            // _process is updated as well, so a start() call during the refresh returns
            // PROCESS_FB_REFRESH.
            _process = process = PROCESS_FB_REFRESH;
            snHandler.refreshFriends(this);
        }
        else if(_state == STATE_RESTORE)
        {
            Log.log("DEBUG", "#### _state == STATE_RESTORE ");
            _process = process = PROCESS_FB_RESTORE;
            FacebookHandler.getPersistentData();
            snHandler.onLoadingData(null);
        }
        
        Log.log("INFO", "#### FacetonesSyncService process finished.");
        // prepare to destroy
        cleanup(process);
    }
    
    private void cleanup(int process)
    {
        // onDone is given this thread's finished process. Only the last work thread resets the
        // process, stops the service and releases the wake lock, under start()'s lock.
        if (snHandler != null)
            snHandler.onDone(process);
        synchronized (FacetonesSyncService.class) {
            if (--works > 0)
                return;
            _process = PROCESS_NONE;
            running = false;
            Log.log("INFO", "#### FacetonesSyncService process finished.");
            // A start() blocked on this lock runs only after running is cleared, so it begins a
            // fresh sync instead of reporting this one.
            this.stopSelf();
            releaseWakelock();
        }
    }
    
    /**
     * Releases and clears the lock only while it is held; otherwise the reference stays.
     */
    public void releaseWakelock()
    {
        if(wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Static, so every caller sees the same value for as long as the process lives.
     */
    public static boolean isDownloadDone()
    {
        return _downloadDone;
    }
    
    public static void setIsDownloadDone(boolean b)
    {
        _downloadDone = b;
    }
}
