package com.mivilor.client.facetones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.facebook.android.Facebook;
import com.mivilor.client.facetones.facebook.AsyncRunner;
import com.mivilor.client.facetones.facebook.SessionStore;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the Facebook tests share: a clean process, the screen's dialogs, waiting for threads. */
public final class FacebookRun {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app keeps its state in statics, which outlive a test inside Robolectric's sandbox. */
    public static void newProcess() throws Exception {
        set(SocialNetworkProvider.class, "_instance", null);
        set(SocialNetworkProvider.class, "snFriends", null);
        set(SocialNetworkProvider.class, "oldsnFriends", null);
        set(AsyncRunner.class, "errorOnFriendId", null);
        set(FacetonesSyncService.class, "running", false);
        set(FacetonesSyncService.class, "snHandler", null);
        set(FacetonesSyncService.class, "_mode", -1);
        set(FacetonesSyncService.class, "_state", -1);
        set(FacetonesSyncService.class, "_process", -1);
        SuggestionsHelper.instance = null;
        MatchesDbAdapter.instance = null;
        AssignmentsDbAdapter.instance = null;
        SuggestionsDbAdapter.instance = null;
        SyncedFriendDb.instance = null;
        RealFriendDb.instance = null;
        MatcherActivity.activityInstance = null;
        FacetonesProgressState.die();
        before.addAll(Thread.getAllStackTraces().keySet());
    }

    /** The threads there were before the test. */
    private static final java.util.Set<Thread> before = new java.util.HashSet<Thread>();

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static void storeSession(String token) {
        Facebook fb = new Facebook(app().getString(R.string.facebook_application_id));
        fb.setAccessToken(token);
        SessionStore.save(fb, app());
    }

    /** The text of the dialog the app shows last, or null. */
    public static String dialogText() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.View text = d == null || !d.isShowing() ? null : d.findViewById(R.id.custom_dialog_text);
        return text == null ? null : ((android.widget.TextView) text).getText().toString();
    }

    /** The sync's result dialog when it is up, or null. */
    public static android.app.Dialog resultDialog() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.dialog_refresh_text) != null ? d : null;
    }

    /**
     * Stops the servers and waits for the app's sync threads ("Thread-n") to end, so none of them
     * writes into the next test.
     */
    public static void stop(com.mivilor.host.FacebookServers servers) throws Exception {
        servers.stop();
        long end = System.currentTimeMillis() + 30000;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && !before.contains(t)) {
                t.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
    }

    /** Runs the main looper and the sync services the app starts until the condition holds. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; dialog " + dialogText());
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedService();
            if (started != null && started.getComponent().getClassName().equals(FacetonesSyncService.class.getName())) {
                Robolectric.buildService(FacetonesSyncService.class, started).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
