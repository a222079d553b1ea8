/*
 * Persists the app's sync flags, counters, profile fields and progress-bar state through static
 * accessors over one private SharedPreferences file named by PREFS_FILE. Getters read the file
 * directly and supply a default when a key is absent. Setters go through four protected writers,
 * one per value type; each does nothing on a null context and commits each change synchronously.
 * The int and string writers remove the key on a negative or null value, so the next read returns
 * that getter's default. Sync timeouts are handled apart from the file: they are cached in a
 * static array on first use.
 */
package com.mivilor.client.facetones.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivilor.client.facetones.R;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.Log;

public class Settings {
	/**
	 * Stored by name through toString and read back with valueOf. Renaming a constant makes
	 * previously stored values throw IllegalArgumentException when they are read.
	 */
	public enum SyncFrequency {URGENT, NORMAL};

	private static final String PREF_SYNC_FREQUENCY = "facebook_sync_frequency";
	private static final String PREF_EXPLANATION_SHOWN = "facebook_explanation";
	private static final String PREF_LAST_SYNC_TIME = "facebook_last_sync_time";
	public static final String PREF_AUTOSYNC_CNT = "autosync_cnt";
	public static final String PREFS_FILE = "prefs";
	private static final String PREF_WIZARD_WAS_SHOWN = "wizard_shown";
	
	/**
	 * Positions in the array from getSyncTimeouts; the resource fallback puts the urgent timeout
	 * at 0 and the normal timeout at 1.
	 */
	public static final int INDEX_URGENT_TIMEOUT = 0;
	public static final int INDEX_NORMAL_TIMEOUT = 1;

	private static final String PREF_FACEBOOK_FIRST_INITIALIZATION = "facebook_first_init";
	private static final String PREF_DONT_SHOW_FACEBOOK_CONFIRMATION = "facebook_confirmation";
	private static final String PREF_DONT_SHOW_FACEBOOK_HINT_CONFIRM = "facebook_hint_confirmation";
	private static final String PREF_FACEBBOK_NAME = "facebook_name";
	private static final String PREF_FACEBOOK_BIRTHDAY = "facebook_birthday";
	private static final String PREF_FACEBBOK_ID = "facebook_id";
	private static final String PREF_FACEBOOK_GENDER = "facebook_gender";
	private static final String PREF_POSTED_LIKE = "facebook_posted_like";
	public static final String PREF_FACEBOOK_EXPIRED = "facebook_expired";
	public static final String PREF_MIGRATE_STARTED = "migrate_started";
	public static final String PREF_MIGRATE_FINISHED = "migrate_finished";
	private static final String PREF_INIT_ANALITICS_SENT = "facebook_init_analitics_sent";
	public static final String PREF_FIRST_RUN = "first_run";
	private static final String PREF_FACEBOOK_FIRST_INIT_POPUP_SHOWN = "facebook_init_popup_shown";
	public static final String PREF_IS_REFRESHING = "is_refreshing";
	public static final String PREF_IS_IN_BACKGROUND = "in_background";
    
    public static final String PREF_WAS_UPGRADED = "was_upgraded";

  	/**
  	 * Values for the init-state key; getFacebookInitState falls back to NOT_ACTIVE when nothing is
  	 * stored. getProgressState reuses these constants with INITIALIZED as its default.
  	 */
  	public static final int STATE_FACEBOOK_NOT_ACTIVE = 1;
	public static final int STATE_FACEBOOK_INITIALIZING = 2;
	public static final int STATE_FACEBOOK_INITIALIZED = 3;

	public static void setSyncFrequency(Context context, SyncFrequency data) {
		setSharedPreferencesString(context, PREF_SYNC_FREQUENCY, data.toString());
	}

	public static SyncFrequency getSyncFrequency(Context context) {
		return SyncFrequency.valueOf(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getString(PREF_SYNC_FREQUENCY, SyncFrequency.NORMAL.toString()));
	}
	
	/**
	 * Returns 0 until setLastSyncTime has stored a time.
	 */
	public static long getLastSyncTime(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
			getLong(PREF_LAST_SYNC_TIME, 0);
	}
	
	public static void setLastSyncTime(Context context, long syncTime) {
		setSharedPreferencesLong(context, PREF_LAST_SYNC_TIME, 
	    			syncTime);
	}

	public static boolean isFacebookExplanationShown(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getBoolean(PREF_EXPLANATION_SHOWN, false);
	}

	public static void setFacebookExplanationShown(Context context, boolean shown) {
		setSharedPreferencesBoolean(context, Settings.PREF_EXPLANATION_SHOWN, shown);
	}

	public static boolean isFacebookInitPopupShown(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
		getBoolean(PREF_FACEBOOK_FIRST_INIT_POPUP_SHOWN, false);
	}

	public static void setFacebookInitPopupShown(Context context, boolean shown) {
		setSharedPreferencesBoolean(context, Settings.PREF_FACEBOOK_FIRST_INIT_POPUP_SHOWN, shown);
	}
	
	public static int getFacebookInitState(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getInt(
				PREF_FACEBOOK_FIRST_INITIALIZATION, STATE_FACEBOOK_NOT_ACTIVE);
	}

	// returns incremented count
	public static int autosyncCountIncrement(Context context) {
		// increment counter
		int cnt = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getInt(PREF_AUTOSYNC_CNT, 0);
		// The pre-increment stores and returns the new value, so a stored 2 becomes 3. An absent
		// key counts as 0, so the first call returns 1.
		setSharedPreferencesInt(context, PREF_AUTOSYNC_CNT, ++cnt);
		return cnt;
	}

	public static int autosyncCountGet(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getInt(PREF_AUTOSYNC_CNT, 0);
	}

	public static int autosyncCountDecrement(Context context) {
		// decrement counter
		int cnt = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getInt(PREF_AUTOSYNC_CNT, 0);
		// Decrementing from 0 gives -1, which the int writer treats as a removal. The call returns
		// -1, but the next read of the key returns 0.
		setSharedPreferencesInt(context, PREF_AUTOSYNC_CNT, --cnt);
		return cnt;
	}

	public static String getFacebookName(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getString(PREF_FACEBBOK_NAME, "");
	}

	public static String getFacebookGender(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getString(PREF_FACEBOOK_GENDER, "");
	}

	public static String getFacebookBirthday(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getString(PREF_FACEBOOK_BIRTHDAY, "");
	}

	/**
	 * Returns "-1" when no id has been stored.
	 */
	public static String getFacebookId(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getString(PREF_FACEBBOK_ID, "-1");
	}

	public static boolean getPostedLike(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getBoolean(PREF_POSTED_LIKE, false);
	}

    public static boolean getMigrateStarted(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .getBoolean(PREF_MIGRATE_STARTED, false);
    }

    public static boolean getMigrateFinished(Context context) {
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .getBoolean(PREF_MIGRATE_FINISHED, false);
    }

	/**
	 * The result is inverted: it reports true until setFirstRun stores true under the key, and
	 * false from then on.
	 */
	public static boolean getFirstRun(Context context) {
		return !context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
                .getBoolean(PREF_FIRST_RUN, false);
    }

	public static boolean getIsInBackground(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getBoolean(PREF_IS_IN_BACKGROUND, false);
	}

	public static boolean getFacebookConfirmation(Context context) {
		return context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
				getBoolean(Settings.PREF_DONT_SHOW_FACEBOOK_CONFIRMATION, false);   	
	}
	
	public static boolean getFacebookExpired(Context context) {
		return context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
				getBoolean(Settings.PREF_FACEBOOK_EXPIRED, false);   	
		
	}
	
	public static boolean getInitAnaliticsSent(Context context) {
		boolean result = false;
		// With a null context this returns false without reading anything.
		if(null != context) {
			SharedPreferences prefs = context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE);
			if(null == prefs) {
				setInitAnaliticsSent(context, false);
			}
			result = prefs.getBoolean(Settings.PREF_INIT_ANALITICS_SENT, false);
		}
		return result;
	}
	
	public static boolean getIsRefreshing(Context context) {
		return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).
				getBoolean(PREF_IS_REFRESHING, false);
	}
	
	public static boolean getFacebookHintConfirmation(Context context) {
		return context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
				getBoolean(Settings.PREF_DONT_SHOW_FACEBOOK_HINT_CONFIRM, false);   	
	}
	
	public static boolean getWizardShown(Context context) {
		return context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
				getBoolean(Settings.PREF_WIZARD_WAS_SHOWN, false);   	
	}
	
	public static void setFacebookInitState(Context context, int fb_state) {
		setSharedPreferencesInt(context, Settings.PREF_FACEBOOK_FIRST_INITIALIZATION, fb_state);
	}

	public static void setFacebookConfirmation(Context context, boolean confirmed) {
		setSharedPreferencesBoolean(context, Settings.PREF_DONT_SHOW_FACEBOOK_CONFIRMATION, 
				confirmed);
	}
	
	public static void setFacebookHintConfirmation(Context context, boolean confirmed) {
		setSharedPreferencesBoolean(context, Settings.PREF_DONT_SHOW_FACEBOOK_HINT_CONFIRM, 
				confirmed);
	}

	public static void setMigrateStarted(Context context, boolean started) {
        setSharedPreferencesBoolean(context, Settings.PREF_MIGRATE_STARTED, started);
	}

    public static void setMigrateFinished(Context context, boolean finished) {
        setSharedPreferencesBoolean(context, Settings.PREF_MIGRATE_FINISHED, finished);
    }

	public static void setFirstRun(Context context) {
        setSharedPreferencesBoolean(context, PREF_FIRST_RUN, true);
    }

	public static void setIsInBackground(Context context, boolean inBackground) {
		setSharedPreferencesBoolean(context, PREF_IS_IN_BACKGROUND, inBackground);
	}

	public static void setFacebookName(Context context, String facebookName) {
		setSharedPreferencesString(context, Settings.PREF_FACEBBOK_NAME, 
				facebookName);
	}
	
	public static void setFacebookGender(Context context, String gender) {
		setSharedPreferencesString(context, Settings.PREF_FACEBOOK_GENDER, 
		        gender);
	}

	public static void setFacebookBirthday(Context context, String birthday) {
		setSharedPreferencesString(context, Settings.PREF_FACEBOOK_BIRTHDAY, 
		        birthday);
	}

	public static void setFacebookId(Context context, String facebookId) {
		setSharedPreferencesString(context, Settings.PREF_FACEBBOK_ID, facebookId);
	}

	public static void setPostedLike(Context context, boolean like) {
		setSharedPreferencesBoolean(context, Settings.PREF_POSTED_LIKE, like);
	}

	
	public static void setFacebookExpired(Context context, boolean expired) {
		setSharedPreferencesBoolean(context, Settings.PREF_FACEBOOK_EXPIRED, expired);
	}
	
	public static void setInitAnaliticsSent(Context context, boolean sent) {
		setSharedPreferencesBoolean(context, Settings.PREF_INIT_ANALITICS_SENT, 
		        sent);
	}
	
	public static void setIsRefreshing(Context context, boolean refreshing) {
		setSharedPreferencesBoolean(context, PREF_IS_REFRESHING, refreshing);
	}
	
	public static void setWizardShown(Context context) {
		setSharedPreferencesBoolean(context, Settings.PREF_WIZARD_WAS_SHOWN, true);
	}
	
	/**
	 * Process-wide cache filled by the first getSyncTimeouts call; it is never cleared here.
	 */
	private static long[] syncTimeouts = null;
	
	/**
	 * Takes Configurator's array first and parses the two string resources only if that is null.
	 * Once set, the cache is returned on every later call without consulting Configurator again,
	 * and context is used only on the fallback path. parseLong throws NumberFormatException if a
	 * resource is not a number. Callers get the cached array itself, so writing into it changes
	 * what later calls return.
	 */
	public static long[] getSyncTimeouts(Context context) {
		if(null == syncTimeouts) {
			syncTimeouts = Configurator.getSyncTimeouts();
		}
		if(null == syncTimeouts) {
			syncTimeouts = new long[]{
				Long.parseLong(context.getString(R.string.sync_urgent_timeout)),
				Long.parseLong(context.getString(R.string.sync_normal_timeout))
			};
		}
		return syncTimeouts;
	}

	public static final int SYNC_FRIENDS_NOTIFICATION = 1;

    protected static void setSharedPreferencesInt(Context context, String key, int data) {
        if( context != null ) {
                SharedPreferences prefsObj = null;
                prefsObj = context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE);
                if(null != prefsObj) {
                        SharedPreferences.Editor edit = prefsObj.edit();
                        // A negative value deletes the key instead of storing it, so the getter
                        // then returns its default. For example, setProgressMax(ctx, -1) followed
                        // by getProgressMax returns 0.
                        if(data < 0) {
                            edit.remove(key);
                        }
                        else {
                            edit.putInt(key, data);
                        }
                        // commit writes to storage synchronously and blocks the calling thread
                        // until it finishes.
                        edit.commit();
                }
        }
}

    protected static void setSharedPreferencesString(Context context, String key, String data) {
        if (context != null) {
            SharedPreferences prefsObj = null;
            prefsObj = context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE);
            if (null != prefsObj) {
                SharedPreferences.Editor edit = prefsObj.edit();
                // A null value deletes the key, so a getter with a default of "" returns ""
                // afterwards.
                if(null == data) {
                    edit.remove(key);
                }
                else {
                    edit.putString(key, data);
                }
                edit.commit();
            }
        }
    }
    
    /**
     * Booleans and longs have no removal path; every value is stored as given.
     */
    protected static void setSharedPreferencesBoolean(Context context, String key, boolean data) {
        if (context != null) {
            SharedPreferences prefsObj = null;
            prefsObj = context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE);
            if (null != prefsObj) {
                SharedPreferences.Editor edit = prefsObj.edit();
                edit.putBoolean(key, data);
                edit.commit();
            }
        }
    }

    protected static void setSharedPreferencesLong(Context context, String key, long data) {
        if (context != null) {
            SharedPreferences prefsObj = null;
            prefsObj = context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE);
            if (null != prefsObj) {
                SharedPreferences.Editor edit = prefsObj.edit();
                edit.putLong(key, data);
                edit.commit();
            }
        }
    }

    /**
     * Read-and-clear: returns true once for each time the upgrade flag is set, and resets it to
     * false so later calls return false until it is set again.
     */
    public static boolean wasPackageReplaced(Context context) {
        boolean result = false;
        boolean wasUpgraded = context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
                getBoolean(Settings.PREF_WAS_UPGRADED, false);
        if(wasUpgraded) {
            Log.log("DEBUG", "---upgrade PREF_WAS_UPGRADED is true");
            setSharedPreferencesBoolean(context, Settings.PREF_WAS_UPGRADED, false);
            result = true;
        }
        return result;
    }
    
    // progress bar
    private static final String PREF_PROGRESS_FINISHED = "progress_finished";
    private static final String PREF_PROGRESS_MAX = "progress_max";
    private static final String PREF_PROGRESS_CURRENT = "progress_current";
    private static final String PREF_PROGRESS_STATE = "progress_state";
    
    /**
     * Defaults to true, so with no progress ever recorded the progress counts as finished.
     */
    public static boolean getProgressFinished(Context context) {
        return context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
                getBoolean(Settings.PREF_PROGRESS_FINISHED, true);
    }
    
    public static void setProgressFinished(Context context, boolean finished) {
        setSharedPreferencesBoolean(context, Settings.PREF_PROGRESS_FINISHED, finished);
    }

    /**
     * Max and current both default to 0 when unset or after a negative value removes them.
     */
    public static int getProgressMax(Context context) {
        return context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
                getInt(Settings.PREF_PROGRESS_MAX, 0);
    }
    
    public static void setProgressMax(Context context, int max) {
        setSharedPreferencesInt(context, Settings.PREF_PROGRESS_MAX, max);
    }
    
    public static int getProgressCurrent(Context context) {
        return context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
                getInt(Settings.PREF_PROGRESS_CURRENT, 0);
    }
    
    public static void setProgressCurrent(Context context, int current) {
        setSharedPreferencesInt(context, Settings.PREF_PROGRESS_CURRENT, current);
    }
    
    /**
     * Defaults to STATE_FACEBOOK_INITIALIZED, so an unset or removed state reads as initialized.
     */
    public static int getProgressState(Context context) {
        return context.getSharedPreferences(Settings.PREFS_FILE, Context.MODE_PRIVATE).
                getInt(Settings.PREF_PROGRESS_STATE, 
                                STATE_FACEBOOK_INITIALIZED);
    }
    
    /**
     * Passing a negative state removes the key, so the next read returns the default
     * STATE_FACEBOOK_INITIALIZED.
     */
    public static void setProgressState(Context context, int current) {
        setSharedPreferencesInt(context, Settings.PREF_PROGRESS_STATE, current);
    }
}
