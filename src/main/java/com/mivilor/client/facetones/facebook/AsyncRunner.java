/*
 * Runs a Facebook friend sync and stores friends' pictures in a per-friend cache directory. start
 * reads the signed-in user's profile and fetches the friend id list through an FQL query. It then
 * loads friend details in comma-separated batches of up to ten ids and hands each batch to the
 * FacebookHandler callbacks. For each friend it stores a profile picture, and for friends that
 * match a contact it starts a background thread that fetches recent album photos with one Graph
 * FQL multi-query. Loaded friends collect in updateData and contact matches in matchedData, and
 * both feed FacebookContactHandler.insertFacebookMatchingData after the loop. On a network failure
 * a static recovery id, errorOnFriendId, is set, so the next startSync resumes at that friend and
 * keeps the earlier lists; stopSync sets a flag that the loops and threads poll to end early.
 */
package com.mivilor.client.facetones.facebook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.mivilor.client.R;
import com.mivilor.client.facetones.FacebookContactHandler;
import com.mivilor.client.facetones.FacetonesProgressState;
import com.mivilor.client.facetones.FacetonesSyncService;
import com.mivilor.client.facetones.MatcherActivity;
import com.mivilor.client.facetones.RealFriendDb;
import com.mivilor.client.facetones.SocialNetworkData;
import com.mivilor.client.facetones.SocialNetworkProvider;
import com.mivilor.client.facetones.SuggestionsHelper;
import com.mivilor.client.facetones.SyncedFriendDb;
import com.mivilor.client.facetones.model.FacebookContactData;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.client.facetones.util.Utils;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.FacetonesAnalytics.Action;
import com.mivilor.shared.FacetonesAnalytics.Category;
import com.mivilor.shared.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its lists and stop flag belong to one instance, but the recovery id is static and so is shared
 * by every instance.
 */
public class AsyncRunner {

    Context _context;

    /**
     * Taken from FacebookHandler.getFacebook() in the constructor; start and loadFriendsData send
     * their requests through it, and picture threads read its access token.
     */
    Facebook mFacebook;

    /**
     * Receives every progress, result and error callback; picture threads call it from their own
     * thread.
     */
    FacebookHandler handler;

    /**
     * Friend details are queried for at most this many ids per request; a batch closes at each
     * multiple of it and at the last friend.
     */
    private static final int FRIEND_ARRAY_SIZE = 10;

    /**
     * Used for the friend-list and friend-detail queries; picture threads use the Graph fql
     * endpoint instead.
     */
    private static final String fbqlUrl = "https://api.facebook.com/method/fql.query";

    private static final String friendsSql = "SELECT uid2 FROM friend WHERE uid1 = me()";

    /**
     * Left open: callers append a comma-separated id list and then sql_in_close.
     */
    private static final String friendDataSql = "SELECT uid, first_name, last_name, middle_name, pic_big FROM user WHERE uid IN (";

    private static final String SQL_DELIMITER = ",";

    private static final String sql_in_close = ")";

    private static final String PARAM_FORMAT = "format";

    private static final String PARAM_QUERY = "query";

    private static final String VALUE_JSON = "JSON";

    /**
     * Key of each named query's rows in the Graph fql multi-query response, which lists them under
     * data, each tagged with name as general, profile or user.
     */
    private static final String fql_result_set = "fql_result_set";

    private static final String name = "name";

    private static final String data = "data";

    private static final String KEY_UID2 = "uid2";

    private static final String KEY_UID = "uid";

    private static final String KEY_FIRST_NAME = "first_name";

    private static final String KEY_LAST_NAME = "last_name";

    private static final String KEY_MIDDLE_NAME = "middle_name";

    private static final String KEY_BIRTHDAY = "birthday";

    private static final String KEY_GENDER = "gender";

    private static final String KEY_PROFILE_PIC = "pic_big";

    private static final String KEY_PID = "pid";

    private static final String KEY_SRC_BIG = "src_big";

    private static final String profilePicName = "profile_pic.jpg";

    private static final String user = "user";

    private static final String profile = "profile";

    private static final String general = "general";

    /**
     * Photo query for the general branch: the friend's photos from profile, mobile and wall
     * albums; createFQLQuery appends the id, selectEnd and a row limit.
     */
    private static final String generalSelect = "SELECT pid, owner, src_big, src_big_height, src_big_width, aid FROM photo " +
            "WHERE aid IN ( SELECT aid FROM album WHERE type in (" +
            "'profile', 'mobile', 'wall') AND owner='";

    /**
     * The same photo query limited to profile albums; createFQLQuery asks for one row, the newest
     * profile photo.
     */
    private static final String profileSelect = "SELECT pid, owner, src_big, src_big_height, src_big_width, aid FROM photo " +
            "WHERE aid IN ( SELECT aid FROM album WHERE type in (" +
            "'profile') AND owner='";

    /**
     * Closes the owner quote and the album subquery and sorts newest first; the row limit is
     * appended after it.
     */
    private static final String selectEnd = "') ORDER BY created DESC LIMIT ";

    /**
     * Set by stopSync and cleared by startSync; start, loadFriendsData and picture threads check
     * it and return early, leaving the results partial.
     */
    private boolean stoped = false;

    /**
     * Null after a finished sync, otherwise the friend id the next sync resumes from; start sets
     * it to the failing batch's first id, and picture threads set it to their friend's id.
     */
    private static String errorOnFriendId = null;

    /**
     * Friends loaded in this sync, batch by batch; it is kept across startSync while a recovery
     * point exists, so a resumed run adds to it.
     */
    ArrayList<SocialNetworkData> updateData;

    /**
     * Contact matches found by matchDBContact, one clone per matched contact; passed with
     * updateData to insertFacebookMatchingData.
     */
    ArrayList<SocialNetworkData> matchedData;

    public AsyncRunner(Context context, FacebookHandler handler) {
        this._context = context;
        this.handler = handler;
        this.mFacebook = FacebookHandler.getFacebook();
        updateData = new ArrayList<SocialNetworkData>();
        matchedData = new ArrayList<SocialNetworkData>();
    }

    /**
     * Only sets the flag: running requests and picture threads that have already started finish
     * their current step and return at their next check.
     */
    public void stopSync() {
        stoped = true;
    }

    /**
     * True while a recovery point from an earlier failed sync is pending; because the value is
     * static, every instance sees it.
     */
    public boolean hasNetworkError() {
        return errorOnFriendId != null;
    }

    /**
     * Runs the whole sync on the calling thread. The lists are cleared only when no recovery point
     * is pending, so a resumed sync keeps the friends and matches loaded before the failure.
     */
    public void startSync() {
        noOfAutomatches = new Integer(0);
        stoped = false;
        if (!hasNetworkError()) {
            updateData.clear();
            matchedData.clear();
        }
        start();
    }

    /**
     * New matches in this sync: startSync resets it to zero, and only online syncs set it, from
     * the matching-contact count taken before and after; it is passed to onSyncFinished.
     */
    Integer noOfAutomatches;

    /**
     * Works in two phases: it downloads friend data in batches, then matches and reports. Errors
     * are handled by type: FacebookError goes to handleFacebookError, IOException records the
     * recovery point and reports a connection error, and any other failure reports its message.
     * The Ended events and the autosync counter increment run only when the friend and contact
     * counts were taken, that is, when the download loop ran to its end.
     */
    private void start() {
        String nextId = null;
        // The recovery point this sync resumes from; picture threads may set a new one meanwhile.
        String resumeId = errorOnFriendId;
        // The current batch's first friend, queried or ignored.
        String batchFirstId = null;
        StringBuffer idBuf = new StringBuffer(20);
        ArrayList<SocialNetworkData> updSublist = new ArrayList<SocialNetworkData>();
        // Taken before downloading so the online branch can report new matches as the difference.
        long matchesCountBefore = FacebookContactHandler.getMatchingContactsCount(_context);
        Integer noOfFriends = null;
        Integer noOfContacts = null;

        // syncCnt is the value of the AutoSync counter before the start of the current sync
        Integer syncCnt = Settings.autosyncCountGet(_context);

        // mark the download as not yet done
        FacetonesSyncService.setIsDownloadDone(false);
        
        if (FacetonesSyncService.isManualSync()) {
            FacetonesAnalytics.trackFacetonesEvent(Category.General, Action.Refresh,
                    "started", syncCnt.toString());
        } else {
            FacetonesAnalytics.trackFacetonesEvent(Category.General, Action.AutoRefresh,
                    "started", syncCnt.toString());
        }
        
        try {
            String res = mFacebook.request("me");
            // Returning here leaves the method at once, so neither the Ended events nor the final
            // onLoadingData(null) and completion update are sent; the same holds for the other
            // returns inside the try.
            if (res == null || res.length() == 0) {
                return;
            }
            final JSONObject me = new JSONObject(res);
            // A reply without an id is treated as an expired session. Only automatic syncs post
            // the notification, and the thrown error reaches handleFacebookError below.
            if (!me.has("id")) {
                if (!FacetonesSyncService.isManualSync()) {
                    notifyOnFacebookError();
                }
                throw new FacebookError(FacebookHandler.FACEBOOOK_ID_MISSING);
            }
            final String fbid = me.getString("id");
            final String fbname = me.getString("name");
            // Gender and birthday are optional in the reply and are stored only when present.
            if (me.has(KEY_GENDER)) {
                String gender = me.getString(KEY_GENDER);
                Settings.setFacebookGender(_context, gender);
            }
            if (me.has(KEY_BIRTHDAY)) {
                String birthday = me.getString(KEY_BIRTHDAY);
                Settings.setFacebookBirthday(_context, birthday);
            }
            Settings.setFacebookId(_context, fbid);
            Settings.setFacebookName(_context, fbname);

            Bundle bundle = new Bundle();
            bundle.putString(PARAM_FORMAT, VALUE_JSON);
            bundle.putString(PARAM_QUERY, friendsSql);
            JSONArray friendsList = null;
            // Only JSON parse errors are retried, for up to five attempts; a FacebookError or
            // IOException from the request goes straight to the outer catch blocks.
            int retryCnt = 0;
            while (retryCnt < 5) {
                String rsp = null;
                try {
                    Log.log("INFO", "SQL : " + friendsSql);
                    rsp = mFacebook.request(fbqlUrl, bundle);
                    Log.log("INFO", "RSP : " + rsp);
                    friendsList = Util.parseJsonArray(rsp);
                    break;
                } catch (JSONException jsone) {
                    Log.log("INFO", "json parse error, retrying...\n" + jsone.getMessage());
                    retryCnt++;
                }
            }
            // Still null means that all five attempts failed to parse.
            if (friendsList == null) {
                handler.onErrorMessage(_context.getString(R.string.network_unavailable));
                return;
            }

            int size = friendsList.length();
            if (stoped) {
                return;
            }

            // Stays false until the resume id is met; from then on, every later friend is
            // processed.
            boolean afterErrorFrindId = false;
            // errorIndx is the offset added to each row's position in a batch response to report
            // progress; it starts at 1, then becomes the resume idx or the idx that closed the
            // previous batch.
            int errorIndx = 1;
            // Progress starts at zero of the full list size, even when the sync resumes partway
            // through the list.
            FacetonesProgressState.get().update(true, size, 0, FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD);
            handler.onLoadingData(updSublist);
            boolean postedStartRefresh = false;
            // idx is one-based, so the modulo test below closes batches at 10, 20 and so on; for
            // example, 25 friends with no resume id give the batches 1–10, 11–20 and 21–25.
            for (int idx = 1; idx <= size; ++idx) {

                JSONObject next = friendsList.getJSONObject(idx - 1);
                nextId = next.getString(KEY_UID2);
                Log.log("INFO", "```` fbID: " + nextId);

                // check if we shall process next friendId
                if (resumeId != null && !afterErrorFrindId) {
                    // Friends before the recovery point are skipped without touching the buffer.
                    // The resume friend opens the first batch, which still ends at the next
                    // multiple of ten, so resuming at idx 7 gives a first batch of ids 7–10.
                    if (resumeId != null && resumeId.equals(nextId)) {
                        afterErrorFrindId = true;
                        idBuf.append(nextId);
                        errorIndx = idx;
                    } else {
                        continue;
                    }
                } else {
                    idBuf.append(nextId);
                }
                if (batchFirstId == null) {
                    batchFirstId = nextId;
                }

                // Offline syncs leave out friends that the handler reports as new; their id leaves
                // the query, but they still count toward batch boundaries.
                boolean ignored = !handler.isOnlineSync() && handler.isNewFriend(nextId);
                if (ignored) {
                    Log.log("INFO", "#### ignore new friend : " + nextId);
                    // The ignored id leaves the query again, and no delimiter follows it.
                    idBuf.setLength(idBuf.length() - nextId.length());
                }
                // A delimiter follows the id unless idx is a multiple of FRIEND_ARRAY_SIZE or the
                // last friend; those positions close the batch and send it.
                if ((idx == 1 && idx < friendsList.length())
                        || (idx % FRIEND_ARRAY_SIZE != 0 && idx != friendsList.length())) {
                    if (!ignored) {
                        idBuf.append(SQL_DELIMITER);
                    }
                } else {
                    // A batch closed by an ignored id ends in a delimiter, which goes.
                    if (idBuf.toString().endsWith(SQL_DELIMITER)) {
                        idBuf.setLength(idBuf.length() - SQL_DELIMITER.length());
                    }
                    // Any IOException from this call makes the batch's first id the recovery
                    // point in the catch block below.
                    loadFriendsData(updSublist, idBuf.toString(), errorIndx, size);
                    // loadFriendsData fills updSublist, which is added to the result, reported
                    // through onLoadingData and then cleared for the next batch, so the handler
                    // receives the same list object each time.
                    updateData.addAll(updSublist);
                    idBuf.delete(0, idBuf.length());
                    batchFirstId = null;
                    if (stoped) {
                        return;
                    }
                    handler.onLoadingData(updSublist);
                    errorIndx = idx;
                    updSublist.clear();
                }
            }
            
            // Set only after the loop ends; the Ended block at the bottom checks for these
            // non-null values.
            noOfFriends = new Integer(SocialNetworkProvider.getFriendCount());
            noOfContacts = new Integer(handler.getNoOfContacts());

            if (!postedStartRefresh) {
                FacetonesAnalytics.trackFacetonesEvent(Category.Matching, Action.AutoMatching,
                        "Started", noOfFriends.toString(), noOfContacts.toString());
            }
            
            // signal the FacetonesProgressState that we are in data post-processing phase
            FacetonesProgressState.get().update(true, -1, -1, FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM);
            
            // mark the download as done
            FacetonesSyncService.setIsDownloadDone(true);
            
            // Normally empty here, because each flush clears the list after reporting it.
            handler.onLoadingData(updSublist);

            // store matching contacts
            Hashtable<String, String> otherContactsMatching = FacebookContactHandler
                    .insertFacebookMatchingData(_context, matchedData, updateData, false, "1");

            // pass the matching results to the handler
            handler.onOtherContactsMatching(updateData, otherContactsMatching, matchedData.size(),
                    true);
            
            // New matches are counted only on online syncs; otherwise noOfAutomatches keeps the
            // zero that startSync set.
            if (handler.isOnlineSync()) {
                // scan the friends for suggestions
                SuggestionsHelper.getInstance().scanSuggestions(_context,
                        SocialNetworkProvider.getFriends(), handler);

                long matchesCountAfter = FacebookContactHandler.getMatchingContactsCount(_context);
                noOfAutomatches = new Integer((int) (matchesCountAfter - matchesCountBefore));
            }

            // inform user that process has finished
            handler.onSyncFinished(noOfAutomatches);

            // reset recovery point
            errorOnFriendId = null;

        } catch (FacebookError e) {
            Log.log("ERROR", e);
            handler.handleFacebookError(e);
        } catch (JSONException e) {
            Log.log("ERROR", e);
            handler.onErrorMessage(e.getMessage());
        } catch (IOException e) {
            Log.log("ERROR", e);
            // The partial batch is reported before the recovery point is set.
            handler.onLoadingData(updSublist);
            // The first failure wins, so a later error in the same run cannot move the recovery
            // point forward. A batch fails as a whole, so the next sync resumes from its first
            // friend, also one this sync ignored.
            if (errorOnFriendId == null) {
                errorOnFriendId = batchFirstId;
            }
            handler.onConnectionError();
        } catch (Exception e) {
            Log.log("ERROR", e);
            handler.onErrorMessage(e.getMessage());
        }

        // Only refresh done if the Sync Service was able to start properly.
        if (noOfFriends != null && noOfContacts != null && noOfAutomatches != null) {
            // increment the counter only if this is not a manual sync.
            if (!FacetonesSyncService.isManualSync()) {
                // The counter advances only for automatic syncs whose download loop ran to its
                // end.
                Settings.autosyncCountIncrement(_context);
            }

            FacetonesAnalytics.trackFacetonesEvent(Category.Matching, Action.AutoMatching, "Ended",
                    noOfFriends.toString(), noOfContacts.toString(), noOfAutomatches.toString());

            if (FacetonesSyncService.isManualSync()) {
                FacetonesAnalytics.trackFacetonesEvent(Category.General, Action.Refresh, "Ended");
            } else {
                FacetonesAnalytics.trackFacetonesEvent(Category.General, Action.AutoRefresh,
                        "Ended");
            }

        }

        // onLoadingData must be called with null value to signal the end of loading
        handler.onLoadingData(null);
        // Reached after every caught error as well, but not after the early returns inside the
        // try.
        FacetonesProgressState.get().update(true, 0, 0, FacetonesProgressState.NOTIFY_TYPE_COMPLETE);
    }

    /**
     * Null data counts as valid, and data without a picture name counts as invalid; otherwise the
     * file cache/<id>/<name> must decode as a bitmap, so a missing or undecodable file counts as
     * invalid.
     */
    private boolean hasInvalidProfileBitmap(FacebookContactData data) {
        if (data != null && data.getProfilePicName() != null) {
            String path = SocialNetworkProvider.getCollectionCasheVideoDir()
                    + data.getSocialNetworkId() + File.separator + data.getProfilePicName();
            Bitmap b = BitmapFactory.decodeFile(path);
            if (b != null) {
                return false;
            }
        } else if (data == null) {
            return false;
        }

        return true;
    }

    /**
     * True only when the fourth field of the stored textual info equals the friend's modified
     * time; with no stored info or fewer than four fields it returns false, and the caller then
     * loads pictures.
     */
    private boolean isUpdatedProfileAlbum(FacebookContactData data) {
        String[] textInfo = FacebookHandler.getTextualInfo(data.getSocialNetworkId());
        boolean isUpdated = false;
        if (textInfo != null && textInfo.length > 3 && textInfo[3] != null) {
            Log.log("ERROR",
                    "isUpdatedProfileAlbum for " + data.getSocialNetworkId() + " "
                            + data.getFirstName() + " " + data.getLastName() + " return "
                            + textInfo[3].equals(data.getModifiedTime()));
            isUpdated = textInfo[3].equals(data.getModifiedTime());
        }
        return isUpdated;
    }

    /**
     * Queries names and pic_big for the comma-separated ids and builds a FacebookContactData for
     * each returned row. For each row it stores the profile picture and textual info, and for
     * friends that match a contact and whose album is not marked current it starts a picture
     * thread. FacebookError and JSONException end the batch quietly, keeping the rows already
     * added; an IOException from the request or from a picture store propagates to start, which
     * marks the batch for resume.
     */
    private void loadFriendsData(ArrayList<SocialNetworkData> friendsList, String fbIds,
            int errorFriendIndx, int size) throws MalformedURLException, IOException {
        try {

            String sql = friendDataSql + fbIds + sql_in_close;
            Log.log("INFO", "SQL : " + sql);
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_FORMAT, VALUE_JSON);
            bundle.putString(PARAM_QUERY, sql);
            String response = mFacebook.request(fbqlUrl, bundle);
            Log.log("INFO", "RSP : " + response);
            JSONArray friendsDataList = Util.parseJsonArray(response);
            // The loop works only on the rows that came back, not on the requested id list, so
            // progress advances by the rows returned.
            for (int idx = 0; idx < friendsDataList.length(); ++idx) {

                JSONObject nextData = friendsDataList.getJSONObject(idx);
                String uid = nextData.getString(KEY_UID);
                String first_name = nextData.getString(KEY_FIRST_NAME);
                String last_name = nextData.getString(KEY_LAST_NAME);
                String middle_name = "";
                if (nextData.has(KEY_MIDDLE_NAME)) {
                    middle_name = nextData.getString(KEY_MIDDLE_NAME);
                }
                // pic_big is a URL here; storeDetailsByPerson replaces it with the stored file
                // name when that store succeeds.
                String profile_pic = nextData.getString(KEY_PROFILE_PIC);

                Log.log("INFO", "```` first_name: " + first_name + " last_name: " + last_name);

                FacebookContactData data = FacebookContactData.createSocialNetworkData(uid,
                        first_name, last_name, middle_name);
                data.setProfilePicName(profile_pic);
                storeDetailsByPerson(data);

                handler.storeTextualInfo(data);

                // matchDBContact is evaluated first in the condition below, so every friend's
                // contact matches reach matchedData whatever the state of its picture.
                boolean containsDBFirstName = FacebookContactHandler.hasMatching(_context, data);
                if (containsDBFirstName && data.getProfilePicName() != null
                        && !isUpdatedProfileAlbum(data)) {
                    loadFriendProfilePictures(data, false, null,
                            !FacetonesSyncService.isManualSync());
                }

                // search for contacts on importe DB
                if (matchDBContact(data) && data.getProfilePicName() != null
                        && !isUpdatedProfileAlbum(data)) {
                    loadFriendProfilePictures(data, false, null,
                            !FacetonesSyncService.isManualSync());
                }
                // The friend is added before the stop check, so a stopped sync still includes it
                // in the partial batch.
                friendsList.add(data);
                if (stoped) {
                    return;
                }
                // Example: with errorIndx 10, the third row (idx 2) reports progress 12 of size.
                FacetonesProgressState.get().update(false, size, errorFriendIndx + idx, FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD);
                handler.onLoadingData(null);

            }

        } catch (FacebookError fe) {
            Log.log("ERROR", fe);
        } catch (JSONException je) {
            Log.log("ERROR", je);
        }
    }

    /**
     * Stores the friend's profile picture in cache/<id>, deletes the older profile pictures there
     * and points the data at the stored file name. If the stored file does not decode as a bitmap,
     * it is deleted and a background load with oneForProfilePicture set fetches an album photo
     * instead. Any IOException from the store reaches the caller.
     */
    public void storeDetailsByPerson(FacebookContactData data) throws IOException {
        Log.log("ERROR", "AsyncRunner storeDetailsByPerson : " + data.getSocialNetworkId());
        String id = data.getSocialNetworkId();
        String picture = data.getProfilePicName();

        // A missing URL or the empty-picture placeholder stores nothing, and data keeps its URL as
        // the picture name.
        if (id != null && hasPictire(picture)) {
            String userPath = SocialNetworkProvider.getCollectionCasheVideoDir() + id;
            File f = new File(userPath);
            if (!f.exists()) {
                f.mkdirs();
            }

            String imgFileName = FacebookHandler.storeImageInfo(this, data, userPath, null, true,
                    -1, -1, picture);

            // Old pictures are deleted only after a successful store, so a failed store keeps the
            // earlier files.
            if (imgFileName != null) {
                handler.deleteOldProfilePictures(f, imgFileName);
            }
            if (imgFileName != null) {
                data.setProfilePicName(imgFileName);
            }

            if (hasInvalidProfileBitmap(data)) {

                // Errors from the delete are ignored, and the reload below runs either way.
                try {
                    File fileTodelete = new File(SocialNetworkProvider.getCollectionCasheVideoDir()
                            + data.getSocialNetworkId(), data.getProfilePicName());
                    fileTodelete.delete();
                } catch (Exception e) {
                }

                Log.log("INFO", "Friend " + data.getSocialNetworkId()
                        + " has invalid profile bitmap.");
                loadFriendProfilePictures(data, true, data.getProfilePicName(),
                        !FacetonesSyncService.isManualSync());
            }

        }

    }

    /**
     * Sync a single friend
     */

    public void loadingFriendPictures(FacebookHandler updateHandler, SocialNetworkData data) {
        if (data != null) {
            loadingFriendPictures(data);
        }
    }

    /**
     * Starts the full album load for one friend on its own thread, outside the batch sync; errors
     * inside that thread are handled there.
     */
    public void loadingFriendPictures(SocialNetworkData data) {
        if (data != null) {

            ArrayList<SocialNetworkData> dataList = new ArrayList<SocialNetworkData>();
            dataList.add(data);
            try {

                loadFriendProfilePictures(data, false, null, true);

            } catch (IOException e) {
                if (handler != null) {
                    handler.onConnectionError();
                }
            }

        }
    }

    /**
     * Builds the JSON object of named queries that the Graph fql endpoint runs as one multi-query;
     * the names general, profile and user tell the response branches apart. Example: id 42 for a
     * friend who is not a real friend gives a general query ending owner='42') ORDER BY created
     * DESC LIMIT 3, a profile query ending LIMIT 1, and a user query ending IN (42).
     */
    private String createFQLQuery(String sn_id) throws UnsupportedEncodingException {
        String retString = "";

        // 3 photos for the regular friends, 10 photos for real friends.
        int extraPhotoCount = 3;
        if (RealFriendDb.getRealFriendDbAdapter(_context).isRealFriend(sn_id)) {
            extraPhotoCount = 10;
        }

        String queryGeneral = generalSelect + sn_id + selectEnd + extraPhotoCount;

        String queryProfile = profileSelect + sn_id + selectEnd + "1";

        String queryUserProfile = friendDataSql + sn_id + sql_in_close;

        retString += "{";
        // Double quotes delimit the JSON values, so the queries use only single quotes.
        retString += "\"general\":\"" + queryGeneral + "\", ";
        retString += "\"profile\":\"" + queryProfile + "\", ";
        retString += "\"user\":\"" + queryUserProfile + "\"";
        retString += "}";

        return retString;

    }

    /**
     * Runs on a new thread; all of its errors are caught there and do not reach the caller. Unless
     * oneForProfilePicture is set, it calls storeDetailsByPerson, which can start one such thread
     * for the same friend.
     */
    private void loadFriendProfilePictures(final SocialNetworkData friendData,
            final boolean oneForProfilePicture, final String fileName,
            final boolean showNotificationOnError) throws IOException {

        if (friendData == null) {
            Log.log("INFO", "AsyncRunner loadFriendProfilePictures for null friend.");
            return;
        }

        // Captured for the storeImageInfo calls inside the anonymous thread, where this would
        // refer to the Thread.
        final AsyncRunner runner = this;
        Thread t = new Thread() {
            @Override
            public void run() {
                try {

                    String sql = createFQLQuery(friendData.getSocialNetworkId());
                    if (stoped) {
                        return;
                    }

                    // The multi-query is URL-encoded into the q parameter of a plain HTTP GET, and
                    // the session's access token authorizes it.
                    String url = "https://graph.facebook.com/fql?access_token="
                            + mFacebook.getAccessToken() + "&q=" + URLEncoder.encode(sql, "UTF-8")
                            + "&format=json";
                    Log.log("INFO", "SQL : " + sql);
                    String response = Utils.httpGet(url);
                    if (stoped) {
                        return;
                    }
                    Log.log("INFO", "RSP : " + response);

                    JSONArray profilePics = null;
                    JSONArray generalPics = null;
                    JSONArray userProfile = null;

                    // create array from response
                    JSONArray jsonResponseArray = Util.parseJson(response).getJSONArray(data);

                    // parse json objects fom different response branch
                    for (int i = 0; jsonResponseArray != null && i < jsonResponseArray.length(); i++) {

                        // Each part is routed by its name: other names are ignored, and a branch
                        // missing from the response leaves its array null.
                        JSONObject responsePart = jsonResponseArray.getJSONObject(i);

                        // get profile branch
                        if (responsePart.getString(name).compareTo(profile) == 0) {
                            profilePics = responsePart.getJSONArray(fql_result_set);

                        }
                        // get general branch
                        else if (responsePart.getString(name).compareTo(general) == 0) {
                            generalPics = responsePart.getJSONArray(fql_result_set);
                        }

                        // user profile data
                        else if (responsePart.getString(name).compareTo(user) == 0) {
                            userProfile = responsePart.getJSONArray(fql_result_set);
                        }

                    }

                    ArrayList<String> newPics = new ArrayList<String>();

                    // Only the first user row is read; its pic_big becomes the picture name for
                    // the storeDetailsByPerson call below.
                    JSONObject nextData = userProfile.getJSONObject(0);
                    String userProfilePic = nextData.getString(KEY_PROFILE_PIC);

                    // count is the number of general photos considered so far; downloads stop once
                    // it reaches FacebookHandler.CONTACT_PICTURES_LIMIT.
                    int count = 0;
                    ArrayList<PicInfo> profilePicArray = parseJsonPicList(profilePics);
                    ArrayList<PicInfo> generalPicArray = parseJsonPicList(generalPics);

                    boolean profilePicIsInGeneralPics = false;
                    // The newest profile photo is stored separately, so its copy is removed from
                    // the general list; if it is not there, the last and oldest general photo is
                    // dropped instead. Example: a real friend with ten general photos and a
                    // profile photo outside them keeps the newest nine plus the profile photo.
                    if (!profilePicArray.isEmpty()) {
                        PicInfo profilePic = profilePicArray.get(0);
                        for (PicInfo pic : generalPicArray) {
                            if (pic.pid.compareTo(profilePic.pid) == 0) {
                                profilePicIsInGeneralPics = true;
                                generalPicArray.remove(pic);
                                break;
                            }
                        }
                        if (!profilePicIsInGeneralPics) {
                            generalPicArray.remove(generalPicArray.size() - 1);
                        }

                        try {
                            PicInfo profilePicInfo = profilePicArray.get(0);
                            // The name is Anim_profile_ plus the last path segment of src; for
                            // example, a src ending /abc.jpg gives Anim_profile_abc.jpg.
                            String profilePicFileName = "Anim_profile_"
                                    + profilePicInfo.src.substring(profilePicInfo.src
                                            .lastIndexOf("/") + 1);

                            String next = FacebookHandler
                                    .storeImageInfo(runner, friendData, SocialNetworkProvider
                                            .getCollectionCasheVideoDir()
                                            + friendData.getSocialNetworkId(), profilePicFileName, false,
                                            Integer.parseInt(profilePicInfo.height), Integer
                                                    .parseInt(profilePicInfo.width),
                                            profilePicInfo.src, null);

                            // A fresh data object carries the user's pic_big URL, so
                            // storeDetailsByPerson also refreshes the main profile picture.
                            FacebookContactData data = FacebookContactData
                                    .createSocialNetworkData(friendData.getSocialNetworkId(),
                                            friendData.getFirstName(), friendData.getLastName(),
                                            friendData.getMiddleName());
                            data.setProfilePicName(userProfilePic);
                            // The fallback for an undecodable profile picture does not try it again.
                            if (!oneForProfilePicture) {
                                storeDetailsByPerson(data);
                            }

                            newPics.add(next);
                        } catch (Exception e) {
                            // A failure here is only logged, and the general photos are still
                            // processed.
                            Log.log("ERROR",
                                    "AsyncRunner loadFriendProfilePictures error : "
                                            + e.getMessage());
                        }

                    }

                    // A non-empty list means photos were found; when both are empty, the else
                    // branch makes an album picture from the cached profile picture.
                    if ((profilePicArray != null && !profilePicArray.isEmpty())
                            || (generalPicArray != null && !generalPicArray.isEmpty())) {
                        int i = 0;
                        while (generalPicArray != null && i < generalPicArray.size()) {

                            if (stoped) {
                                return;
                            }

                            PicInfo nextPic = generalPicArray.get(i);
                            String pid = nextPic.pid;
                            String src = nextPic.src;
                            String height = nextPic.height;
                            String width = nextPic.width;
                            Log.log("INFO",
                                    "AsyncRunner loadFriendProfilePictures next picture : " + pid
                                            + " " + height + " " + width + " " + src);
                            // value is the count after this photo. In single-picture mode it is
                            // raised to the limit once a downloaded photo decodes, so later photos
                            // are skipped while the loop still runs to the end of the list,
                            // checking stoped each time.
                            int value = count + 1;
                            if (count < FacebookHandler.CONTACT_PICTURES_LIMIT) {

                                String next = null;
                                try {
                                    // fileName is null in a full load; in single-picture mode it
                                    // is the profile picture name passed from
                                    // storeDetailsByPerson.
                                    next = FacebookHandler.storeImageInfo(runner, friendData,
                                            SocialNetworkProvider.getCollectionCasheVideoDir()
                                                    + friendData.getSocialNetworkId(), fileName,
                                            false, Integer.parseInt(height),
                                            Integer.parseInt(width), src, null);
                                } catch (Exception e) {
                                    Log.log("ERROR",
                                            "AsyncRunner loadFriendProfilePictures error : "
                                                    + e.getMessage());
                                }
                                if (next != null) {
                                    newPics.add(next);
                                    if (oneForProfilePicture
                                            && next != null
                                            && BitmapFactory
                                                    .decodeFile(
                                                            new File(
                                                                    SocialNetworkProvider
                                                                            .getCollectionCasheVideoDir()
                                                                            + friendData
                                                                                    .getSocialNetworkId(),
                                                                    next).getAbsolutePath()) != null) {
                                        value = FacebookHandler.CONTACT_PICTURES_LIMIT;
                                    }

                                }
                            }
                            count = value;
                            i++;
                        }

                        // Album files not named in newPics are deleted, so newPics must list every
                        // file stored in this run.
                        handler.deleteOldProfileAlbumPictures(new File(SocialNetworkProvider.getCollectionCasheVideoDir()
                                + friendData.getSocialNetworkId()), newPics);
                        // Real friends are recorded as synced only after their album was
                        // processed.
                        if (RealFriendDb.getRealFriendDbAdapter(_context).isRealFriend(
                                friendData.getSocialNetworkId())) {
                            SyncedFriendDb.getInstance(_context).addSynched(
                                    friendData.getSocialNetworkId());
                        }
                    } else {
                        // With no album photo, the cached profile picture is resized with scale
                        // argument 3.0 into a file named after the profile picture name minus its
                        // first eight characters.
                        String picName = friendData.getProfilePicName();
                        File profilePic = new File(SocialNetworkProvider.getCollectionCasheVideoDir()
                                + friendData.getSocialNetworkId() + "/" + picName);
                        File albumPicture = new File(SocialNetworkProvider.getCollectionCasheVideoDir()
                                + friendData.getSocialNetworkId() + "/"
                                + picName.subSequence(8, picName.length()));

                        FacebookHandler.resize(profilePic, albumPicture, 3.0F, -1, -1);

                    }

                } catch (IOException ex) {
                    // A network failure points the static recovery id at this friend so the next
                    // startSync resumes there; this runs on the picture thread and can replace a
                    // value that start set.
                    errorOnFriendId = friendData.getSocialNetworkId();
                    Log.log("ERROR", ex);
                    if (handler != null) {
                        handler.onConnectionError();
                    }
                } catch (JSONException ex) {
                    Log.log("ERROR", ex);
                } catch (FacebookError e) {
                    Log.log("ERROR", e);
                } catch (Exception e) {
                    Log.log("ERROR", e);
                }
            }
        };
        t.start();

    }

    /**
     * Values stay as the strings the JSON gave; height and width go through Integer.parseInt when
     * passed to storeImageInfo, so a non-numeric value fails that store.
     */
    private class PicInfo {
        String pid;

        String src;

        String height;

        String width;

        public PicInfo(String pid, String src, String height, String width) {
            this.pid = pid;
            this.src = src;
            this.height = height;
            this.width = width;
        }
    }

    /**
     * Marks the Facebook session expired and clears the stored session, then posts a notification
     * that opens MatcherActivity and dismisses itself when tapped. It always uses id 1, so a
     * repeat replaces the earlier notification.
     */
    public void notifyOnFacebookError() {

        Settings.setFacebookExpired(_context, true);

        SessionStore.clear(_context);

        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) _context
                .getSystemService(ns);

        CharSequence tickerText = _context.getString(R.string.fb_error_title);
        CharSequence notifyText = _context.getString(R.string.fb_error_text);
        Notification notification = new Notification(R.drawable.bg_notifiction_icon_top_trey,
                tickerText, System.currentTimeMillis());
        PendingIntent contentIntent = null;
        // The content intent is null at this point and is assigned just below, once it is built.
        notification.setLatestEventInfo(_context, tickerText, notifyText, contentIntent);
        Intent notificationIntent = new Intent(_context, MatcherActivity.class);
        contentIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
        notification.contentIntent = contentIntent;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(1, notification);

    }

    /**
     * An item with a missing key is logged and skipped, so the list can be shorter than the array;
     * createPictureList instead throws on the first bad item.
     */
    ArrayList<PicInfo> parseJsonPicList(JSONArray picJsonArray) {
        ArrayList<PicInfo> picList = new ArrayList<PicInfo>();
        for (int i = 0; picList != null && i < picJsonArray.length(); i++) {
            try {
                JSONObject nextPic = picJsonArray.getJSONObject(i);
                String pid = nextPic.getString(KEY_PID);
                String src = nextPic.getString(KEY_SRC_BIG);
                String height = nextPic.getString("src_big_height");
                String width = nextPic.getString("src_big_width");
                PicInfo pic = new PicInfo(pid, src, height, width);
                picList.add(pic);
            } catch (JSONException e) {
                Log.log("ERROR", e.getMessage());
            }

        }
        return picList;
    }

    protected ArrayList<PicInfo> createPictureList(JSONArray profilePicDataArray)
            throws JSONException {
        ArrayList<PicInfo> list = new ArrayList<PicInfo>();
        for (int i = 0; i < profilePicDataArray.length(); ++i) {
            JSONObject nextPic = profilePicDataArray.getJSONObject(i);

            list.add(new PicInfo(nextPic.getString(KEY_PID), nextPic.getString(KEY_SRC_BIG), nextPic
                    .getString("src_big_height"), nextPic.getString("src_big_width")));

        }
        return list;
    }

    /**
     * Merges up to five pictures: the first profile picture, then wall pictures in order until
     * there are five, then one more profile picture if room remains. Example: two profile and two
     * wall pictures give profile 1, wall 1, wall 2, profile 2. When either list is empty, the
     * other is returned whole, without the cap of five.
     */
    protected ArrayList<PicInfo> joinLists(JSONArray wallPics, JSONArray profilePics)
            throws JSONException {
        ArrayList<PicInfo> list = new ArrayList<PicInfo>();

        ArrayList<PicInfo> profilePictures = createPictureList(profilePics);
        ArrayList<PicInfo> wallPictures = createPictureList(wallPics);

        if (profilePictures.size() == 0 && wallPictures.size() > 0) {
            return wallPictures;
        } else if (profilePictures.size() == 0 && wallPictures.size() == 0) {
            return list;
        } else if (profilePictures.size() > 0 && wallPictures.size() == 0) {
            return profilePictures;
        } else {
            list.add(profilePictures.remove(0));
            while (wallPictures.size() > 0 && list.size() < 5) {
                list.add(wallPictures.remove(0));
            }
            if (profilePictures.size() > 0 && list.size() < 5) {
                list.add(profilePictures.remove(0));
            }

        }

        return list;
    }

    /**
     * Each matched contact lookup key yields a clone of the friend that takes the key as its id
     * and goes into matchedData, which start later stores. Without lookups the result falls back
     * to FacebookContactHandler.hasMatching, which adds nothing to matchedData.
     */
    private boolean matchDBContact(FacebookContactData data) throws IOException {
        boolean isMatch = true;

        ArrayList<String> contactLookups = FacebookContactHandler.match(_context, data);
        if (contactLookups != null && !contactLookups.isEmpty()) {
            for (String contactLookup : contactLookups) {
                // Each contact gets its own clone because setId changes the object it is called
                // on.
                FacebookContactData contactData = (FacebookContactData) data.clone();
                if (contactData != null) {
                    contactData.setId(contactLookup);
                    matchedData.add(contactData);
                }
            }
        } else {
            isMatch = FacebookContactHandler.hasMatching(_context, data);
        }

        return isMatch;
    }

    private boolean hasPictire(String pictureUrl) {
        // A missing URL, or one starting with the empty-picture URL prefix, counts as no picture.
        return pictureUrl != null && !pictureUrl.startsWith(FacebookHandler.EMPTY_PROFILE_PICTURE_URL);
    }
}
