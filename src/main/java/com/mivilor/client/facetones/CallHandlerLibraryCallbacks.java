/*
 * Bridges the call-handler library to this app. The library asks for a contact by phone number and
 * gets back an opaque object built by a ContactHandler. It later passes that object back to the
 * other methods, which cast it to ContactHandler.Contact and read from it, so any other type fails
 * the cast. getVideo hands the same object on to ClipTools. Advertising and enabled state come
 * from FacebookApplication statics and the settings classes.
 */
package com.mivilor.client.facetones;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Log;

import com.mivilor.client.callHandler.Library_callHandler;
import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.client.facetones.util.MediaDeleter;
import com.mivilor.shared.FacetonesAnalytics;

import java.io.File;

/**
 * Implementation of Library_callHandler Callbacks.
 */
public class CallHandlerLibraryCallbacks implements Library_callHandler.MivilorApplicationInterface{

	/**
	 * One handler per callbacks instance, always used with the static application context that
	 * FacebookApplication sets in onCreate.
	 */
	ContactHandler contactHandler = new ContactHandler();

	@Override
	public void startLogging(){}

	@Override
    public void log_info(String log){
        Log.i("MivilorLog",log);
    }

	@Override
    public void initialize(){
        android.util.Log.i("FacebookApplication", "#### CallHandlerLibraryCallbacks.initialize"
                        + " friendCnt=" + SocialNetworkProvider.getFriendCount());
        // Persisted friend data is loaded only while FacebookHandler reports zero friends.
        if (FacebookHandler.getFriendCount() == 0) {
            FacebookHandler.getPersistentData();
        }
    }
	
	@Override
	public void track_info(String group, String message, String... params){
        FacetonesAnalytics.trackFacetonesEvent(true, group, message, params);
        if(group.equals("ANIMATION")){
            
        }
    }
	
	@Override
	public Object getContact(String num){
		// Null only when the application context is null; when the lookup finds nothing,
		// ContactHandler still returns a contact holding just this number.
		return contactHandler.getContact(
				FacebookApplication.getContext(), num);
	}
	
	@Override
	public Library_callHandler.ClipData getDefaultVideo(Object oContact){
		return null;
	}

	@Override
	public Library_callHandler.ClipData getVideo(String num, Object oContact){
		// Passing the contact as a hint lets ClipTools skip a second lookup; a null hint makes it
		// look up num instead.
		return ClipTools.getVideo(num,(ContactHandler.Contact) oContact);
	}

	@Override
	public CharSequence getPhoneNumber(Object oContact){
        ContactHandler.Contact contact = (ContactHandler.Contact) oContact;
        // A null contact gives null here, as for the display name and the phone label.
        return contact == null ? null : contact.getPhoneNumber();
	}

	@Override
	public void syncPhotos(Context context, String num) {
		FacebookHandler.refreshFriendsPictures(context, num);
	}

	@Override
    public String getDisplayName(Object oContact){
        ContactHandler.Contact contact = (ContactHandler.Contact) oContact;
		return contact == null ? null : contact.getDisplayName();
	}

    @Override
    public String getGender(Object oContact) {
        ContactHandler.Contact contact = (ContactHandler.Contact) oContact;
        // Gender and birthday fall back to an empty string rather than null when there is no
        // contact.
        return contact == null ? "" : contact.getGender();
    }

    @Override
    public String getBirthday(Object oContact) {
        ContactHandler.Contact contact = (ContactHandler.Contact) oContact;
        return contact == null ? "" : contact.getBirthday();
    }

	@Override
    public String getPhoneLabel(Object oContact){
        ContactHandler.Contact contact = (ContactHandler.Contact) oContact;
        return contact == null ? null : contact.getPhoneLabel();
	}

	/**
	 * Enabled only when the Mivilor application is absent, no refresh is running and the initial
	 * analytics flag is set. All three are read on every call.
	 */
	@Override
	public boolean isEnabled(Context context){
		return !FacetonesSettings.hasMivilorApplication(context) &&
            !Settings.getIsRefreshing(context) &&
            Settings.getInitAnaliticsSent(context);
	}

	@Override
	public void disableAdvertising(Context context, boolean disable){
		// The context argument is not used; the flag is a static in FacebookApplication, read back
		// by isAdvertisingDisabled and kept only in memory.
		FacebookApplication.setAdvertisingDisabled(disable);
	}

	@Override
	public boolean isAdvertisingDisabled(){
		return FacebookApplication.isAdvertisingDisabled();
	}

	@Override
    public Bitmap getPhoto(Object oContact){
		return null;
	}
	
	@Override
	public MediaPlayer.OnErrorListener getErrorHandler(File file){
		// Each call wraps the given file in a new MediaDeleter, which serves as the player's error
		// listener.
		return new MediaDeleter(file);
	}

	@Override
	public String getCustomeRingtone(Object oContact){
		return null;
	}

	@Override
	public int getAssignmentType(Object oContact){
        ContactHandler.Contact contact = (ContactHandler.Contact) oContact;
        // A null contact counts as unassigned, the same default a ContactAPI5 keeps when its
        // lookup does not set a type.
        return contact == null ? AssignmentsDbAdapter.ASSIGNMENT_TYPE_UNASSIGNED : contact.getAssignmentType();
	}

	@Override
	public boolean isFacetonesMatched(Object oContact){
        // Null means not matched; otherwise this is the flag the lookup stored on the contact.
        return oContact == null ? false :
            ((ContactHandler.Contact)oContact).hasMatching();
	}

	@Override
	public boolean hasFacetonesFriends() {
		// Asks the FacebookHandler-backed provider, obtained with the application context, whether
		// any friends are known.
		return SocialNetworkProvider.getInstance(
            FacebookHandler.class, FacebookApplication.getContext()).hasFriends();
	}
}
