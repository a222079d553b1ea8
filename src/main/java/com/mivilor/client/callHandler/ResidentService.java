package com.mivilor.client.callHandler;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;

import com.mivilor.shared.Log;

/**
 * Stays running once a ringer has gone. It registers ScreenReceiver, since screen on/off and
 * headset plug broadcasts reach only receivers registered at run time, and it tells the next
 * ringer whether the ring was already silent when that ringer showed.
 */
public class ResidentService extends Service
{
	private static ResidentService instance = null;
	private ScreenReceiver screenReceiver;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		screenReceiver = new ScreenReceiver();
		registerReceiver(screenReceiver, filter);
		Log.log("INFO", "ResidentService onCreate: ScreenReceiver registered");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		unregisterReceiver(screenReceiver);
		instance = null;
		super.onDestroy();
	}

	/**
	 * True when the ring is silent (ringer mode not normal, or the ring stream at volume 0) at the
	 * time a ringer asks. False while the service is not running.
	 */
	public static boolean wasInitiallySilenced()
	{
		if (instance == null)
		{
			return false;
		}
		AudioManager audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
				|| audioManager.getStreamVolume(AudioManager.STREAM_RING) == 0;
	}
}
