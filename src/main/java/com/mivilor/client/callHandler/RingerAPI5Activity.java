package com.mivilor.client.callHandler;

import com.mivilor.shared.Log;

/**
 * The ringer for every device PhoneState does not list. Only the layout differs; it must hold the
 * view ids the base class looks up.
 */
public class RingerAPI5Activity extends RingerActivity 
{	
	@Override
	protected void setUpDeviceSpecificContent()
	{
		setContentView(R.layout.ringerapi5);
		Log.log("INFO", "HARRIET RingerAPI5Activity setUpDeviceSpecificContent" );
		setKeyguardLock();
	}	
}
