/*
 * Connects the app to Facebook as a SocialNetworkProvider. It builds the Facebook client with an
 * app id chosen by Configurator, restores a saved session and checks that the granted permissions
 * cover PHOTO_PERMISSIONS. authorize opens the login dialog, and LoginDialogListener routes its
 * outcome to onLoginSuccess, onErrorMessage, onCancelError or onBack. refreshFriends saves the
 * current friend list as the old one, loads the contact list on a separate thread and starts the
 * AsyncRunner sync; results come back through the on* methods, most of which forward to
 * _snListener only while show_process is true. Per-friend data is cached in files under the cache
 * directory: an info.txt of semicolon-separated fields, plus downloaded pictures.
 */
package com.mivilor.client.facetones.facebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.mivilor.client.facetones.AlarmReceiver;
import com.mivilor.client.facetones.FacebookContactHandler;
import com.mivilor.client.facetones.FacetonesProgressState;
import com.mivilor.client.facetones.FacetonesSyncService;
import com.mivilor.client.facetones.R;
import com.mivilor.client.facetones.RealFriendDb;
import com.mivilor.client.facetones.SocialNetworkData;
import com.mivilor.client.facetones.SocialNetworkProvider;
import com.mivilor.client.facetones.SuggestionsHelper;
import com.mivilor.client.facetones.SyncedFriendDb;
import com.mivilor.client.facetones.model.FacebookContactData;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.client.facetones.util.Utils;
import com.mivilor.shared.Configurator;
import com.mivilor.shared.FacetonesAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHandler extends SocialNetworkProvider {

	public static final String TAG = "MivilorFacebook";
	public static final int CONTACT_PICTURES_LIMIT = 9;
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.mivilor.facebook.profile";
	public static final String FACEBOOOK_ID_MISSING = "ID_MISSING";
	/**
	 * Returned by getEmptyProfilePictureURL.
	 */
	public static final String EMPTY_PROFILE_PICTURE_URL = "http:////static.ak.fbcdn.net";
	public static final String ALBUM_PROFILE_PICTURES = "Profile Pictures";

	private static final String USER_BIRTHDAY = "user_birthday";

	/**
	 * Positions in the four-element arrays from getFriendData and getTextualInfo, ordered first
	 * name, last name, album id, modify time.
	 */
	public static final int INDEX_ALBUM_ID = 2;
	public static final int INDEX_MODIFY_TIME = 3;

	private Facebook mFacebook;

	private AsyncRunner runner;
	/**
	 * Picks which overload authorize calls; while false, the overload taking -1 is used.
	 */
	private boolean useProxy = false;

	/**
	 * Requested at login and verified by checkPermissions; user_birthday is handled more strictly
	 * there than the others.
	 */
	private static String[] PHOTO_PERMISSIONS = new String[] { "offline_access",
		"user_photos", "friends_photos", USER_BIRTHDAY, "publish_stream" };

	/**
	 * Relative to the external storage root, as getCollectionVideoDir shows.
	 */
	private static String app_dir = "/facetones";

	@Override
	public AsyncRunner getRunner() {
		return runner;
	}

	@Override
	protected void initialization() {

		String mivilor_app_id;

		// The client must exist before SessionStore.restore can load a saved token into it.
		if (Configurator.useFacetonesDevelopmentAccount()) {
			mivilor_app_id = getContext().getString(R.string.facebook_application_development_id);
		} else {
			mivilor_app_id = getContext().getString(R.string.facebook_application_id);
		}
		mFacebook = new Facebook(mivilor_app_id);

		runner = new AsyncRunner(getContext(), this);
		SessionStore.restore(mFacebook, getContext());

		String token = mFacebook.getAccessToken();

		// Without a token there is nothing to check, so has_permissions is set to true and
		// isSessionValid depends on the session alone; with a token, a network request decides it.
		if (token != null && token.length() > 0) {
			has_permissions =  checkPermissions(PHOTO_PERMISSIONS);
		} else {
			has_permissions = true;
		}
	}

	/**
	 * Returns true only when the "me" request returns JSON containing "id". A reply without "id"
	 * also notifies the runner of a Facebook error. An empty reply, a network failure or a parse
	 * failure just returns false.
	 */
	public boolean loginValid() {

		boolean result = false;

		try {
			String response = this.getFacebook().request("me");

			if (response == null || response.length() == 0) {
				return result;
			}

			JSONObject obj = new JSONObject(response);
			if (!obj.has("id")) {
				getRunner().notifyOnFacebookError();
			} else {
				result = true;
			}

		} catch (MalformedURLException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		} catch (JSONException e) {
			// ignore
		}

		return result;

	}

	/**
	 * The caller string arrives as params[1], which PerformRefreshFriend treats as a phone number.
	 */
	public static void refreshFriendsPictures(Context context, String caller) {
		new PerformRefreshFriend().execute(new Object[] { context, caller });
	}

	@Override
	public boolean isSessionValid() {
		// All three must hold; a valid token still counts as invalid while has_permissions is
		// false.
		return mFacebook != null && mFacebook.isSessionValid() && has_permissions;
	}

	/**
	 * For each required permission, scans the "data" array for the first object holding that key.
	 * A value of 1 grants it and any other value denies it. If no object holds the key, the
	 * permission counts as granted, except user_birthday, which must be explicitly 1. Example:
	 * data [{"user_photos":1,"user_birthday":0}] passes offline_access (absent), user_photos (1)
	 * and friends_photos (absent), then fails on user_birthday (0) and returns false. Network or
	 * JSON errors and a reply without "data" leave the result true; only a FacebookError makes it
	 * false.
	 */
	public boolean checkPermissions(String permissions[]) {
		boolean result = true;
		
		try {
			String res = mFacebook.request("/me/permissions");
			JSONObject json = Util.parseJson(res);
			if (json.has("data")) {
				JSONArray apps = json.getJSONArray("data");
				for(int i=0; i< permissions.length; i++) {
					boolean hasPermission = true;
					String permission = permissions[i];
					// the birthday permission counts only when it is explicitly granted
					if( permission.equals(USER_BIRTHDAY) ) {
						hasPermission = false;
					}
					for (int appNumber = 0; appNumber < apps.length(); appNumber++) {
						JSONObject item = apps.getJSONObject(appNumber);
						if( item.has(permission)) {
							Log.i(TAG, "#### has permission " + permission);
							int permissionValue = item.getInt(permission);
							if( permissionValue == 1 ) {
								hasPermission = true;
							} else {
								hasPermission = false;
							}
							// Only the first object containing the key decides, even if a later
							// one differs.
							break;
						}
					}				
					if( !hasPermission ) {
						Log.i(TAG, "#### doesn't have permission " + permission);
						return false;
					}
				}
				Log.i(TAG, "#### app has required permissions");
			}
		
		} catch (MalformedURLException e) {
			Log.i(TAG, "#### MalformedURLException " + e.getMessage());
		} catch (IOException e) {
			Log.i(TAG, "#### IOException " + e.getMessage());
		} catch (JSONException e) {
			Log.i(TAG, "#### JSONException " + e.getMessage());
		} catch (FacebookError e) {
			result = false;
			Log.i(TAG, "#### FacebookError " + e.getMessage());
		}
		
		return result;
	}

	/**
	 * Reads the client from the shared _instance, so it returns null until a FacebookHandler
	 * instance exists.
	 */
	public static Facebook getFacebook() {
		return _instance == null ? null : ((FacebookHandler) _instance).mFacebook;
	}

	public void removeMatching(FacebookContactData contactData) {
		super.removeMatching(contactData);
		// Also drops the modify time that storeCustomTextualInfo writes into info.txt.
		contactData.setModifiedTime(null);
	}

	/**
	 * Returns true when the login dialog was started. It returns false when the session is already
	 * usable, and also when there is no _activity to show the dialog from.
	 */
	@Override
	public boolean authorize() {
		boolean needAuthentication = true;
		// Reloads the stored session first so that a token saved elsewhere is seen before deciding
		// to show the login dialog.
		SessionStore.restore(mFacebook, getContext());
		if (_activity != null && (!mFacebook.isSessionValid() || !has_permissions)) {

			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.FBLogin, FacetonesAnalytics.Action.Show);

			// Turning this on lets the on* callbacks forward the login and sync results to the
			// listener.
			show_process = true;

			LoginDialogListener mSessListener = new LoginDialogListener();
			
			if (useProxy) {
				mFacebook.authorize(_activity, PHOTO_PERMISSIONS, mSessListener);
			} else {
				mFacebook.authorize(_activity, PHOTO_PERMISSIONS, -1, mSessListener);
			}
			
		} else {
			needAuthentication = false; 
		}
		return needAuthentication;
	}

	@Override
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {

		// The activity result has to reach the SDK here so it can finish a login started by
		// authorize.
		mFacebook.authorizeCallback(requestCode, resultCode, data);

	}

	@Override
	public boolean postLikeToWall() {
		// Returning true without posting keeps callers such as onLoginSuccess from treating a
		// disabled or already-made post as a failure.
		if (Configurator.disablePostToWall()) {
			return true;
		}

		if (Settings.getPostedLike(getContext())) {
			return true;
		}

		boolean retVal = true;
		String message = getContext().getString(R.string.facebook_like_message);
		String name = getContext().getString(R.string.facebook_like_name);
		String url = getContext().getString(R.string.facebook_like_url);
		String pic = getContext().getString(R.string.facebook_like_pic_url);
		String description = getContext().getString(R.string.facebook_like_description);

		// Up to three attempts. Any returned response, even blank or "false", ends the loop as
		// success; an exception sets retVal to false and tries again.
		for (int i = 0; i < 3; i++)	{

			try {
				Bundle parameters = new Bundle();
				parameters.putString("message", message);
				parameters.putString("description", description);		   
				parameters.putString("picture", pic);
				parameters.putString("link", url);
				parameters.putString("name", name);		   

				String response = this.mFacebook.request("me/feed", parameters, "POST");
				com.mivilor.shared.Log.log("INFO","got response: " + response);

				if (response == null || response.equals("") || response.equals("false")) {
					com.mivilor.shared.Log.log("INFO", "Blank response");			
				}
				retVal = true;
				break;

			} catch (Exception e) {
				com.mivilor.shared.Log.log("INFO","facebook exception: "+e.getMessage()+"...FacetonesAnalytics.trackFacetonesEvent(false,  INSTALLATION_POST_ERROR"+e.getMessage());
				retVal = false;
			}

		}

		// Set after the loop whatever the outcome, so the post is not attempted on later logins.
		Settings.setPostedLike(getContext(), true);

		return retVal;

	}

	public static String storeImageInfo(AsyncRunner ar, SocialNetworkData data,  String directory, String fileName, boolean isProfile, int height, int width, String... sUrlOfImage) throws IOException {
		com.mivilor.shared.Log.log("INFO", "FacebookHandler.storeImageInfo to "+directory+" "+fileName+" "+isProfile+" "+sUrlOfImage[0]);
		boolean downloaded = false;

		if (fileName == null) {
			fileName = sUrlOfImage[0].substring(sUrlOfImage[0].lastIndexOf("/") + 1);
			if (isProfile) {
				fileName = "Profile_" + fileName;
			}
		}

		File f = new File(directory);
		if (!f.exists()) {
			f.mkdirs();
		}

		File checkForExists = new File(directory, fileName);

		if ((checkForExists != null && !checkForExists.exists()) || checkForExists.length() == 0) {
			for (int i = 0; !downloaded && (i < sUrlOfImage.length); i++) {
				downloaded = Utils.downloadPicture(checkForExists, sUrlOfImage[i], height, width);
			}
		}

		// Android's media scanner skips a directory holding .nomedia, which keeps cached pictures
		// out of the gallery.
		createNoMediaFile(directory);

		return fileName;
	}

	private static void createNoMediaFile(String destinationDir) {

		File noMedia = new File(destinationDir, ".nomedia");
		if (!noMedia.exists()) {
			try {
				noMedia.createNewFile();
			} catch (IOException ioe) {
				com.mivilor.shared.Log.log("INFO", "Error creating nomedia file : " + ioe.getMessage());
			}
		}

	}

	/**
	 * Scales by scale on both axes after cropping from the top-left corner; a negative crop size
	 * means the full bitmap dimension. Example: a 200x100 image with scale 0.5 and both crops -1
	 * becomes 100x50. The result is written as JPEG quality 75 over img when resizedImg is null.
	 * Errors are only logged.
	 */
	public static void resize(File img, File resizedImg, float scale, int cropHeight, int cropWidth) {
		com.mivilor.shared.Log.log("INFO", "FacebookHandler resize " + img + " scale is " + scale);
		try {
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			FileInputStream fis = new FileInputStream(img);
			Bitmap bitmapOrg = BitmapFactory.decodeStream(fis);
			fis.close();
			if (cropHeight < 0) {
				cropHeight = bitmapOrg.getHeight();
			}
			if (cropWidth < 0) {
				cropWidth = bitmapOrg.getWidth();
			}
			Bitmap resizedBitmap = Bitmap.createBitmap(bitmapOrg, 0, 0, cropWidth, cropHeight, matrix, true);
			FileOutputStream fos = new FileOutputStream(resizedImg == null ? img : resizedImg);
			try {
				resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			com.mivilor.shared.Log.log("INFO", "FacebookHandler resize " + img.getPath() + " " + img.getName() + " Exeption : " + e.getMessage());
		}
	}

	public void deleteOldProfilePictures(File dir,final String currentProfilePicture) {
		// Only the base name is compared, so currentProfilePicture may be a full path or a bare
		// file name.
		String currentProfilePictureName = currentProfilePicture.substring(currentProfilePicture.lastIndexOf("/")+1);

		String[] list = dir.list(new FilenameFilter() {
			public boolean accept(File file, String filename) {
				return  !filename.endsWith(".txt")
						&& !filename.endsWith(".nomedia")
						&& filename.startsWith("Profile_")
						&& !filename.equals(currentProfilePictureName);
			}
		});
		deleteFiles(dir, list);

	}

	@Override
	public void stopSync() {
		if (runner != null)
			runner.stopSync();
	}

	public void refreshFriends(Context ctx) {

		com.mivilor.shared.Log.log("DEBUG", "#### FacebookHandler.refreshsnFriends show_process " + show_process);

		setContext(ctx);

		// The cache directory must exist before the sync writes friend folders into it.
		checkFacebookCasheDir();

		// Only a visible sync with no earlier network error resets the list. oldsnFriends keeps
		// the previous friends so onLoadingData can remove data for those no longer present.
		if (show_process && !runner.hasNetworkError()) {
			com.mivilor.shared.Log.log("DEBUG", "#### runner.hasNetworkError() == false ");
			oldsnFriends = new ArrayList<SocialNetworkData>();
			if (snFriends != null) {
				oldsnFriends.addAll(snFriends);
			}
			cleanFriends();

			if (Settings.getFacebookInitState(ctx) == Settings.STATE_FACEBOOK_NOT_ACTIVE) {
				Settings.setFacebookInitState(ctx, Settings.STATE_FACEBOOK_INITIALIZING);
			}
		}

		// The contact list loads on its own thread, in parallel with the sync that
		// runner.startSync begins.
		Thread contactListThread = new Thread() {
			public void run() {
				com.mivilor.shared.Log.log("DEBUG", "#### SuggestionsHelper.loadContactList()");
				SuggestionsHelper.getInstance().loadContactList(getContext());
			}
		};
		contactListThread.start();

		runner.startSync();
	}

	public boolean isOnlineSync() {
		return show_process;
	}

	public void loadingFriendPictures(SocialNetworkData friend) {
		// Uses a new AsyncRunner for each friend rather than the shared runner field.
		AsyncRunner arunner = new AsyncRunner( getContext(), this );
		arunner.loadingFriendPictures(this, friend);
	}

	public boolean isNewFriend(String socialNetworkId) {
		// A friend counts as new when no cache folder named after the id exists; the id is
		// appended directly to the directory string.
		String cachDirName = getCollectionCasheVideoDir();
		File cacheDir = new File(cachDirName+socialNetworkId);
		return !cacheDir.exists();
	}

	public void printMatchingDB() {

		try {
			// Blocks the calling thread for five seconds before printing.
			Thread.currentThread().sleep(5000);
		} catch (Exception ex) {
			// ignore
		}

		FacebookContactHandler.printMatchingData(getContext());
	}

	@Override
	protected void removeOldFriendsPersistentData(ArrayList<SocialNetworkData> newsnFriends, ArrayList<SocialNetworkData> oldsnFriends) {
		super.removeOldFriendsPersistentData(newsnFriends, oldsnFriends);
		// Beyond the base cleanup, removes the contact-matching entries of the friends in
		// oldsnFriends.
		FacebookContactHandler.removeFacebookFriendMatching(getContext(), oldsnFriends);
	}
	public void checkFacebookCasheDir() {
		File dir = new File(getCollectionCasheVideoDir());
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Reads only the first line of info.txt in the friend's cache folder and splits it on ';'.
	 * Example: "Ann;Lee;a1;1300" gives {"Ann","Lee","a1","1300"}. Any error, including a missing
	 * file, is logged and returns four empty strings, because the fields are assigned only after
	 * parsing succeeds.
	 */
	public static String[] getTextualInfo(String directory) {
		BufferedReader bufReader = null;
		String firstName = "";
		String lastName = "";
		String albumId = ""; 
		String modifyTime = "";
		try {
			File textFile = new File(getCollectionCasheVideoDir()+directory,"info.txt");
			bufReader = new BufferedReader(new FileReader(textFile), 1024);

			StringTokenizer strTk = new StringTokenizer(bufReader.readLine(), ";");

			String[] result = getFriendData (strTk); 
			firstName = result[0];
			lastName = result[1];
			albumId = result[2];
			modifyTime = result[3];


		} catch (Exception ex) {
			com.mivilor.shared.Log.log("ERROR", "FacebookHandler.getTextualInfo for " + directory + " error : " + ex.toString());
		} finally {
			try {
				if (bufReader != null) {
					bufReader.close();
				}
			} catch (Exception e) {
			}
		}
		return new String[] { firstName, lastName, albumId, modifyTime };
	}

	public void deleteModifyInfo(FacebookContactData data) {
		if (data != null) {
			data.setModifiedTime(null);
			// Clears the modify time before the base call, so anything the base method stores no
			// longer includes it.
			super.deleteModifyInfo(data);
		}
	}

	@Override
	protected void storeCustomTextualInfo(FileOutputStream fos, SocialNetworkData data) throws IOException {

		// Appends "albumId;modifyTime" with null values written as empty strings; no line
		// terminator is added.
		if (data != null && data instanceof FacebookContactData) {
			FacebookContactData fbData = (FacebookContactData) data;

			String albumId = fbData.getProfileAlbumId() == null ? "" : fbData.getProfileAlbumId();
			String modifyTime = fbData.getModifiedTime() == null ? "" : fbData.getModifiedTime();
			fos.write((albumId + ";").getBytes());
			fos.write((modifyTime).getBytes());
		}

	}

	/**
	 * Missing trailing fields stay empty strings. For example, "Ann;Lee" gives
	 * {"Ann","Lee","",""}.
	 */
	protected static String[] getFriendData(StringTokenizer strTk) {
		String firstName = "";
		String lastName = "";
		String albumId = "";
		String modifyTime = "";
		if (strTk.hasMoreTokens()) {
			firstName = strTk.nextToken();
		}
		if (strTk.hasMoreTokens()) {
			lastName = strTk.nextToken();
		}
		if (strTk.hasMoreTokens()) {
			albumId = strTk.nextToken();
		}
		if (strTk.hasMoreTokens()) {
			modifyTime = strTk.nextToken();
		}
		return new String[] { firstName, lastName, albumId, modifyTime };
	}

	protected void updateFriendData(FacebookContactData friendData, String[] names, String dirName) {
		SocialNetworkProvider.updateFriendData(friendData, names, dirName);
		// The album id is always overwritten; the modify time only when the stored value is
		// non-empty, so an empty field keeps the time already held.
		friendData.setProfileAlbumId(names[INDEX_ALBUM_ID]);
		if (names[INDEX_MODIFY_TIME] != null && names[INDEX_MODIFY_TIME].length() > 0) {
			friendData.setModifiedTime(names[INDEX_MODIFY_TIME]);
		}
	}

	/**
	 * Linear scan returning the first contact with an equal id, or null; socialNetworkId must not
	 * be null.
	 */
	public FacebookContactData getFacebookContactDataByFacebookId (ArrayList<FacebookContactData> facebookContacts, String socialNetworkId) {
		FacebookContactData contactData;
		for (int i = 0; i < facebookContacts.size(); i++) {
			contactData = facebookContacts.get(i);
			if (socialNetworkId.equals(contactData.getSocialNetworkId())) {
				return contactData;
			}
		}
		return null;
	}

	@Override
	public void onErrorMessage(String error) {
		com.mivilor.shared.Log.log("ERROR", error);
		if (_snListener != null && show_process) {
			// A null or empty error is replaced by the generic message so the listener always has
			// text to show.
			if (error == null || error.length() == 0) {
				_snListener.onErrorMessage(getContext().getString(R.string.error_general));
			} else {
				_snListener.onErrorMessage(error);
			}
		}
		// Cleared even when nothing was forwarded, so later callbacks of this run stay silent.
		show_process = false;
	}

	public void onBack() {
		if (_snListener != null) {
			_snListener.onBack();
		}
	}

	public void onDone(int value) {
		if (_snListener != null && show_process) {
			_snListener.onDone(value);
		}
	}

	@Override
	public void onCancelError() {
		if (_snListener != null && show_process) {
			_snListener.onCancelError();
		}
		show_process = false;
	}

	public void handleFacebookError(FacebookError error) {
		if (_snListener != null && show_process) {
			_snListener.onErrorMessage(error.getMessage());
		}
		show_process = false;
		// Clears the stored session, then reloads the store into the client so mFacebook matches
		// what was saved.
		SessionStore.clear(getContext());
		SessionStore.restore(mFacebook, getContext());
	}

	/**
	 * A null list is passed straight to the listener. Otherwise, under a lock on this, friends not
	 * yet in snFriends (by equals) are added; each element must be a FacebookContactData.
	 */
	public void onLoadingData(ArrayList<SocialNetworkData> newFriends) {
		if (newFriends == null) {
			if (_snListener != null) {
				_snListener.onLoadingData(null);
			}
		} else {

			synchronized (this) {

				if (newFriends != null && snFriends != null) {
					FacebookContactData friend;
					for (int i = 0; i < newFriends.size(); i++) {
						friend = (FacebookContactData) newFriends.get(i);
						if (!snFriends.contains(friend)) {
							snFriends.add(friend);
						}
					}
				}

				// Once progress is finished, the state is marked initialized, persistent data is
				// removed for old friends missing from a copy of the merged list, and a
				// normal-frequency sync is scheduled.
				if (FacetonesProgressState.get().finished) {
					Settings.setFacebookInitState(getContext(), Settings.STATE_FACEBOOK_INITIALIZED);
					if (snFriends != null) {
						removeOldFriendsPersistentData(new ArrayList<SocialNetworkData>(snFriends), oldsnFriends);
					}
					updateSync(Settings.SyncFrequency.NORMAL);
				}

				// Forwards during a visible sync, or during any sync that is not manual; the full
				// list is sorted only once loading has finished.
				if (_snListener != null && (show_process || !FacetonesSyncService.isManualSync())) {
					if (FacetonesProgressState.get().finished && snFriends != null) {
						Collections.sort(snFriends);
					}	
					_snListener.onLoadingData(newFriends);
				}
			}

		}
	}

	public void onMatchingData(boolean finished, int numOfFriends, int finishIndex) {
		// Updates the shared progress state before forwarding, and onLoadingData reads that state;
		// _snListener must be non-null here.
		FacetonesProgressState.get().update(finished, numOfFriends, finishIndex, FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM);
		this._snListener.onMatchingData(finished, numOfFriends, finishIndex);
	}

	private void updateSync(Settings.SyncFrequency frequncy) {
		// Records now as the last sync time, then schedules the regular sync alarm with the new
		// frequency.
		Settings.setLastSyncTime(getContext(), System.currentTimeMillis());
		Settings.setSyncFrequency(getContext(), frequncy);
		AlarmReceiver.setUpRegularSync(getContext(), 0, true);
	}

	@Override
	public void clear() {
		super.clear();
		SessionStore.clear(getContext());

		try {
			mFacebook.logout(getContext());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onLoginSuccess() {
		// Set first so isSessionValid holds before the listener is told. The session is saved
		// before the wall post, so it is kept even if the post fails.
		has_permissions = true;
		if (_snListener != null) {
			_snListener.onLoginSuccess();
		}
		SessionStore.save(mFacebook, getContext());
		postLikeToWall();
	}

	public void onMessage(String message) {
		if (_snListener != null && show_process) {
			_snListener.onMessage(message);
		}
	}

	public void onConnectionError() {
		com.mivilor.shared.Log.log("ERROR", "### connection error");
		if (_snListener != null && show_process) {
			_snListener.onConnectionError();
		}
		// A failed connection schedules the next sync at urgent frequency. has_permissions is
		// reset so a permission check cannot keep isSessionValid false on the next attempt.
		updateSync(Settings.SyncFrequency.URGENT);
		show_process = false;
		has_permissions = true;
	}

	public static File getCollectionVideoDir() {
		return new File(Environment.getExternalStorageDirectory(), app_dir);
	}

	public static String getAppDirectory() {
		return app_dir;
	}

	public void onOtherContactsMatching(ArrayList<SocialNetworkData> newFriends,
			Hashtable<String, String> otherContactsMatching, int countOfUnmatchedContacts  , boolean matchingByPhoneNumberOnly) {
		if (_snListener != null && show_process) {
			_snListener.onOtherContactsMatching(newFriends, otherContactsMatching , countOfUnmatchedContacts, matchingByPhoneNumberOnly);
		}
	}

	public void onDownloadFinished() {
		if (_snListener != null && show_process) {
			_snListener.onDownloadFinished();
		}
	}

	public void onSyncFinished(int matchingCount) {
		if (_snListener != null && show_process) {
			_snListener.onSyncFinished(matchingCount);
		}
	}

	public String getEmptyProfilePictureURL() {
		return FacebookHandler.EMPTY_PROFILE_PICTURE_URL;
	}

	public boolean hasPermissions() {
		// Makes a network request on every call rather than returning the cached has_permissions.
		return checkPermissions(PHOTO_PERMISSIONS);
	}

	/**
	 * Maps each login dialog outcome to the matching handler method, and reports each outcome to
	 * analytics.
	 */
	private class LoginDialogListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {

			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.FBLogin, FacetonesAnalytics.Action.Attempt, "Success");

			com.mivilor.shared.Log.log( "INFO","LoginDialogListener.onComplete");
			onLoginSuccess();
		}

		public void onFacebookError(FacebookError e) {
			com.mivilor.shared.Log.log( "INFO","LoginDialogListener.onFacebookError " + e);
			onErrorMessage(e.getMessage());
			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.FBLogin, FacetonesAnalytics.Action.Attempt, "FacebookError "+e.getMessage());

		}

		public void onError(DialogError e) {
			// A dialog error resets has_permissions so a permission check cannot block the next
			// authorize or isSessionValid.
			has_permissions = true;
			com.mivilor.shared.Log.log("INFO","LoginDialogListener.onError "+e);
			onErrorMessage(e.getMessage());

			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.FBLogin, FacetonesAnalytics.Action.Attempt, "DialogError "+e.getMessage());

		}

		public void onCancel() {
			com.mivilor.shared.Log.log("INFO","LoginDialogListener.onCancel ");
			onCancelError();
			// After a cancel the stored session is cleared, so the next authorize starts from no
			// token.
			SessionStore.clear(getContext());
			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.FBLogin, FacetonesAnalytics.Action.Attempt, "Cancelled");
		}

		@Override
		public void onSSLError() {
			onErrorMessage(getContext().getString(R.string.facebook_login_error));

			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.FBLogin, FacetonesAnalytics.Action.Attempt, "DialogError  SSL Error");

		}
		@Override
		public void onBackKey() {
			onBack();	
			FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.FBLogin, FacetonesAnalytics.Action.Attempt, "Cancelled");
		}

	}

	/**
	 * Takes params[0] as a Context and params[1] as a phone number; the instanceof checks already
	 * reject nulls. It needs an existing handler whose login passes loginValid. It then finds the
	 * contact bound to that phone number, records the friend as a real friend, and loads pictures
	 * only if that friend is not yet synced.
	 */
	public static class PerformRefreshFriend extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Void doInBackground(Object... params)
		{
			if (params[0] instanceof Context && params[0] != null) {
				Context ctx = (Context) params[0];
				if (params[1] instanceof String && params[1] != null ) {
					String phoneNumber = (String)params[1];
					if (_instance != null) {
						FacebookHandler facebook = (FacebookHandler) _instance;
						if (facebook.loginValid()) {
							FacebookHandler snHandler = (FacebookHandler) getInstance(FacebookHandler.class, ctx);
							String lookupKey = FacebookContactHandler.geLookupKeyByPhoneLookup(ctx.getContentResolver(), phoneNumber);
							SocialNetworkData bindData = FacebookContactHandler.getBindData(ctx, lookupKey);
							if (bindData != null) {
								RealFriendDb.getRealFriendDbAdapter(snHandler.getContext()).addRealFriend(bindData.getSocialNetworkId());
								SyncedFriendDb db = SyncedFriendDb.getInstance(ctx);
								if (!db.isSynched(bindData.getSocialNetworkId())) {
									snHandler.getRunner().loadingFriendPictures(bindData);
								}
							}
						}
					}

				}
			}

			return null;
		}

	}


}
