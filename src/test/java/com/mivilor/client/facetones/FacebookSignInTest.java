package com.mivilor.client.facetones;

import static com.mivilor.client.facetones.FacebookRun.app;
import static com.mivilor.client.facetones.FacebookRun.await;
import static com.mivilor.client.facetones.FacebookRun.called;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import com.mivilor.client.facetones.facebook.FacebookHandler;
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

@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    private FacebookServers servers;
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        FacebookRun.newProcess();
        ContactsStore.install();
        screen = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        FacebookRun.stop(servers);
    }

    @Test
    public void signInKeepsTheSessionAndPostsTheLikeOnce() throws Exception {
        servers = FacebookServers.start();
        FacebookHandler handler = FacebookRun.handler(screen);
        assertTrue(handler.authorize());
        await("sign-in", () -> called("onLoginSuccess"));
        JSONArray feed = servers.feed("100000");
        assertEquals(1, feed.length());
        assertEquals(app().getString(R.string.facebook_like_message), feed.getJSONObject(0).getString("message"));

        // The next start finds the session kept and asks for no sign-in; the like is not posted again.
        FacebookRun.newProcess();
        handler = FacebookRun.handler(screen);
        assertTrue(handler.isSessionValid());
        assertTrue(!handler.authorize());
        handler.onLoginSuccess();
        assertEquals(1, servers.feed("100000").length());
    }

    @Test
    public void aRefusedSignInClosesAndAFacebookErrorIsShown() throws Exception {
        JSONObject graph = FacebookServers.sample();
        graph.getJSONObject("login").put("answer", "deny");
        servers = FacebookServers.start(graph);
        FacebookRun.storeSession("AAAexpired");
        FacebookRun.handler(screen).authorize();
        await("cancel", () -> called("onCancelError"));
        assertNull(app().getSharedPreferences("facebook-session", 0).getString("access_token", null));

        graph.put("apps", new JSONArray());
        servers = FacebookServers.start(graph);
        FacebookRun.newProcess();
        FacebookRun.handler(screen).authorize();
        await("error", () -> called("onErrorMessage[Invalid application ID"));
    }
}
