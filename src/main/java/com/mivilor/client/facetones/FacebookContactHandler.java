package com.mivilor.client.facetones;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.model.FacebookContactData;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.shared.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Links phone contacts and social network friends. The matches live in facetones.db
 * (MatchesDbAdapter); a matched contact gets the animation assignment (AssignmentsDbAdapter), which
 * is what plays the friend's pictures on a call. Contacts are named by their lookup key
 * (Contacts.LOOKUP_KEY) or their id (Contacts._ID).
 *
 * Older versions kept the matches in the contacts provider itself, as data rows of the contact with
 * the mime type FacebookHandler.CONTENT_ITEM_TYPE (or SocialNetworkProvider.CONTENT_ITEM_TYPE):
 * DATA1 the social network id, DATA2 the match type, DATA3 the profile picture. The *Old methods
 * read those rows, migrateData copies them into facetones.db.
 */
public class FacebookContactHandler {

	private static final String[] LEGACY_MIME_TYPES = new String[] {FacebookHandler.CONTENT_ITEM_TYPE,
			SocialNetworkProvider.CONTENT_ITEM_TYPE};
	private static final String LEGACY_SELECTION = Data.MIMETYPE + " IN (?,?)";
	private static final String LEGACY_SOCIAL_NETWORK_ID = Data.DATA1;
	private static final String LEGACY_MATCH_TYPE = Data.DATA2;
	private static final String LEGACY_PROFILE_THUMBNAIL = Data.DATA3;

	/**
	 * The matched friend's social network id (the name of its folder in the cache directory), or
	 * null.
	 */
	public static String getFacebookPictureData(Context context, int contactId) {
		Cursor c = null;
		try {
			c = MatchesDbAdapter.getInstance(context).fetchMatching(MatchesDbAdapter.KEY_CONTACT_ID,
					String.valueOf(contactId), MatchesDbAdapter.MATCHED_TYPES);
			if (c.moveToFirst()) {
				return c.getString(c.getColumnIndex(MatchesDbAdapter.KEY_SOCIAL_NETWORK_ID));
			}
		} catch (Exception e) {
			Log.log("ERROR", "FacebookContactHandler.getFacebookPictureData " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * True when the contact has a match of one of the comma separated types, e.g. "1, 2".
	 */
	public static boolean hasMatching(Context context, int contactId, String matchTypes) {
		return MatchesDbAdapter.getInstance(context).hasMatching(
				new String[] {MatchesDbAdapter.KEY_CONTACT_ID, String.valueOf(contactId)}, matchTypes);
	}

	/**
	 * As hasMatching, from the rows older versions kept in the contacts provider.
	 */
	public static boolean hasMatchingOld(Context context, int contactId, String matchTypes) {
		List<String> types = splitTypes(matchTypes);
		for (String type : getMatchTypesOld(context.getContentResolver(), contactId)) {
			if (types.contains(type)) {
				return true;
			}
		}
		return false;
	}

	public static int getAssignmentType(Context context, ContentResolver cr, int contactId) {
		return AssignmentsDbAdapter.getInstance(context).getAssignmentType(contactId);
	}

	/**
	 * Older versions played the animation for every matched contact.
	 */
	public static int getAssignmentTypeOld(Context context, ContentResolver cr, int contactId) {
		List<String> types = splitTypes(MatchesDbAdapter.MATCHED_TYPES);
		for (String type : getMatchTypesOld(cr, contactId)) {
			if (types.contains(type)) {
				return AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION;
			}
		}
		return AssignmentsDbAdapter.ASSIGNMENT_TYPE_UNASSIGNED;
	}

	/**
	 * The lookup key of the contact with this phone number, or null.
	 */
	public static String geLookupKeyByPhoneLookup(ContentResolver cr, String phone) {
		if (phone == null || phone.length() == 0) {
			return null;
		}
		Cursor c = null;
		try {
			c = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
					new String[] {PhoneLookup.LOOKUP_KEY}, null, null, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (Exception e) {
			Log.log("ERROR", "FacebookContactHandler.geLookupKeyByPhoneLookup " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	/**
	 * The friend matched to the contact (lookup id, social network id, profile picture and the
	 * names kept in the friend's folder), or null when the contact is not matched.
	 */
	public static SocialNetworkData getBindData(Context context, String lookupKey) {
		if (lookupKey == null) {
			return null;
		}
		String socialNetworkId = null;
		String profilePicture = null;
		Cursor c = null;
		try {
			c = MatchesDbAdapter.getInstance(context).fetchMatching(MatchesDbAdapter.KEY_LOOKUP_ID, lookupKey,
					MatchesDbAdapter.MATCHED_TYPES);
			if (c.moveToFirst()) {
				socialNetworkId = c.getString(c.getColumnIndex(MatchesDbAdapter.KEY_SOCIAL_NETWORK_ID));
				profilePicture = c.getString(c.getColumnIndex(MatchesDbAdapter.KEY_PROFILE_THUMBNAIL_ID));
			}
		} catch (Exception e) {
			Log.log("ERROR", "FacebookContactHandler.getBindData " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (socialNetworkId == null) {
			return null;
		}
		String[] names = null;
		if (new File(SocialNetworkProvider.getCollectionCasheVideoDir() + socialNetworkId,
				SocialNetworkProvider.FRIEND_INFO_FILE).exists()) {
			names = SocialNetworkProvider.getTextualInfo(socialNetworkId);
		}
		if (names == null) {
			names = new String[] {"", "", ""};
		}
		FacebookContactData data = new FacebookContactData(lookupKey, socialNetworkId,
				names[SocialNetworkProvider.INDEX_FIRST_NAME], names[SocialNetworkProvider.INDEX_LAST_NAME],
				names[SocialNetworkProvider.INDEX_MIDDLE_NAME]);
		data.setProfilePicName(profilePicture);
		return data;
	}

	/**
	 * The contact's display name, "" when there is none.
	 */
	public static String getContactName(Context context, String lookupKey) {
		String name = null;
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Contacts.CONTENT_URI, new String[] {Contacts.DISPLAY_NAME},
					Contacts.LOOKUP_KEY + "=?", new String[] {lookupKey}, null);
			if (c != null && c.moveToFirst()) {
				name = c.getString(0);
			}
		} catch (Exception e) {
			Log.log("ERROR", "FacebookContactHandler.getContactName " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return name == null ? "" : name;
	}

	/**
	 * Number of contacts matched to a friend.
	 */
	public static long getMatchingContactsCount(Context context) {
		return MatchesDbAdapter.getInstance(context).countMatchedContacts(MatchesDbAdapter.MATCHED_TYPES);
	}

	/**
	 * True when the friend is matched to some contact.
	 */
	public static boolean hasMatching(Context context, SocialNetworkData friend) {
		return friend != null && MatchesDbAdapter.getInstance(context).hasMatching(
				new String[] {MatchesDbAdapter.KEY_SOCIAL_NETWORK_ID, friend.getSocialNetworkId()},
				MatchesDbAdapter.MATCHED_TYPES);
	}

	/**
	 * True when the contact with this lookup key is matched.
	 */
	public static boolean hasMatchingByLookupID(Context context, String lookupId) {
		return MatchesDbAdapter.getInstance(context).hasMatching(
				new String[] {MatchesDbAdapter.KEY_LOOKUP_ID, lookupId}, MatchesDbAdapter.MATCHED_TYPES);
	}

	/**
	 * Stores each entry (getId() the contact's lookup key, getSocialNetworkId() the friend) as a
	 * match of the given type, in place of the contact's earlier match, and gives the contact the
	 * animation assignment. The friends in allFriends (may be null) get their current profile
	 * picture recorded on their matches. The boolean is not used. Returns lookup key to social
	 * network id of the stored matches.
	 */
	public static Hashtable<String, String> insertFacebookMatchingData(Context context,
			ArrayList<SocialNetworkData> matchedData, ArrayList<SocialNetworkData> allFriends,
			boolean flag, String matchType) {
		Hashtable<String, String> stored = new Hashtable<String, String>();
		MatchesDbAdapter matches = MatchesDbAdapter.getInstance(context);
		ContentResolver cr = context.getContentResolver();

		if (matchedData != null) {
			for (SocialNetworkData data : matchedData) {
				String lookupKey = data.getId();
				String socialNetworkId = data.getSocialNetworkId();
				if (lookupKey == null || socialNetworkId == null) {
					continue;
				}
				int contactId = getContactIdByLookupKey(cr, lookupKey);
				if (contactId < 0) {
					Log.log("INFO", "FacebookContactHandler.insertFacebookMatchingData no contact " + lookupKey);
					continue;
				}
				matches.deleteMatching(MatchesDbAdapter.KEY_LOOKUP_ID, lookupKey, "1, 2, -1");
				matches.insertMatching(lookupKey, contactId, socialNetworkId, data.getProfilePicName(), matchType);
				assignAnimation(context, contactId);
				stored.put(lookupKey, socialNetworkId);
				Log.log("INFO", "FacebookContactHandler.insertFacebookMatchingData " + lookupKey + " to "
						+ socialNetworkId + " type " + matchType);
			}
		}

		if (allFriends != null) {
			for (SocialNetworkData friend : allFriends) {
				if (friend.getSocialNetworkId() != null && friend.getProfilePicName() != null) {
					matches.updateProfileThumbnail(friend.getSocialNetworkId(), friend.getProfilePicName());
				}
			}
		}
		return stored;
	}

	/**
	 * Lookup keys of the contacts (with a phone number and no match yet) whose name is the
	 * friend's name, "first middle last" or "first last", ignoring case and spacing.
	 */
	public static ArrayList<String> match(Context context, FacebookContactData friend) throws IOException {
		ArrayList<String> lookupKeys = new ArrayList<String>();
		String fullName = comparableName(friend.getDisplayName());
		String shortName = comparableName(friend.getFirstName() + " "
				+ (friend.getLastName() == null ? "" : friend.getLastName()));
		if (fullName.length() == 0) {
			return lookupKeys;
		}
		Cursor c = null;
		try {
			c = context.getContentResolver().query(Contacts.CONTENT_URI,
					new String[] {Contacts.LOOKUP_KEY, Contacts._ID, Contacts.DISPLAY_NAME},
					Contacts.HAS_PHONE_NUMBER + "=?", new String[] {"1"}, null);
			while (c != null && c.moveToNext()) {
				String name = comparableName(c.getString(2));
				if ((name.equals(fullName) || name.equals(shortName))
						&& !hasMatching(context, c.getInt(1), "1, 2, -1")) {
					lookupKeys.add(c.getString(0));
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return lookupKeys;
	}

	/**
	 * Removes the contact's match and its animation assignment. Returns true when another contact
	 * is still matched to the same friend, whose cached data must then stay.
	 */
	public static boolean removeFacebookMatching(Context context, SocialNetworkData contactData) {
		MatchesDbAdapter matches = MatchesDbAdapter.getInstance(context);
		LinkedHashSet<String> friends = new LinkedHashSet<String>();
		if (contactData.getSocialNetworkId() != null && contactData.getSocialNetworkId().length() > 0) {
			friends.add(contactData.getSocialNetworkId());
		}
		String lookupKey = contactData.getId();
		if (lookupKey != null) {
			int contactId = -1;
			Cursor c = matches.fetchMatching(MatchesDbAdapter.KEY_LOOKUP_ID, lookupKey, MatchesDbAdapter.MATCHED_TYPES);
			try {
				while (c.moveToNext()) {
					friends.add(c.getString(c.getColumnIndex(MatchesDbAdapter.KEY_SOCIAL_NETWORK_ID)));
					contactId = c.getInt(c.getColumnIndex(MatchesDbAdapter.KEY_CONTACT_ID));
				}
			} finally {
				c.close();
			}
			matches.deleteMatching(MatchesDbAdapter.KEY_LOOKUP_ID, lookupKey, MatchesDbAdapter.MATCHED_TYPES);
			if (contactId < 0) {
				contactId = getContactIdByLookupKey(context.getContentResolver(), lookupKey);
			}
			if (contactId >= 0) {
				AssignmentsDbAdapter.getInstance(context).removeAssignmentType(contactId,
						AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION);
			}
		}
		for (String socialNetworkId : friends) {
			if (matches.hasMatching(new String[] {MatchesDbAdapter.KEY_SOCIAL_NETWORK_ID, socialNetworkId},
					MatchesDbAdapter.MATCHED_TYPES)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the matches of friends who are no longer friends, and the animation of contacts left
	 * without a match. A null list does nothing.
	 */
	public static void removeFacebookFriendMatching(Context context, ArrayList<SocialNetworkData> goneFriends) {
		if (goneFriends == null) {
			return;
		}
		MatchesDbAdapter matches = MatchesDbAdapter.getInstance(context);
		for (SocialNetworkData friend : goneFriends) {
			String socialNetworkId = friend.getSocialNetworkId();
			if (socialNetworkId == null) {
				continue;
			}
			ArrayList<Integer> contactIds = new ArrayList<Integer>();
			Cursor c = matches.fetchMatching(MatchesDbAdapter.KEY_SOCIAL_NETWORK_ID, socialNetworkId,
					MatchesDbAdapter.MATCHED_TYPES);
			try {
				while (c.moveToNext()) {
					contactIds.add(c.getInt(c.getColumnIndex(MatchesDbAdapter.KEY_CONTACT_ID)));
				}
			} finally {
				c.close();
			}
			matches.deleteMatching(MatchesDbAdapter.KEY_SOCIAL_NETWORK_ID, socialNetworkId,
					MatchesDbAdapter.MATCHED_TYPES);
			for (int contactId : contactIds) {
				if (!hasMatching(context, contactId, MatchesDbAdapter.MATCHED_TYPES)) {
					AssignmentsDbAdapter.getInstance(context).removeAssignmentType(contactId,
							AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION);
				}
			}
			Log.log("INFO", "FacebookContactHandler.removeFacebookFriendMatching " + socialNetworkId);
		}
	}

	/**
	 * Deletes the matching rows older versions left in the contacts provider, once the Mivilor
	 * application, which also reads them, is not installed.
	 */
	public static void cleanOldFacebookMatching(Context context, boolean mivilorAbsent) {
		if (!mivilorAbsent) {
			return;
		}
		try {
			int deleted = context.getContentResolver().delete(Data.CONTENT_URI, LEGACY_SELECTION, LEGACY_MIME_TYPES);
			Log.log("INFO", "FacebookContactHandler.cleanOldFacebookMatching deleted " + deleted);
		} catch (Exception e) {
			Log.log("ERROR", "FacebookContactHandler.cleanOldFacebookMatching " + e.getMessage());
		}
	}

	/**
	 * Copies the matches older versions kept in the contacts provider into facetones.db (creating
	 * it), with the animation assignment for matched contacts. Contacts that already have a match
	 * there keep it, so an interrupted migration can run again.
	 */
	public static void migrateData(Context context) {
		Settings.setMigrateStarted(context, true);
		Settings.setMigrateFinished(context, false);
		MatchesDbAdapter matches = MatchesDbAdapter.getInstance(context);
		// creates facetones.db when there is nothing to copy
		matches.countMatchedContacts(MatchesDbAdapter.MATCHED_TYPES);

		Cursor c = null;
		try {
			c = context.getContentResolver().query(Data.CONTENT_URI,
					new String[] {Data.CONTACT_ID, Data.LOOKUP_KEY, LEGACY_SOCIAL_NETWORK_ID, LEGACY_MATCH_TYPE,
							LEGACY_PROFILE_THUMBNAIL}, LEGACY_SELECTION, LEGACY_MIME_TYPES, null);
			while (c != null && c.moveToNext()) {
				int contactId = c.getInt(0);
				String lookupKey = c.getString(1);
				String socialNetworkId = c.getString(2);
				String matchType = c.getString(3) == null ? MatchesDbAdapter.MATCH_TYPE_USER : c.getString(3).trim();
				if (lookupKey == null || socialNetworkId == null
						|| matches.hasMatching(new String[] {MatchesDbAdapter.KEY_LOOKUP_ID, lookupKey}, "1, 2, -1")) {
					continue;
				}
				matches.insertMatching(lookupKey, contactId, socialNetworkId, c.getString(4), matchType);
				if (splitTypes(MatchesDbAdapter.MATCHED_TYPES).contains(matchType)) {
					assignAnimation(context, contactId);
				}
				Log.log("DEBUG", "+++migrate " + lookupKey + " to " + socialNetworkId + " type " + matchType);
			}
		} catch (Exception e) {
			Log.log("ERROR", "FacebookContactHandler.migrateData " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		Settings.setMigrateFinished(context, true);
	}

	public static void printMatchingData(Context context) {
		Cursor c = MatchesDbAdapter.getInstance(context).fetchAll();
		try {
			Log.log("DEBUG", "FacebookContactHandler.printMatchingData " + c.getCount() + " matches");
			while (c.moveToNext()) {
				Log.log("DEBUG", "match lookup " + c.getString(1) + " contact " + c.getInt(2) + " friend "
						+ c.getString(3) + " picture " + c.getString(4) + " type " + c.getString(5));
			}
		} finally {
			c.close();
		}
	}

	/**
	 * The contact's Contacts._ID, or -1.
	 */
	public static int getContactIdByLookupKey(ContentResolver cr, String lookupKey) {
		if (lookupKey == null) {
			return -1;
		}
		Cursor c = null;
		try {
			c = cr.query(Contacts.CONTENT_URI, new String[] {Contacts._ID}, Contacts.LOOKUP_KEY + "=?",
					new String[] {lookupKey}, null);
			if (c != null && c.moveToFirst()) {
				return c.getInt(0);
			}
		} catch (Exception e) {
			Log.log("ERROR", "FacebookContactHandler.getContactIdByLookupKey " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return -1;
	}

	/**
	 * Gives the contact the animation assignment, in place of any other.
	 */
	private static void assignAnimation(Context context, int contactId) {
		AssignmentsDbAdapter assignments = AssignmentsDbAdapter.getInstance(context);
		if (assignments.getAssignmentType(contactId) == AssignmentsDbAdapter.ASSIGNMENT_TYPE_UNASSIGNED) {
			ArrayList<AssignmentsDbAdapter.AssignmentsData> list = new ArrayList<AssignmentsDbAdapter.AssignmentsData>();
			list.add(new AssignmentsDbAdapter.AssignmentsData(AbstractDbAdapter.TYPE_UPDATE_ASSIGNMENT, contactId,
					AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION));
			assignments.addAssignments(context, list);
		} else {
			assignments.updateAssignmentType(contactId, AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION);
		}
	}

	/**
	 * The match types of the contact's rows kept by older versions.
	 */
	private static ArrayList<String> getMatchTypesOld(ContentResolver cr, int contactId) {
		ArrayList<String> types = new ArrayList<String>();
		Cursor c = null;
		try {
			c = cr.query(Data.CONTENT_URI, new String[] {LEGACY_MATCH_TYPE},
					Data.CONTACT_ID + "=? AND " + LEGACY_SELECTION,
					new String[] {String.valueOf(contactId), LEGACY_MIME_TYPES[0], LEGACY_MIME_TYPES[1]}, null);
			while (c != null && c.moveToNext()) {
				types.add(c.getString(0) == null ? MatchesDbAdapter.MATCH_TYPE_USER : c.getString(0).trim());
			}
		} catch (Exception e) {
			Log.log("ERROR", "FacebookContactHandler.getMatchTypesOld " + e.getMessage());
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return types;
	}

	private static List<String> splitTypes(String matchTypes) {
		List<String> types = new ArrayList<String>();
		for (String type : Arrays.asList(matchTypes.split(","))) {
			types.add(type.trim());
		}
		return types;
	}

	/**
	 * Lower case, single spaces: " John  SMITH" gives "john smith".
	 */
	private static String comparableName(String name) {
		return name == null ? "" : name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.getDefault());
	}
}
