/*
 * Builds and scores contact-to-friend match suggestions. loadContactList reads phone-bearing
 * contacts from the device, splits each name and tokenizes it, and caches the result in
 * `contacts`. scanSuggestions then filters out friends that are already matched and runs a Matcher
 * over both lists. It keeps the automatches and suggestions and writes them to the database while
 * updating a status-bar notification. The contact cursor and the `stopScan` flag are shared state,
 * so stopScan can cut a load or a match short.
 */
package com.mivilor.client.facetones;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.RemoteViews;

import com.mivilor.client.R;
import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.matcher.Contact;
import com.mivilor.client.facetones.matcher.ContactMatcher;
import com.mivilor.client.facetones.matcher.Matcher;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Log;

import java.util.ArrayList;
import java.util.Hashtable;

public class SuggestionsHelper {
	/**
	 * Sorting on the lowercased name makes contacts load in case-insensitive alphabetical order.
	 */
	private static final String SORT_ORDER = " LOWER(display_name) ASC";
	public static SuggestionsHelper instance = null;
  	
  	Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggestions;
  	ArrayList<SocialNetworkData> automatches;
	/**
	 * Static, so the open query is shared through the singleton and stopSuggestions can close it
	 * from outside the loading loop.
	 */
	private static Cursor contactDBCursor = null;
	private boolean stopScan = false;
	
    Notification notification;
    RemoteViews contentView;
    
    Matcher matcher = null;
    
	private ArrayList<Contact> contacts = null;
	private boolean listLoaded = false;
	
	SuggestionsHelper() { }
	
	public static SuggestionsHelper getInstance() {
		if (instance == null){
			Log.log("DEBUG", "---matching SuggestionsHelper getInstance instance is null");	
			instance = new SuggestionsHelper();
		} 
		 
		return instance;
	}
	
	public void stopSuggestions(){
	  	if ( contactDBCursor != null && !contactDBCursor.isClosed() ){
	  		contactDBCursor.close();
	  		contactDBCursor = null;
	  	}
	} 
	
	/**
	 * Sets the flag polled on each row of loadContactList and forwards the stop to a running
	 * Matcher, if one was created.
	 */
	public void stopScan(){
		stopScan = true;
		
		if (matcher != null){
			matcher.stopScan();
		}
	}
	
	/**
	 * Only a loaded list is dropped, which makes the next loadContactList query the contacts
	 * database again.
	 */
	public void cleanContacts(){
		if (listLoaded){
			contacts.clear();
			contacts = null;
			listLoaded = false;
		}
	}
	
	public void removeFromContactList(ArrayList<SocialNetworkData> listToRemove) {
        for (SocialNetworkData matchedData : listToRemove) {
            removeFromContactList(matchedData);
        }
	}
	
	/**
	 * Removal relies on Contact equality between a Contact built from the friend data and the
	 * cached entries; nothing happens if the list was never loaded.
	 */
	public synchronized void removeFromContactList(SocialNetworkData contactToRemove) {
		Log.log("DEBUG", "---matching removeFromContactList " + contactToRemove.getDisplayName() + " ID " + contactToRemove.getId());
		Contact contact = new Contact(contactToRemove);
		
		if (contacts != null && contacts.contains(contact)) {
            Log.log("DEBUG", "---matching removeFromContactList found contact id " + contact.id);
            contacts.remove(contact);
        }
	}
	
	/**
	 * Runs at most once until cleanContacts is called, and is synchronized with
	 * removeFromContactList so the list is not edited mid-load.
	 */
	public synchronized void loadContactList(Context context){
		if (listLoaded){
			Log.log("DEBUG", "---matching loadContactList loaded, doing nothing"); 
		}
		else{
			long startLoadLists = System.currentTimeMillis();
			Log.log("DEBUG", "---matching loadContactList not loaded");
			
		  	// Any earlier cursor is closed and the stop flag reset before a new query.
		  	stopSuggestions();
		  	stopScan = false;
		  	
		  	try{
		  		contactDBCursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
								new String[] {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID}, 
								ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[]{"1"}, SORT_ORDER);
		  	}
		  	catch(Exception e){
		  		Log.log("ERROR", e);
		  	}

			// If the query threw, the cursor is null and moveToNext fails, which leaves an empty
			// list that is still marked loaded.
			contacts = new ArrayList<Contact>();
			int i = 0;
	    	try { 
	    		while (contactDBCursor.moveToNext()) {
	    			
	    			// Because finally still runs on this early return, listLoaded becomes true and
	    			// the partly filled list is kept.
	    			if (stopScan == true) {
	    				stopSuggestions();
	    				return;
	    			}
	    			
	    			String lookup = contactDBCursor.getString(contactDBCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)); 
	    			String contactID = contactDBCursor.getString(contactDBCursor.getColumnIndex(ContactsContract.Contacts._ID)); 
	    			
	    			String displayName = FacebookContactHandler.getContactName(context, lookup);
	    			String[] names = displayName.split(" ");
	    			String name = "";
	    			String surname = "";
	    			String middleName = "";
	    			
	    			// split the display name into first, middle and last name parts
	    			if (names != null){
	    				
	    				// For four or more words, everything except the last two goes into name
	    				// with trailing spaces; "A B C D" gives name "A B ", middleName "C",
	    				// surname "D".
	    				if (names.length > 3){
	    					for (int j = 0; j < names.length - 2; j++) {
								name = name + names[j] + " ";
							}
	    					middleName = names[names.length - 2];
	    					surname = names[names.length - 1];
	    				}
	    				else if (names.length == 1){
							name = displayName;
	    				}
	    				else if (names.length == 2){
							name = names[0];
							surname = names[1];
	    				}
	    				else if (names.length == 3){
							name = names[0];
							middleName = names[1];
							surname = names[2];
	    				}
	    			}
	    				
	    			try{
		    			// Contacts that already have a matching record of the listed types are not
		    			// offered for matching again.
		    			if (FacebookContactHandler.hasMatching(context, Integer.parseInt(contactID), "1, 2, -1") == false){
		    				
		    				Contact contact = new Contact(name, surname, middleName, lookup, false, "");
		    				
		    				ContactMatcher.tokenizeContact(contact);
		    				ContactMatcher.calculateSoundex(contact);
		    				
		    				contacts.add(contact);
		    			}
	    			}
	    			catch (Exception e){
	    				Log.log("DEBUG", "---matching loadContactList contacts.add " + e.getMessage());
	    			}
	    			
		    			
	    			i++;
	    		}
	    	}
	    	catch (Exception e) {
	    		Log.log("ERROR", e);
	    	}
	    	finally {
	    		// The cursor is closed here only when it was read to the end; a stopped scan has
	    		// already closed it.
	    		if (contactDBCursor != null && contactDBCursor.isAfterLast()){
	    			contactDBCursor.close();
	    			contactDBCursor = null;
	    		}
	    		
	    		listLoaded = true;
	    		
	    		Log.log("DEBUG", "TIMING: loading of contact list from db took " + Long.toString(System.currentTimeMillis() - startLoadLists) + " ms");
	    	}
		}
	}
	
	/**
	 * Does nothing when friends is null or empty. Otherwise, suggestions already in the database
	 * are cleared before matching. Results are kept and committed only if matchLists returns true.
	 */
	public void scanSuggestions(Context context, ArrayList<SocialNetworkData> friends, SocialNetworkListener listener){
		if (friends != null && !friends.isEmpty()) {
			CharSequence tickerText = context.getString(R.string.setup_notification_matching_ticker);
			CharSequence notifyText = context.getString(R.string.setup_notification_matching);
			
			doPostNotification(context, tickerText, notifyText);
			// Passing -1 for both values shows the indeterminate text.
			updateNotificationProgressBar(context, -1, -1);
			
			ArrayList<SocialNetworkData> cleanFriends = new ArrayList<SocialNetworkData>();
			
			// exclude already matched
			for (SocialNetworkData friend : friends) {
				if (FacebookContactHandler.hasMatching(context, friend) == false) {
					cleanFriends.add(friend);
				}
			}
						
			loadContactList(context);
			getSuggestionsDbAdapter(context).cleanSuggestions();
			
			long timeStart = System.currentTimeMillis();
			// Stored in a field so stopScan can reach the matcher while matchLists is running.
			matcher = new Matcher();
			boolean ret = matcher.matchLists(contacts, cleanFriends, context, this, listener);
			
			if (ret){
				automatches = matcher.getAutomatches();
				suggestions = matcher.getSuggestions();
				
				Log.log("DEBUG", "TIMING: calculating suggestions took " + Long.toString(System.currentTimeMillis() - timeStart) + " ms");

				commitToDb(context, listener);
				
				updateNotificationProgressBar(context, 100, 100);
				
				FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions, FacetonesAnalytics.Action.Done, Integer.toString(suggestions.size()));
			}
		}
	}
  	
  	/**
  	 * Because run() is called directly, the body executes on the caller's thread, and
  	 * scanSuggestions continues only after the commit ends. Database exceptions are logged, not
  	 * rethrown.
  	 */
  	private void commitToDb(final Context context, final SocialNetworkListener handler){
  		Log.log("DEBUG", "---matching calling commitToDb()");
  		
		Thread committingThread = new Thread(new Runnable() {
			@Override
			public void run() {
		  		try{
		  			long dbCommit = System.currentTimeMillis();
		  			
		  			if (automatches.size() > 0){
		  				insertAutomatched(context, automatches, handler);
		  			}
		  			
		  			SuggestionsDbAdapter suggestionsDbAdapter = getSuggestionsDbAdapter(context);
		  			suggestionsDbAdapter.commitSuggestionsToDb(suggestions);
		  			
		  			Log.log("DEBUG", "TIMING: commiting suggestions to database took " + Long.toString(System.currentTimeMillis() - dbCommit) + " ms");
		  		}
		  		catch (Exception e){
		  			Log.log("DEBUG", "DATABASE EXCEPTION: " + e.getMessage());
		  		}
			}
		});
		
		committingThread.run();
  	}
	
	public Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> getSuggestions() {
		return suggestions;
	}
	
	public void setSuggestions(Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggestions) {
		this.suggestions = suggestions;
	}

	public ArrayList<Contact> getContactList() {
		return contacts;
	}

	public boolean hasSuggestions() {
		return (suggestions != null)&&(suggestions.size() > 0);
	}
  	
	/**
	 * Records the automatic matches and drops those people from the cached contact list so later
	 * matching skips them. It then loads their pictures and reports the full batch to the handler.
	 */
	public void insertAutomatched(Context context, ArrayList<SocialNetworkData> matchedData, SocialNetworkListener handler) {
        android.util.Log.i("Facetones", "'''' >>>insertAutomatched start ");
        SocialNetworkProvider snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, context);
        Hashtable<String, String> otherContactsMatching = FacebookContactHandler.insertFacebookMatchingData(context, matchedData, null, false, MatchesDbAdapter.MATCH_TYPE_AUTOMATIC);
        getInstance().removeFromContactList(matchedData);
        for (SocialNetworkData snFriend : matchedData)
            snHandler.loadingFriendPictures(snFriend);
        if (handler != null)
            handler.onOtherContactsMatching(matchedData, otherContactsMatching, matchedData.size(), true);
        android.util.Log.i("Facetones", "'''' >>>insertAutomatched end ");
    }

    private SuggestionsDbAdapter getSuggestionsDbAdapter(Context context) {
		return SuggestionsDbAdapter.getInstance(context);
	}
	
	/**
	 * Both lookups pass a column name and value pair and check against
	 * MatchesDbAdapter.MATCHED_TYPES.
	 */
	public static boolean hasMatching(Context context, String socialNetworkId) {
		return MatchesDbAdapter.getInstance(context).hasMatching(new String[]{"social_network_id", socialNetworkId}, MatchesDbAdapter.MATCHED_TYPES);
	}
	
	public static boolean hasMatchingByDbID(Context context, String dbId) {
		return MatchesDbAdapter.getInstance(context).hasMatching(new String[]{"lookup_id", dbId}, MatchesDbAdapter.MATCHED_TYPES);
	}

	
	/**
	 * The notification is kept in a field and posted only while the app is in the background;
	 * otherwise it is built but not shown.
	 */
	public void doPostNotification(Context context, CharSequence tickerText, CharSequence notifyText) {
		notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText, System.currentTimeMillis());  
			  
		Intent notificationIntent = new Intent(context, MatcherActivity.class);
			      
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
		
		notification.setLatestEventInfo(context, tickerText, notifyText, contentIntent);
		    
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		  
		doNotification(context);	
	}
	
	public void updateNotificationProgressBar(Context context, int max, int progress) {
		int notifyTickerTextId = R.string.setup_notification_matching_ticker;
		int notifyTextId = R.string.setup_notification_matching;
			
		CharSequence tickerText = null;
		CharSequence notifyText = null;
		CharSequence inteterminateText = context.getString(R.string.setup_notification_inteterminate);
		
		// update less often for larger totals
		int incrementFactor = 1;
		// Only every incrementFactor-th progress value reposts. With max 250 the factor is 10, so
		// progress 30 posts "12% …" (3000/250) and 31 is skipped.
		if (max > 500) {
			incrementFactor = 50;
		} else if (max > 300) {
			incrementFactor = 20;
		} else if (max > 200){
			incrementFactor = 10;
		} else if (max > 100){
			incrementFactor = 5;
		}
		
		if (incrementFactor == 0){
			incrementFactor = 1;
		}

		if ((progress % incrementFactor == 0) || (incrementFactor == 1)){
		
			if (Settings.getIsInBackground(context)){
				// A negative progress or a zero max selects the indeterminate text, which also
				// avoids dividing by zero.
				if (progress >= 0 && max > 0) {
					notifyText = ((progress * 100) / max) + "% ";
					notifyText = notifyText + context.getString(notifyTextId);
				} else { // indeterminate
					notifyText = inteterminateText;
				}
				
				tickerText = context.getString(notifyTickerTextId);
				
				notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText,
		                System.currentTimeMillis());
				
				PendingIntent contentIntent = null;
				
				notification.setLatestEventInfo(context, tickerText, notifyText, contentIntent);
				
				Intent notificationIntent = new Intent(context, MatcherActivity.class);
				      
				contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
				notification.contentIntent = contentIntent;
				   
				notification.setLatestEventInfo(context.getApplicationContext(), tickerText, notifyText, contentIntent);
		
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting under the same ID replaces the earlier matching notification instead of
				// adding another.
				nm.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
			}
		}
	}
	
	private void doNotification(Context context){
		if (Settings.getIsInBackground(context)) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    nm.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
		}
	}
}
