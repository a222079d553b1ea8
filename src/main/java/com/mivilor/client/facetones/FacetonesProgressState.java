/*
 * Holds the progress of the friends download and matching in one shared, lazily created instance.
 * update writes its public fields, callers read them directly, and save and restore copy them to
 * and from Settings.
 */
package com.mivilor.client.facetones;

import android.content.Context;

import com.mivilor.client.facetones.model.Settings;

public class FacetonesProgressState {
    public final static int NOTIFY_TYPE_FRIENDS_DOWNLOAD = 1;
    public final static int NOTIFY_TYPE_MATCH_PERFORM = 2;
    public final static int NOTIFY_TYPE_COMPLETE = 3;

    public int max = 0;
    public int count = 0;
    /**
     * Starts true, so a fresh instance reports no work under way.
     */
    public boolean finished = true;
    /**
     * Holds the state code passed to update; the initial 0 matches none of the NOTIFY_TYPE_*
     * values.
     */
    public int state = 0;
    
    private static FacetonesProgressState _instance = null;    
    public static FacetonesProgressState get()
    {
        if(_instance == null)
            _instance = new FacetonesProgressState();
        return _instance;
    }
    
    /**
     * Drops the shared instance. The next get() makes a fresh one with zero counts and finished
     * true, while the values kept in Settings stay as they are until save is called.
     */
    public static void die()
    {
        _instance = null;
    }
    
    public void update(boolean finished, int max, int count, int state)
    {
        this.state = state;
        this.max = max;
        this.count = count;
        this.finished = finished;
    }
    
    public void restore(Context context)
    {
        state = Settings.getProgressState(context);
        max = Settings.getProgressMax(context);
        count = Settings.getProgressCurrent(context);
        finished = Settings.getProgressFinished(context);
    }
    
    public void save(Context context)
    {
        Settings.setProgressCurrent(context, count);
        Settings.setProgressState(context, state);
        Settings.setProgressMax(context, max);
        Settings.setProgressFinished(context, finished);
    }
}
