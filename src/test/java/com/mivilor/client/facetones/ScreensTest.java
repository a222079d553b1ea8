/*
 * Robolectric tests that start the help, tutorial and preview screens directly, drive them with
 * clicks, link spans and synthetic swipes, and check which screens they start, what they show and
 * when they finish. Each test starts with the shared stores reset, the contacts store installed
 * and external storage set to mounted, and ends with another reset. The static helpers idle,
 * click, text and swipe are package-visible and run the main looper after each action, so posted
 * work has finished before the asserts.
 */
package com.mivilor.client.facetones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mivilor.client.facetones.model.FacebookContactData;
import com.mivilor.host.ContactsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The screens that open without the main screen: help, the tutorial and the preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    @Before
    public void setUp() throws Exception {
        // Clears whatever an earlier test left in the shared stores before the contacts store is
        // installed.
        MatchingJobsTest.resetStores();
        ContactsStore.install();
        // The storage state is set to mounted before any screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() throws Exception {
        MatchingJobsTest.resetStores();
    }

    static void idle() {
        // Runs every task already queued on the main looper, such as dialog dismissals and posted
        // page changes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the button of the app's dialog that says the given string. */
    static void click(Dialog dialog, int textId) {
        // Checks the five button ids in turn and clicks the first visible button whose text equals
        // the string. A missing or hidden button ends in an AssertionError, not a silent pass.
        for (int id : new int[] { R.id.positive_button, R.id.neutral_button, R.id.negative_button,
                R.id.centered_button, R.id.centered_bottom_button }) {
            TextView button = (TextView) dialog.findViewById(id);
            if (button != null && button.getVisibility() == View.VISIBLE
                    && button.getText().toString().equals(dialog.getContext().getString(textId))) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button " + dialog.getContext().getString(textId));
    }

    static String text(Dialog dialog) {
        // Throws if the dialog has no custom_dialog_text view.
        return ((TextView) dialog.findViewById(R.id.custom_dialog_text)).getText().toString();
    }

    private static Intent clickSpan(Activity screen, int viewId) {
        TextView view = (TextView) screen.findViewById(viewId);
        Spanned text = (Spanned) view.getText();
        // Fires the first ClickableSpan in the view's text and returns the next activity the
        // screen started, or null if it started none. The text must be Spanned or the cast fails.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void helpLinksInHelpBlueAndButtonsOpenMailTutorialAndFaq() {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Spanned text = (Spanned) ((TextView) help.findViewById(R.id.help_text)).getText();
        // The first coloured span in the help text must use help_blue.
        assertEquals(help.getResources().getColor(R.color.help_blue),
                text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());

        // The support mail's link is the address in the text. (Tapping it lists android.os.Build's
        // fields, which Robolectric gives an instance field a phone does not have.)
        ClickableSpan mail = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        // The mail link's span covers exactly the help_hyperlinc string.
        assertEquals(help.getString(R.string.help_hyperlinc), text.subSequence(text.getSpanStart(mail), text.getSpanEnd(mail)).toString());
        Intent tutorial = clickSpan(help, R.id.link_tutorial);
        assertEquals(FacetonesWizardActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial link starts the wizard marked as coming from help.
        assertTrue(tutorial.getBooleanExtra("IsFromHelp", false));
        assertEquals(help.getString(R.string.faq_url), clickSpan(help, R.id.link_faq).getDataString());

        // The tutorial and FAQ buttons start the same targets as the links.
        help.findViewById(R.id.tutorial).performClick();
        assertEquals(FacetonesWizardActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        help.findViewById(R.id.faq).performClick();
        assertEquals(help.getString(R.string.faq_url), shadowOf(help).getNextStartedActivity().getDataString());
    }

    static void swipe(View view, float fromX, float toX) {
        // Sends down at fromX, two moves at one third and two thirds of the way, then up at toX,
        // with y fixed at 200, over 50 ms. For 600 to 100 the moves are at about 433.3 and 266.7.
        // The looper is run afterwards so the page flip is applied.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX * 2 + toX) / 3, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, (fromX + toX * 2) / 3, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 200, 0));
        idle();
    }

    @Test
    public void tutorialPagesMoveByButtonsAndSwipesAndTheLastPlaysTheDemo() throws Exception {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), FacetonesWizardActivity.class).putExtra("IsFromHelp", false);
        FacetonesWizardActivity wizard = Robolectric.buildActivity(FacetonesWizardActivity.class, start).setup().get();
        ViewFlipper pages = (ViewFlipper) wizard.findViewById(R.id.details);
        NavigatorWizardPane navigator = (NavigatorWizardPane) wizard.getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
        // The wizard has three pages and no back button on the first.
        assertEquals(3, pages.getChildCount());
        assertEquals(View.INVISIBLE, navigator.mPrev.getVisibility());

        navigator.mNext.performClick();
        assertEquals(1, pages.getDisplayedChild());
        // A leftward swipe moves forward one page.
        swipe(pages, 600, 100);
        assertEquals(2, pages.getDisplayedChild());
        assertEquals(View.VISIBLE, navigator.mPrev.getVisibility());
        // The demo pictures play on the last page.
        ImageView picture = null;
        // Polls up to 100 times, 20 ms apart, for about 2 s in all. Thread.sleep lets real time
        // pass between idles until view1 or view2 shows a bitmap.
        for (int i = 0; i < 100 && picture == null; i++) {
            Thread.sleep(20);
            idle();
            for (int id : new int[] { R.id.view1, R.id.view2 }) {
                ImageView view = (ImageView) wizard.findViewById(id);
                if (view.getDrawable() instanceof BitmapDrawable) picture = view;
            }
        }
        assertNotNull(picture);
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.viewflipper).getVisibility());

        // A rightward swipe moves back one page.
        swipe(pages, 100, 600);
        assertEquals(1, pages.getDisplayedChild());
        navigator.mPrev.performClick();
        assertEquals(0, pages.getDisplayedChild());
        navigator.mNext.performClick();
        // From the first page, two Next clicks reach the last page without finishing; a third Next
        // there finishes the wizard.
        navigator.mNext.performClick();
        assertFalse(wizard.isFinishing());
        navigator.mNext.performClick();
        assertTrue(wizard.isFinishing());

        // A fresh wizard: Back asks for confirmation, No keeps the tutorial open and Yes finishes
        // it.
        wizard = Robolectric.buildActivity(FacetonesWizardActivity.class, start).setup().get();
        wizard.onBackPressed();
        Dialog quit = ShadowDialog.getLatestDialog();
        assertEquals(wizard.getString(R.string.quit_tutorial_confirmation), text(quit));
        click(quit, R.string.no);
        assertFalse(wizard.isFinishing());
        wizard.onBackPressed();
        click(ShadowDialog.getLatestDialog(), R.string.yes);
        assertTrue(wizard.isFinishing());
    }

    private static void picture(File dir, String name, int color) throws Exception {
        // Writes a solid 48 by 64 JPEG of one colour, creating the directory first.
        dir.mkdirs();
        Bitmap b = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The middle colour of each picture the preview plays, in turn. */
    private static ArrayList<Integer> colours(AnimationActivity screen) {
        // Takes the centre pixel of each of getNoOfPictures calls to nextPicture. The tests count
        // distinct colours rather than compare values, since JPEG may shift them slightly.
        ArrayList<Integer> colours = new ArrayList<Integer>();
        for (int i = 0; i < screen.animationSession.getNoOfPictures(); i++) {
            Bitmap b = screen.animationSession.nextPicture();
            colours.add(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        }
        return colours;
    }

    @Test
    public void previewPlaysTheMatchedFriendsPicturesOrSaysItCannot() throws Exception {
        ContactsStore.addContact("lk-alice", 1, "Alice Brown", "+1 555 0101");
        ContactsStore.addContact("lk-bob", 2, "Bob Miller", "+1 555 0102");
        SocialNetworkData friend = FacebookContactData.createSocialNetworkData("100001", "Alice", "Brown", "");
        friend.setId("lk-alice");
        ArrayList<SocialNetworkData> matched = new ArrayList<SocialNetworkData>();
        matched.add(friend);
        // Only Alice's contact is matched, with match type 2; Bob's contact, id 2, gets none.
        FacebookContactHandler.insertFacebookMatchingData(RuntimeEnvironment.getApplication(), matched, null, false, "2");
        // The friend's picture folder is the video cache directory followed by the friend's social
        // network id.
        File cache = new File(SocialNetworkProvider.getCollectionCasheVideoDir() + "100001");
        picture(cache, "a.jpg", Color.RED);
        picture(cache, "b.jpg", Color.GREEN);
        picture(cache, "c.jpg", Color.BLUE);

        // As the main screen's Preview starts it.
        Intent preview = new Intent(RuntimeEnvironment.getApplication(), AnimationActivity.class).putExtra("ContactId", "1");
        AnimationActivity screen = Robolectric.buildActivity(AnimationActivity.class, preview).setup().get();
        // The three cached pictures are all the preview plays, and it finishes when hide_animation
        // is tapped.
        assertEquals(3, screen.animationSession.getNoOfPictures());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewflipper).getVisibility());
        screen.findViewById(R.id.hide_animation).performClick();
        assertTrue(screen.isFinishing());

        // One picture and the friend's animation profile photo: both play.
        new File(cache, "b.jpg").delete();
        new File(cache, "c.jpg").delete();
        picture(cache, "Anim_profile_100001_1.jpg", Color.BLUE);
        screen = Robolectric.buildActivity(AnimationActivity.class, preview).setup().get();
        // Red from a.jpg and blue from the profile photo give two distinct colours.
        assertEquals(2, new HashSet<Integer>(colours(screen)).size());
        screen.findViewById(R.id.hide_animation).performClick();

        // No pictures at all: the five demo pictures play.
        new File(cache, "a.jpg").delete();
        new File(cache, "Anim_profile_100001_1.jpg").delete();
        screen = Robolectric.buildActivity(AnimationActivity.class, preview).setup().get();
        // With the cache empty, five distinct colours show that the demo set plays.
        assertEquals(5, new HashSet<Integer>(colours(screen)).size());
        screen.findViewById(R.id.hide_animation).performClick();

        preview.putExtra("ContactId", "2");
        // Contact 2 has no matched friend, so the preview shows the play error, and OK finishes
        // the screen.
        screen = Robolectric.buildActivity(AnimationActivity.class, preview).setup().get();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.preview_play_error), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }
}
