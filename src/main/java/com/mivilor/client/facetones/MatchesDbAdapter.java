package com.mivilor.client.facetones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mivilor.shared.Log;

import java.util.ArrayList;

/**
 * Access to the matches table: which friend (social_network_id) is matched to which contact
 * (lookup_id = Contacts.LOOKUP_KEY, contact_id = Contacts._ID) and how. match_type "1" is an
 * automatic match, "2" one the user picked, "-1" a contact not to be offered for matching.
 */
public class MatchesDbAdapter extends AbstractDbAdapter {

	public static final String DATABASE_TABLE = "matches";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_LOOKUP_ID = "lookup_id";
	public static final String KEY_CONTACT_ID = "contact_id";
	public static final String KEY_SOCIAL_NETWORK_ID = "social_network_id";
	public static final String KEY_PROFILE_THUMBNAIL_ID = "profile_thumbnail_id";
	public static final String KEY_MATCH_TYPE = "match_type";

	public static final String MATCH_TYPE_AUTOMATIC = "1";
	public static final String MATCH_TYPE_USER = "2";
	public static final String MATCHED_TYPES = "1, 2";

	private static final String[] ALL_COLUMNS = new String[] {KEY_ROWID, KEY_LOOKUP_ID, KEY_CONTACT_ID,
			KEY_SOCIAL_NETWORK_ID, KEY_PROFILE_THUMBNAIL_ID, KEY_MATCH_TYPE};

	/**
	 * Shared instance. The context from the first getInstance call is kept for its whole life.
	 */
	protected static MatchesDbAdapter instance = null;

	public MatchesDbAdapter(Context ctx) {
		super(ctx);
		open();
	}

	public static MatchesDbAdapter getInstance(Context ctx) {
		if (instance == null) {
			instance = new MatchesDbAdapter(ctx);
		}
		return instance;
	}

	/**
	 * True when a row has the column {columnAndValue[0]} equal to columnAndValue[1] and one of the
	 * comma separated match types, e.g. ({"lookup_id", key}, "1, 2"). A null value matches nothing.
	 */
	public boolean hasMatching(String[] columnAndValue, String matchTypes) {
		if (columnAndValue[1] == null) {
			return false;
		}
		Cursor c = null;
		try {
			c = fetchMatching(columnAndValue[0], columnAndValue[1], matchTypes);
			return c != null && c.moveToFirst();
		} catch (Exception e) {
			Log.log("ERROR", "MatchesDbAdapter.hasMatching " + e.getMessage());
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Rows whose column equals value (not null) and whose type is one of matchTypes; the caller
	 * closes it.
	 */
	public Cursor fetchMatching(String column, String value, String matchTypes) {
		ArrayList<String> args = new ArrayList<String>();
		args.add(value);
		String selection = column + "=? AND " + typesIn(matchTypes, args);
		return mDbHelper.getReadableDatabase().query(DATABASE_TABLE, ALL_COLUMNS, selection,
				args.toArray(new String[args.size()]), null, null, KEY_ROWID);
	}

	/**
	 * All rows, for logging and migration checks; the caller closes it.
	 */
	public Cursor fetchAll() {
		return mDbHelper.getReadableDatabase().query(DATABASE_TABLE, ALL_COLUMNS, null, null, null, null, KEY_ROWID);
	}

	public long insertMatching(String lookupId, int contactId, String socialNetworkId, String profileThumbnail, String matchType) {
		ContentValues values = new ContentValues();
		values.put(KEY_LOOKUP_ID, lookupId);
		values.put(KEY_CONTACT_ID, contactId);
		values.put(KEY_SOCIAL_NETWORK_ID, socialNetworkId);
		values.put(KEY_PROFILE_THUMBNAIL_ID, profileThumbnail);
		values.put(KEY_MATCH_TYPE, matchType);
		return mDbHelper.getWritableDatabase().insert(DATABASE_TABLE, null, values);
	}

	/**
	 * Deletes the rows whose column equals value and whose type is one of matchTypes.
	 */
	public int deleteMatching(String column, String value, String matchTypes) {
		if (value == null) {
			return 0;
		}
		ArrayList<String> args = new ArrayList<String>();
		args.add(value);
		String selection = column + "=? AND " + typesIn(matchTypes, args);
		return mDbHelper.getWritableDatabase().delete(DATABASE_TABLE, selection, args.toArray(new String[args.size()]));
	}

	/**
	 * Records the friend's current profile picture on its matches.
	 */
	public int updateProfileThumbnail(String socialNetworkId, String profileThumbnail) {
		ContentValues values = new ContentValues();
		values.put(KEY_PROFILE_THUMBNAIL_ID, profileThumbnail);
		return mDbHelper.getWritableDatabase().update(DATABASE_TABLE, values, KEY_SOCIAL_NETWORK_ID + "=?",
				new String[] {socialNetworkId});
	}

	/**
	 * Number of different contacts with a match of one of the given types.
	 */
	public long countMatchedContacts(String matchTypes) {
		ArrayList<String> args = new ArrayList<String>();
		Cursor c = mDbHelper.getReadableDatabase().rawQuery("select count(distinct " + KEY_LOOKUP_ID + ") from "
				+ DATABASE_TABLE + " where " + typesIn(matchTypes, args), args.toArray(new String[args.size()]));
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * "match_type IN (?,?)" for "1, 2", adding "1" and "2" to args.
	 */
	private static String typesIn(String matchTypes, ArrayList<String> args) {
		StringBuilder in = new StringBuilder(KEY_MATCH_TYPE + " IN (");
		String[] types = matchTypes.split(",");
		for (int i = 0; i < types.length; i++) {
			in.append(i == 0 ? "?" : ",?");
			args.add(types[i].trim());
		}
		return in.append(")").toString();
	}
}
