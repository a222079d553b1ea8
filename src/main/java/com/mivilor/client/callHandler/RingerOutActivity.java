/*
 * Shows a full-screen overlay over the lock screen while an outgoing call is placed. It shows the
 * callee's name and offers hide, cancel, speaker and mute buttons. onCreate registers a
 * PhoneStateListener and posts a 30-second close task. The activity closes on that timeout, on
 * hide or cancel, or when the call state returns to idle. finish() and onDestroy() both remove the
 * timeout and unregister the listener. The speaker and mute toggles keep their on/off state in
 * fields and apply it through AudioManager.
 */
package com.mivilor.client.callHandler;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RingerOutActivity extends RingerActivity
		 {
	 /* Phone models that need a headset-hook broadcast when the microphone is muted or unmuted */
	static final String[] hardSetPhonesMODELNames = new String[] { "Nexus S" };
	/**
	 * Holds this activity so the anonymous click listeners can reach getSystemService for the
	 * AudioManager.
	 */
	private Activity _ringerOutActivity;
	/**
	 * Runs the 30-second close task; finish() and onDestroy() set it to null.
	 */
	private Handler mHandler = new Handler();
	private boolean speaker = false;
	private boolean mute = false;
	/**
	 * Voice-call stream volume saved when muting and written back when unmuting; mute starts
	 * false, so it is always set before it is read.
	 */
	private int voiceVolume;
	/**
	 * Registered once in onCreate; set back to null by removePhoneListener so it is unregistered
	 * only once.
	 */
	private MyPhoneStateListener phoneStateListener ;
	
	/**
	 * Posted from onCreate; when it fires after 30 seconds it closes the overlay even if the call
	 * is still ringing.
	 */
	private Runnable cancelAnimationTimeTask = new Runnable() {
		public void run() {
			RingerOutActivity.this.finish();
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
                
		_ringerOutActivity = this;
		// The null check keeps a second onCreate on the same instance from registering a second
		// listener.
		if (phoneStateListener==null){
			phoneStateListener = new MyPhoneStateListener();
			TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		Window window = getWindow();
		// With no window there is nothing to show, so the activity closes before any view or
		// button is set up.
		if (window == null) {
			finish();
			return;
		} else {
			// Show over the lock screen, turn the screen on and keep it on
			window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			window.setGravity(Gravity.TOP);
			window.setLayout(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			// Must run before any findViewById below, because it calls setContentView with the
			// ringerout layout.
			this.setUpDeviceSpecificContent();
			WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();
			LinearLayout layout = (LinearLayout) findViewById(R.id.RingerOutLayout);
			// Forces the root layout to the display's full pixel size, for example 480 by 800,
			// regardless of the layout file.
			layout.setLayoutParams(new FrameLayout.LayoutParams(width, height));
			
                        
			// Stays "name" only when the intent has no extras; if the extras lack a "name" key,
			// getString returns null.
			String displayName = "name";
			Log.i("RingerOutActivity","#### onCreate ");
			if (this.getIntent()!=null && this.getIntent().getExtras()!=null){
				displayName = this.getIntent().getExtras().getString("name");
			}
			Log.i("RingerOutActivity","#### onCreate displayName=" + displayName);
			TextView nameView = (TextView) findViewById(R.id.name_ringerout);
			if (nameView!=null){
				String nameViewTxt = getString(R.string.outgoing_call_txt,displayName);
				Log.i("RingerOutActivity","#### onCreate setting name view to " + nameViewTxt);
				nameView.setText(nameViewTxt);
			}
			// The buttons and the 30-second timeout are set up only when the inherited
			// handleDisplay(true) returns true; the number of animation pictures is tracked as a
			// string.
			if (handleDisplay(true)){
				Library_callHandler.track_info("ANIMATION", "Outgoing", new Integer(animationSession.getNoOfPics()).toString());
				
			
			View hide = findViewById(R.id.hide_ringerout);
			if (hide != null) {
				hide.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						RingerOutActivity.this.finish();
					}
				});
			}
			// 30 * 1000 ms is 30 seconds; finish() removes this callback if the activity closes
			// first.
			mHandler.postDelayed(cancelAnimationTimeTask,
					30 * 1000);
			View cancelCall = findViewById(R.id.cancel);
			if (cancelCall != null) {
				cancelCall.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Hangs up the call before closing the overlay.
						hangUpCall();
						RingerOutActivity.this.finish();
					}
				});
			}
			
			final View speakerCall = findViewById(R.id.speaker_ringerout);
			if (speakerCall != null) {
				speakerCall.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Flips the speaker flag and swaps the button image, then sets
						// MODE_IN_CALL before switching the speakerphone.
						if (speaker){
							speaker = false;
							speakerCall.setBackgroundResource(R.drawable.speaker_off);
							AudioManager ringerAudio = (AudioManager)_ringerOutActivity.getSystemService(Context.AUDIO_SERVICE);	            		 
	            		 ringerAudio.setMode(AudioManager.MODE_IN_CALL);
	            		 ringerAudio.setSpeakerphoneOn(false);
						}else{
							speaker = true;
							speakerCall.setBackgroundResource(R.drawable.speaker_on);
							AudioManager ringerAudio = (AudioManager)_ringerOutActivity.getSystemService(Context.AUDIO_SERVICE);	            		 
	            		 ringerAudio.setMode(AudioManager.MODE_IN_CALL);
	            		 ringerAudio.setSpeakerphoneOn(true);
						}
					}
				});
			}
			final View muteCall = findViewById(R.id.mute_ringerout);
			if (muteCall != null) {
				muteCall.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Unmute branch: clears the microphone mute and restores the saved voice
						// volume with no flags, so no volume UI is shown.
						if (mute){
							mute = false;
							muteCall.setBackgroundResource(R.drawable.mute_btn_off);
							AudioManager ringerAudio = (AudioManager)_ringerOutActivity.getSystemService(Context.AUDIO_SERVICE);	            		 
							 ringerAudio.setMode(AudioManager.MODE_IN_CALL);
	            		 ringerAudio.setMicrophoneMute(false);
	            		 ringerAudio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, voiceVolume, 0);
	            		 // Matches on a case-insensitive substring of the device model; the break
	            		 // stops after the first match, so at most one broadcast is sent.
	            		 for (String hkPhone : hardSetPhonesMODELNames){
	               		  if (android.os.Build.MODEL.toUpperCase().contains(hkPhone.toUpperCase())){
	               			  
	               			  Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			            	  buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			            	  RingerOutActivity.this.getBaseContext().sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");
			            	  break;
	               		  }
		               	}
            		 
						}else{
							mute =true;
							muteCall.setBackgroundResource(R.drawable.mute_btn_on);
							AudioManager ringerAudio = (AudioManager)_ringerOutActivity.getSystemService(Context.AUDIO_SERVICE);	            		 
							 ringerAudio.setMode(AudioManager.MODE_IN_CALL);
	            		 ringerAudio.setMicrophoneMute(true);
	            		 // Muting also drops the voice-call stream volume to 0, until unmuting
	            		 // restores it.
	            		 voiceVolume = ringerAudio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	            		 // FLAG_REMOVE_SOUND_AND_VIBRATE stops the volume change itself from
	            		 // playing a sound or vibrating.
	            		 ringerAudio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 0, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	            		 Log.i("RingerOutActivity","#### helgaaaaaaaaaa setMicrophoneMute" );
	            		 for (String hkPhone : hardSetPhonesMODELNames){
	               		  if (android.os.Build.MODEL.toUpperCase().contains(hkPhone.toUpperCase())){
	               			  Log.i("RingerOutActivity","#### helgaaaaaaaaaa ACTION_DOWN" );
	               			  
	               				  
	               				  Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
			            	  buttonDown.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
			            	  RingerOutActivity.this.getBaseContext().sendOrderedBroadcast(buttonDown,"android.permission.CALL_PRIVILEGED");
			            	  break;
	               		  }
		               	}
	            		 
						}
					}
				});
			}
		}}
	}
	@Override
	public void finish() {
		// finish() and onDestroy() both drop the handler and unregister the listener, in either
		// order. finish() first removes the pending 30-second close.
		if (this.mHandler != null)
			this.mHandler.removeCallbacks(cancelAnimationTimeTask);
		// The handler is dropped only after its pending callback has been removed.
		this.mHandler = null;
		this.removePhoneListener();
		super.finish();
	}

	@Override
	protected void setUpDeviceSpecificContent() {
		com.mivilor.shared.Log.log("INFO", "HELGA ringerout setUpDeviceSpecificContent");
		// Supplies the outgoing-call layout that onCreate's findViewById calls depend on.
		setContentView(R.layout.ringerout);
	}
	@Override
	public boolean isForOutgoingCall() {
		// Marks this ringer screen as the outgoing-call variant.
		return true;
	}
	
	@Override
	public void onDestroy() {
		
		this.mHandler = null;
		this.removePhoneListener();
		super.onDestroy();
	}
	
	private void removePhoneListener(){
		// finish() and onDestroy() both get here; the listener is only unregistered once
		if (phoneStateListener == null) {
			return;
		}
		TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// LISTEN_NONE stops all callbacks to this listener.
		mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		this.phoneStateListener = null;
	}
	public class MyPhoneStateListener extends PhoneStateListener {

		/**
		 * Ignores the state argument and reads the current call state again; for example, when the
		 * call ends the state is IDLE, so the overlay closes and finish() unregisters this
		 * listener.
		 */
		public void onCallStateChanged(int state, String incomingNumber) {
			TelephonyManager mgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
			int callState =  mgr.getCallState();
			if (callState == TelephonyManager.CALL_STATE_IDLE){
				RingerOutActivity.this.finish();
			}
		}
	
	}
}
