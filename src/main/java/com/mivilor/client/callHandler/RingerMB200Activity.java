/*
 * Ringer variant that swaps in the ringermb200 layout and still creates the keyguard lock.
 */
package com.mivilor.client.callHandler;

import com.mivilor.shared.Log;

public class RingerMB200Activity extends RingerActivity 
{	
	@Override
	protected void setUpDeviceSpecificContent()
	{
		setContentView(R.layout.ringermb200);
		Log.log("INFO", "HARRIET RingerMB200Activity setUpDeviceSpecificContent" );
		setKeyguardLock();
	}	
}
