/*
 * Chooses, once at class load, which ringer activity class to use from the device model, product
 * and SDK level. It also caches a reflective handle to that class's hasFocus method and marks
 * certain models below Gingerbread as reject-key double-click devices. It reports the SDK level
 * too, and it reports screen state through a helper chosen by SDK level and created on first use.
 */
package com.mivilor.client.callHandler;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import com.mivilor.shared.Log;

import java.lang.reflect.Method;

public class PhoneState
{
	
	final static int SDK_VERSION_GINGERBREAD = 9;
	
	/**
	 * Created on the first isScreenOn call and reused after that.
	 */
	private static PowerStateReceiver powerStateReceiver;
	/*
	 * Models that use RingerActivity, matched by substring against Build.MODEL.
	 */
	final static String[] hardKeyPhonesApproxNames = new String[]{
		"SciPhone N19", "SciPhone N21", "Geeks", "Imaginary", "Pearl",
		"v413", "Era G1", "HERO200", "T-Mobile G2 Touch", "Droid Eris",	"ERA G2",
		"Magic", "Sapphire", "HT-03A", "U8220", "U8230", "GT540", "I7500",
		"Spica", "I5700", "Tiger G3", "M6000", "Pulse Mini", "Vodafone 845", "V808", 
		"U8100", "OT-980", "U8110", "U8220", "G1305", "U8300", "GW880", "VS740", "Fresh", "Lancaster",
		"Android Dev Phone 1", "Android Dev Phone 2", "Dream G2", "Agora"
	};
	final static String[] hardKeyPhoneProducts = new String[]{ "GT-I7500" };
	
	/**
	 * Matched by substring; these models set isRejectKeyDoubleClickDevice only when the SDK level
	 * is below 9.
	 */
	final static String[] rejectCallDoubleClickApproxNames = new String[]{ "LG-P970", "MS690", "LG-E720b" , "P500", "P999" };
	
	/**
	 * Compared with the whole model string, ignoring case.
	 */
	final static String[] hardKeyPhonesExactNames = new String[]{
		"T-Mobile myTouch 3G", "Behold II", "HTC_Dream",
		"T-Mobile G1", "ADR6200", "HTC Hero", "HTC Click", "SPH-M900", "HTC Tattoo"
	};

	static boolean isRejectKeyDoubleClickDevice = false;
	static Class<? extends RingerActivity> ringerClass;
	
	static Method getRingerFocusedMethod;
	
	/**
	 * The checks run in this order: model substring, product substring, exact model, then the
	 * SDK-4 model list, with RingerAPI5Activity as the fallback, so ringerClass is always set.
	 * Example: MODEL "HTC Magic" contains "MAGIC" and gets RingerActivity.
	 */
	static
	{
		
		for(String hkPhone : hardKeyPhonesApproxNames)
		{
			if (android.os.Build.MODEL.toUpperCase().contains(hkPhone.toUpperCase()))
			{
				ringerClass = RingerActivity.class;
				break;
			}
		}
		if(ringerClass == null)
		{
			for(String hkPhone : hardKeyPhoneProducts)
			{
				if (android.os.Build.PRODUCT.toUpperCase().contains(hkPhone.toUpperCase()))
				{
					ringerClass = RingerActivity.class;											
					break;
				}
			}
		}
			
		if (ringerClass == null)
		{
			for(String hkPhone : hardKeyPhonesExactNames)
			{
				if (android.os.Build.MODEL.toUpperCase().equals(hkPhone.toUpperCase()))
				{
					ringerClass = RingerActivity.class;
					break;					
				}
			}
		}
		
		if (ringerClass == null)
		{
			// VERSION.SDK is parsed as an integer, and these model comparisons are case-sensitive,
			// unlike the list checks above.
			if (Integer.valueOf(android.os.Build.VERSION.SDK) <= 4
					&&
					(
							android.os.Build.MODEL.equals("MB200")
							|| android.os.Build.MODEL.equals("MB300")
							|| android.os.Build.MODEL.equals("A555")
							|| android.os.Build.MODEL.equals("LG GW620")
							|| android.os.Build.MODEL.equals("Motorola_i1")
							|| android.os.Build.MODEL.equals("MB501")
							|| android.os.Build.MODEL.equals("Devour")
					)
				)
				ringerClass = RingerMB200Activity.class;
			else
				ringerClass = RingerAPI5Activity.class;
		}
		
			
		if(getRingerFocusedMethod == null)
		{
			try
			{
				// getMethod finds a public no-argument hasFocus on the class or its superclasses.
				// When none exists, the handle stays null.
				getRingerFocusedMethod = ringerClass.getMethod("hasFocus", (Class[])null);
			}
			catch (NoSuchMethodException e)
			{
			}				
		}
		for(String hkPhone : rejectCallDoubleClickApproxNames)
		{
			if (android.os.Build.MODEL.toUpperCase().contains(hkPhone.toUpperCase()))
			{
				// Example: "LG-P970" on SDK 8 sets the flag, and on SDK 10 it does not. The loop
				// breaks at the first match either way.
				if(getSDKVersion() < SDK_VERSION_GINGERBREAD)
					isRejectKeyDoubleClickDevice  = true;
				break;
			}
		}		
	}
	
	public static Class<? extends RingerActivity> getRingerClass()
	{
		// Logs the chosen class name on every call.
		com.mivilor.shared.Log.log("INFO", "MIRA     PhoneState  ringerClass " + ringerClass.getSimpleName());
		return ringerClass;
	}

	public static Method getRingerActivityFocusMethod()
	{
		return getRingerFocusedMethod;
	}
	public static int getSDKVersion()
	{
		
		int sdkVersion = -1;		 
		
		// Read SDK_INT by reflection, falling back to the SDK string when it is missing.
		try
		{
			// Any of the caught exceptions leaves -1 and triggers the fallback below. Parsing
			// VERSION.SDK throws NumberFormatException if that string is not numeric.
			sdkVersion =	android.os.Build.VERSION.class.getField("SDK_INT").getInt(null);
		} catch (IllegalAccessException e)
		{
			
		}
		catch (NoSuchFieldException e)
		{
			 
		}
		catch (IllegalArgumentException e)
		{
			 
		}
		catch (SecurityException e)
		{
			 
		}
		 
		if(sdkVersion == -1)
			sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);	
		
		return sdkVersion;
	 
	}
    
    /**
     * Reports the screen as on in all cases. It is used below SDK 7, where PowerManager.isScreenOn
     * does not exist.
     */
    private static class PowerStateReceiver
    {
            boolean isScreenOn(Context context)
            {
                    return true;
            }
    }
	private static class PowerStateReceiverAPI7 extends PowerStateReceiver
	{
	        @Override
	        boolean isScreenOn(Context context)
	        {
	                PowerManager powerManager = (PowerManager)
	                        context.getSystemService(Context.POWER_SERVICE);
	                return powerManager.isScreenOn();
	        }
	}
	public static boolean isScreenOn(Context context)
	{
	        if (powerStateReceiver == null)
	        {
	                // Example: SDK 8 gets the PowerManager-backed helper, and SDK 4 gets the base
	                // helper, which always reports true.
	                if (getSDKVersion() >= 7)
	                        powerStateReceiver = new PowerStateReceiverAPI7();
	                else
	                        powerStateReceiver = new PowerStateReceiver();
	        }
	
	        return powerStateReceiver.isScreenOn(context);
	}	
}
