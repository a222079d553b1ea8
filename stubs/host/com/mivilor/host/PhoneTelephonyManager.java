package com.mivilor.host;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * Stands in for the phone's TelephonyManager: Robolectric's shadow of it (call state and its
 * listeners), plus the hidden getITelephony, which on a phone hands out the telephony service.
 * Here that is the Phone of the run, or null when no Phone is in use, as when telephony cannot be
 * reached.
 */
@Implements(TelephonyManager.class)
public class PhoneTelephonyManager extends ShadowTelephonyManager
{
	static Phone phone;

	@Implementation
	protected static ITelephony getITelephony()
	{
		return phone;
	}

	@Resetter
	public static void reset()
	{
		ShadowTelephonyManager.reset();
		phone = null;
	}
}
