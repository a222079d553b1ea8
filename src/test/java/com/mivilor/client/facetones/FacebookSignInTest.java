/*
 * Signs in to Facebook from MatcherActivity against FacebookServers and checks the kept session,
 * the like posted to the feed and the dialogs shown. setUp clears the statics with
 * FacebookRun.newProcess and adds one contact; each test starts its own servers, and tearDown
 * passes them to FacebookRun.stop, which also waits for the app's sync threads.
 */
package com.mivilor.client.facetones;

import static com.mivilor.client.facetones.FacebookRun.app;
import static com.mivilor.client.facetones.FacebookRun.await;
import static com.mivilor.client.facetones.FacebookRun.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.TextView;

import com.mivilor.client.facetones.model.Settings;
import com.mivilor.host.ContactsStore;
import com.mivilor.host.FacebookServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** Signing in to Facebook from the main screen, with the servers' stand-in on its sample graph. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookSignInTest {

    private FacebookServers servers;
    /**
     * The tests read access_token here to see whether a session was kept or cleared.
     */
    private final SharedPreferences session = app().getSharedPreferences("facebook-session", 0);

    @Before
    public void setUp() throws Exception {
        FacebookRun.newProcess();
        ContactsStore.install();
        ContactsStore.addContact("lookup-alice", 1, "Alice Brown", "+1 555 0101");
        Settings.setFacebookExplanationShown(app(), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        FacebookRun.stop(servers);
    }

    @Test
    public void signInKeepsTheSessionPostsTheLikeOnceAndSyncs() throws Exception {
        servers = FacebookServers.start();
        Robolectric.buildActivity(MatcherActivity.class).setup();
        // Sign-in and sync run off the main thread; await pumps the looper and runs any
        // FacetonesSyncService the app starts until the result dialog is up.
        await("the sync's result", () -> FacebookRun.resultDialog() != null);
        Dialog result = FacebookRun.resultDialog();
        String text = ((TextView) result.findViewById(R.id.dialog_refresh_text)).getText().toString();
        assertTrue(text, text.contains(app().getString(R.string.found_new_matches, "1")));
        // The like goes to user 100000's feed, exactly once.
        JSONArray feed = servers.feed("100000");
        assertEquals(1, feed.length());
        assertEquals(app().getString(R.string.facebook_like_message), feed.getJSONObject(0).getString("message"));

        // The next start finds the session kept and asks for no sign-in; the like is not posted again.
        result.dismiss();
        // newProcess clears the statics but keeps preferences and files, so this start behaves
        // like a restart.
        FacebookRun.newProcess();
        // Requests before this point are skipped, so only the second start's requests are checked
        // for an authorize call.
        int asked = servers.requests().size();
        Robolectric.buildActivity(MatcherActivity.class).setup();
        // This start restores the friends kept, with no result dialog: it ends when its spinner goes.
        await("the restore", () -> !ShadowDialog.getLatestDialog().isShowing() && !FacetonesSyncService.isRunning());
        assertEquals(1, servers.feed("100000").length());
        for (String r : servers.requests().subList(asked, servers.requests().size())) {
            assertFalse(r, r.contains("/oauth/authorize"));
        }
    }

    @Test
    public void aRefusedSignInShowsTheCloseMessageAndAFacebookErrorItsDialog() throws Exception {
        JSONObject graph = FacebookServers.sample();
        // A deny answer makes the login refuse; the expired stored session forces the app to ask
        // for one.
        graph.getJSONObject("login").put("answer", "deny");
        servers = FacebookServers.start(graph);
        FacebookRun.storeSession("AAAexpired");
        Robolectric.buildActivity(MatcherActivity.class).setup();
        await("the close message", () -> app().getString(R.string.close_message).equals(dialogText()));
        // The refused sign-in also clears the stored token.
        assertNull(session.getString("access_token", null));

        // With an empty apps list the app id is rejected, and the error text the app gets is what
        // its dialog must show.
        graph.put("apps", new JSONArray());
        servers = FacebookServers.start(graph);
        FacebookRun.newProcess();
        Robolectric.buildActivity(MatcherActivity.class).setup();
        await("the error", () -> "Invalid application ID: 123456789012345".equals(dialogText()));
    }
}
