/*
 * Keeps one process-wide social-network provider and a static, shared friends list rebuilt from a
 * cache folder on external storage. Each friend has a folder named by its social network id,
 * holding an info.txt line of ';'-separated names and picture files; the first one named with the
 * Profile_ prefix is taken as the profile picture. getInstance must be called with a concrete
 * subclass before the no-argument getInstance returns anything but null; it builds the instance by
 * reflection, sets its context and runs initialization. getPersistentData and getSuggestionsFromDb
 * read names through getTextualInfo and attach the picture through updateFriendData,
 * storeTextualInfo writes the names back, and the delete helpers prune friend folders and files.
 */
package com.mivilor.client.facetones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilor.client.facetones.facebook.AsyncRunner;
import com.mivilor.client.facetones.model.FacebookContactData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

public abstract class SocialNetworkProvider implements SocialNetworkListener, Observer {

	
	public static final String TAG = "SocialNetworkProvider";

	/**
	 * Not final, so changing it moves every path built by getCollectionCasheVideoDir.
	 */
	public static String APPLICATION_FOLDER = "facetones";
	protected static final String NO_MEDIA_FILE_NAME = ".nomedia";
	
	public    static final String FRIEND_INFO_FILE = "info.txt";
	public static final String FRIEND_PROFILE_PICTURE = "Profile_";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mivilor.sn.profile";
	
	/**
	 * Positions in the three-entry array built by getFriendData and returned by getTextualInfo.
	 */
	public static final int INDEX_FIRST_NAME = 0;
	public static final int INDEX_LAST_NAME = 1;
	public static final int INDEX_MIDDLE_NAME = 2;
	
	protected static final String NAMES_DELIMITER	= ";";
	
	/**
	 * Set once by startInstance; stays null if reflection fails.
	 */
	protected static SocialNetworkProvider _instance;
	
	/**
	 * Static, so every instance shares these lists; snFriends stays null until cleanFriends
	 * creates it, which getPersistentData does first.
	 */
	protected static ArrayList<SocialNetworkData> snFriends = null;
	protected static ArrayList<SocialNetworkData> oldsnFriends = null;
	
	protected Activity _activity;
	protected SocialNetworkListener _snListener;
	
	protected boolean show_process = false;		
	protected boolean has_permissions = false;
	private Context _context;
	private int noOfContacts = 0; 

	public int getNoOfContacts() {
		return noOfContacts;
	}
	public void setNoOfContacts(int noOfContacts) {
		this.noOfContacts = noOfContacts;
	}

	/**
	 * Ends with a slash so a social network id can be appended to name a friend's folder, as in
	 * ".../facetones/FacebookInfo/123".
	 */
	public static String getCollectionCasheVideoDir() {
		return Environment.getExternalStorageDirectory()
				+ "/" + APPLICATION_FOLDER + "/FacebookInfo/";
	}
	
	/**
	 * Gives 0 when no instance was created or the list was never loaded, rather than failing on
	 * null.
	 */
	public static int getFriendCount(){
		int countFrineds = 0;
		if( _instance!= null && snFriends!=null){
			countFrineds = SocialNetworkProvider.getFriends().size();
		}
		return countFrineds;
	}
	
	/*
	 * Accepts the files that are neither info files, profile pictures, .nomedia
	 * files nor one of the pictures to keep
	 */
	protected class PicturesArrayFilter implements FilenameFilter {
		
		private ArrayList<String> savedNamesList = new ArrayList<String>();
		
		/**
		 * Keeps only the part after the last slash, so "/x/y/123.jpg" is compared as "123.jpg";
		 * null entries are skipped.
		 */
		PicturesArrayFilter( ArrayList<String> savedPictures ){
			for( String saveIt: savedPictures ){
				if( saveIt != null ){
					int ist = saveIt.lastIndexOf("/");
					String last = saveIt.substring( ist +1);
					savedNamesList.add( last);
				} 
			}
		}
		
		/**
		 * Info files, profile pictures and .nomedia are always kept, and so are names matching a
		 * saved picture; anything else is accepted, which means chosen for deletion.
		 */
		public boolean accept(File dir, String name) {
			if( name.endsWith(".txt") 
					|| name.startsWith( SocialNetworkProvider.FRIEND_PROFILE_PICTURE )
					|| name.endsWith( NO_MEDIA_FILE_NAME ))
				return false;
			
			for( String saveIt: savedNamesList){
				if( name.equals(saveIt))
					return false;
			}
			return true;
		}
	}
	
	protected void setContext( Context _context) {
		this._context = _context;
	}
	
	protected void initialization(){
		
	}
	
	public void setViewHandlerInstance( Activity activity, SocialNetworkListener snl ){
		_activity = activity;
		_snListener = snl;
	}
	
	/**
	 * Only the first call creates the instance; later calls return it whatever class they pass,
	 * and return null if creation failed.
	 */
	public static SocialNetworkProvider getInstance( 
			Class<? extends SocialNetworkProvider> clazz, 
			Context ctx ){
		if( null == _instance ) {
			Log.i( TAG, "#### _instance is null" );
			startInstance( clazz, ctx );
		}
		return _instance;
	}
	
	public static SocialNetworkProvider getInstance(){
		return _instance;
	}
	
	private static void startInstance( Class<? extends SocialNetworkProvider> clazz, Context ctx ){ 
		try {
			
			// Needs an accessible no-argument constructor, otherwise the exception is logged and
			// _instance stays null.
			_instance = clazz.newInstance();
			// The context is set before initialization so that subclass setup can already use
			// getContext.
			_instance.setContext(ctx);
			_instance.initialization();
			
		} catch (InstantiationException ie) {
			com.mivilor.shared.Log.log( "DEBUG", "InstantiationException on creating SocialNetworkProvider " + clazz.getName() + " : " + ie.getMessage() );
		} catch (IllegalAccessException iae) {
			com.mivilor.shared.Log.log( "DEBUG", "IllegalAccessException on creating SocialNetworkProvider " + clazz.getName() + " : " + iae.getMessage() );
		}
	}
	
	public void update( Observable obs, Object data ) { 
		
	}
	
	public void showProcessInActivity( boolean show ){
		show_process = show;
	}
	
	public boolean postLikeToWall() {
		return true;
	}
	
	public abstract void loadingFriendPictures( final SocialNetworkData friend );
	
	public abstract void refreshFriends( final Context ctx );

	public Context getContext(){
		return _context;
	}
	
	public AsyncRunner getRunner() {
		return null;
	}
	
	/**
	 * Reloads the friends list from the cache directory
	 */
	public static synchronized void getPersistentData() {
		
			com.mivilor.shared.Log.log( "INFO", "FacebookHandler.getsnFriendsPersistentData " );
	
			// Creates or empties the shared lists so a reload never appends to stale entries.
			cleanFriends();
			
			checkCasheDir();			
			String cachDirName = getCollectionCasheVideoDir();
			
			File cacheDir = new File(cachDirName);
			
			// Every entry in the cache folder is treated as a friend id; entries without a
			// readable info.txt give null names and are skipped.
			String[] lists = cacheDir.list();
			if (null != lists ) {
				SocialNetworkData friendData = null;			
				for (String friendDirName : lists) {
					if (null != friendDirName ) {
						String[] names = getTextualInfo(friendDirName);
						if(names!=null){
							friendData = FacebookContactData.createSocialNetworkData(
									friendDirName,									
									names[SocialNetworkProvider.INDEX_FIRST_NAME],
									names[SocialNetworkProvider.INDEX_LAST_NAME],
									names[SocialNetworkProvider.INDEX_MIDDLE_NAME]
									);							
						
							updateFriendData(friendData, names, cachDirName + friendDirName);

							com.mivilor.shared.Log.log( "INFO", "FacebookHandler.restore next friend " + friendDirName + " "
											+ friendData.getFirstName() + " "
											+ friendData.getLastName());
				
							snFriends.add(friendData);
						}else 
							continue;
						
					}
				}
				// Relies on SocialNetworkData's natural ordering.
				Collections.sort(snFriends);
			} 
			
	}
	
	public void listenerOnLoadingData(){
		if( _snListener != null )
			_snListener.onLoadingData(null);
	}
	
	/**
	 * method used for retrieving persistent data for a specific FB contact
	 * @param fbID - the ID of the contact
	 */
	public SocialNetworkData getFriendData(String fbID) {

		com.mivilor.shared.Log.log( "INFO", "FacebookHandler.getFriendData " );

		SocialNetworkData friendData = null;
		String cachDirName = getCollectionCasheVideoDir();
		
		// A null id skips the lookup and the method returns null.
		if (fbID != null) {
			String[] names = getTextualInfo(fbID);
			// No info file, or an empty one: no data, as for a null id.
			if (names == null)
				return null;
			friendData = FacebookContactData.createSocialNetworkData(
					fbID,													
					names[SocialNetworkProvider.INDEX_FIRST_NAME],
					names[SocialNetworkProvider.INDEX_LAST_NAME],
					names[SocialNetworkProvider.INDEX_MIDDLE_NAME]
					);	

			updateFriendData(friendData, names, cachDirName + fbID);

			com.mivilor.shared.Log.log( "INFO", "FacebookHandler.restore next friend " + fbID
					+ " " + friendData.getFirstName() + " "
					+ friendData.getLastName());

		}

		return friendData;
	}
	
	/*
	 * Return a list of all matching Phonebook to Facebook contacts for the given device 
	 */
	public static ArrayList<SocialNetworkData> getSuggestionsFromDb( 
			Context ctx, 
			String match_for_lookup_key ) {
		
		ArrayList<SocialNetworkData> suggestions = 
				new ArrayList<SocialNetworkData>();
		
		SuggestionsDbAdapter suggestionsDbAdapter = SuggestionsDbAdapter.getInstance( ctx );
		Cursor crs = suggestionsDbAdapter.fetchAllContactSuggestionsByLookupId( 
				match_for_lookup_key );
		
		String cachDirName = getCollectionCasheVideoDir();
		
		SocialNetworkData suggestion = null;
	    String[]          names      = null;
	    
	    // One row per suggested social network id for the given contact key; a null cursor from a
	    // failed query gives an empty list.
	    if( crs != null && crs.moveToFirst() ){
	    	while( ! crs.isAfterLast() ) {
	    		String socialNetworkId = crs.getString(
	    				crs.getColumnIndex(SuggestionsDbAdapter.KEY_FACEBOOK_ID));
	    		
	    		names = getTextualInfo( socialNetworkId );
	    		if( names != null && names.length > 0 ) {
	    			String mName = "";
		    		// getTextualInfo always returns three entries, so this branch always runs and
		    		// the middle name is the empty third entry.
		    		if( names.length >= 3 ) {
		    			mName = names[SocialNetworkProvider.INDEX_MIDDLE_NAME];
		    		}
		    		
		    		suggestion = FacebookContactData.createSocialNetworkData( 
							socialNetworkId, 
							names[SocialNetworkProvider.INDEX_FIRST_NAME], 
							names[SocialNetworkProvider.INDEX_LAST_NAME], 
							mName );
		    		updateFriendData( suggestion, names, cachDirName + socialNetworkId);
	    		}  
	    		
	    		// contains relies on SocialNetworkData.equals to keep each suggestion once.
	    		if( suggestion != null ) {
	    			if( !suggestions.contains( suggestion ) )
	    				suggestions.add( suggestion );
	    		}  
	    		crs.moveToNext();
	    	}
	    }  
		
	    Collections.sort(suggestions);
		
		if( crs != null )
			crs.close();
		
		return suggestions;
	}
	
	/**
	 * Only the profile picture name is filled in from the friend's folder; it stays null when the
	 * folder has no Profile_ file.
	 */
	protected static void updateFriendData( SocialNetworkData friendData, String[] names, String pathToFolder  ){
		friendData.setProfilePicName( SocialNetworkProvider.getProfilePicture( pathToFolder ));
	}
	
	protected void loadCustomProperties(){
	}
	
	public abstract boolean hasPermissions();
	
	public abstract boolean authorize();
	
	public abstract boolean isSessionValid();
	
	public abstract void authorizeCallback( int requestCode, int resultCode, Intent data );

	public abstract void stopSync();
		
	public void deleteModifyInfo(SocialNetworkData markToRemove) {
		if( markToRemove != null )
			storeTextualInfo( markToRemove );
	}
	
	public void storeTextualInfo( SocialNetworkData toStore ) {
		
		FileOutputStream fos = null;

		// Null names are written as empty text so the file always holds three delimited fields.
		String fName = ( toStore.getFirstName() == null )? "" : toStore.getFirstName();
		String lName = ( toStore.getLastName() == null )? "" : toStore.getLastName();
		String mName = ( toStore.getMiddleName() == null )? "" : toStore.getMiddleName();
		
		com.mivilor.shared.Log.log("INFO", "FacebookHandler  storeTextualInfo : "
				+ toStore.getSocialNetworkId() + " "
				+ fName + " " + lName );
		try {			
			// The friend's folder must already exist; if not, opening the stream throws and the
			// IOException is only logged.
			File modifyFile = new File(getCollectionCasheVideoDir()
					+ toStore.getSocialNetworkId(), FRIEND_INFO_FILE); 
			fos = new FileOutputStream(modifyFile);
			// For first "Ann", last "Lee" and a null middle name the line becomes "Ann;Lee;;"; no
			// line break is written, so subclass data from storeCustomTextualInfo lands on the
			// same line.
			fos.write( (fName +NAMES_DELIMITER).getBytes());
			fos.write( (lName +NAMES_DELIMITER).getBytes());
			fos.write( (mName +NAMES_DELIMITER).getBytes());
			storeCustomTextualInfo(fos, toStore);
		} catch (IOException e) {
			com.mivilor.shared.Log.log("ERROR", e);
		} finally {
			if (fos != null )
			try {
				fos.close();
			} catch (IOException ignored) {
			}
		}		
	}
	
	protected void storeCustomTextualInfo(FileOutputStream fos, SocialNetworkData toStore) throws IOException{		
	}
	
	public static ArrayList<SocialNetworkData> getFriends(){
		return snFriends;
	}
	
	/**
	 * Linear search by social network id; null on a null id, a null or empty list, or no match.
	 */
	public SocialNetworkData getFriend( String id, ArrayList<SocialNetworkData> from ){
		if( id == null || from == null || from.isEmpty() )
			return null;
		
		Iterator<SocialNetworkData> iter = from.iterator();
		SocialNetworkData crnt = null;
		while( iter.hasNext() ){
			crnt = iter.next(); 
			if( id.equals(crnt.getSocialNetworkId()) ){
				return crnt;
			}
		}
		
		return null;
	}

	/**
	 * Keeps the same list objects, so references taken through getFriends see the cleared
	 * contents.
	 */
	protected static void cleanFriends() {
		
		if (snFriends == null)
			snFriends = new ArrayList<SocialNetworkData>();
		else
			snFriends.clear();
		
		if( oldsnFriends != null ) 
			oldsnFriends.clear();
	}
	/*
	 * Remove the social network specific fields from the contact data
	 */
	public void removeMatching( SocialNetworkData contactData) {
		contactData.setSocialNetworkId(null);
		contactData.setProfilePicName( null );
	}

	public void deleteModifyInfo( FacebookContactData markToRemove){
		
	}
		
	/**
	 * If the folder is missing, list returns null and deleteFiles does nothing.
	 */
	public void deleteOldProfileAlbumPictures( File frDir, ArrayList<String> saveItPictures ){
		String[] oldPictures = frDir.list( new PicturesArrayFilter( saveItPictures ));
		
		deleteFiles( frDir, oldPictures );
	}
	
	static class SocialNetworkItemCache {
		public TextView firstNameView;
		public TextView lastNameView;
		public TextView nameView;
		public ImageView facebookImgView;		
	}
	
	/**
	 * Returns the bare file name, not a path; if the folder is missing, list returns null, the
	 * loop throws, and the error is logged before null is returned.
	 */
	protected static String getProfilePicture( String cashDirName ){
		
		try {
			File dir = new File(cashDirName);
			String[] allOfThem = dir.list(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.startsWith(FRIEND_PROFILE_PICTURE);
				}
			});
			// File.list gives no order, so with several Profile_ files any one of them may be
			// returned.
			for( String s:allOfThem) 
				return s;
		} catch (Exception e) {
			com.mivilor.shared.Log.log("ERROR", e);
		}
		
		return null;
	}
	
	public static String[] getTextualInfo(String socialNetworkIdString) {
		
		BufferedReader bufReader = null;
		try {
			File modifyFile = new File( getCollectionCasheVideoDir() + 
									socialNetworkIdString 
									,FRIEND_INFO_FILE);
			// Only the first line is read; an empty file makes readLine return null, the tokenizer
			// throws, and the method returns null.
			bufReader = new BufferedReader( new FileReader( modifyFile ), 1024 );
			StringTokenizer strTk = new StringTokenizer( bufReader.readLine(), NAMES_DELIMITER);
			return getFriendData(strTk);
		} catch (Exception e) {
			com.mivilor.shared.Log.log("ERROR", "FacebookHandler.getTextualInfo for " + 
							socialNetworkIdString + " error : " + e.toString());
		} finally {
			if(bufReader != null )
			 try {
				 bufReader.close();
			} catch (Exception e2) {
			}
		}
		return null;
	}
	
	/**
	 * StringTokenizer skips empty fields, so ";Lee;;" yields first name "Lee" and an empty last
	 * name; tokens after the second, including the stored middle name, are not read.
	 */
	protected static String[] getFriendData( StringTokenizer strTk ){
		String firstName = "";
		String lastName = "";
		if( strTk.hasMoreTokens())
			firstName = strTk.nextToken();
		if( strTk.hasMoreTokens())
			lastName = strTk.nextToken();
		
		return new String[] {firstName, lastName, "" };
	}
	
	public static void checkCasheDir() {
		File cacheDir = new File(getCollectionCasheVideoDir());
		if (!cacheDir.exists()) {
			// The result of mkdirs is not checked; later file access fails and logs if the folder
			// could not be made.
			cacheDir.mkdirs();
		}
	}
	
	/**
	 * Removes from persistedData, which the caller owns, each friend equal to one in recreated,
	 * then deletes the folders of those left; recreated must not be null when persistedData is
	 * not.
	 */
	protected void removeOldFriendsPersistentData( ArrayList<SocialNetworkData> recreated, ArrayList<SocialNetworkData> persistedData ){
		if( persistedData != null ){
			Iterator<SocialNetworkData> iterRecreated = recreated.iterator();
			while( iterRecreated.hasNext() ){
				SocialNetworkData crnt = iterRecreated.next(); 
				persistedData.remove( crnt );
			}
			iterRecreated = persistedData.iterator();
			while( iterRecreated.hasNext() ){
				SocialNetworkData crnt = iterRecreated.next(); 
				removeFriendPersistentData( crnt );
			}
		}
	}
	
	protected void removeFriendPersistentData( SocialNetworkData contactToRemove ){
		
		com.mivilor.shared.Log.log("INFO","FacebookHandler.removeFriendPersistentData for " 
						+ contactToRemove.getSocialNetworkId() + " " + contactToRemove.getDisplayName());
		
		String path = SocialNetworkProvider.getCollectionCasheVideoDir() + contactToRemove.getSocialNetworkId();
		File frDir = new File( path );
		if( frDir != null ){
			// Files are deleted first because File.delete cannot remove a folder that still holds
			// entries; a missing folder gives null and nothing is deleted.
			String[] profilePictures = frDir.list();			
			if( profilePictures!=null){
				for( String picture : profilePictures ){
					try {
						File nextProfilePic = new File( path, picture  );
						nextProfilePic.delete();
					} catch (Exception e) {
					}
				}
				try {
					frDir.delete();
				} catch (Exception e) {
				}
			}
		} 
	}
	
	/**
	 * A null array is ignored; each name is resolved inside frDir.
	 */
	protected void deleteFiles( File frDir, String[] deletePictures ){
		if( deletePictures != null ){
			for ( String  deletePicture : deletePictures) {
				File nextFile = new File( frDir, deletePicture );
				if( nextFile != null){
					nextFile.delete();
					com.mivilor.shared.Log.log("INFO","FacebookHandler.deleteFiles " + deletePicture + " in " + frDir.getAbsolutePath());
				}
			}
		}
	}
	
	/**
	 * Every element must have a non-null getId, or the comparison throws.
	 */
	public SocialNetworkData getContactByKey( ArrayList<SocialNetworkData> all, String key ){
		
		for( SocialNetworkData crnt : all ){
			if( crnt.getId().equals(key))
				return crnt;
		}	
		return null;
	}
	
	/**
	 * Every element must have a non-null social network id, or the comparison throws.
	 */
	public SocialNetworkData getFriendBySnId( ArrayList<SocialNetworkData> all, String snId ){
		
		for( SocialNetworkData crnt : all ){
			if( crnt.getSocialNetworkId().equals(snId))
				return crnt;
		}	
		return null;
	}
	
	/**
	 * May be null, since oldsnFriends starts as null and cleanFriends only empties it.
	 */
	public ArrayList<SocialNetworkData> getRemovedFriends(){
		return oldsnFriends;
	}
		
	/**
	 * Empties the shared lists without releasing them, so getFriendCount then returns 0.
	 */
	public void clear(){
		if( snFriends != null )
			snFriends.clear();
		if( oldsnFriends != null )
			oldsnFriends.clear();
	}
	
	/**
	 * True when the cache folder holds any entry at all, friend folder or not; false when the
	 * folder is missing.
	 */
	public boolean hasFriends(){
		boolean hasFriends = false;
		String cachDirName = getCollectionCasheVideoDir();
		File cacheDir = new File(cachDirName);
		String[] lists = cacheDir.list();
		if (null != lists ) {
						
			if (lists.length > 0 ){
				hasFriends = true;
			} 
		}
		
		return hasFriends;
	}
}
