/*
 * Drives the call handler end to end under Robolectric: a Phone object sends the telephony
 * broadcasts (ring, dial, hang up, SMS, package replaced), and each test checks which service and
 * screen the app starts, what that screen shows and what its buttons do. startedService polls the
 * shadow application for a service intent. startedActivity(Intent) runs
 * RingerActivityStarterService by hand and collects every screen it starts over 3.5 s, and the
 * tests then build those screens from the intents. idle and await are the shared pump: main
 * looper, then the paused AsyncTask executor, then the looper again, so background tasks run only
 * between looper turns. setUp resets the process statics before anything else, and tearDown hangs
 * up before the next test.
 */
package com.mivilor.client.facetones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilor.client.R;
import com.mivilor.client.callHandler.ResidentService;
import com.mivilor.client.callHandler.RingByeActivity;
import com.mivilor.client.callHandler.RingerAPI5Activity;
import com.mivilor.client.callHandler.RingerActivityStarterService;
import com.mivilor.client.callHandler.RingerOutActivity;
import com.mivilor.client.callHandler.ScreenReceiver;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.host.ContactsStore;
import com.mivilor.host.Phone;
import com.mivilor.host.PhoneTelephonyManager;
import com.mivilor.host.RingingPhoneRunner;
import com.mivilor.shared.SMSInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Calls and texts, each started from the broadcast the phone sends.
 */
@RunWith(RingingPhoneRunner.class)
@Config(shadows = PhoneTelephonyManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CallsJobsTest {

	/**
	 * JANE and BOB are the numbers the contacts carry; the colour constants fill the friends'
	 * cached pictures, and awaitPicture compares the centre pixel of a shown bitmap with them.
	 */
	private static final String JANE = "+1 555 0107";
	private static final int JANE_RED = 0xFFC01020;
	private static final int JANE_BLUE = 0xFF2040C0;
	private static final String BOB = "+1 555 0108";
	private static final int BOB_GREEN = 0xFF20A040;

	private Application app;
	private Phone phone;
	/**
	 * Static so the static idle() can reach it; setUp replaces it for each test, so idle and await
	 * only work after setUp has run.
	 */
	private static PausedExecutorService tasks;

	@Before
	public void setUp() throws Exception {
		// the stores keep the first context they get; each run has its own
		FacebookRun.newProcess();
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContactsStore.install();
		// a user who has signed in: the call handler is on
		Settings.setInitAnaliticsSent(app, true);
		// Each test raises calls and texts only through this Phone, and it is made after the
		// signed-in setting is written.
		phone = new Phone(app);
		// AsyncTasks run between looper turns, each after the broadcast that started it has been
		// handled: Robolectric keeps one pending result per receiver, so an ordered broadcast sent
		// from a thread while the same receiver is still handling the last one fails.
		tasks = new PausedExecutorService();
		// From here tasks.runAll in idle is the only place AsyncTasks run, so a test that neither
		// idles nor awaits leaves them pending.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	@After
	public void tearDown() throws Exception {
		// the receiver keeps the last call state for the process
		phone.hangUp();
		// idle delivers the hang-up broadcast and any task it queues while this test's executor is
		// still installed.
		idle();
	}

	@Test
	public void incomingCallFromMatchedFriendShowsRingerWithPictures() throws Exception {
		janeMatched();

		// The ring broadcast makes the app start RingerActivityStarterService, which
		// startedService waits for.
		phone.ring(JANE);
		Intent service = startedService(RingerActivityStarterService.class);
		// ringerFrom runs that service and requires the one screen it starts to be the API5
		// ringer.
		ActivityController<RingerAPI5Activity> controller = ringerFrom(service, RingerAPI5Activity.class);
		RingerAPI5Activity ringer = controller.get();
		assertEquals("Jane Doe is calling", text(ringer, R.id.name));
		// The pictures count as loaded once either animation view shows a bitmap whose centre
		// pixel is one of the friend's two colours.
		awaitPicture(ringer, JANE_RED, JANE_BLUE);

		ringer.findViewById(R.id.silence).performClick();
		assertEquals(0, audio().getStreamVolume(AudioManager.STREAM_RING));

		ringer.findViewById(R.id.answer).performClick();
		// Answer takes effect in the background, so the test pumps until the phone reports
		// off-hook, and only then checks that the ringer is finishing.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return phone.isOffhook();
			}
		});
		assertTrue(ringer.isFinishing());
		// the ringer has gone: the resident service starts
		controller.pause();
		// startedService throws a timeout AssertionError after 30 s if the pause started no
		// ResidentService.
		startedService(ResidentService.class);
	}

	@Test
	public void ignoreEndsTheCallAndAFocusedRingerIsNotStartedAgainAndClosesOnAnswer() throws Exception {
		janeMatched();
		// the ring is already silent: Silence is hidden
		ServiceController<ResidentService> resident = Robolectric.buildService(ResidentService.class).create();
		// The ring volume is zero before the ring, so the ringer sets Silence to INVISIBLE.
		audio().setStreamVolume(AudioManager.STREAM_RING, 0, 0);

		phone.ring(JANE);
		RingerAPI5Activity ringer = ringerFrom(startedService(RingerActivityStarterService.class),
				RingerAPI5Activity.class).get();
		assertEquals(View.INVISIBLE, ringer.findViewById(R.id.silence).getVisibility());
		// Counted before Ignore so the check below shows Ignore asked the phone for its call
		// screen at least once more.
		int screens = phone.callScreenRequests;
		ringer.findViewById(R.id.ignore).performClick();
		// idle lets the hang-up that Ignore causes run before the call state is read.
		idle();
		assertEquals(TelephonyManager.CALL_STATE_IDLE, phone.getCallState());
		assertTrue(ringer.isFinishing());
		assertTrue(phone.callScreenRequests > screens);

		phone.ring(JANE);
		// This time the starter service is run once directly, not through startedActivity, so the
		// test decides when the main thread is idled.
		Robolectric.buildService(RingerActivityStarterService.class, startedService(RingerActivityStarterService.class))
				.create().startCommand(0, 1);
		// The screen is built at once, so it has a window before the service's queued checks run.
		ringer = Robolectric.buildActivity(RingerAPI5Activity.class, startedActivity()).setup().get();
		// The main thread is busy, so the service's checks queue up, and the window gives the ringer
		// focus meanwhile; the phone's in-call screen comes back over it before those checks run.
		Thread.sleep(500);
		ringer.onWindowFocusChanged(true);
		phone.showCallScreen();
		Thread.sleep(1000);
		idle();
		// Nothing is started after the focus and the call screen: a focused ringer is not started
		// a second time.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(ringer.isFinishing());
		// Answering from the phone rather than from the screen still closes the ringer.
		phone.answerRingingCall();
		idle();
		assertTrue(ringer.isFinishing());
		resident.destroy();
	}

	@Test
	public void outgoingCallToMatchedFriendShowsCallingScreen() throws Exception {
		janeMatched();

		phone.dial(JANE);
		// For a dial, the one screen the starter service starts is RingerOutActivity.
		Intent started = startedActivity(startedService(RingerActivityStarterService.class));
		assertEquals(RingerOutActivity.class.getName(), started.getComponent().getClassName());
		RingerOutActivity screen = Robolectric.buildActivity(RingerOutActivity.class, started).setup().get();
		assertEquals("Calling Jane Doe", text(screen, R.id.name_ringerout));
		awaitPicture(screen, JANE_RED, JANE_BLUE);
		screen.findViewById(R.id.speaker_ringerout).performClick();
		assertTrue(audio().isSpeakerphoneOn());
		// mute, then unmute: the other side is heard again
		audio().setStreamVolume(AudioManager.STREAM_VOICE_CALL, 5, 0);
		screen.findViewById(R.id.mute_ringerout).performClick();
		assertTrue(audio().isMicrophoneMute());
		screen.findViewById(R.id.mute_ringerout).performClick();
		assertFalse(audio().isMicrophoneMute());
		assertEquals(5, audio().getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		// Hide closes the screen but leaves the call off-hook.
		screen.findViewById(R.id.hide_ringerout).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(phone.isOffhook());

		// the same screen again: it closes when the other side hangs up
		screen = Robolectric.buildActivity(RingerOutActivity.class, started).setup().get();
		assertFalse(screen.isFinishing());
		phone.hangUp();
		idle();
		assertTrue(screen.isFinishing());

		phone.dial(JANE);
		screen = Robolectric.buildActivity(RingerOutActivity.class, started).setup().get();
		// Cancel ends the call straight away: the state is idle without any pumping.
		screen.findViewById(R.id.cancel).performClick();
		assertEquals(TelephonyManager.CALL_STATE_IDLE, phone.getCallState());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void smsFromMatchedFriendWhileLockedShowsPicturesAndOpensConversation() throws Exception {
		janeMatched();
		// The stored SMS has thread id 42, which is why Read must open conversation 42.
		ContactsStore.addSms("+15550107", 42, "See you at eight");
		// Restricted input mode makes the keyguard report a locked phone, the case this test
		// covers.
		shadowOf((KeyguardManager) app.getSystemService(Application.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

		// The sender number is written without spaces, unlike JANE, and must still resolve to the
		// matched contact.
		phone.receiveSms("+15550107", "See you at eight");
		Intent started = startedActivity();
		assertEquals(SMSInActivity.class.getName(), started.getComponent().getClassName());
		final SMSInActivity sms = Robolectric.buildActivity(SMSInActivity.class, started).setup().get();
		assertEquals(app.getString(R.string.sms_from_txt) + " Jane Doe", text(sms, R.id.sms_from));
		awaitPicture(sms, JANE_RED, JANE_BLUE);

		sms.findViewById(R.id.read_sms).performClick();
		Intent conversation = startedActivity();
		assertEquals(Intent.ACTION_VIEW, conversation.getAction());
		assertEquals("content://mms-sms/conversations/42", conversation.getDataString());
		// The SMS screen closes after opening the conversation, but not at once, so the test pumps
		// until it is finishing.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return sms.isFinishing();
			}
		});
	}

	@Test
	public void afterCallWithUnmatchedContactRingByeOffersTheFriendPicker() throws Exception {
		// Contact id 8 with a synced friend holding one picture, but no match row: the case in
		// which the app offers RingByeActivity.
		ContactsStore.addContact("lk-bob", 8, "Bob Stone", BOB);
		friend("100008", "Robert", "Stone", BOB_GREEN);

		phone.ring(BOB);
		// during the call: the "RingBye" start
		Intent ringBye = startedActivity(startedService(RingerActivityStarterService.class));
		assertEquals(RingByeActivity.class.getName(), ringBye.getComponent().getClassName());
		// The first RingByeActivity intent, from the starter service during the call, is checked
		// and not used.
		phone.hangUp();
		// after the call, from the receiver: the only other start
		ringBye = startedActivity();
		assertEquals(RingByeActivity.class.getName(), ringBye.getComponent().getClassName());
		// The flags must be exactly NEW_TASK; a start from a receiver has no task of its own.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, ringBye.getFlags());

		RingByeActivity bye = Robolectric.buildActivity(RingByeActivity.class, ringBye).setup().get();
		// The message template's [[contact]] placeholder is filled with the contact's display
		// name.
		assertEquals(app.getString(R.string.ringbye_facetones).replace("[[contact]]", "Bob Stone"),
				text(bye, R.id.displayText));
		bye.findViewById(R.id.no_button).performClick();
		assertTrue(bye.isFinishing());

		// A fresh screen from the same intent tests Yes now that No has closed the first one.
		bye = Robolectric.buildActivity(RingByeActivity.class, ringBye).setup().get();
		// yes_button is read from the callHandler package's R class, not from this package's.
		bye.findViewById(com.mivilor.client.callHandler.R.id.yes_button).performClick();
		assertTrue(bye.isFinishing());
		Intent pick = startedActivity();
		assertEquals(FriendPickerActivity.class.getName(), pick.getComponent().getClassName());
		// The picker gets the contact's name and number as intent extras.
		assertEquals("Bob Stone", pick.getStringExtra("DisplayName"));
		assertEquals(BOB, pick.getStringExtra("PhoneNumber"));

		FriendPickerActivity picker = Robolectric.buildActivity(FriendPickerActivity.class, pick).setup().get();
		final Gallery friends = (Gallery) picker.findViewById(R.id.collection);
		// The gallery's adapter is filled in the background; one item is expected, the only synced
		// friend.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return friends.getAdapter() != null && friends.getAdapter().getCount() == 1;
			}
		});
		friends.performItemClick(null, 0, 0);
		picker.findViewById(R.id.donematchpicker_button).performClick();
		// Done stores the match in the background; once hasMatching turns true for contact id 8,
		// the friend id is readable as its picture data.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return FacebookContactHandler.hasMatching(app, 8, MatchesDbAdapter.MATCH_TYPE_USER);
			}
		});
		assertEquals("100008", FacebookContactHandler.getFacebookPictureData(app, 8));
	}

	@Test
	public void residentServiceLetsScreenAndHeadsetBroadcastsReachScreenReceiver() throws Exception {
		ServiceController<ResidentService> resident = Robolectric.buildService(ResidentService.class).create();
		// Each broadcast is followed by idle so the receiver has run before its static flag is
		// read.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertFalse(ScreenReceiver.wasScreenOn);
		// A state extra of 1 is the headset-plugged value of ACTION_HEADSET_PLUG.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		idle();
		assertTrue(ScreenReceiver.headsetPlugged);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertTrue(ScreenReceiver.wasScreenOn);
		resident.destroy();
	}

	@Test
	public void packageReplacedSetsTheUpgradeFlag() throws Exception {
		assertFalse(Settings.wasPackageReplaced(app));
		// The upgrade flag is set only once the broadcast has been handled, which is why the test
		// idles before reading it.
		phone.replacePackage();
		idle();
		assertTrue(Settings.wasPackageReplaced(app));
	}

	// ---------------------------------------------------------------- helpers

	/** Jane Doe, a phone contact the user matched to the friend with two cached pictures. */
	private void janeMatched() throws Exception {
		// Contact id 7 with lookup key lk-jane; the match below ties that lookup key to friend
		// 100007 as a user match.
		ContactsStore.addContact("lk-jane", 7, "Jane Doe", JANE);
		friend("100007", "Jane", "Doe", JANE_RED, JANE_BLUE);
		SocialNetworkData match = new SocialNetworkData("100007", "Jane", "Doe", null);
		match.setId("lk-jane");
		ArrayList<SocialNetworkData> matches = new ArrayList<SocialNetworkData>();
		matches.add(match);
		FacebookContactHandler.insertFacebookMatchingData(app, matches, null, false, MatchesDbAdapter.MATCH_TYPE_USER);
	}

	/** A synced friend: info.txt and one picture per colour in the friend's cache folder. */
	private static void friend(String id, String first, String last, int... colours) throws Exception {
		// Folder path is the cache dir string plus the friend id; info.txt holds first;last;; and
		// each colour gives one 64×64 PNG, photo0.png, photo1.png and so on.
		File dir = new File(SocialNetworkProvider.getCollectionCasheVideoDir() + id);
		dir.mkdirs();
		FileWriter info = new FileWriter(new File(dir, SocialNetworkProvider.FRIEND_INFO_FILE));
		info.write(first + ";" + last + ";;");
		info.close();
		for (int i = 0; i < colours.length; i++) {
			Bitmap picture = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
			picture.eraseColor(colours[i]);
			FileOutputStream out = new FileOutputStream(new File(dir, "photo" + i + ".png"));
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		}
	}

	private Intent startedService(final Class<?> service) throws Exception {
		// A one-element array lets the anonymous Callable hand back the intent it found.
		final Intent[] found = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Each call takes one intent off the started-service queue, so intents for other
				// services are dropped while the queue is read.
				Intent started = shadowOf(app).getNextStartedService();
				if (started != null && started.getComponent().getClassName().equals(service.getName())) {
					found[0] = started;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Runs the starter service as the app started it, through its 2 s watch of the in-call screen;
	 * returns the one screen it starts.
	 */
	private Intent startedActivity(Intent service) throws Exception {
		// Created and started with start id 1, as the system would do for the intent the app sent.
		Robolectric.buildService(RingerActivityStarterService.class, service).create().startCommand(0, 1);
		ArrayList<Intent> screens = new ArrayList<Intent>();
		// 3.5 s covers the service's 2 s watch; the loop runs to the end even after a screen
		// appears, so a second start is caught too.
		long end = System.currentTimeMillis() + 3500;
		while (System.currentTimeMillis() < end) {
			// the main thread's clock keeps up with the service's, and no turn of it waits
			long turn = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(40, TimeUnit.MILLISECONDS);
			idle();
			// A turn over 1 s means something blocked the main thread, and the test fails.
			assertTrue("the main thread waited", System.currentTimeMillis() - turn < 1000);
			for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null;) {
				screens.add(started);
			}
			Thread.sleep(20);
		}
		// Exactly one screen over the whole window; none or two fails.
		assertEquals(1, screens.size());
		return screens.get(0);
	}

	/**
	 * Waits up to 30 s for the next started activity of any class and takes it off the queue.
	 */
	private Intent startedActivity() throws Exception {
		final Intent[] found = new Intent[1];
		await(new Callable<Boolean>() {
			public Boolean call() {
				found[0] = shadowOf(app).getNextStartedActivity();
				return found[0] != null;
			}
		});
		return found[0];
	}

	private <T extends Activity> ActivityController<T> ringerFrom(Intent service, Class<T> screen) throws Exception {
		Intent started = startedActivity(service);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// setup takes the screen through create, start and resume; the controller is returned so a
		// test can pause it later.
		return Robolectric.buildActivity(screen, started).setup();
	}

	private AudioManager audio() {
		return (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Waits until one of the animation views shows one of the given pictures on the screen. */
	private void awaitPicture(final Activity screen, final int... colours) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Only a shown view with a size and a bitmap counts; the pixel read is the
				// bitmap's centre, e.g. (32, 32) for a 64×64 bitmap.
				for (int id : new int[] {R.id.view1, R.id.view2}) {
					ImageView view = (ImageView) screen.findViewById(id);
					Drawable shown = view.getDrawable();
					if (view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() != null) {
						Bitmap b = ((BitmapDrawable) shown).getBitmap();
						int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
						for (int colour : colours) {
							if (pixel == colour) {
								return true;
							}
						}
					}
				}
				return false;
			}
		});
	}

	private static void idle() {
		// Looper first so broadcasts and posts run and queue their AsyncTasks, then the tasks,
		// then the looper again for whatever they post back.
		shadowOf(Looper.getMainLooper()).idle();
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks every 20 ms, pumping between checks, and throws an AssertionError after 30 s; the
	 * closing idle lets work set off by the change finish before the caller asserts.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
		idle();
	}
}
