/*
 * Shows an animation for an incoming SMS in a window at the top of the screen, over the lock
 * screen, and offers buttons to open the sender's conversation or close. onCreate sets the layout
 * and window flags and creates the handler and timeout task. Each onResume marks the animation as
 * playing and reloads the pending SMS data. When the sender is first seen or has changed, the
 * 17-second auto-close timer restarts and initCaller plays the animation and wires the buttons.
 * finish and onDestroy clear the playing flag, and finish also stops and recycles the animation
 * session. Subclasses can override setUpDeviceSpecificContent and initialiseAd.
 */
package com.mivilor.shared;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mivilor.client.R;

import java.io.File;

public class SMSInActivity extends Activity {
	protected String caller;
	protected String callerName;
	protected String animationPath;
	protected AnimationSession animationSession;
	public Handler mHandler;
	private Activity activityInstance = null;
	private TextView callerInfo;

	/**
	 * Milliseconds before cancelAnimationTimeTask closes the activity, counted from the last new
	 * sender.
	 */
	private static final int TIMEOUT = 17 * 1000;
	public Runnable cancelAnimationTimeTask;
	/**
	 * Request code passed when opening the conversation.
	 */
	private static final int SMS_ACTIVITY = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		android.util.Log.d("Ringer", "#### SMSInActivity.onCreate");

		// Starting with caller null makes the first loadCallerInfo treat the data as a new sender.
		caller = null;
		callerName = null;
		animationPath = null;

		super.onCreate(savedInstanceState);

		// init sets the content view and window flags; it does not touch mHandler, which is
		// created next.
		init();

		mHandler = new Handler();
		cancelAnimationTimeTask = new Runnable() {
			public void run() {
				android.util.Log.d("Ringer", "####SMSAnimation cancelAnimationTimeTask");
				finish();

			}
		};

	}

	protected void loadCallerInfo() {
		android.util.Log.d("Ringer", "####SMSAnimation loadCallerInfo");

		StringBuilder sbCaller = new StringBuilder(), sbCallerName = new StringBuilder(), sbAnimationPath = new StringBuilder();

		// The three builders act as output parameters filled with the sender number, name and
		// animation folder.
		GlobalStatics.getIncomingSMSData(this, sbCaller, sbCallerName, sbAnimationPath);

		boolean newCaller = false;
		if (caller != null) {
			// A repeat resume with the same sender changes nothing: the animation keeps running
			// and the original timeout stands.
			newCaller = (sbCaller.toString().compareTo(caller) != 0);
		}

		if (caller == null || newCaller) {
			caller = sbCaller.toString();
			callerName = sbCallerName.toString();
			animationPath = sbAnimationPath.toString();

			if (mHandler != null) {
				// Removing before posting leaves a single pending timeout, reset to the full 17
				// seconds.
				mHandler.removeCallbacks(cancelAnimationTimeTask);
				mHandler.postDelayed(cancelAnimationTimeTask, TIMEOUT);
			}

			// newCaller is false on the first load and true only when the sender changed.
			initCaller(newCaller);
		}

	}

	private void init() {
		activityInstance = this;
		setUpDeviceSpecificContent();

		// let touches outside the window pass through and don't dim what's behind it
		Window window = getWindow();
		// Touches outside the window go to whatever is behind it.
		window.setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);

		window.clearFlags(LayoutParams.FLAG_DIM_BEHIND);

		// show over the lock screen, turn the screen on and keep it on
		window.addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON
				| LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| LayoutParams.FLAG_TURN_SCREEN_ON
				| LayoutParams.FLAG_DISMISS_KEYGUARD);

		// move to top of the screen
		window.setGravity(Gravity.TOP);
	}

	private void initCaller(boolean newCaller) {
		// handleDisplay returns true in every case, so the buttons are always wired after the
		// animation starts.
		boolean playedAnimation = handleDisplay(true, newCaller);

		if (playedAnimation) {
			// Read the SMS
			View readSMS = findViewById(R.id.read_sms);

			if (readSMS != null) {
				readSMS.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Open the SMS conversation with the sender
						new Thread() {
							@Override
							public void run() {

								android.util.Log.i("Ringer", "#### opening conversation for " + caller);
								int conversationID = findConversationID(caller);
								// findConversationID returns -1 when no inbox message matches, and
								// then the activity simply stays open.
								if (conversationID > 0) {
									Intent defineIntent = new Intent(android.content.Intent.ACTION_VIEW);
									String url = "content://mms-sms/conversations/" + conversationID;
									defineIntent.setData(Uri.parse(url));
									// NEW_TASK is set as the flag for launching the messaging app
									// from this activity's call.
									defineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
									startActivityForResult(defineIntent, SMS_ACTIVITY);

									if (mHandler != null) {
										mHandler.removeCallbacks(cancelAnimationTimeTask);
									}
									// The timeout is removed first, so it cannot fire on an
									// activity that is already finishing.
									finish();
								}
							}
						}.start();
					}
				});
			}

			callerInfo = (TextView) findViewById(R.id.sms_from);
			// The label resource text followed by a space and the sender name.
			callerInfo.setText(getText(R.string.sms_from_txt) + " " + callerName);

			// Close button
			View close = findViewById(R.id.hide_ringerout);
			if (close != null) {
				close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						android.util.Log.i("Ringer", "#### finish() ");
						// mHandler is always set by onCreate before any button can be clicked.
						mHandler.removeCallbacks(cancelAnimationTimeTask);
						finish();

					}
				});
			}
			initialiseAd();

		}


	}

	// Hook for subclasses that show an ad.
	public void initialiseAd() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		android.util.Log.d("Ringer", "####SMSAnimation SMSInActivity.onResume");

		GlobalStatics.setIsPlayingSMSAnimation(this, true);

		android.util.Log.d("PhoneStateReceiver", "onResume");
		loadCallerInfo();
	}

	@Override
	public void onLowMemory() {
		android.util.Log.d("Ringer", "####SMSAnimation SMSInActivity.onLowMemory");

		finish();
	}

	/**
	 * Plays the Facetones animation (some still pictures) for the incoming SMS.
	 * 
	 * @return always true
	 */
	public boolean handleDisplay(boolean handleAnimationOnly, boolean newCaller) {

		android.util.Log.i("Ringer", "####SMSAnimation SMS activity handleDisplay " + animationPath + " " + caller + " " + callerName);

		GlobalStatics.setIsPlayingSMSAnimation(this, true);

		// The animation folder stored with the SMS data is what kickOffAnimation plays.
		File video =  new File(animationPath);

		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
		ImageManipulation nextView = (ImageManipulation) findViewById(R.id.view1);
		ImageManipulation curView = (ImageManipulation) findViewById(R.id.view2);

		// A session left from an earlier sender is stopped and its pictures recycled before the
		// new one replaces it.
		if (animationSession != null) {
			animationSession.keepShowingAnimations = false;
			animationSession.recycle();
		}
		animationSession = new AnimationSession(this, viewFlipper, nextView, curView, true);

		animationSession.kickOffAnimation(video);

		// The picture count of the new session is sent as a string with the analytics event.
		FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Animation, FacetonesAnalytics.Action.IncomingSMS, new Integer(animationSession.noOfPics).toString());

		return true;
	}

	// Returns the thread id of the first inbox SMS from the given address, or -1.
	public int findConversationID(String phone) {
		Uri uri = Uri.parse("content://sms/inbox");
		ContentResolver content_resolver = getContentResolver();

		if (content_resolver != null) {
			// The whole inbox is queried in the provider's default order. startManagingCursor ties
			// the cursor to the activity lifecycle.
			Cursor c = content_resolver.query(uri, null, null, null, null);
			startManagingCursor(c);

			// An empty inbox skips the loop and gives -1.
			if (c.moveToFirst()) {
				final int namesCount = c.getCount();
				for (int i = 0; i < namesCount; i++) {

					// The match is exact apart from letter case, so a number stored with a country
					// prefix will not match one stored without it.
					String number = c.getString(c.getColumnIndexOrThrow("address")).toString();

					android.util.Log.i("Ringer", "#### number of SMS in db:" + number);

					if (phone.compareToIgnoreCase(number) == 0) {
						android.util.Log.i("Ringer", "#### number found " + number);
						int threadId = c.getInt(c.getColumnIndex("thread_id"));
						android.util.Log.i("Ringer", "#### threadid " + threadId);
						return threadId;
					}

					c.moveToNext();
				}
			}
			c.close();

		}

		return -1;
	}


	@Override
	public void finish() {
		android.util.Log.d("Ringer", "####SMSAnimation SMSInActivity.finish");
		// The flag is cleared before super.finish so other code sees the animation as stopped at
		// once.
		GlobalStatics.setIsPlayingSMSAnimation(this, false);

		if (animationSession != null) {
			animationSession.keepShowingAnimations = false;
		}
		// Frees the session's pictures so their memory does not outlive the activity.
		recyclePictures();

		super.finish();

	}

	protected void setUpDeviceSpecificContent() {
		setContentView(R.layout.smsin);
		Log.log(Log.LEVEL_INFO, "HARRIET SMS_ACTIVITY setUpDeviceSpecificContent");
	}

	public boolean isForOutgoingCall() {
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		android.util.Log.d("Ringer", "####SMSAnimation SMSInActivity.onDestroy");
		// This also covers an activity destroyed by the system without finish being called.
		GlobalStatics.setIsPlayingSMSAnimation(this, false);

		super.onDestroy();

	}

	public void recyclePictures() {
		if (animationSession != null) {
			animationSession.recycle();
		}
	}

}
