/*
 * Runs the friends' sync against FacebookServers on its sample graph and checks what the app
 * keeps: friend folders with info.txt and photos, matches and suggestions, the session, and the
 * dialogs and notifications it shows. Each test starts from four contacts and a stored session;
 * most open MatcherActivity, whose start syncs, and wait with FacebookRun.await until the result
 * dialog is up and FacetonesSyncService no longer runs. rowQueries reads the server's request log
 * to list the friend ids each FQL batch asked for, which is how the resume tests see where a
 * cut-off sync picks up again.
 */
package com.mivilor.client.facetones;

import static com.mivilor.client.facetones.FacebookRun.app;
import static com.mivilor.client.facetones.FacebookRun.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.TextView;
import android.app.Dialog;

import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.model.FacebookContactData;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.client.facetones.util.Utils;
import com.mivilor.host.ContactsStore;
import com.mivilor.host.FacebookServers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
import org.robolectric.shadows.ShadowPowerManager;

/** Friends' sync with the Facebook servers' stand-in on its sample graph (stubs/host/graph.json). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookSyncTest {

    private FacebookServers servers;
    private final SharedPreferences session = app().getSharedPreferences("facebook-session", 0);

    @Before
    public void setUp() throws Exception {
        FacebookRun.newProcess();
        ContactsStore.install();
        ContactsStore.addContact("lookup-alice", 1, "Alice Brown", "+1 555 0101");
        ContactsStore.addContact("lookup-karen", 2, "Karen Harris", "+1 555 0102");
        ContactsStore.addContact("lookup-henri", 3, "Henri Thomas", "+1 555 0103");
        ContactsStore.addContact("lookup-jack", 4, "Jack Black", "+1 555 0104");
        FacebookRun.storeSession("AAA100000stored");
        Settings.setFacebookExplanationShown(app(), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        servers = FacebookServers.start();
    }

    @After
    public void tearDown() throws Exception {
        FacebookRun.stop(servers);
    }

    /**
     * Same path the app writes to: the cache dir string followed by the friend id.
     */
    private static File dir(String id) {
        return new File(SocialNetworkProvider.getCollectionCasheVideoDir() + id);
    }

    /** The album photos kept for a friend. */
    private static int pictures(String id) {
        // Profile pictures start with Profile_ and are left out; a missing folder lists null and
        // counts 0.
        String[] names = dir(id).list((d, name) -> name.endsWith(".jpg") && !name.startsWith("Profile_"));
        return names == null ? 0 : names.length;
    }

    private static String info(String id) throws Exception {
        BufferedReader r = new BufferedReader(new FileReader(new File(dir(id), "info.txt")));
        String line = r.readLine();
        r.close();
        return line;
    }

    /** The id lists of the friends' rows asked for over FQL. */
    private List<String> rowQueries() {
        List<String> lists = new ArrayList<String>();
        for (String r : servers.requests()) {
            if (r.contains("fql.query") && r.contains("FROM user WHERE uid IN ")) {
                // Keeps just the parenthesised id list, e.g. a request ending in uid IN
                // (100011,100012) gives (100011,100012).
                lists.add(r.replaceAll(".*uid IN (\\([0-9,]*\\)).*", "$1"));
            }
        }
        return lists;
    }

    /** Opens the main screen, whose start syncs, until the sync's result dialog is up. */
    private void manualSync() throws Exception {
        Robolectric.buildActivity(MatcherActivity.class).setup();
        awaitResult();
    }

    /** Brings the network back and refreshes on the screen: the id lists the resumed sync asks for. */
    private String resumedQueries(MatcherActivity main) throws Exception {
        servers.networkUp();
        // Counted before the refresh so only the lists the resumed sync asks for are returned.
        int asked = rowQueries().size();
        shadowOf(main).clickMenuItem(R.id.refresh);
        awaitResult();
        return rowQueries().subList(asked, rowQueries().size()).toString();
    }

    private static void awaitResult() throws Exception {
        // The dialog must be up and the service stopped, so no sync thread is still writing when
        // the test reads files.
        await("the sync's result", () -> FacebookRun.resultDialog() != null && !FacetonesSyncService.isRunning());
    }

    @Test
    public void manualSyncStoresFriendsAndTheirPicturesAndMatchesThem() throws Exception {
        manualSync();
        String text = ((TextView) FacebookRun.resultDialog().findViewById(R.id.dialog_refresh_text)).getText().toString();
        assertTrue(text, text.contains(app().getString(R.string.found_new_matches, "3")));
        await("album photos", () -> pictures("100001") == 3 && pictures("100011") == 3 && pictures("100008") == 3);

        // The first list holds ten ids, 100001 to 100010, and the remaining two follow in a second
        // request.
        assertEquals("[(100001,100002,100003,100004,100005,100006,100007,100008,100009,100010), (100011,100012)]",
                rowQueries().toString());
        assertEquals("Karen;Harris;Lynn;;", info("100011"));
        // The profile picture is saved 24 pixels wide, and this friend keeps no album photos.
        assertEquals(24, BitmapFactory.decodeFile(new File(dir("100002"), "Profile_100002_1_q.jpg").getPath()).getWidth());
        assertEquals(0, pictures("100002"));
        // Alice and Karen by name, Henri as the sound of Henry; Jack Black is only a suggestion.
        assertEquals("100001", FacebookContactHandler.getBindData(app(), "lookup-alice").getSocialNetworkId());
        assertEquals("100011", FacebookContactHandler.getBindData(app(), "lookup-karen").getSocialNetworkId());
        assertEquals("100008", FacebookContactHandler.getBindData(app(), "lookup-henri").getSocialNetworkId());
        // Jack has no bind data; he appears only as a suggestion for friend 100010.
        assertNull(FacebookContactHandler.getBindData(app(), "lookup-jack"));
        assertEquals("100010", SocialNetworkProvider.getSuggestionsFromDb(app(), "lookup-jack").get(0).getSocialNetworkId());
    }

    @Test
    public void aPhotoIsSavedWithinTheSizeAskedAndAPageThatIsNoPhotoIsNot() throws Exception {
        File photo = new File(app().getFilesDir(), "100001_1_n.jpg");
        // With the limits 32 and 24 the saved photo comes out 24 pixels wide.
        assertTrue(Utils.downloadPicture(photo, FacebookServers.GRAPH + "photos/100001_1_n.jpg", 32, 24));
        assertEquals(24, BitmapFactory.decodeFile(photo.getPath()).getWidth());
        File page = new File(app().getFilesDir(), "me.jpg");
        // A graph page fetched under a .jpg name is no picture: downloadPicture returns false and
        // leaves no file.
        assertFalse(Utils.downloadPicture(page, FacebookServers.GRAPH + "me?access_token=AAA100000stored", 32, 24));
        assertFalse(page.exists());
    }

    @Test
    public void theAlarmSetAfterASyncSyncsAgainWithoutTheScreen() throws Exception {
        manualSync();
        FacebookRun.resultDialog().dismiss();
        JSONObject graph = FacebookServers.sample();
        // The changed first name is what the alarm's sync must carry into 100011's info.txt.
        graph.getJSONArray("users").getJSONObject(11).put("first_name", "Kate");
        servers = FacebookServers.start(graph);

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Sends the PendingIntent of the alarm the sync scheduled, as AlarmManager would when it
        // fires.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // autosyncCountGet reaching 1 marks the automatic sync; unlike a manual one it shows no
        // result dialog.
        await("the automatic sync", () -> Settings.autosyncCountGet(app()) == 1 && !FacetonesSyncService.isRunning());
        assertEquals("Kate;Harris;Lynn;;", info("100011"));
        assertNull(FacebookRun.resultDialog());
    }

    @Test
    public void anExpiredSessionIsClearedAndNotifiedOrFetchedAgain() throws Exception {
        FacebookRun.storeSession("AAAexpired");
        // A broadcast to AlarmReceiver starts an automatic sync, as the alarm would.
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        await("the notification", () -> shadowOf(nm).size() == 1 && !FacetonesSyncService.isRunning());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app().getString(R.string.fb_error_title), n.tickerText.toString());
        assertNull(session.getString("access_token", null));
        assertTrue(Settings.getFacebookExpired(app()));

        // Opening the app signs in again.
        nm.cancelAll();
        FacebookRun.newProcess();
        MatcherActivity main = Robolectric.buildActivity(MatcherActivity.class).setup().get();
        await("the sign-in", () -> session.getString("access_token", null) != null && !Settings.getFacebookExpired(app()));
        awaitResult();
        FacebookRun.resultDialog().dismiss();

        // The session ends on Facebook while the app is open: Refresh fetches again, which signs
        // in, with no error shown.
        String token = session.getString("access_token", null);
        JSONObject graph = FacebookServers.sample();
        // An empty sessions list makes the server treat the current token as ended.
        graph.put("sessions", new JSONArray());
        servers = FacebookServers.start(graph);
        shadowOf(main).clickMenuItem(R.id.refresh);
        // The default equals the old token, so a cleared token does not end the wait; only a
        // different stored token does.
        await("the new sign-in", () -> !token.equals(session.getString("access_token", token)));
        // No dialog shown during the test may carry the raw ID_MISSING text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) d.findViewById(R.id.custom_dialog_text);
            assertFalse(text != null && text.getText().toString().equals("ID_MISSING"));
        }
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aSyncCutOffByTheNetworkResumesFromTheFailedFriends() throws Exception {
        // The network goes down at the third fql.query request, which cuts the sync before friend
        // 100011's folder is written.
        servers.networkDownAt("fql.query", 3);
        MatcherActivity main = Robolectric.buildActivity(MatcherActivity.class).setup().get();
        await("the network error", () -> app().getString(R.string.network_unavailable).equals(FacebookRun.dialogText())
                && !FacetonesSyncService.isRunning());
        assertFalse(dir("100011").exists());

        ShadowDialog.getLatestDialog().dismiss();
        // The refresh asks only for the batch that failed.
        assertEquals("[(100011,100012)]", resumedQueries(main));
        assertEquals("Karen;Harris;Lynn;;", info("100011"));
    }

    @Test
    public void anAutomaticSyncCutOffResumesWithTheNewFriendItLeftOut() throws Exception {
        MatcherActivity main = Robolectric.buildActivity(MatcherActivity.class).setup().get();
        awaitResult();
        FacebookRun.resultDialog().dismiss();
        // Nora is a new friend, the first of the second batch; the automatic sync leaves her out.
        JSONObject graph = FacebookServers.sample();
        JSONArray friends = graph.getJSONArray("users").getJSONObject(0).getJSONArray("friends");
        JSONArray withNora = new JSONArray();
        for (int i = 0; i < friends.length(); i++) {
            // Inserted before index 10, so 100013 becomes the eleventh id, the first of the second
            // batch.
            if (i == 10) {
                withNora.put("100013");
            }
            withNora.put(friends.get(i));
        }
        graph.getJSONArray("users").getJSONObject(0).put("friends", withNora);
        servers = FacebookServers.start(graph);
        servers.networkDownAt("fql.query", 3);
        app().sendBroadcast(new Intent(app(), AlarmReceiver.class));
        // More than one row query means the automatic sync reached the batch the network cuts off.
        await("the cut-off automatic sync", () -> rowQueries().size() > 1 && !FacetonesSyncService.isRunning());
        // Nora and Leo, who has no picture and so no folder, count as new and are left out.
        assertEquals("(100011)", rowQueries().get(1));

        // The resumed sync asks for Nora first, then the two friends of the cut-off batch.
        assertEquals("[(100013,100011,100012)]", resumedQueries(main));
        assertEquals("Nora;Quinn;;;", info("100013"));
    }

    @Test
    public void picturesLoadedDuringASyncLeaveItRunningToItsResult() throws Exception {
        SocialNetworkProvider handler = SocialNetworkProvider.getInstance(FacebookHandler.class, app());
        // Holding the handler's lock stalls the sync where it hands over friends, so the picture
        // load below runs while the sync is still unfinished.
        synchronized (handler) { // the sync waits here to hand over the friends it loads
            Robolectric.buildActivity(MatcherActivity.class).setup();
            await("the friend list", () -> servers.requests().toString().contains("uid2 FROM friend"));
            // What the main screen does when the user picks a friend for a contact.
            FacetonesSyncService.loadFriendProfilePictures(app(), null,
                    FacebookContactData.createSocialNetworkData("100001", "Alice", "Brown", ""));
            await("Alice's photos", () -> pictures("100001") == 3);
            // The picture load neither ends the sync nor releases its wake lock.
            assertTrue(FacetonesSyncService.isRunning());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        }
        // With the lock released the sync goes on to its result.
        awaitResult();
    }

    @Test
    public void anUndecodableProfilePictureIsLookedForInTheAlbumsOnce() throws Exception {
        JSONObject graph = FacebookServers.sample();
        JSONArray albums = graph.getJSONArray("users").getJSONObject(1).getJSONArray("albums");
        for (int a = 0; a < albums.length(); a++) {
            JSONArray photos = albums.getJSONObject(a).getJSONArray("photos");
            for (int i = 0; i < photos.length(); i++) {
                // Every photo in the albums of users entry 1 is marked undecodable.
                photos.getJSONObject(i).put("undecodable", true);
            }
        }
        servers = FacebookServers.start(graph);
        // Threads alive before the sync, so only the sync's new Thread-n threads are awaited.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        manualSync();
        await("the picture threads' end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("Thread-") && !before.contains(t)));
        // The sync's fallback to the albums, the matched friend's pictures and their fallback.
        assertEquals(3, servers.requests().stream().filter(r -> r.contains("/fql?") && r.contains("owner='100001'")).count());
        assertEquals(0, pictures("100001"));
    }

    @Test
    public void aCallWithAFriendNeverSyncedLoadsTenPhotos() throws Exception {
        manualSync();
        await("album photos", () -> pictures("100001") == 3);
        // The 3 album photos from the sync do not mark the friend synced.
        assertFalse(SyncedFriendDb.getInstance(app()).isSynched("100001"));

        // What the call handler does after a call with a matched friend not yet synced.
        com.mivilor.client.facetones.facebook.FacebookHandler.refreshFriendsPictures(app(), "+1 555 0101");
        // Ten photos are kept, and only then is the friend marked synced.
        await("the photos", () -> pictures("100001") == 10 && SyncedFriendDb.getInstance(app()).isSynched("100001"));
        assertTrue(RealFriendDb.getInstance(app()).isRealFriend("100001"));
    }
}
