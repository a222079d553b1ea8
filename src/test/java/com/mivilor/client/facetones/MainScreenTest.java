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

import com.mivilor.client.facetones.model.Settings;
import com.mivilor.host.ContactsStore;
import com.mivilor.host.FacebookServers;

import java.io.File;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main screen and what opens from it, with the phone's contacts and Facebook's servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    private FacebookServers servers;

    @Before
    public void setUp() throws Exception {
        MatchingJobsTest.resetStores();
        ContactsStore.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        servers = FacebookServers.start();
    }

    @After
    public void tearDown() throws Exception {
        servers.stop();
        MatchingJobsTest.resetStores();
    }

    private static Dialog dialog(Callable<Boolean> also, int viewId) throws Exception {
        await("dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(viewId) != null && d.findViewById(viewId).isShown() && also.call();
        });
        return ShadowDialog.getLatestDialog();
    }

    /** A start after the first one: signed in and shown the introduction. */
    private static ActivityController<MatcherActivity> laterStart() {
        Settings.setFirstRun(app());
        Settings.setFacebookExplanationShown(app(), true);
        FacebookRun.storeSession("AAA100000stored");
        return Robolectric.buildActivity(MatcherActivity.class).setup();
    }

    /** Waits for the sync the start runs and closes its result dialog. */
    private static void syncResult() throws Exception {
        Dialog result = dialog(() -> true, R.id.dialog_refresh_text);
        View close = result.findViewById(R.id.dialog_refresh_buttonbtn);
        (close.getVisibility() == View.VISIBLE ? close : result.findViewById(R.id.dialog_refresh_topbtn)).performClick();
        idle();
    }

    private static SocialNetworkData match(String lookupKey) {
        return FacebookContactHandler.getBindData(app(), lookupKey);
    }

    private static void tap(AdapterView<?> view, int position) {
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position, position);
        idle();
    }

    @Test
    public void contactsShowTheirFriendsAndAreMatchedFromTheGallery() throws Exception {
        ContactsStore.addContact("lk-alice", 1, "Alice Brown", "+1 555 0101");
        ContactsStore.addContact("lk-henri", 2, "Henri Thomson", "+1 555 0102");
        ContactsStore.addContact("lk-zed", 3, "Zed Quark", "+1 555 0103");
        ContactsStore.addContact("lk-nonum", 4, "No Number");
        MatcherActivity screen = laterStart().get();
        syncResult();

        ListView contacts = (ListView) screen.findViewById(android.R.id.list);
        assertEquals(3, contacts.getCount());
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
        assertEquals("100008", ((SocialNetworkData) gallery.getItemAtPosition(0)).getSocialNetworkId());
        int last = gallery.getCount() - 1;
        assertEquals(screen.getString(R.string.show_all), ((SocialNetworkData) gallery.getItemAtPosition(last)).getFirstName());
        assertEquals(View.GONE, search.getVisibility());
        tap(gallery, last);
        await("all friends", () -> gallery.getCount() == 12 && search.getVisibility() == View.VISIBLE);
        search.setText("Leo");
        await("filter", () -> gallery.getCount() == 1);
        idle();
        tap(gallery, 0);
        await("match", () -> match("lk-henri") != null);
        System.out.println("DBG " + java.util.Arrays.toString(new File(SocialNetworkProvider.getCollectionCasheVideoDir() + "100012").list()));
        assertEquals("100012", match("lk-henri").getSocialNetworkId());
        assertEquals(View.GONE, screen.findViewById(R.id.facebook_list).getVisibility());

        // A matched contact offers Change, Unmatch and Preview.
        tap(contacts, 1);
        Dialog actions = ShadowDialog.getLatestDialog();
        click(actions, R.string.preview_button);
        Intent preview = shadowOf(screen).getNextStartedActivity();
        assertEquals(AnimationActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("2", preview.getStringExtra("ContactId"));
        tap(contacts, 1);
        click(ShadowDialog.getLatestDialog(), R.string.unmatch);
        assertNull(match("lk-henri"));
        tap(contacts, 1);
        click(ShadowDialog.getLatestDialog(), R.string.facebook_change_btn);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.facebook_list).getVisibility());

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
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.quit_confirmation), text(quit));
        click(quit, R.string.yes);
        assertTrue(screen.isFinishing());

        // No network on a later start: the dialog says so and Exit closes the app.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen = Robolectric.buildActivity(MatcherActivity.class).setup().get();
        Dialog offline = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.network_unavailable1), text(offline));
        click(offline, R.string.exit);
        assertTrue(screen.isFinishing());
    }
}
