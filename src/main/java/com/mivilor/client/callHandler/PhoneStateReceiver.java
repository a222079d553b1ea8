/*
 * Reacts to outgoing-call, incoming-SMS and phone-state broadcasts. It keeps the call state in a
 * static field and uses Library_callHandler to start clip playback, post-call popups and
 * advertising. onReceive deals with outgoing calls and SMS first and returns early for them; other
 * broadcasts are read for their EXTRA_STATE and passed through a previous-to-current state switch.
 * A ringing transition stores the incoming number in the "psprefs" preferences and starts
 * RingerActivityStarterService when a clip file exists. A transition to idle finishes the ringer
 * activity and runs the call-bye step, which reads the stored number back, clears it and hands the
 * caller details to an AsyncTask that opens RingByeActivity or runs the advertising plugin on its
 * own thread.
 */
package com.mivilor.client.callHandler;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.mivilor.shared.GlobalStatics;
import com.mivilor.shared.SMSInActivity;

import java.io.File;
import java.lang.reflect.Method;

public class PhoneStateReceiver extends BroadcastReceiver {

	/**
	 * Last call state seen, kept static so each receiver instance sees the state left by the
	 * previous broadcast; onReceive copies it into iPrevState before overwriting it.
	 */
	private static int _iCurrentState = TelephonyManager.CALL_STATE_IDLE;

	/**
	 * Preferences key for the number of the current call; outgoing-call and ringing broadcasts
	 * write it, and doCallBye reads and then clears it.
	 */
	private static final String EXTRA_PHONE_NUMBER = "EXTRA_PHONE_NUMBER";
	
	private static final String TAG = "PhoneStateReceiver";
	static final String PREFS_FILE = "psprefs";

	private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

	/**
	 * Static so that cleanupFromRingtone, running on a later broadcast, can see whether the lock
	 * pattern needs restoring.
	 */
	private static boolean patternLockEnabled = false;

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Kept on the instance because ShowRingtoneAnimation calls startRingtone later and has
		// only its Message to work with.
		_context = context;
		_intent = intent;

		Library_callHandler.startLogging();
		// Captured before any branch below updates _iCurrentState, so the switch compares this
		// broadcast with the one before it.
		int iPrevState = _iCurrentState;

		Log.i("Ringer", "#### recieved action " + intent.getAction());
		// For an outgoing call the number is stored so that the later transition to IDLE can run
		// the call-bye step for it; the method returns, so the state switch never runs for this
		// broadcast.
		if (intent.getAction().equalsIgnoreCase(
				Intent.ACTION_NEW_OUTGOING_CALL)) {
			if (!Library_callHandler.isEnabled(context))
				return;
			String phonenbr = intent
					.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
			setSharedPreferencesString(context, EXTRA_PHONE_NUMBER, phonenbr);

			Object caller = Library_callHandler.getContact(phonenbr);
			Library_callHandler.initialize();
			startAnimation(context, phonenbr, caller);
			return;

		} else if (intent.getAction().equalsIgnoreCase(SMS_RECEIVED)) {
			if (!Library_callHandler.isEnabled(context))
				return;
			KeyguardManager km = (KeyguardManager) context
					.getSystemService(Context.KEYGUARD_SERVICE);
			// True while the keyguard is showing; an SMS animation starts only in that case or
			// while one is already playing.
			boolean isIdle = km.inKeyguardRestrictedInputMode();
			boolean isPlaying = GlobalStatics
					.getIsPlayingSMSAnimation(context);
			Log.i("Ringer", "#### isIdle " + isIdle
					+ " getIsPlayingSMSAnimation " + isPlaying);
			Bundle bundle = intent.getExtras();
			SmsMessage[] msgs = null;
			if (bundle != null) {
				// "pdus" holds one raw PDU per message part, and each is decoded with
				// createFromPdu.
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				// only the first message is handled
				for (int i = 0; i < msgs.length; i++) {
					msgs[i] = SmsMessage
							.createFromPdu((byte[]) pdus[i]);
					// The display address is used for the clip lookup and photo sync, while the
					// raw originating address is used for the contact lookup.
					String phonenbr = msgs[i].getDisplayOriginatingAddress();
					Log.d(TAG, "SMS receiver " + msgs[i].getDisplayOriginatingAddress());
					String addr = msgs[i].getOriginatingAddress();
					Object theCaller = Library_callHandler
							.getContact(addr);
					Library_callHandler.ClipData videoData = Library_callHandler
							.getVideo(phonenbr, theCaller);

					Log.i("Ringer", "do we show animation on SMS? isIdle="
							+ isIdle + " isPlaying=" + isPlaying
							+ " _iCurrentState=" + _iCurrentState);
					// No SMS animation starts while a call is ringing.
					if ((isIdle || isPlaying) && _iCurrentState != TelephonyManager.CALL_STATE_RINGING) {
						Log.i("Ringer", "showing animation on SMS");

						// Only callers with assignment type 2 and a clip record get the SMS
						// animation; startAnimationSms then also requires the animation flag and
						// an existing file.
						if (Library_callHandler.getAssignmentType(theCaller) == 2
								&& videoData != null) {
							startAnimationSms(context, phonenbr, addr,
									videoData.getVideo(),
									videoData.isAnimation(), theCaller);
						}

					} else {
						Log.i("Ringer", "not showing animation on SMS");
					}
					// The photo sync runs whether or not the animation was shown.
					if (videoData != null)
						if (videoData.performRealUserSync())
							Library_callHandler.syncPhotos(context,
									phonenbr);
					return;
				}
			}
		}

		// An EXTRA_STATE value other than the three below leaves _iCurrentState unchanged, which
		// makes the switch see a same-state transition.
		String strPhoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		if (strPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			_iCurrentState = TelephonyManager.CALL_STATE_IDLE;
		}
		else if (strPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
			_iCurrentState = TelephonyManager.CALL_STATE_OFFHOOK;
		}
		else if (strPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
			_iCurrentState = TelephonyManager.CALL_STATE_RINGING;
		}

		// _iCurrentState has already been updated, so state tracking stays in step even while the
		// feature is disabled.
		if (!Library_callHandler.isEnabled(context)) {
			Library_callHandler.info("Ignoring phone state change because Mivilor is disabled.");
		}
		else {

			// Keyed on the previous state, then on the current one; for example RINGING followed
			// by OFFHOOK means the call was answered, so the ringer is finished and startIncall
			// runs.
			switch (iPrevState) {

			case TelephonyManager.CALL_STATE_IDLE:

				switch (_iCurrentState) {

				case TelephonyManager.CALL_STATE_IDLE:
				com.mivilor.shared.Log.log("INFO", "ISABELLA PhoneStateReceiver --> CALL_STATE_IDLE ->CALL_STATE_IDLE");
				// Cleanup also runs for IDLE to IDLE, so a repeated idle broadcast is harmless:
				// doCallBye finds the stored number already cleared and does nothing.
				cleanupFromRingtone(context);
				cleanupFromIncall(context);
				doCallBye(context);
					break;
				case TelephonyManager.CALL_STATE_RINGING:

					Log.i("Ringer", "#### Library_callHandler.initialize() ");
					Library_callHandler.initialize();
					// For the manufacturer named here the start is posted to ShowRingtoneAnimation
					// with a 1500 ms delay instead of being run at once.
					if (Build.MANUFACTURER.compareToIgnoreCase("ZTE") == 0) {// ZTE: start the ringtone after a delay
						// The intent is placed in m.obj, but handleMessage uses the _intent field
						// stored by onReceive.
						Message m = new Message();
						m.obj = intent;

						new ShowRingtoneAnimation()
								.sendMessageDelayed(m, 1500);
					}else{
						startRingtone(context, intent);						
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Library_callHandler
					.info("Transition from IDLE to OFFHOOK. Outgoing call?");
					break;
				}
				break;

			case TelephonyManager.CALL_STATE_RINGING:

				switch (_iCurrentState) {

				case TelephonyManager.CALL_STATE_IDLE:
					com.mivilor.shared.Log.log("INFO", "ISABELLA PhoneStateReceiver --> CALL_STATE_RINGING ->CALL_STATE_IDLE");
					cleanupFromRingtone(context);
					cleanupFromIncall(context);
					doCallBye(context);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					com.mivilor.shared.Log.log("INFO", "ISABELLA PhoneStateReceiver --> CALL_STATE_RINGING ->CALL_STATE_OFFHOOK");
					cleanupFromRingtone(context);
					startIncall(context);
					Library_callHandler
					.info("Phone answered.");
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Library_callHandler
					.info("Unexpected transition RINGING-->RINGING");
					break;
				}

				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:

				switch (_iCurrentState) {

				case TelephonyManager.CALL_STATE_IDLE:
					com.mivilor.shared.Log.log("INFO", "ISABELLA PhoneStateReceiver --> CALL_STATE_OFFHOOK ->CALL_STATE_IDLE");
					cleanupFromRingtone(context);
					cleanupFromIncall(context);
					doCallBye(context);
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					Library_callHandler
					.info("Unexpected transition OFFHOOK-->OFFHOOK");
					break;
				// OFFHOOK to RINGING is a second call arriving during an active one, and no ringer
				// is started for it.
				case TelephonyManager.CALL_STATE_RINGING:
					Library_callHandler
					.info("Not showing Mivilor; phone already active.");
					break;
				}

				break;

			}
		}

	}

	/**
	 * Does nothing unless a non-empty number is stored, so the call-bye step runs once per call
	 * and only for calls that stored a number.
	 */
	private void doCallBye(Context context) {
		boolean isEnabled = Library_callHandler.isEnabled(context);
		if (isEnabled) {

			String phoneNumberFromSharedPrefs = getPhoneNumber(context);

			if (phoneNumberFromSharedPrefs != null && !phoneNumberFromSharedPrefs.equals("")) {
				Object caller = Library_callHandler
						.getContact(phoneNumberFromSharedPrefs);
				String callerName = Library_callHandler.getDisplayName(caller,
						(ContextWrapper) context);
				String gender = Library_callHandler.getGender(caller);
				String birthday = Library_callHandler.getBirthday(caller);
				Log.d(TAG, "DoCallBye " + phoneNumberFromSharedPrefs + " " + callerName);
				doCallbye(context, phoneNumberFromSharedPrefs, callerName,
						Library_callHandler.isFacetonesMatched(caller),
						Library_callHandler.getAssignmentType(caller), gender,
						birthday);
				// clear out the caller number so not used for call bye on
				// future calls
				setSharedPreferencesString(context, EXTRA_PHONE_NUMBER, null);
			}
		} 
	}

	/**
	 * Stores the incoming number for doCallBye. An unmatched caller (assignment type -1) also gets
	 * the post-call popup prepared, and the clip service starts only if the clip file exists.
	 */
	private void startRingtone(Context context, Intent intent) {

		Log.i(TAG, "startRingtone ");
		String number = intent
				.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

		setSharedPreferencesString(context, EXTRA_PHONE_NUMBER, number);

		Object caller = Library_callHandler.getContact(number);
		int assignmentType = Library_callHandler.getAssignmentType(caller);
		Log.i(TAG, "#### assignmentType is " + assignmentType);
		if (assignmentType == -1)
			preparePostCallUnmatchedPopup(context, number);

		File video = null;
		Library_callHandler.ClipData videoData = Library_callHandler.getVideo(number, caller);
		if (videoData != null)
			video = videoData.getVideo();
		// The exists check covers a clip record whose file is no longer on storage.
		if ((video != null) && (video.exists())) {

			Log.i(TAG, "StartRingtoneProgressTask have video");
			try {

				Log.i(TAG, "StartRingtoneProgressTask context" + context);
				patternLockEnabled = false;

			} catch (Exception e) {
				Log.i(TAG, "StartRingtoneProgressTask" + e.getMessage());
			}
			Log.i(TAG, "StartRingtoneProgressTask patternLockEnabled="
					+ patternLockEnabled);
			if (patternLockEnabled)
				Settings.System.putInt(context.getContentResolver(),
						Settings.System.LOCK_PATTERN_ENABLED, 0);

			Log.i(TAG, "StartRingtoneProgressTask ScreenReceiver="
					+ ScreenReceiver.wasScreenOn);

			if (!ScreenReceiver.wasScreenOn) {
				// screen is off: wait briefly before starting the service
				try {
					// The sleep blocks the thread that called startRingtone, which is the
					// receiver's thread or the handler's thread.
					Thread.sleep(350);
				} catch (InterruptedException e) {
					Log.i(TAG, e.getMessage());
				}
			}

			Intent out = new Intent(context, RingerActivityStarterService.class);
			// Copies every extra of the phone-state intent, including the state and incoming
			// number, and adds the clip and caller; the caller is cast to Parcelable, so a
			// getContact result that is not Parcelable throws ClassCastException here.
			out.putExtras(intent);
			out.putExtra("ClipData", videoData);
			out.putExtra("Caller", (Parcelable) caller);

			com.mivilor.shared.Log.log("INFO", "ISABELLA Start RingerActivityStarterService");
			context.startService(out);

		} else {
			Library_callHandler.info("Could not find ringer video to play.");
			Log.i(TAG, "StartRingtoneProgressTask don't have video");
		}

	}

	/**
	 * Restores the lock pattern if the flag is set and finishes the ringer activity; it runs on
	 * every transition to IDLE and on answering.
	 */
	private void cleanupFromRingtone(Context context) {

		if (patternLockEnabled)
			Settings.System.putInt(context.getContentResolver(),
					Settings.System.LOCK_PATTERN_ENABLED, 1);
		com.mivilor.shared.Log.log("INFO", "ISABELLA cleanupFromRingtone --> finish()");	
		RingerActivity.finishInstance();

	}

	private void startIncall(Context context) {

	}

	private void cleanupFromIncall(Context context) {

	}

	/**
	 * The task's fields must all be set before execute, because doInBackground reads them on a
	 * worker thread.
	 */
	private void doCallbye(Context context, String phoneNumber,
			String displayName, boolean isMatched, int assignment,
			String gender, String birthday) {

		OnRingByeProgressTask onRingByeProgressTask = new OnRingByeProgressTask();
		onRingByeProgressTask.context = context;
		onRingByeProgressTask.displayName = displayName;
		onRingByeProgressTask.phoneNumber = phoneNumber;

		onRingByeProgressTask.gender = gender;
		onRingByeProgressTask.birthday = birthday;

		onRingByeProgressTask.isMatched = isMatched;
		onRingByeProgressTask.assignment = assignment;
		onRingByeProgressTask.execute();

	}

	/**
	 * 
	 * Shared preferences methods
	 * 
	 * 
	 */

	protected static void setSharedPreferencesString(Context c, String key,
			String data) {
		// Mode 0 is MODE_PRIVATE, and commit writes synchronously so that a read straight after
		// sees the value; passing null data removes the key.
		SharedPreferences prefsObj = c.getSharedPreferences(PREFS_FILE, 0);
		if (prefsObj != null) {
			SharedPreferences.Editor edit = prefsObj.edit();
			edit.putString(key, data);
			edit.commit();
		}
	}

	/**
	 * Returns null when nothing is stored or the value has been cleared by doCallBye.
	 */
	public static String getPhoneNumber(Context c) {
		SharedPreferences prefsObj = c.getSharedPreferences(PREFS_FILE, 0);
		return prefsObj.getString(EXTRA_PHONE_NUMBER, null);
	}

	protected static void setSharedPreferencesBoolean(Context c, String key,
			boolean data) {
		SharedPreferences prefsObj = c.getSharedPreferences(PREFS_FILE, 0);
		if (prefsObj != null) {
			SharedPreferences.Editor edit = prefsObj.edit();
			edit.putBoolean(key, data);
			edit.commit();
		}
	}
	
	/**
	 * Looks up a public runAd(Context, Integer, String[]) by reflection, so a method declared with
	 * a primitive int would not match. Any exception is swallowed, and disableAdvertising(c,
	 * false) runs in the finally block whether or not the call succeeded.
	 */
	private void displayAdvertising(Context c, Class<?> adsImpl, int advertType,
			String[] params) {
		try {
			Object obj = adsImpl.newInstance();
			Method method = adsImpl.getMethod("runAd", new Class[] {
					Context.class, Integer.class, String[].class });
			method.invoke(obj,
					new Object[] { c, new Integer(advertType), params });
		} catch (Exception e) {
		} finally {
			Library_callHandler.disableAdvertising(c, false);
		}
	}

	/**
	 * True only when the companion package is installed and the library reports friends; if the
	 * package is missing, the library is never asked.
	 */
	private boolean hasFacetonesFriends(Context c) {
		boolean retVal = false;
		try {
			c.getPackageManager().getPackageInfo("com.mivilor.client.facetones",
					0);
			retVal = Library_callHandler.hasFacetonesFriends();
		} catch (PackageManager.NameNotFoundException e) {
		}
		return retVal;
	}

	/**
	 * Returns null when the plugin class is not on the classpath or advertising is disabled for
	 * this context.
	 */
	private Class<?> getAdvertisingPlugin(Context c) {
		Class<?> impl = null;
		try {
			impl = Class.forName("com.mivilor.client.ads.AdsImpl");
			if (Library_callHandler.isAdvertisingDisabled(c)) {
				return null;
			}
		} catch (ClassNotFoundException e) {
		}
		return impl;
	}

	// ------------------------------------------------------------------

	public static String replace(String _text, String _searchStr,
			String _replacementStr) {

		// String buffer to store string
		StringBuffer sb = new StringBuffer();

		// Search for search
		int searchStringPos = _text.indexOf(_searchStr);
		// The search string must be non-empty, since startPos advances by its length. For example,
		// "Hi [[contact]]!" with "Ann": a match at 3 appends "Hi Ann", startPos becomes 3+11=14,
		// no further match is found, and "!" is appended to give "Hi Ann!".
		int startPos = 0;
		int searchStringLength = _searchStr.length();

		// Iterate to add string
		while (searchStringPos != -1) {
			sb.append(_text.substring(startPos, searchStringPos)).append(
					_replacementStr);

			startPos = searchStringPos + searchStringLength;
			searchStringPos = _text.indexOf(_searchStr, startPos);
		}

		// Create string
		sb.append(_text.substring(startPos, _text.length()));

		return sb.toString();
	}
	

	/**
	 * Bound to the looper of the thread that creates it; handleMessage ignores the message and
	 * starts the ringtone from the fields stored by onReceive.
	 */
	class ShowRingtoneAnimation extends Handler {
		public void handleMessage(Message msg) {

			startRingtone(_context, _intent);

		}
	};

	
	/**
	 * Runs the same clip lookup and service start as startRingtone, but on an AsyncTask worker
	 * thread; context, intent, number and caller must be set before execute.
	 */
	protected class StartRingtoneProgressTask extends
			AsyncTask<Object, Object, Object> {

		Context context;
		Intent intent;
		String number;
		Object caller;

		@Override
		protected Void doInBackground(Object... params) {

			File video = null;
			Library_callHandler.ClipData videoData = Library_callHandler.getVideo(number, caller);
			if (videoData != null)
				video = videoData.getVideo();
			if ((video != null) && (video.exists())) {

				Log.i(TAG, "StartRingtoneProgressTask have video");
				try {

					Log.i(TAG, "StartRingtoneProgressTask context" + context);
					patternLockEnabled = false;

				} catch (Exception e) {
					Log.i(TAG, "StartRingtoneProgressTask" + e.getMessage());
				}
				Log.i(TAG, "StartRingtoneProgressTask patternLockEnabled="
						+ patternLockEnabled);
				if (patternLockEnabled)
					Settings.System.putInt(context.getContentResolver(),
							Settings.System.LOCK_PATTERN_ENABLED, 0);

				Log.i(TAG, "StartRingtoneProgressTask ScreenReceiver="
						+ ScreenReceiver.wasScreenOn);

				if (!ScreenReceiver.wasScreenOn) {
					// screen is off: wait briefly before starting the service
					try {
						Thread.sleep(350);
					} catch (InterruptedException e) {
						Log.i(TAG, e.getMessage());
					}
				}

				Intent out = new Intent(context,
						RingerActivityStarterService.class);
				out.putExtras(intent);
				out.putExtra("ClipData", videoData);
				out.putExtra("Caller", (Parcelable) caller);

				context.startService(out);

			} else {
				Library_callHandler.info("Could not find ringer video to play.");
				Log.i(TAG, "StartRingtoneProgressTask don't have video");
			}

			return null;
		}

	}

	/**
	 * 
	 * Tasks
	 */

	protected class OnRingByeProgressTask extends
			AsyncTask<Object, Object, Object> {

		Context context;
		String phoneNumber;
		boolean isMatched;
		String displayName;

		int assignment;
		String gender;
		String birthday;

		@Override
		protected Void doInBackground(Object... params) {

			Log.d(TAG, "Has facetones " + hasFacetonesFriends(context) + " is matched " + isMatched + " assignment " + assignment + " gender " + gender + " birthday " + birthday);
			// The ring-bye popup is shown only when the companion package has friends, the caller
			// is not matched and the assignment type is neither 1 nor 2; in every other case the
			// advertising plugin is tried instead.
			if (hasFacetonesFriends(context) && !isMatched
					&& assignment != 2
					&& assignment != 1) {
				// With an empty or null display name neither the popup nor the advert is shown.
				if ( (displayName!= null) && (!displayName.equals(""))) {

					// The template's "[[contact]]" placeholder is replaced with the caller's name.
					String	textString =  context.getString(R.string.ringbye_facetones);

					String displayText = replace(textString,
							"[[contact]]", displayName);
					Intent myIntent = new Intent(context, RingByeActivity.class);
					// The name, text and number travel through psprefs instead of as extras on
					// myIntent.
					setSharedPreferencesString(context, "DisplayName", displayName);
					setSharedPreferencesString(context, "DisplayText", displayText);
					setSharedPreferencesString(context, "PhoneNumber",
							phoneNumber);

					// NEW_TASK is required because the receiver's context is not an Activity.
					myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(myIntent);

				}

			} else {

				// A separate thread runs the advert; exceptions from the plugin call are caught
				// inside displayAdvertising.
				new Thread () {
					public void run() {
						Class<?> adPlugin = getAdvertisingPlugin(context);
						if (adPlugin != null)
							displayAdvertising(context, adPlugin, GlobalStatics.ADVERT_CALL_BYE_TYPE_TEXT,
									new String[] { gender, birthday });
						}
				}.start();
	
			}

			return null;
		}

	}

	/**
	 * Used for outgoing calls. It starts the ringer service with "RingBack" only when the clip is
	 * flagged as an animation and its file exists, and it syncs photos afterwards whenever a clip
	 * record exists.
	 */
	protected class OnAnimationProgressTask extends
			AsyncTask<Object, Object, Object> {

		Context context;
		Object theCaller;
		String number;

		@Override
		protected Void doInBackground(Object... params) {

			File video = null;
			boolean isAnimation = false;
			// The number sent to the service comes from the contact record, while the clip lookup
			// uses the dialled number.
			String phonenbr = Library_callHandler.getPhoneNumber(theCaller)
					.toString();
			Library_callHandler.ClipData videoData = Library_callHandler.getVideo(number, theCaller);
			if (videoData != null) {
				video = videoData.getVideo();
				isAnimation = videoData.isAnimation();
			}
			if (isAnimation) {
				if ((video != null) && (video.exists())) {

					Intent out = new Intent(context,
							RingerActivityStarterService.class);
					out.putExtra("ClipData", videoData);
					out.putExtra("Caller", (Parcelable) theCaller);
					out.putExtra("name", Library_callHandler.getDisplayName(
							theCaller, (ContextWrapper) context));
					out.putExtra("number", phonenbr);
					out.putExtra("RingBack", "1");

					context.startService(out);

				}
			}
			if (videoData != null)
				if (videoData.performRealUserSync())
					Library_callHandler.syncPhotos(context, phonenbr);

			return null;
		}

	}

	/**
	 * Callers with assignment type 2 get the animation task; all others get the post-call popup
	 * prepared.
	 */
	private void startAnimation(Context context, String number, Object theCaller) {
		if (Library_callHandler.getAssignmentType(theCaller) == 2) {

			OnAnimationProgressTask onAnimationProgressTask = new OnAnimationProgressTask();
			onAnimationProgressTask.context = context;
			onAnimationProgressTask.number = number;
			onAnimationProgressTask.theCaller = theCaller;
			onAnimationProgressTask.execute();

		} else
			preparePostCallUnmatchedPopup(context, number);

	}

	/**
	 * Clears DisplayText and DisplayName, removing any values left by an earlier ring-bye, stores
	 * the number and starts the service with the "RingBye" flag.
	 */
	private void preparePostCallUnmatchedPopup(Context context, String number) {

		setSharedPreferencesString(context, "DisplayText", null);
		setSharedPreferencesString(context, "DisplayName", null);
		setSharedPreferencesString(context, "PhoneNumber", number);

		Intent out = new Intent(context, RingerActivityStarterService.class);
		out.putExtra("RingBye", "1");
		context.startService(out);

	}

	/**
	 * Acts only when the clip is an animation and its file exists. It records the SMS data in
	 * GlobalStatics, then shows the advert if a plugin is available and otherwise opens
	 * SMSInActivity.
	 */
	private void startAnimationSms(Context context, String number, String addr,
			File video, boolean isAnimation, Object theCaller) {
		Log.i(TAG, "Library_callHandler.getContact(addr)" + addr);

		if (isAnimation) {

			if ((video != null) && (video.exists())) {

				String videoPath = video.getAbsolutePath();
				String callerName = Library_callHandler.getDisplayName(
						theCaller, (ContextWrapper) context);

				Class<?> adPlugin = getAdvertisingPlugin(context);
				Log.i(TAG, "startAnimationSms adPlugin is " + adPlugin);
				GlobalStatics.setIncomingSMSData(context, number, callerName,
						videoPath, true);

				if (adPlugin != null) {
					String gender = Library_callHandler.getGender(theCaller);
					String birthday = Library_callHandler
							.getBirthday(theCaller);
					displayAdvertising(context, adPlugin, GlobalStatics.ADVERT_SMS_TYPE,
							new String[] { gender, birthday });
				} else {
					Intent out = new Intent(context, SMSInActivity.class);
					out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					Log.i(TAG, "starting ringer out for SMS");
					context.startActivity(out);
				}

			}
		}

	}

	StartRingtoneProgressTask startRingtoneProgressTask = null;
	/**
	 * Set on each onReceive call and read by ShowRingtoneAnimation on this same instance.
	 */
	private Context _context;
	private Intent _intent;

	/**
	 * Returns the last length characters; for example ("5551234567", 4) gives "4567", and a length
	 * larger than the string throws StringIndexOutOfBoundsException.
	 */
	public String getSubstringEnd(String string, int length) {

		return string.substring(string.length() - length, string.length());

	}

	/**
	 * Queries the PhoneLookup filter URI with the URI-encoded number and returns the _ID of the
	 * first matching contact. It returns null when there is no match or when any exception occurs,
	 * and the cursor is closed in finally in both cases.
	 */
	public final Long getContactIdByPhoneLookup(ContentResolver contentResolver,
			String number) {
		Cursor cursor = null;

		try {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			cursor = contentResolver.query(uri, new String[] {
					ContactsContract.PhoneLookup._ID
			}, null, null, null);

			if (cursor != null && cursor.moveToFirst()) {
				return Long.parseLong(cursor.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}

		return null;
	}

	/**
	 * Calls the non-public getITelephony method on the runtime class of the TelephonyManager
	 * through reflection, using setAccessible; any failure, including a missing method, returns
	 * null.
	 */
	private ITelephony LoadITelephony(Context context) {
		TelephonyManager telephonyManager;
		Class<?> c;
		try {
			telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			c = Class.forName(telephonyManager.getClass().getName());
			Method m = c.getDeclaredMethod("getITelephony");
			m.setAccessible(true);
			return (ITelephony) m.invoke(telephonyManager);
		} catch (Exception e) {
			return null;
		}

	}

}
