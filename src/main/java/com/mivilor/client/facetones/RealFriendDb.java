package com.mivilor.client.facetones;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * The friends the user really talks to (picked for a contact, or bound to a caller); they get
 * more album photos synced.
 */
public class RealFriendDb extends AbstractDbAdapter {
	protected static RealFriendDb instance = null;

	public static final String KEY_ROWID = "_id";
	public static final String KEY_SOCIAL_NETWORK_ID = "social_network_id";
	public static final String KEY_REAL_FRIEND = "real_friend";

	public static final String DATABASE_TABLE = "real_friends";

	public RealFriendDb(Context ctx) {
		super(ctx);
		open();
	}

	/**
	 * Keeps the context from the first call for the life of the process.
	 */
	public static RealFriendDb getInstance(Context ctx) {
		if (instance == null) {
			instance = new RealFriendDb(ctx);
		}

		return instance;
	}

	public static RealFriendDb getRealFriendDbAdapter(Context context) {
		return getInstance(context);
	}

	/**
	 * Stores each social network ID at most once.
	 */
	public void addRealFriend(String socialNetworkId) {
		if (isRealFriend(socialNetworkId) == false) {
			SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
			DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb, DATABASE_TABLE);
			final int socialNetworkIdColumn = ih.getColumnIndex(KEY_SOCIAL_NETWORK_ID);
			final int realFriendColumn = ih.getColumnIndex(KEY_REAL_FRIEND);

			ih.prepareForInsert();

			ih.bind(socialNetworkIdColumn, socialNetworkId);
			ih.bind(realFriendColumn, true);

			ih.execute();
			ih.close();
		}
	}

	/**
	 * Any query error is reported as not a real friend.
	 */
	public boolean isRealFriend(String socialNetworkID) {

		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
		Cursor mCursor = null;
		try {
			mCursor = mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID },
					KEY_SOCIAL_NETWORK_ID + "=? AND " + KEY_REAL_FRIEND + "<>0",
					new String[] { socialNetworkID }, null, null, null);

			return mCursor != null && mCursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (mCursor != null) {
				mCursor.close();
			}
		}
	}
}
