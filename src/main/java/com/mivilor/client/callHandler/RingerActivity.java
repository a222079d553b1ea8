/*
 * Runs a full-screen incoming-call ringer that plays a clip or picture animation named in the
 * launching intent, shows the caller's name or number, and can answer, reject or hand over to the
 * native call screen. onCreate asks a reflectively loaded ITelephony whether the phone is ringing
 * and not off-hook. If so, it builds the layout, labels the caller and calls handleDisplay;
 * otherwise it finishes. Until finish() runs, onPause brings the ringer back to the front. finish
 * marks the activity finished and calls cleanupForFinish, which unregisters receivers, stops
 * playback and may raise the native call screen. Answering and hanging up go through ITelephony or
 * through simulated headset-plug and media-button broadcasts, whose receivers are kept in two
 * shared fields.
 */
package com.mivilor.client.callHandler;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.android.internal.telephony.ITelephony;
import com.mivilor.shared.AnimationSession;
import com.mivilor.shared.GlobalStatics;
import com.mivilor.shared.ImageManipulation;
import com.mivilor.shared.Log;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * Full-screen ringer shown over an incoming call. The last created instance is kept in a static
 * field until it is destroyed, so that finishInstance() and hasFocus() can reach it. Subclasses change only the layout
 * through setUpDeviceSpecificContent.
 */
public class RingerActivity extends Activity
{
	/**
	 * Mirrors the latest window focus passed to onWindowFocusChanged; the static hasFocus reads it
	 * from the current instance.
	 */
	private boolean isFocused = false;
	/**
	 * False from onCreate until finish() sets it. onPause uses it to choose between relaunching
	 * the ringer and restoring the keyguard.
	 */
	private boolean isFinished = false;
	/**
	 * Set by handleDisplay from the clip data. The silence button mutes the ring stream when this
	 * is true and the music stream when it is false.
	 */
	boolean isAnimation = false;
	/**
	 * Also set by handleDisplay. When it is true and a number is known, onDestroy asks
	 * Library_callHandler to sync photos for that number.
	 */
	boolean performRealUserSync = false;
	/**
	 * Incoming number from the intent extra. It is the fallback label in prepareCallerData and the
	 * key for the photo sync in onDestroy.
	 */
	private String number = null;
	
	/**
	 * Stays null unless setKeyguardLock runs, so onResume and onPause skip keyguard handling for a
	 * ringer that never built its layout.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Only creates the lock. onResume disables the keyguard, and onPause re-enables it once the
	 * ringer is finished.
	 */
	protected void setKeyguardLock()
	{
		KeyguardManager mKeyguard = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		keyguardLock = mKeyguard.newKeyguardLock("Ringwell");
	}
	
	/**
	 * Overridable layout hook. The layout must contain the name view, which prepareCallerData uses
	 * without a null check, and an override must call setKeyguardLock or keyguard handling is
	 * skipped.
	 */
	protected void setUpDeviceSpecificContent()
	{
		setContentView(R.layout.ringer);
		Log.log("INFO", "HARRIET  RingerActivity  setUpDeviceSpecificContent" );
		setKeyguardLock();	
	}
	
	
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		isFocused = hasFocus;
	}
	
	/**
	 * Static method for checking the static instance.
	 */
	public static Boolean hasFocus()
	{
		// Returns false while no instance is alive. Otherwise it reports the focus of the last
		// created instance.
		return instance != null ? instance.isFocused : false;
	}

	/**
	 * Created only when handleDisplay starts an animation. cleanupForFinish stops its loop through
	 * keepShowingAnimations and then recycles its pictures.
	 */
	protected AnimationSession animationSession;
	private static RingerActivity instance = null;
	/**
	 * Shared by simulateAnswer and simulateHangup: once either has sent its media-button
	 * broadcast, both do nothing for the rest of this activity's life.
	 */
	private boolean wasHandled;
	/**
	 * Lets the CLOSE_DISPLAY_TYPE receiver finish and raise the call screen only once, even if
	 * several headset broadcasts arrive.
	 */
	private boolean wasCloseHandled;

	private static String TAG = "RingerActivity";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// An override of isForOutgoingCall that returns true skips all of this setup, so such a
		// ringer neither becomes the static instance nor runs the ring check here.
		if(!isForOutgoingCall())
		{
			Log.log("INFO", "#### HARRIET RingerActivity onCreate " );
			instance = this;
			isFinished = false;
			
			try
			{
				// False when ITelephony cannot be loaded or throws, so in that case the ringer
				// finishes at once.
				boolean shouldDisplayRinger = shouldShowVMCRinger();	
				Log.log("INFO", "#### HARRIET RingerActivity onCreate shouldDisplayRinger=" + shouldDisplayRinger );
				
				if (shouldDisplayRinger)
				{
					setUpDeviceSpecificContent();	
					
					// Read before prepareCallerData, which falls back to this number when no
					// display name is found.
					number = getIntent().getStringExtra("incoming_number");
					Serializable caller = getIntent().getSerializableExtra("Caller");
					prepareCallerData(caller, number);
					if (!handleDisplay(false))
					{ // handleDisplay returns false when there is no animation or video to play
						android.util.Log.d(TAG, "#### RingerActivity onCreate Could not find ringer video to play.");
						finish();
					}
					else
					{
						if (animationSession != null)
						{
							Library_callHandler.track_info("ANIMATION", "Incoming", new Integer(animationSession.getNoOfPics()).toString());
						}
						android.util.Log.i(TAG, "#### calling prepareCallerData " + number);
						
						final View silence = findViewById(R.id.silence);
						// A ringer that was already silenced hides the button, but the button
						// still gets the listener below.
						if (silence != null && ResidentService.wasInitiallySilenced())
						{
							silence.setVisibility(View.INVISIBLE);
						};
						
						if(silence!=null)
						silence.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// A volume of 0 with no flags mutes the stream without showing the
								// system volume panel.
								if (isAnimation)
								{
									AudioManager mAudioManager = (AudioManager) RingerActivity.this.getSystemService(Context.AUDIO_SERVICE);
									mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
								}
								else
								{
									AudioManager mAudioManager = (AudioManager) RingerActivity.this.getSystemService(Context.AUDIO_SERVICE);
									mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
								}
								// Disabled after the first press, so the mute is applied once.
								silence.setEnabled(false);
								Library_callHandler.info("Ringwell ringer silenced by user.");
							};
						});

						
					}
				}
				else if ( !shouldDisplayRinger)
				{
					Log.log("INFO", "HARRIET finish   shouldDisplayRinger = " + shouldDisplayRinger);
					finish();
				}
			}
			catch (Exception e) 
			{
				// A ringer that could not be set up closes instead of staying empty.
				android.util.Log.e(TAG, "#### RingerActivity onCreate setup failed", e);
				finish();
			}
		}
	}

	public boolean isForOutgoingCall() {
		return false;
	}
	/**
	 * Picks what to play from the ClipData extra: an existing animation file starts an
	 * AnimationSession, and an existing video file plays only when handleAnimationOnly is false.
	 * Anything else returns false, including no clip data, a missing file, or a video when
	 * handleAnimationOnly is true. Example: isAnimation false, file present and
	 * handleAnimationOnly true gives false.
	 */
	public boolean handleDisplay(boolean handleAnimationOnly)
	{
		boolean displayed = true;
		Library_callHandler.ClipData videoData = (Library_callHandler.ClipData) this.getIntent().getParcelableExtra("ClipData");
		File video = null;
		String clipId = "-1";
		// Reset before reading the extra, so values from an earlier call do not carry over when
		// the intent has no clip data.
		isAnimation = false;
		performRealUserSync = false;
		if (videoData != null)
		{
			android.util.Log.d(TAG, "#### handleDisplay videoData not null");
			video = videoData.getVideo();
			clipId = videoData.getClipId();
			isAnimation = videoData.isAnimation();
			performRealUserSync = videoData.performRealUserSync();
		} else {
			android.util.Log.d(TAG, "#### handleDisplay videoData is null");

		}
		android.util.Log.d(TAG, "#### video " + video + " isAnimation " +  isAnimation);
		if (video != null && video.exists() && isAnimation)
		{
			ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
			ImageManipulation nextView = (ImageManipulation) findViewById(R.id.view1);
			ImageManipulation curView = (ImageManipulation) findViewById(R.id.view2);
			android.util.Log.d(TAG, "#### handleDisplay kickOffAnimation");
			animationSession = new AnimationSession(this, viewFlipper, nextView, curView, true);
			animationSession.kickOffAnimation(video);
		}
		else if (!handleAnimationOnly && (video != null && video.exists() && !isAnimation))
		{
			android.util.Log.d("OutGoingNum", "#### Prepare VIDEO view");
			prepareVideoView(video, clipId);
		}
		else 
		{
			displayed = false;
		}
		
		return displayed;
	}
	
	/**
	 * A non-empty display name from Library_callHandler is formatted into incoming_call_txt. An
	 * empty or null name shows the raw number instead, or the unknown string when the number is
	 * null too.
	 */
	private void prepareCallerData(Object caller, String number)
	{
		
		TextView nameView = ((TextView) findViewById(R.id.name));

		String displayName = null;
		
		android.util.Log.i(TAG, "#### prepareCallerData number=" + number);
		

		if (caller != null)
		{
			displayName = Library_callHandler.getDisplayName(caller, this);
		}
		
		
		
		if (displayName != null && displayName.length() > 0)
		{
			String text = this.getString(R.string.incoming_call_txt, displayName);

			
			nameView.setText(text);
		}
		else
		{
			nameView.setText((number == null ? this.getString(R.string.unknown) : number));
			
		}

		android.util.Log.i(TAG, "#### prepareCallerData displayName=" + displayName);
	}

	/**
	 * Uses the picture_unknown resource when there is no caller or no photo. It scales to the slot
	 * only once the slot has a non-zero width and height, which it gets only after layout.
	 */
	private void prepareContactPhoto(Object caller)
	{
		Bitmap photo = null;

		if (caller != null)
		{
			photo = Library_callHandler.getPhoto(caller);
		}

		if (photo == null)
		{
			photo = ((BitmapDrawable) getResources().getDrawable(R.drawable.picture_unknown)).getBitmap();
		}

		ImageView photoSlot = (ImageView) this.findViewById(R.id.photo);
		boolean shouldBeScaled = (photoSlot.getWidth() > 0 && photoSlot.getHeight() > 0 ? true : false);

		if (shouldBeScaled)
		{
			photo = Bitmap.createScaledBitmap(photo, photoSlot.getWidth(), photoSlot.getHeight(), true);
		}

		photoSlot.setImageBitmap(photo);
	}

	/**
	 * Plays the clip in the video view, hides the view when playback completes, and records a
	 * CLIP_RINGTONE event with the clip id. The layout must contain the video view.
	 */
	protected void prepareVideoView(File video, String clipId)
	{
		final VideoView vv = (VideoView) this.findViewById(R.id.video);
		vv.setOnErrorListener(Library_callHandler.getErrorHandler(video));
		vv.setVideoPath(video.getAbsolutePath());
		vv.setVisibility(View.VISIBLE);
		vv.setVerticalScrollBarEnabled(false);

		vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{	
				if (vv != null)
				{
					vv.setVisibility(View.INVISIBLE);
				}
			}
		});

		vv.start();

		Library_callHandler.track_info("CLIP_RINGTONE", clipId);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Log.log("INFO", "HARRIET onResume" );
		// Runs on every resume, so the keyguard stays off while the ringer is in front.
		if (keyguardLock != null)
		{
			keyguardLock.disableKeyguard();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.log("INFO", "HARRIET onPause" );
		
		// Until finish() has run, any pause restarts the ringer; REORDER_TO_FRONT brings an
		// existing instance in the task forward rather than adding one. After finish, the keyguard
		// is restored and ResidentService is started.
		if (!isFinished)
		{
			Intent out = new Intent(this,getClass());
			out.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			GlobalStatics.setIncomingSMSData(this, "", "", "", false);

			this.startActivity(out);
		}
		else
		{
			Library_callHandler.info("onPause -- Ringwell ringer finished or hidden.");
			if (keyguardLock != null)
			{
				keyguardLock.reenableKeyguard();
			}
			
			Intent intent = new Intent(this, ResidentService.class);
			startService(intent);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.log("INFO", "HARRIET onDestroy" );
		// When finish() has already run cleanup, this second pass only repeats it. Unregistering a
		// receiver a second time throws, and cleanupForFinish swallows that.
		cleanupForFinish();
		// Cleared only if it still points here, so an older instance being destroyed does not drop
		// a newer one.
		if (instance == this)
		{
			instance = null;
		}

		if (performRealUserSync && number != null)
		{
			Library_callHandler.syncPhotos(getApplicationContext(), number);
		}
		
	}
	
	/**
	 * Package-level entry that ends whichever ringer instance is current; it only logs when none
	 * is alive.
	 */
	static void finishInstance()
	{
		if (null != instance)
		{
			Library_callHandler.info("Finishing ringer activity.");
			instance.finish();
			Log.log("INFO", "HARRIET finishInstance instance != null --> finish()" );
		}
		else
		{	
			Log.log("INFO", "HARRIET finishInstance instance == null --> !finish()" );
			Library_callHandler.info("Ringer didn't need to be finished because it wasn't active.");
		}
	}
	
	@Override
	public void finish()
	{
		Log.log("INFO", "HARRIET finish()" );
		
		
		
		// Set before cleanup, so the onPause that follows takes the finished branch and does not
		// relaunch the ringer.
		isFinished = true;		
		
		cleanupForFinish();
		super.finish();
	}
	
	/**
	 * Tears down receivers, animation and video, then hides the focused view. For incoming calls,
	 * it raises the native call screen while the phone is ringing or off-hook, and it ends by
	 * recycling animation pictures.
	 */
	public void cleanupForFinish()
	{
		if (broadcastsHandler != null)
		{
			try
			{
				unregisterReceiver(broadcastsHandler);
			}
			catch (Exception exp)
			{
			}
		}
		if (broadcastsHandlerOnClose != null)
		{
			try
			{
				unregisterReceiver(broadcastsHandlerOnClose);
			}
			catch (Exception exp)
			{
			}
		}
		if (animationSession != null)
		{
			// Stops the session's loop before its pictures are recycled at the end of this method.
			animationSession.keepShowingAnimations = false;
		}


		this.setVisible(false);
		VideoView vv = (VideoView) this.findViewById(R.id.video);

		if (vv != null)
		{
			try
			{
				vv.stopPlayback();
			}
			catch (Exception e)
			{
				
			}
			try
			{
				vv.clearFocus();					
				vv.dispatchWindowFocusChanged(true);				
				vv.setVisibility(View.GONE);			
				vv.dispatchWindowVisibilityChanged(View.GONE);			
				vv.setEnabled(false);					
			}
			catch (Exception e)
			{
				
			}
		}
		
		View currFocus = this.getCurrentFocus();
		if (null != currFocus)
		{
			currFocus.clearFocus();
			currFocus.setEnabled(false);
			currFocus.dispatchWindowVisibilityChanged(View.GONE);
			currFocus.setVisibility(View.GONE);
		}
		
		// Outgoing ringers skip this. For incoming calls, the native in-call screen is shown only
		// when ITelephony reports ringing or off-hook.
		if ( !isForOutgoingCall())
		{
			if (shouldShowNativeCallScreen())
			{
				showInCallScreen();
			}
			new Thread()
			{
				@Override
				public void run()
				{
				}
			}.start();
		}
		recyclePictures();
	}

	public void recyclePictures()
	{
		if (animationSession != null)
		{
			animationSession.recycle();
		}
	}


	/**
	 * Internal use only.
	 */
	private ITelephony LoadITelephony()
	{
		// Calls the hidden getITelephony method of the TelephonyManager's runtime class through
		// reflection. Any failure yields null, and each caller here skips its action on null.
		ITelephony iTelephony = null;
		try
		{
			TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			
	        Class <?>c = Class.forName(telMgr.getClass().getName());
	        // getDeclaredMethod searches only the concrete class, so the method must be declared
	        // there rather than inherited.
	        Method m = c.getDeclaredMethod("getITelephony");
	        m.setAccessible(true);
	        iTelephony = (ITelephony) m.invoke(telMgr);
		}
		catch (Exception e)
		{	
		}
		
		return iTelephony;	
	}
	
	/**
	 * Method for hanging up the VMC call
	 */
	void hangUpCall()
	{
		// Devices flagged isRejectKeyDoubleClickDevice reject through the simulated headset key.
		// Others call ITelephony.endCall, and a remote or permission failure there is ignored.
		if(PhoneState.isRejectKeyDoubleClickDevice)
		{
			Log.log("INFO", "HARRIET  RingerActivity hangupPhoneHeadsethook" );
			hangupPhoneHeadsethook();
		}
		else
		{
			ITelephony phoneServ = LoadITelephony();
			
			if (phoneServ != null)
			{
				try
				{ 
					Log.log("INFO", "HARRIET  RingerActivity phoneServ.endCall()" );
					phoneServ.endCall();
				}
				catch (RemoteException e)
				{
				}
				catch (SecurityException e)
				{
				}
			}
		}
	}

	/**
	 * Method for answering the VMC call
	 */
	void answerCall()
	{		
		// From Gingerbread on, answering always uses the simulated headset key. Older versions try
		// ITelephony.answerRingingCall and fall back to the headset key only on a
		// SecurityException.
		if (PhoneState.getSDKVersion() >= PhoneState.SDK_VERSION_GINGERBREAD)
		{
			answerPhoneHeadsethook();
			Log.log("INFO", "HARRIET  answerPhoneHeadsethook");	
		}
		else
		{
			ITelephony phoneServ = LoadITelephony();
			
			if (phoneServ != null)
			{
				try
				{
					phoneServ.answerRingingCall();
					Log.log("INFO", "HARRIET ITelephony answerRingingCall");
				}
				catch (RemoteException e)
				{
				}
				catch (SecurityException e)
				{
					answerPhoneHeadsethook();
				}
			}
		}
	}
	
	/**
	 * With a wired or Bluetooth SCO headset already active, the key is sent at once. Otherwise a
	 * background task broadcasts a fake plug, and the ANSWER_TYPE receiver sends the key when that
	 * broadcast reaches it.
	 */
	private void answerPhoneHeadsethook()
	{
		try
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn())
			{
				simulateAnswer(false);
				Log.log("INFO", "HARRIET  simulateAnswer");	
			}
			else
			{
				Log.log("INFO", "HARRIET  HeadphonePlugTask");	
				new HeadphonePlugTask().execute(false);
			}
		}
		catch (Exception e)
		{
			android.util.Log.i(TAG, "answerPhoneHeadsethook EXCEPTION " + e.getMessage());
		}
	}
	
	/**
	 * Same scheme as answering, but the fake broadcast is an unplug with state 0, handled by a
	 * HANGUP_TYPE receiver and sent on the calling thread. hangUpCall calls this only when
	 * isRejectKeyDoubleClickDevice is set, so that path sends the key at once.
	 */
	private void hangupPhoneHeadsethook()
	{
		try
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

			if (PhoneState.isRejectKeyDoubleClickDevice || audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn())
			{
				simulateHangup(false);
			}
			else
			{
				// Kept in broadcastsHandler so cleanupForFinish can unregister it.
				broadcastsHandler = new BroadcastsHandler(BroadcastsHandler.HANGUP_TYPE);
				registerReceiver(broadcastsHandler, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

				Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);

				// FLAG_RECEIVER_REGISTERED_ONLY stops manifest-declared receivers from getting
				// this; only receivers registered at runtime do.
				headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				headSetUnPluggedIntent.putExtra("state", 0);
				headSetUnPluggedIntent.putExtra("name", "Headset");
				// TODO: Should we require a permission?
				sendOrderedBroadcast(headSetUnPluggedIntent, null);
				Log.log("INFO", "HARRIET  RingerActivity !PhoneState.isRejectKeyDoubleClickDevice" );
			}
		}
		catch (Exception e)
		{
			android.util.Log.i(TAG, "answerPhoneHeadsethook EXCEPTION " + e.getMessage());
		}
	}
	
	/**
	 * Sends a HEADSETHOOK key-up as an ordered media-button broadcast that reaches only receivers
	 * holding CALL_PRIVILEGED. When the headset was faked, it then broadcasts an unplug, and that
	 * unplug's CLOSE_DISPLAY_TYPE receiver closes the ringer.
	 */
	private void simulateAnswer(boolean wasHeadsetEnabled)
	{
		if (!wasHandled)
		{
			wasHandled = true;

			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			getBaseContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
 
			// undo the simulated headset plug
			if (wasHeadsetEnabled)
			{
				new HeadphonePlugTask().execute(true);
			}
		}
	}

	/**
	 * Like simulateAnswer, but the key is a HEADSETHOOK key-down marked FLAG_LONG_PRESS.
	 */
	private void simulateHangup(boolean wasHeadsetEnabled)
	{
		if (!wasHandled)
		{
			wasHandled = true;
			android.util.Log.i("RingerActivity", "SLIDE TO REJECT simulateHangup wasHeadsetEnabled " + wasHeadsetEnabled);
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			KeyEvent keyEvent = KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK), KeyEvent.FLAG_LONG_PRESS);
			intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
			getBaseContext().sendOrderedBroadcast(intent, "android.permission.CALL_PRIVILEGED");
			
			// undo the simulated headset plug
			if (wasHeadsetEnabled)
			{
				new HeadphonePlugTask().execute(true);
			}
		}
	}
	
	// following is for simulating headset plugin: broadcast HEADSET_PLUG 1
	protected class HeadphonePlugTask extends AsyncTask<Boolean, Object, Object>
	{
		/**
		 * Runs off the main thread. A value of true broadcasts an unplug with state 0 and
		 * registers a CLOSE_DISPLAY_TYPE receiver; false broadcasts a plug with state 1 and
		 * registers an ANSWER_TYPE receiver. params must hold at least one value.
		 */
		@Override
		protected Void doInBackground(Boolean... params)
		{
			if (params[0])
			{
				unplugHeadset();
			}
			else
			{
				plugHeadset();
			}
			return null;
		}

		private void plugHeadset()
		{
			// Stored in the shared broadcastsHandler field, which cleanupForFinish unregisters.
			broadcastsHandler = new BroadcastsHandler(BroadcastsHandler.ANSWER_TYPE);
			registerReceiver(broadcastsHandler, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

			Intent headSetPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
			headSetPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);

			headSetPluggedIntent.putExtra("state", 1);
			headSetPluggedIntent.putExtra("name", "Headset");

			// TODO: Should we require a permission?
			sendOrderedBroadcast(headSetPluggedIntent, null);
			Log.log("INFO", "HARRIET  plugHeadset" );
		}

		private void unplugHeadset()
		{
			// Kept in its own field so it does not replace the answer or hangup receiver;
			// cleanupForFinish unregisters both.
			broadcastsHandlerOnClose = new BroadcastsHandler(BroadcastsHandler.CLOSE_DISPLAY_TYPE);
			registerReceiver(broadcastsHandlerOnClose, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

			Intent headSetUnPluggedIntent = new Intent(Intent.ACTION_HEADSET_PLUG);
			headSetUnPluggedIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			headSetUnPluggedIntent.putExtra("state", 0);
			headSetUnPluggedIntent.putExtra("name", "Headset");
			// TODO: Should we require a permission?
			sendOrderedBroadcast(headSetUnPluggedIntent, null);
			Log.log("INFO", "HARRIET  RingerActivity unplugHeadset " );
		}
	}
	
	void showInCallScreen()
	{
		// Brings up the phone's own call screen; a missing ITelephony or a failure leaves the
		// screen as it is.
		ITelephony phoneServ = LoadITelephony();
		
		if (phoneServ != null)
		{
			try
			{ 
				phoneServ.showCallScreen();
				
			}
			catch (RemoteException e)
			{
			}
			catch (SecurityException e)
			{
			}
		}
	}
	
	 boolean shouldShowNativeCallScreen()
	 {
		// True while ringing or off-hook. Example: an answered call (off-hook) gives true; no
		// ITelephony or any failure gives false.
		boolean result = false;
		ITelephony phoneServ = LoadITelephony();
		
		if (phoneServ != null)
		{
			try
			{ 
				result = phoneServ.isRinging() || phoneServ.isOffhook();
				
			}
			catch (RemoteException e)
			{
			}
			catch (SecurityException e)
			{
			}
		}
		
		return result;
	}
	
	 boolean shouldShowVMCRinger()
	{
		// Requires ringing and not off-hook. Example: ringing with off-hook false gives true, but
		// once off-hook is true the result is false.
		boolean result = false;
		ITelephony phoneServ = LoadITelephony();
		
		if (phoneServ != null)
		{
			try
			{ 
				result = phoneServ.isRinging() && !phoneServ.isOffhook();
				
			}
			catch (RemoteException e)
			{
			}
			catch (SecurityException e)
			{
			}
		}
		
		return result;
	}
	

	/**
	 * An implementation of Broadcast receiver that identifies the
	 * broadcast message and act accordingly
	 */
	final class BroadcastsHandler extends BroadcastReceiver
	{
		/**
		 * Chooses what onReceive does when a headset-plug broadcast arrives.
		 */
		final static int ANSWER_TYPE = 1;
		final static int HANGUP_TYPE = 2;
		final static int CLOSE_DISPLAY_TYPE = 3;
		
		int type;
		/**
		 * Per-receiver guard. This receiver also gets the unplug broadcast that follows the
		 * answer, and the flag makes it ignore that one.
		 */
		boolean wasAnswered = false;
		
		
		/**
		 * Constructor with type to identify which action (answer, hangup, close display) should be handled
		 * 	@ param int type, possible values - ANSWER_TYPE,
		 *  HANGUP_TYPE, CLOSE_DISPLAY_TYPE
		 */
		public BroadcastsHandler(int type)
		{
			this.type = type;
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The intent's state extra is not read, so any HEADSET_PLUG broadcast reaching this
			// receiver runs its action.
			switch (type)
			{
			case ANSWER_TYPE:
				if (!wasAnswered)
				{	
					simulateAnswer(true);
					wasAnswered = true;
					Log.log("INFO", "HARRIET  BroadcastsHandler  ----- simulateAnswer -- was Answered" );
				}
				break;
			case HANGUP_TYPE:
				Log.log("INFO", "HARRIET  RingerActivity HANGUP_TYPE " );
				// No local guard is needed here, because wasHandled makes repeat calls to
				// simulateHangup do nothing.
				simulateHangup(true);
				 
				break;
			case CLOSE_DISPLAY_TYPE:
				if(!wasCloseHandled)
				{
					wasCloseHandled = true;
					// finish() raises the native screen only while ringing or off-hook; the call
					// below raises it whatever the phone state.
					finish();
					showInCallScreen();
					Log.log("INFO", "HARRIET  RingerActivity CLOSE_DISPLAY_TYPE " );
				}
				break;
				
			}
		}
	}
	
	
	/**
	 * Answer or hangup receiver; null until a headset path runs.
	 */
	BroadcastsHandler broadcastsHandler;
	/**
	 * Receiver for the closing unplug broadcast; null until HeadphonePlugTask runs with true.
	 */
	BroadcastsHandler broadcastsHandlerOnClose;
	
}
