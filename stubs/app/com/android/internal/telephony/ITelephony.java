package com.android.internal.telephony;

import android.os.RemoteException;

/**
 * Stand-in for the device's hidden telephony interface, com.android.internal.telephony.ITelephony,
 * as old Android phones had it. SDK 35 no longer has these five methods; this declares the ones the
 * ringer calls (RingerActivity, PhoneStateReceiver) so the app compiles. A phone's telephony service
 * implements it; TelephonyManager.getITelephony hands it out.
 */
public interface ITelephony
{
	boolean isRinging() throws RemoteException;

	boolean isOffhook() throws RemoteException;

	boolean endCall() throws RemoteException;

	void answerRingingCall() throws RemoteException;

	void showCallScreen() throws RemoteException;
}
