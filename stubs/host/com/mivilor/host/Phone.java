package com.mivilor.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.android.internal.telephony.ITelephony;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the phone itself: its call state, the broadcasts a phone sends when that state
 * changes (PHONE_STATE, NEW_OUTGOING_CALL), its hidden telephony service (ITelephony, handed out by
 * PhoneTelephonyManager), its own in-call screen, reported on top through the running tasks until
 * an app's screen covers it, a headset-hook key press (MEDIA_BUTTON) answering or, held long,
 * ending the call, text messages (SMS_RECEIVED) and the package manager's PACKAGE_REPLACED.
 */
public class Phone implements ITelephony
{
	public static final ComponentName IN_CALL_SCREEN =
			new ComponentName("com.android.phone", "com.android.phone.InCallScreen");

	private final Context context;
	private int state = TelephonyManager.CALL_STATE_IDLE;
	private String number;

	/** How often the in-call screen was asked for through showCallScreen. */
	public int callScreenRequests;

	public Phone(Context context)
	{
		this.context = context.getApplicationContext();
		PhoneTelephonyManager.phone = this;
		// The phone's own process holds CALL_PRIVILEGED, which the headset-hook broadcasts to it
		// require of their receiver.
		Shadows.shadowOf((Application) this.context).grantPermissions("android.permission.CALL_PRIVILEGED");
		// A phone matches a broadcast against a manifest receiver's whole intent filter;
		// Robolectric registers those receivers with their actions only, so an intent with data
		// (PACKAGE_REPLACED's package: URI) would never reach them.
		ShadowPackageManager pm = Shadows.shadowOf(this.context.getPackageManager());
		for (ShadowApplication.Wrapper registered : Shadows.shadowOf((Application) this.context).getRegisteredReceivers())
		{
			List<IntentFilter> filters = pm.getIntentFiltersForReceiver(
					new ComponentName(this.context, registered.broadcastReceiver.getClass()));
			if (filters != null && filters.size() == 1)
				registered.intentFilter = filters.get(0);
		}
		// The screen an app starts covers the in-call screen as soon as startActivity returns, as on
		// a phone, and so does one it resumes.
		ShadowInstrumentation.getInstrumentation().addMonitor(new Instrumentation.ActivityMonitor()
		{
			@Override
			public Instrumentation.ActivityResult onStartActivity(Intent intent)
			{
				setTop(intent.getComponent());
				return null;
			}
		});
		((Application) this.context).registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			public void onActivityResumed(Activity activity)
			{
				setTop(activity.getComponentName());
			}

			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
		this.context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (key == null || key.getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK)
					return;
				if ((key.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0)
					endCall();
				else if (key.getAction() == KeyEvent.ACTION_UP)
					answerRingingCall();
			}
		}, new IntentFilter(Intent.ACTION_MEDIA_BUTTON));
	}

	/** A call comes in from number: the phone rings and shows its in-call screen. */
	public void ring(String number)
	{
		this.number = number;
		setState(TelephonyManager.CALL_STATE_RINGING);
		showCallScreen();
	}

	/** The user dials number: NEW_OUTGOING_CALL goes out, then the phone is off hook. */
	public void dial(String number)
	{
		this.number = number;
		Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL);
		intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		send(intent, true);
		setState(TelephonyManager.CALL_STATE_OFFHOOK);
		showCallScreen();
	}

	/**
	 * A text message comes in from number: SMS_RECEIVED goes out with the message as a GSM
	 * SMS-DELIVER PDU (7-bit text, so plain letters, digits and spaces).
	 */
	public void receiveSms(String number, String text)
	{
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		pdu.write(0x00); // no service centre address
		pdu.write(0x04); // SMS-DELIVER, no more messages
		String digits = number.startsWith("+") ? number.substring(1) : number;
		pdu.write(digits.length());
		pdu.write(number.startsWith("+") ? 0x91 : 0x81);
		for (int i = 0; i < digits.length(); i += 2)
		{
			int low = digits.charAt(i) - '0';
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0x0F;
			pdu.write((high << 4) | low);
		}
		pdu.write(0x00); // protocol identifier
		pdu.write(0x00); // 7-bit default alphabet
		byte[] timestamp = { 0x21, 0x21, 0x61, 0x11, 0x00, 0x00, 0x00 };
		pdu.write(timestamp, 0, timestamp.length);
		pdu.write(text.length());
		int bits = 0, acc = 0;
		for (int i = 0; i < text.length(); i++)
		{
			acc |= (text.charAt(i) & 0x7F) << bits;
			bits += 7;
			while (bits >= 8)
			{
				pdu.write(acc & 0xFF);
				acc >>>= 8;
				bits -= 8;
			}
		}
		if (bits > 0)
			pdu.write(acc & 0xFF);

		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		intent.putExtra("format", "3gpp");
		send(intent, false);
	}

	/** The other side hangs up. */
	public void hangUp()
	{
		if (state != TelephonyManager.CALL_STATE_IDLE)
			setState(TelephonyManager.CALL_STATE_IDLE);
	}

	public int getCallState()
	{
		return state;
	}

	@Override
	public boolean isRinging()
	{
		return state == TelephonyManager.CALL_STATE_RINGING;
	}

	@Override
	public boolean isOffhook()
	{
		return state == TelephonyManager.CALL_STATE_OFFHOOK;
	}

	@Override
	public boolean endCall()
	{
		if (state == TelephonyManager.CALL_STATE_IDLE)
			return false;
		setState(TelephonyManager.CALL_STATE_IDLE);
		return true;
	}

	@Override
	public void answerRingingCall()
	{
		if (state == TelephonyManager.CALL_STATE_RINGING)
			setState(TelephonyManager.CALL_STATE_OFFHOOK);
	}

	@Override
	public void showCallScreen()
	{
		callScreenRequests++;
		setTop(IN_CALL_SCREEN);
	}

	private void setTop(ComponentName top)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = top;
		task.baseActivity = top;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		((ShadowActivityManager) Shadow.extract(am)).setTasks(Collections.singletonList(task));
	}

	private void setState(int newState)
	{
		state = newState;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		((ShadowTelephonyManager) Shadow.extract(tm)).setCallState(newState, number);

		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intent.putExtra(TelephonyManager.EXTRA_STATE,
				newState == TelephonyManager.CALL_STATE_RINGING ? TelephonyManager.EXTRA_STATE_RINGING
				: newState == TelephonyManager.CALL_STATE_OFFHOOK ? TelephonyManager.EXTRA_STATE_OFFHOOK
				: TelephonyManager.EXTRA_STATE_IDLE);
		if (newState == TelephonyManager.CALL_STATE_RINGING)
			intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		send(intent, false);
	}

	/** This package is replaced by a newer version: PACKAGE_REPLACED goes out for it. */
	public void replacePackage()
	{
		Intent intent = new Intent(Intent.ACTION_PACKAGE_REPLACED,
				Uri.fromParts("package", context.getPackageName(), null));
		intent.putExtra(Intent.EXTRA_REPLACING, true);
		send(intent, false);
	}

	/**
	 * Sends as the system does: a receiver gets a ReceiverRestrictedContext, a ContextWrapper over
	 * the app's context, where Robolectric would hand it the sender's ContextImpl.
	 */
	private void send(Intent intent, boolean ordered)
	{
		Context receiverContext = new ContextWrapper(((ContextWrapper) context).getBaseContext());
		Object system = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		try
		{
			Method sendMethod = ordered
					? system.getClass().getDeclaredMethod("sendOrderedBroadcastWithPermission", Intent.class,
							String.class, Context.class)
					: system.getClass().getDeclaredMethod("sendBroadcastWithPermission", Intent.class,
							UserHandle.class, String.class, Context.class);
			sendMethod.setAccessible(true);
			if (ordered)
				sendMethod.invoke(system, intent, null, receiverContext);
			else
				sendMethod.invoke(system, intent, null, null, receiverContext);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
