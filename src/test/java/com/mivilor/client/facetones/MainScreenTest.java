/*
 * Drives the main contacts screen and the screens it opens under Robolectric, from seeding the
 * fake phone contacts store to checking the matches stored through FacebookContactHandler. Each
 * test starts local Facebook servers, launches MatcherActivity, and clicks through the dialogs and
 * activities the screen opens. setUp and tearDown both reset the static stores, so every test
 * opens fresh databases. laterStart primes settings and a stored session so a start skips the
 * intro and runs a sync, and syncResult must close that sync's result dialog before the test goes
 * on. The helpers dialog and shown wait for a given dialog to be visible, and tap clicks list rows
 * by adapter position.
 */
package com.mivilor.client.facetones;

import static com.mivilor.client.facetones.FacebookRun.app;
import static com.mivilor.client.facetones.FacebookRun.await;
import static com.mivilor.client.facetones.ScreensTest.click;
import static com.mivilor.client.facetones.ScreensTest.idle;
import static com.mivilor.client.facetones.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.model.FacebookContactData;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.host.ContactsStore;
import com.mivilor.host.FacebookServers;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen and what opens from it, with the phone's contacts and Facebook's servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Kept in a field so tearDown stops the same instance that setUp started.
     */
    private FacebookServers servers;

    @Before
    public void setUp() throws Exception {
        // Stores are reset before the contacts store is installed, so no adapter keeps a context
        // from an earlier test; storage is marked mounted because crash() and the screen write
        // under external storage.
        MatchingJobsTest.resetStores();
        ContactsStore.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        servers = FacebookServers.start();
    }

    @After
    public void tearDown() throws Exception {
        // Servers stop before the stores reset, so the next setUp starts from closed databases as
        // well.
        servers.stop();
        MatchingJobsTest.resetStores();
    }

    /**
     * The condition counts a dialog only when it is showing and its view with the given id is
     * shown; callers here pass () -> true as the extra condition.
     */
    private static Dialog dialog(Callable<Boolean> also, int viewId) throws Exception {
        await("dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // isShown also needs every ancestor visible, so a dialog that holds the view but hides
            // it does not count.
            return d != null && d.isShowing() && d.findViewById(viewId) != null && d.findViewById(viewId).isShown() && also.call();
        });
        return ShadowDialog.getLatestDialog();
    }

    /** A start after the first one: signed in and shown the introduction. */
    private static ActivityController<MatcherActivity> laterStart() {
        // Together with the stored session, these settings make the start open the main list; the
        // intro test builds the activity without them and gets IntroDialog instead.
        Settings.setFirstRun(app());
        Settings.setFacebookExplanationShown(app(), true);
        FacebookRun.storeSession("AAA100000stored");
        // setup() takes the activity to resumed, and the controller is returned so callers can
        // pause, resume or destroy it later.
        return Robolectric.buildActivity(MatcherActivity.class).setup();
    }

    /** Waits for the sync the start runs and closes its result dialog. */
    private static void syncResult() throws Exception {
        Dialog result = dialog(() -> true, R.id.dialog_refresh_text);
        // The result dialog shows one of two close buttons: the bottom one when it is visible,
        // otherwise the top one.
        View close = result.findViewById(R.id.dialog_refresh_buttonbtn);
        (close.getVisibility() == View.VISIBLE ? close : result.findViewById(R.id.dialog_refresh_topbtn)).performClick();
        // Lets the click's effects settle before the caller asserts.
        idle();
    }

    private static SocialNetworkData match(String lookupKey) {
        // Returns the stored match for a contact lookup key, or null once it is unmatched, as the
        // later asserts rely on.
        return FacebookContactHandler.getBindData(app(), lookupKey);
    }

    private static void tap(AdapterView<?> view, int position) {
        // getChildAt counts from the first visible row, so a row at adapter position 5 with rows
        // shown from 3 is child 2; the position is passed as both position and id.
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
        idle();
    }

    @Test
    public void contactsShowTheirFriendsAndAreMatchedFromTheGallery() throws Exception {
        ContactsStore.addContact("lk-alice", 1, "Alice Brown", "+1 555 0101");
        ContactsStore.addContact("lk-henri", 2, "Henri Thomson", "+1 555 0102");
        ContactsStore.addContact("lk-zed", 3, "Zed Quark", "+1 555 0103");
        // This contact has no phone number, so of the four contacts only three are listed.
        ContactsStore.addContact("lk-nonum", 4, "No Number");
        MatcherActivity screen = laterStart().get();
        syncResult();

        ListView contacts = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(3, contacts.getCount());
        // Rows are told apart by comparing their bitmaps with the placeholder: the first row has a
        // fetched picture, the third still shows the placeholder.
        Bitmap unknown = ((BitmapDrawable) screen.getResources().getDrawable(R.drawable.picture_unknown)).getBitmap();
        Bitmap alice = ((BitmapDrawable) ((ImageView) contacts.getChildAt(0).findViewById(R.id.contact_facebook_img)).getDrawable()).getBitmap();
        Bitmap zed = ((BitmapDrawable) ((ImageView) contacts.getChildAt(2).findViewById(R.id.contact_facebook_img)).getDrawable()).getBitmap();
        assertFalse(alice.sameAs(unknown));
        assertTrue(zed.sameAs(unknown));

        // Henri has a suggestion: it comes first, "show all" last; show all lists every friend.
        tap(contacts, 1);
        AdapterView<?> gallery = (AdapterView<?>) screen.findViewById(R.id.collection);
        EditText search = (EditText) screen.findViewById(R.id.search_txt);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.facebook_list).getVisibility());
        // The contact has a suggestion, so the suggested friend's id is first in the gallery.
        assertEquals("100008", ((SocialNetworkData) gallery.getItemAtPosition(0)).getSocialNetworkId());
        int last = gallery.getCount() - 1;
        // The show-all entry is a SocialNetworkData whose first name holds the show_all text.
        assertEquals(screen.getString(R.string.show_all), ((SocialNetworkData) gallery.getItemAtPosition(last)).getFirstName());
        // The search box stays hidden while only suggestions are shown.
        assertEquals(View.GONE, search.getVisibility());
        tap(gallery, last);
        // The row only opens the list: no pictures are fetched for it.
        for (int i = 0; i < 500 && screen.isFinishDownloadingPhotos; i++) {
            Thread.sleep(10);
            idle();
        }
        assertNull(shadowOf(app()).peekNextStartedService());
        // After show all, all 12 friends are listed and the search box appears.
        await("all friends", () -> gallery.getCount() == 12 && search.getVisibility() == View.VISIBLE);
        // A sync reloads the friends meanwhile: the search still filters the list shown.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        syncResult();
        search.setText("Leo");
        // Typing "Leo" leaves a single friend, and tapping it stores that friend as the contact's
        // match.
        await("filter", () -> gallery.getCount() == 1);
        idle();
        tap(gallery, 0);
        // The match is stored off the main thread, hence the wait.
        await("match", () -> match("lk-henri") != null);
        assertEquals("100012", match("lk-henri").getSocialNetworkId());
        assertEquals(View.GONE, screen.findViewById(R.id.facebook_list).getVisibility());

        // A matched contact offers Change, Unmatch and Preview.
        tap(contacts, 1);
        // A tap on a matched contact opens an actions dialog instead of the friends list.
        Dialog actions = ShadowDialog.getLatestDialog();
        click(actions, R.string.preview_button);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnimationActivity.class.getName(), preview.getComponent().getClassName());
        // The extra carries the contact id as a string: the 2 passed to addContact.
        assertEquals("2", preview.getStringExtra("ContactId"));
        tap(contacts, 1);
        click(ShadowDialog.getLatestDialog(), R.string.unmatch);
        // Unmatch takes effect at once, with no wait.
        assertNull(match("lk-henri"));
        tap(contacts, 1);
        click(ShadowDialog.getLatestDialog(), R.string.facebook_change_btn);
        // Change reopens the friends list for the same contact.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.facebook_list).getVisibility());

        // Inflating into a RoboMenu checks that the menu holds the refresh and suggestions items.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.show_suggestions));
        shadowOf(screen).clickMenuItem(R.id.help);
        assertEquals(HelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Back closes the friends first, then asks to quit.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, screen.findViewById(R.id.facebook_list).getVisibility());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The friends list is already closed, so the second back opens the quit dialog.
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.quit_confirmation), text(quit));
        click(quit, R.string.yes);
        assertTrue(screen.isFinishing());

        // No network on a later start: the dialog says so and Exit closes the app.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // A new activity is built here; the settings from laterStart are still stored.
        screen = Robolectric.buildActivity(MatcherActivity.class).setup().get();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.network_unavailable1), text(offline));
        click(offline, R.string.exit);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void suggestionsAreSteppedThroughAndDoneStoresThePick() throws Exception {
        ContactsStore.addContact("lk-henri", 2, "Henri Thomson", "+1 555 0102");
        MatcherActivity screen = laterStart().get();
        syncResult();
        shadowOf(screen).clickMenuItem(R.id.show_suggestions);
        // The suggestions screen is started asynchronously, so the test waits for a started intent
        // before taking it.
        await("suggestions", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(SuggestionActivity.class.getName(), start.getComponent().getClassName());

        // Robolectric does not launch started activities, so the test builds SuggestionActivity
        // from the captured intent.
        SuggestionActivity suggestions = Robolectric.buildActivity(SuggestionActivity.class, start).setup().get();
        AdapterView<?> gallery = (AdapterView<?>) suggestions.findViewById(R.id.collection);
        await("gallery", () -> gallery.getCount() > 0);
        assertEquals("100008", ((SocialNetworkData) gallery.getItemAtPosition(0)).getSocialNetworkId());
        tap(gallery, 0);
        // Tapping selects a friend, and Done finishes the screen and stores the pick.
        suggestions.findViewById(R.id.donematchpicker_button).performClick();
        assertTrue(suggestions.isFinishing());
        await("match", () -> match("lk-henri") != null);
        assertEquals("100008", match("lk-henri").getSocialNetworkId());

        // Opened again, the screen shows the pick, and Unmatch removes the stored match.
        View unmatch = Robolectric.buildActivity(SuggestionActivity.class, start).setup().get().findViewById(R.id.unmatch_button);
        // Unmatch is enabled only once the pick has loaded.
        await("unmatch", unmatch::isEnabled);
        unmatch.performClick();
        assertNull(match("lk-henri"));
    }

    @Test
    public void withoutSuggestionsTheMainScreenSaysSo() throws Exception {
        ContactsStore.addContact("lk-alice", 1, "Alice Brown", "+1 555 0101");
        MatcherActivity screen = laterStart().get();
        syncResult();
        shadowOf(screen).clickMenuItem(R.id.show_suggestions);
        // This contact has no suggestion, so the menu item shows a message dialog instead of
        // starting an activity.
        Dialog none = dialog(() -> true, R.id.custom_dialog_text);
        assertEquals(screen.getString(R.string.no_suggestions_message), text(none));
        click(none, R.string.ok);
        assertFalse(none.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    private static IntroDialog intro(MatcherActivity screen) {
        // Takes the next started activity, checks it is IntroDialog, and builds it from that
        // intent.
        Intent start = shadowOf(screen).getNextStartedActivity();
        assertEquals(IntroDialog.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildActivity(IntroDialog.class, start).setup().get();
    }

    @Test
    public void introGoesOnToSignInByButtonOrSwipeAndBackAsksToQuit() throws Exception {
        // Built without laterStart's settings, so the start opens the intro.
        MatcherActivity screen = Robolectric.buildActivity(MatcherActivity.class).setup().get();
        IntroDialog intro = intro(screen);
        intro.onBackPressed();
        // Answering No to the quit question keeps the intro open.
        click(ShadowDialog.getLatestDialog(), R.string.no);
        assertFalse(intro.isFinishing());
        intro.onBackPressed();
        assertEquals(intro.getString(R.string.quit_confirmation), text(ShadowDialog.getLatestDialog()));
        click(ShadowDialog.getLatestDialog(), R.string.yes);
        // Yes finishes both the intro and the main screen behind it.
        assertTrue(intro.isFinishing() && screen.isFinishing());

        // On the next first start a swipe goes on to Facebook's sign-in and the first sync.
        screen = Robolectric.buildActivity(MatcherActivity.class).setup().get();
        intro = intro(screen);
        ScreensTest.swipe(intro.findViewById(R.id.intro_main), 600, 100);
        assertTrue(intro.isFinishing());
        // Sign-in is done once an access token is stored in the "facebook-session" preferences.
        await("sign-in", () -> app().getSharedPreferences("facebook-session", 0).getString("access_token", null) != null);
        syncResult();
        // Finishing the intro marks the explanation as shown.
        assertTrue(Settings.isFacebookExplanationShown(app()));

        // Built without an intent, the intro's button finishes it as well.
        intro = Robolectric.buildActivity(IntroDialog.class).setup().get();
        intro.findViewById(R.id.intro_button).performClick();
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aStartThatMovesTheOldDataSetsTheScreenUpOnceAfterIt() throws Exception {
        ContactsStore.addContact("lk-emma", 5, "Emma Moore", "+1 555 0105");
        // The match is kept only as an older-style data row on the contact.
        ContactsStore.addData(5, FacebookHandler.CONTENT_ITEM_TYPE, "100005", "2", "Profile_e.jpg");
        MatcherActivity screen = laterStart().get(); // facetones.db is missing: the start moves the data
        syncResult();
        assertEquals("100005", match("lk-emma").getSocialNetworkId());
        int syncsShown = 0;
        // Counts the dialogs shown with the sync progress text; exactly one means the sync ran
        // once after the move.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView text = (TextView) d.findViewById(R.id.progress_text);
            if (text != null && text.getText().toString().equals(screen.getString(R.string.process_wait))) syncsShown++;
        }
        assertEquals(1, syncsShown);
    }

    @Test
    public void friendsFilterPassesOverFriendsWithoutAFirstName() throws Exception {
        ArrayList<SocialNetworkData> friends = new ArrayList<SocialNetworkData>();
        // A friend with a null first name and a null entry are also in the list.
        friends.add(FacebookContactData.createSocialNetworkData("100001", "Alice", "Brown", ""));
        friends.add(FacebookContactData.createSocialNetworkData("100002", null, "Miller", ""));
        friends.add(null);
        FacebookFriendsArrayAdapter list = new FacebookFriendsArrayAdapter(app(), 0, friends);
        // The adapter's filter runs asynchronously, so the test waits for the count; "mil" matches
        // only the last name Miller, even though that friend has no first name.
        list.getFilter().filter("mil");
        await("filter", () -> list.getCount() == 1);
        assertEquals("100002", list.getItem(0).getSocialNetworkId());
    }

    @Test
    public void aRunningSyncShowsProgressAndInTheBackgroundANotification() throws Exception {
        ContactsStore.addContact("lk-alice", 1, "Alice Brown", "+1 555 0101");
        ActivityController<MatcherActivity> controller = laterStart();
        // The start runs a sync whose progress dialog has a horizontal bar with a positive max.
        Dialog progress = dialog(() -> true, R.id.progressbar_Horizontal);
        ProgressBar bar = (ProgressBar) progress.findViewById(R.id.progressbar_Horizontal);
        assertTrue(bar.getMax() > 0);

        // Putting the sync in the background posts notification 1.
        click(progress, R.string.put_in_background_text);
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
        // Paused, the screen stores the running sync's progress for its return.
        controller.pause();
        // A nonzero stored max shows the progress was saved on pause.
        assertTrue(Settings.getProgressMax(app()) != 0);
        controller.resume();
        // Resuming removes the notification again.
        assertNull(shadowOf(notifications).getNotification(1));
        syncResult();
    }

    private static Dialog shown(int messageId) throws Exception {
        // Holds the dialog in a one-element array because the lambda cannot assign a local.
        Dialog[] found = new Dialog[1];
        await(app().getString(messageId), () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Scans all dialogs ever shown and keeps the last one that is still showing with
                // the wanted message text.
                if (d.isShowing() && d.findViewById(R.id.custom_dialog_text) != null
                        && text(d).equals(app().getString(messageId))) found[0] = d;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static File[] crash() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "facetones").mkdirs(); // the app's folder
        // The exception is thrown on a separate thread, and join waits until that thread has ended
        // before the test looks for crash files.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("broken on purpose");
        });
        thread.start();
        thread.join();
        File[] files = ((ApplicationInterface) app()).getCrashFiles();
        // At least one crash file must exist for the next start to offer.
        assertTrue(files.length > 0);
        return files;
    }

    @Test
    public void aCrashIsOfferedByMailOnTheNextStartAndEitherAnswerRemovesIt() throws Exception {
        File[] files = crash();
        ActivityController<MatcherActivity> first = laterStart();
        MatcherActivity screen = first.get();
        click(shown(R.string.crash_report_dialog_message), R.string.ok);
        // The started activity's EXTRA_INTENT is the mail intent, carrying the crash text.
        Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("broken on purpose"));
        for (File f : files) assertFalse(f.exists());
        syncResult();
        // The first screen is torn down so the second start is a new one.
        first.pause().stop().destroy();

        files = crash();
        laterStart();
        click(shown(R.string.crash_report_dialog_message), R.string.cancel);
        // Cancel deletes the crash files just as OK does.
        for (File f : files) assertFalse(f.exists());
        // Waits for the start's sync to begin and then end, so the test does not finish while it
        // runs.
        await("sync", () -> FacetonesSyncService.isRunning());
        await("sync end", () -> !FacetonesSyncService.isRunning());
    }

    @Test
    public void anOldCompanionAppIsUpgradedFromTheMarketOrTheScreenSaysItCannot() throws Exception {
        PackageInfo old = new PackageInfo();
        old.packageName = app().getString(R.string.mivilor_package_name);
        old.versionName = "1.4.2";
        // An older version of the companion package is installed so that the start offers an
        // upgrade.
        shadowOf(app().getPackageManager()).installPackage(old);
        MatcherActivity screen = laterStart().get();
        // this app's own package prefix: no other call handler
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With nothing resolving the market link, the upgrade answer opens a dialog saying there
        // is no market.
        click(shown(R.string.upgrade_message), R.string.pos_button);
        AlertDialog noMarket = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.no_market_message, app().getString(R.string.app_name)),
                shadowOf(noMarket).getMessage().toString());
        noMarket.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting that dialog finishes the screen.
        assertTrue(screen.isFinishing());

        Uri link = Uri.parse("market://details?id=" + old.packageName);
        ResolveInfo market = new ResolveInfo();
        market.activityInfo = new android.content.pm.ActivityInfo();
        market.activityInfo.packageName = "com.android.vending";
        market.activityInfo.name = "Market";
        // Registers an activity for ACTION_VIEW on the market link, so the upgrade can start it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, link), market);
        screen = Robolectric.buildActivity(MatcherActivity.class).setup().get();
        click(shown(R.string.upgrade_message), R.string.pos_button);
        // The started activity gets the market link, and the screen finishes.
        assertEquals(link, shadowOf(screen).getNextStartedActivity().getData());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anotherCallHandlerInstalledStopsTheAppWithItsDialog() throws Exception {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.inc.videotonesfn";
        other.versionName = "3.0.0";
        // A different installed package counts as another call handler.
        shadowOf(app().getPackageManager()).installPackage(other);
        laterStart();
        // The start shows an alert titled with the multi-player error.
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(stop.isShowing());
        assertEquals(app().getString(R.string.multi_player_error_title), shadowOf(stop).getTitle().toString());
        // Waits for any sync the start began to end.
        await("sync end", () -> !FacetonesSyncService.isRunning());
    }
}
