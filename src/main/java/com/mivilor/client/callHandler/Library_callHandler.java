/*
 * Static front end of the call handler. init stores a host-supplied MivilorApplicationInterface in
 * a static field, and most methods forward straight to it, so init must run before them. It also
 * checks that the running package is on a fixed list and that no other listed package is
 * installed, and it ends the process through a dialog when either check fails. An enabled flag is
 * kept in a private preferences file. When the host gives no display name, the name is looked up
 * in the phone contacts by one of two handlers chosen by SDK level. ClipData carries a video clip
 * through a Parcel.
 */
package com.mivilor.client.callHandler;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Usage:
 * 
 * 1. Implement MivilorApplicationInterface in your app
 * 2. Call Library_callHandler.init(this, bIsCallReceiver, myMivilorApplication)
 * 
 * 
 * @see MivilorApplicationInterface
 */

public class Library_callHandler
{
	/**
	 * Returned by both getVersion and init.
	 */
	private static int LIBRARY_VERSION = 1;
	
	/**
	 * Entries are matched by prefix, so "com.mivilor.client.x" counts as "com.mivilor.client". The
	 * first entry that matches decides which one is this app.
	 */
	private static String[] aValidPackageNames =
	{ "com.mivilor.client", "com.mivilor.tpain.symphony", "com.mivilor.sample.ringtoneSetter", "com.inc.videotonesfn" };
	
	public static int getVersion()
	{
		return LIBRARY_VERSION;
	}
	/**
	 * Only selects which error message checkPackageValidity shows when other call handlers are
	 * found.
	 */
	static boolean isVideoTonezInstalled = true;
	
	private static final String PREF_ENABLED = "enabled";
	private static final String PREFS_FILE = "prefs";
	/**
	 * Set by init. Apart from info and track_info, the forwarders use it without a null check, so
	 * calling them before init throws NullPointerException.
	 */
	private static MivilorApplicationInterface _app;
	/**
	 * Set by init when the SDK level is 5 or higher, and read by getContactHandler to choose the
	 * contacts API.
	 */
	private static boolean _bHasAPI5Contacts = false;
	
	/**
	 * The package check runs only when the caller is not the call receiver and the context is an
	 * Activity, because the failure dialog needs an activity window to show. The return value is
	 * LIBRARY_VERSION.
	 */
	public static int init(Context context, boolean bIsCallReceiver, MivilorApplicationInterface app)
	{
		_app = app;
		// Check package name
		if (!bIsCallReceiver && context instanceof Activity)
		{
			checkPackageValidity(context);
		}
		if (PhoneState.getSDKVersion() >= 5)
			_bHasAPI5Contacts = true;	
		
		return LIBRARY_VERSION;
	}
	
	public static boolean isMivilorEnabled(Context c)
	{
        // Defaults to true when the flag has never been written.
        return c.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getBoolean(PREF_ENABLED, true);
	}
	public static void enableMivilor(Context context, boolean bEnable)
	{
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PREF_ENABLED, bEnable);
        // commit writes synchronously, so the next isMivilorEnabled call sees the new value.
        edit.commit();
	}
	
	public static boolean checkPackageValiditySoft(Context context){
		// A null list means the other installed handlers are only counted, not collected.
		return checkPackageValiditySoft(context, null);
	}
	/**
	 * Do a soft check for a call handler match and make sure another call hadler is not installed.
	 * Shows a fatal dialog if this package is not a valid call handler.
	 * 
	 * @return
	 * 	false- another callhandler is installed
	 *  true - no other call handler exists
	 */
	public static boolean checkPackageValiditySoft(Context context, ArrayList<String> arrAllowedApps)
	{
		String appPackage = context.getPackageName();
		int iMe = -1;
        int i;

		// The first prefix match wins. For example, "com.mivilor.client.beta" matches entry 0, so
		// iMe becomes 0.
		for (i = 0; i < aValidPackageNames.length; i++)
		{
			if (appPackage.startsWith(aValidPackageNames[i]))
			{
				iMe = i;
				break;
			}
		}
		
		// The dialog does not stop this method. With iMe still -1, the loop below tests every
		// entry.
		if (iMe == -1)
		{
			String msg = "This Mivilor call handler will only work in certain apps:\n";
			for (i = 0; i < aValidPackageNames.length; i++)
			{
				msg += "- " + aValidPackageNames[i] + "\n";
			}
			Library_callHandler.deathDialog(context, "Mivilor CallHandler invalid", msg);
		}
		
		// Example: with iMe 0 and "com.inc.videotonesfn" installed, bOnlyApp ends false and that
		// name is added to arrAllowedApps.
		boolean bOnlyApp = true;
		for (i = 0; i < aValidPackageNames.length; i++)
		{
			if (i != iMe && anotherPackageExists(context, aValidPackageNames[i]))
			{
				// Names are appended to whatever the list already holds; it is never cleared here.
				if(null != arrAllowedApps)
					arrAllowedApps.add(aValidPackageNames[i]);
				bOnlyApp = false;
			}
		}
		
		return bOnlyApp;
	}

	/**
	 * An invalid package can lead to two dialogs: one from the soft check and this one when other
	 * listed packages are installed.
	 */
	public static void checkPackageValidity(Context context)
	{
		boolean bOk = checkPackageValiditySoft(context);
		if(!bOk)
            Library_callHandler.deathDialog(context, context.getString(R.string.multi_player_error_title),
                    context.getString(isVideoTonezInstalled ? R.string.multi_player_videoTonez_error
                            : R.string.multi_player_error));
		
	}
	
	/**
	 * Looks up the exact package name. Flag 0 requests no extra package data, and
	 * NameNotFoundException means the package is not installed.
	 */
	private static boolean anotherPackageExists(Context context, String pkg)
	{
		try
		{
            context.getPackageManager().getPackageInfo(pkg, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}

		return true;
	}
	
    static void deathDialog(Context context, String strTitle, String strMessage)
    {
        // show() does not block, so the caller keeps running. Pressing Ok ends the process with
        // status -1.
        AlertDialog dialog = new AlertDialog.Builder(context)//
                .setTitle(strTitle)//
                        .setMessage(strMessage)//
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener()//
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        System.exit(-1);
                    }
                })//
                        .create();
        
        dialog.show();
    }
	
	/**
	 * The forwarders below pass straight to the registered MivilorApplicationInterface. Contact
	 * objects are opaque here and only handed back.
	 */
	static Object getContact(String number)
	{
		return _app.getContact(number);
	}
	static ClipData getDefaultVideo(Object contact)
	{
		return _app.getDefaultVideo(contact);
	}
	static ClipData getVideo(String strNumber, Object contact)
	{
		return _app.getVideo(strNumber, contact);
	}
	
	static int getAssignmentType(Object contact)
	{
		return _app.getAssignmentType(contact);
	}
	static boolean isFacetonesMatched(Object contact)
	{
		return _app.isFacetonesMatched(contact);
	}
	static boolean hasFacetonesFriends()
	{
		return _app.hasFacetonesFriends();
	}

	static void startLogging()
	{
		_app.startLogging();
	}
	/**
	 * info and both track_info forms are the only forwarders that check _app, so log calls made
	 * before init are dropped.
	 */
	static void info(String string)
	{
		if(_app != null)
			_app.log_info(string);
	}	
	static void track_info(String group, String string)
	{
		if(_app != null)
			_app.track_info(group, string);
	}	
	/**
	 * key and value are passed on as the variable arguments of the interface's track_info.
	 */
	static void track_info(String group, String key, String value)
	{
		if(_app != null)
			_app.track_info(group, key, value);
	}

	
	static CharSequence getPhoneNumber(Object contact)
	{
		return _app.getPhoneNumber(contact);
	}
	static void syncPhotos(Context context, String calledNumber)
	{
		_app.syncPhotos(context, calledNumber);
	}
	static Bitmap getPhoto(Object contact)
	{
		return _app.getPhoto(contact);
	}
	static String getDisplayName(Object contact, ContextWrapper context)
	{
		
		// When the host returns null or an empty name, the phone contacts are searched by number.
		// The result can still be null.
		String displayname = _app.getDisplayName(contact);
		if(TextUtils.isEmpty(displayname))
		{
			displayname = getPhoneContactDisplayName(contact, context);
			
		}
		return displayname;
	}
	public static String getCustomeRingtone(Object contact)
	{
		return _app.getCustomeRingtone(contact);
	}
	public static String getGender(Object contact)
	{
		return _app.getGender(contact);
	}
	public static String getBirthday(Object contact)
	{
		return _app.getBirthday(contact);
	}
	static String getPhoneLabel(Object contact)
	{
		return _app.getPhoneLabel(contact);
	}


	static boolean isEnabled(Context c)
	{
		return _app.isEnabled(c);
	}
	static void disableAdvertising(Context c, boolean bDisable)
	{
		_app.disableAdvertising(c, bDisable);
	}
	/**
	 * The Context argument is not passed on, because the interface method takes none.
	 */
	static boolean isAdvertisingDisabled(Context c)
	{
		return _app.isAdvertisingDisabled();
	}
	static MediaPlayer.OnErrorListener getErrorHandler(File fileVideo)
	{
		return _app.getErrorHandler(fileVideo);
	}
	
	/**
	 * clipId defaults to "-1". The Parcel layout is clipId, isAnimation as an int, video as a
	 * Serializable, then performRealUserSync as an int, and both the Parcel constructor and
	 * writeToParcel must keep this order.
	 */
	public static class ClipData implements Parcelable
	{
		private String clipId = "-1";
		private boolean performRealUserSync = false;
		
		/**
		 * Reads fields in the order writeToParcel writes them. Here clipId is taken as stored,
		 * without the "-1" substitution.
		 */
		public ClipData(Parcel in)
		{
			clipId = in.readString();
			isAnimation = in.readInt() == 1;
			video = (File) in.readSerializable();
            performRealUserSync = in.readInt() == 1 ? true : false;
		}

		public ClipData(File video, String clipId, boolean animation, boolean performRealUserSync)
		{
			super();
			this.video = video;
			// Example: new ClipData(f, "", false, false) keeps clipId "-1", and a null clipId
			// gives the same result.
			if (null != clipId && !clipId.equals(""))
				this.clipId = clipId;
			this.isAnimation = animation;
			this.performRealUserSync = performRealUserSync;
		}

		private File video;
		private boolean isAnimation;
		
		public File getVideo()
		{
			return video;
		}
		public String getClipId()
		{
			return clipId;
		}

		public boolean isAnimation()
		{
			return isAnimation;
		}

		public boolean performRealUserSync()
		{
			return performRealUserSync;
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags)
		{
	        // Changing this order without changing ClipData(Parcel) would misread every field
	        // after the change.
	        out.writeString(clipId);
	        out.writeInt(isAnimation ? 1 : 0);
	        out.writeSerializable(video);
            out.writeInt(performRealUserSync ? 1 : 0);
		}

		/**
		 * Parcelable requires this static CREATOR to rebuild ClipData objects from a Parcel.
		 */
		public static final Parcelable.Creator<ClipData> CREATOR = new Parcelable.Creator<ClipData>()
		{
	        public ClipData createFromParcel(Parcel in)
	        {
	            return new ClipData(in);
	        }
	
	        public ClipData[] newArray(int size)
	        {
	            return new ClipData[size];
	        }
	    };
	};
	
	/**
	 * The object returned by getContact is opaque and is passed back unchanged to the
	 * contact-taking methods.
	 */
	public interface MivilorApplicationInterface
	{
		public void initialize();
		public Object getContact(String number);
		public CharSequence getPhoneNumber(Object contact);
		public boolean isFacetonesMatched(Object contact);
		public boolean hasFacetonesFriends();
		public ClipData getDefaultVideo(Object contact);
		public ClipData getVideo(String callerId, Object contact);
		public int getAssignmentType(Object contact);
		public void disableAdvertising(Context context, boolean bDisable);
		public boolean isAdvertisingDisabled();
		public boolean isEnabled(Context context);
		public MediaPlayer.OnErrorListener getErrorHandler(File video);
		public Bitmap getPhoto(Object contact);
		public String getDisplayName(Object contact);
		public String getCustomeRingtone(Object contact);
		public String getGender(Object contact);
		public String getBirthday(Object contact);
		public String getPhoneLabel(Object contact);
		
		public void syncPhotos(Context context, String callerId);
		
		public void startLogging();
		public void log_info(String message);
		public void track_info(String group, String message, String... param);
	}
	
	
	
	
	/**
	 * Gets the number from the host and queries the phone contacts for it. Returns null when the
	 * number is null or empty, or when no contact matches.
	 */
	static String getPhoneContactDisplayName(Object contact, ContextWrapper context)
	{
		 String strDisplayName = null;
		 // getPhoneNumber returns a CharSequence, so a non-String value would make this cast throw
		 // ClassCastException.
		 String strPhone = (String) getPhoneNumber(contact);
		 if (!TextUtils.isEmpty(strPhone))
		 {
			 ContentResolver cr = context.getContentResolver();

			strDisplayName = getContactHandler().getPhoneContactDisplayName(cr,
					strPhone);
		 }
		 return strDisplayName;
	}
	
	/**
	 * Builds a new handler on every call.
	 */
	private static ContactHandler getContactHandler()
	{
		
		if (_bHasAPI5Contacts)
		{
			// Loaded by name so the API 5 contacts class is only resolved on devices that have it
			try
			{
				// Any reflection failure is rethrown unchecked, so a lookup on such a device fails
				// with a RuntimeException.
				return (ContactHandler) Class.forName("com.mivilor.client.callHandler.Library_callHandler$ContactHandlerAPI5").newInstance();
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
			catch (InstantiationException e)
			{
				throw new RuntimeException(e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RuntimeException(e);
			}
		}
		else
		{
			return new ContactHandlerAPI1();
		}
	}
	
    interface ContactHandler
    {
        public String getPhoneContactDisplayName(ContentResolver cr, String phone);
    }
    static class ContactHandlerAPI5 implements ContactHandler
    {
    	public String getPhoneContactDisplayName(ContentResolver cr,
    			String phone)
    	{
    		// The PhoneLookup filter URI needs the number URI-encoded. In this projection,
    		// DISPLAY_NAME is column 1.
    		Cursor cursor = cr.query(
    				Uri.withAppendedPath(
    						ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
    						Uri.encode(phone)),
    						new String[]
    								{ ContactsContract.PhoneLookup.NUMBER,
    								ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null,
    								null);
    		String strDisplayName = null;	
    		if (cursor != null)
    		{
    			if (cursor.moveToFirst())
    			{
    				// Only the first matching row is read.
    				strDisplayName = cursor.getString(1);
    			}
    			// The cursor is closed whether or not a row was found.
    			cursor.close();
    		}

    		return strDisplayName;
    	}
    }

    /**
     * Uses the older Contacts API on SDK levels below 5.
     */
    static class ContactHandlerAPI1 implements ContactHandler
    {
    	public String getPhoneContactDisplayName(ContentResolver cr,
    			String phone)
    	{
    		Uri contactUri = Uri.withAppendedPath(
    				Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phone));

    		String displayName = null;
    		// A null projection returns all columns, so the name column is looked up by name below
    		// and returns -1 when absent.
    		Cursor cursor = cr.query(contactUri, null, null, null, null);
    		if (cursor != null)
    		{
    			boolean hasResult = cursor.moveToFirst();
    			if (hasResult)
    			{
    				int nameIdx = cursor.getColumnIndex(Contacts.Phones.NAME);
    				if (nameIdx != -1)
    				{
    					displayName = cursor.getString(nameIdx);
    				}
    			}
    			cursor.close();
    		}
    		return displayName;
    	}

    }
	/**
	 * Forwards to the host's initialize, so init must have stored the host first.
	 */
	public static void initialize()
	{
		_app.initialize();
	}
}
