/*
 * Records which social network friends have been synched, with one row per social network id in
 * the synched_friends table. It is shared as a lazily created singleton whose database is opened
 * on construction. Inserts and deletes check isSynched first.
 */
package com.mivilor.client.facetones;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class SyncedFriendDb extends AbstractDbAdapter {
	protected static SyncedFriendDb instance = null;

	public static final String KEY_ROWID = "_id";
	public static final String KEY_SOCIAL_NETWORK_ID = "social_network_id";
	public static final String KEY_SYNCHED_FRIEND = "synched_friend";

	public static final String DATABASE_TABLE = "synched_friends";

	public SyncedFriendDb(Context ctx) {
		super(ctx);
		open();
	}
	
	/**
	 * The first caller's context creates the instance, and later contexts are ignored.
	 */
	public static SyncedFriendDb getInstance(Context ctx){
		if (instance == null){
			instance = new SyncedFriendDb(ctx);
		}
		
		return instance;
	}

	public void addSynched(String socialNetworkId) {
		// Checking first keeps at most one row per id when inserts go through this method.
		if (isSynched(socialNetworkId) == false) {
			SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb, DATABASE_TABLE);
			final int socialNetworkIdColumn = ih
					.getColumnIndex(KEY_SOCIAL_NETWORK_ID);
			final int synchedFriendColumn = ih.getColumnIndex(KEY_SYNCHED_FRIEND);

			ih.prepareForInsert();

			ih.bind(socialNetworkIdColumn, socialNetworkId);
			ih.bind(synchedFriendColumn, true);

			ih.execute();
			ih.close();
		}
	}

	/**
	 * Returns true when the id was absent or its rows were deleted. It returns false only if a row
	 * was found but the delete removed nothing.
	 */
	public boolean deleteSynched(String socialNetworkId) {

		boolean result = true;

		if (isSynched(socialNetworkId) == true) {

			SQLiteDatabase mDb = mDbHelper.getWritableDatabase();

			if (mDb.delete(DATABASE_TABLE, KEY_SOCIAL_NETWORK_ID + "=?",
					new String[] { socialNetworkId }) <= 0) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Any matching row counts as synched. A query failure is printed and reported as false, and
	 * the cursor is closed on every path.
	 */
	public boolean isSynched(String socialNetworkID) {

		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;
		try {
			mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,
					KEY_SOCIAL_NETWORK_ID, KEY_SYNCHED_FRIEND },
					KEY_SOCIAL_NETWORK_ID + "=?", new String[] { socialNetworkID },
					null, null, null);

			if (mCursor == null) {
				return false;
			}
			if (mCursor.moveToFirst()) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}
	
	/**
	 * Hands out the RealFriendDb singleton, not this table's adapter.
	 */
	public static RealFriendDb getRealFriendDbAdapter(Context context) {
		return  RealFriendDb.getInstance(context);
	}
}
