/*
 * Defines the schema of the facetones.db SQLite database and opens it for the subclasses that use
 * it. DatabaseHelper creates the five tables on first use and adds missing tables when an older
 * version is upgraded. A subclass must call open() before using mDbHelper. open() only builds the
 * helper, and the database is opened when a subclass asks the helper for a readable or writable
 * database; close() releases it.
 */
package com.mivilor.client.facetones;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class AbstractDbAdapter {
    
	protected static final String TAG = "AbstractDbAdapter";

    /**
     * Carries one pending database operation: its kind, one of the TYPE_ constants, and the table
     * it targets; subclasses fill both through setTableName.
     */
    public abstract static class DatabaseData {
    	int type;
    	String tableName;
    	
    	protected abstract void setTableName(int type, String tableName);
    }
    
    public static final int TYPE_BULK_INSERT = 1;
    public static final int TYPE_UPDATE_ASSIGNMENT = 2;
    public static final int TYPE_REMOVE_MATCHING = 3;
    public static final int TYPE_UPDATE_MATCHING = 4;

    static final String DATABASE_NAME = "facetones.db";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing databases.
     */
    protected static final int DATABASE_VERSION = 3;
    
    protected static final String TABLE_CREATE_MATCHES;
    protected static final String TABLE_CREATE_ASSIGNMENTS;
    public static final String TABLE_CREATE_SUGGESTIONS;
    public static final String TABLE_CREATE_REAL_FRIENDS;
    public static final String TABLE_CREATE_SYNCHED_FRIENDS;
    
    protected DatabaseHelper mDbHelper;
    protected Context mCtx;
    
    static {
    	TABLE_CREATE_MATCHES = "create table matches (_id integer primary key autoincrement, "
	        + "lookup_id text not null, contact_id integer not null, " + 
    			"social_network_id text, profile_thumbnail_id text, " +
    			"match_type text not null);";
    	
    	// Built from AssignmentsDbAdapter's table and column constants, so that class's queries
    	// and this schema share the same names.
    	TABLE_CREATE_ASSIGNMENTS = "create table " + AssignmentsDbAdapter.DATABASE_TABLE + " (" + AssignmentsDbAdapter.KEY_ROWID + " integer primary key autoincrement, "
	        + AssignmentsDbAdapter.KEY_CONTACT_ID + " integer not null, " + AssignmentsDbAdapter.KEY_ASSIGNMENT_TYPE + " integer not null);";

    	TABLE_CREATE_SUGGESTIONS = "create table suggestions (_id integer primary key autoincrement, "
	        + "contactid text not null, facebookid text not null, " + 
    			"weight text not null);";
    	
    	// "if not exists" lets onUpgrade run this statement without failing when the table is
    	// already there.
    	TABLE_CREATE_REAL_FRIENDS = "create table if not exists real_friends (_id integer primary key autoincrement, "
	        + "social_network_id text not null, real_friend integer not null);";
   
    	TABLE_CREATE_SYNCHED_FRIENDS = "create table if not exists synched_friends (_id integer primary key autoincrement, "
	        + "social_network_id text not null, synched_friend integer not null);";
    }
    
    protected static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is created for the first time; existing databases
            // go through onUpgrade instead.
            db.execSQL(TABLE_CREATE_MATCHES);
            db.execSQL(TABLE_CREATE_ASSIGNMENTS);
            db.execSQL(TABLE_CREATE_SUGGESTIONS);
            db.execSQL(AbstractDbAdapter.TABLE_CREATE_REAL_FRIENDS);
            db.execSQL(AbstractDbAdapter.TABLE_CREATE_SYNCHED_FRIENDS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Upgrade steps add up: version 1 to 3 recreates suggestions, losing its rows, and
        	// then adds both friend tables, while version 2 to 3 only adds the friend tables.
        	if (oldVersion == 1 && newVersion > 1) {
        		db.execSQL("DROP TABLE IF EXISTS suggestions");
        		db.execSQL(TABLE_CREATE_SUGGESTIONS);
        		
        	}
        	if (oldVersion < 3 && newVersion >= 3) {
        		db.execSQL(TABLE_CREATE_REAL_FRIENDS);
        		db.execSQL(TABLE_CREATE_SYNCHED_FRIENDS);
        	}
        }
    }

    public AbstractDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }

    public AbstractDbAdapter open() throws SQLException {
        // Each call replaces the helper without closing the previous one.
        mDbHelper = new DatabaseHelper(mCtx);
        
        return this;
    }

    public void close() {
    	// Does nothing if open() was never called.
    	if (mDbHelper != null)
    		mDbHelper.close();
    }
}
