/*
 * Stores one assignment type per contact in the assignments table, using the V2ME, CONTACT or
 * ANIMATION constants. A shared instance from getInstance opens the helper in its constructor, so
 * every method can use mDbHelper directly. Rows are added in batches of AssignmentsData, read as a
 * cursor or by contact, and changed or removed by contact and type. A contact with no row reads as
 * UNASSIGNED.
 */
package com.mivilor.client.facetones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.mivilor.shared.Log;

import java.util.ArrayList;

public class AssignmentsDbAdapter extends AbstractDbAdapter {
    
	public static final String DATABASE_TABLE = "assignments"; 
	public static final String KEY_ROWID = "_id";
    public static final String KEY_CONTACT_ID = "contact_id";
    public static final String KEY_ASSIGNMENT_TYPE = "assignment_type";

    public static final int ASSIGNMENT_TYPE_V2ME = 0;
    public static final int ASSIGNMENT_TYPE_CONTACT = 1;
    public static final int ASSIGNMENT_TYPE_ANIMATION = 2;
    
    /**
     * Returned by getAssignmentType when the contact has no row or the query throws.
     */
    public static final int ASSIGNMENT_TYPE_UNASSIGNED = -1;
    
    /**
     * Created on the first getInstance call with that call's Context; later calls return it and
     * ignore their own ctx.
     */
    protected static AssignmentsDbAdapter instance = null;

    /**
     * Constructor
     */
    public AssignmentsDbAdapter(Context ctx) {
		super(ctx);
		// Opens right away, so mDbHelper is never null for the methods of this class.
		open();
	}
    
    /**
     * Returns the instance of the util. 
     * If the instance is null, a new one is created.
     */
    public static AssignmentsDbAdapter getInstance(Context ctx) {
    	// Creates the shared adapter only on the first call.
    	if (instance == null) {
    		instance = new AssignmentsDbAdapter(ctx);
    	}
    	return instance;
    }

	/**
	 * The database data object.
	 * 
	 */
	public static class AssignmentsData extends DatabaseData {
		int contactId;
		int assignmentType;

		/**
		 * type is one of the AbstractDbAdapter TYPE_ constants; the table name is always
		 * assignments.
		 */
		AssignmentsData(int type, int contactId, int assignmentType) {
			this.contactId = contactId;
			this.assignmentType = assignmentType;

			setTableName(type, DATABASE_TABLE);
		}

		protected void setTableName(int type, String tableName) {
			this.type = type;
			this.tableName = tableName;
		}
	}

    /**
     * Saves the assignments to database.
     */
    public void addAssignments(Context c, ArrayList<AssignmentsData> assignmentList) {
    	// An empty list returns without opening the database.
    	if (assignmentList.size() == 0) {
    		return;
    	}
    	
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	// The insert statement is prepared once and the column indexes are looked up once, then
    	// reused for every row in the loop.
    	DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(mDb, DATABASE_TABLE);

    	final int contactIdColumn  = ih.getColumnIndex(KEY_CONTACT_ID);
    	final int assignmentTypeIdColumn  = ih.getColumnIndex(KEY_ASSIGNMENT_TYPE);
    	
    	for (AssignmentsData assignmentsData : assignmentList) {
    		ih.prepareForInsert();
    		ih.bind(contactIdColumn, assignmentsData.contactId);
    		ih.bind(assignmentTypeIdColumn, assignmentsData.assignmentType);
    		ih.execute();
    	}
    	ih.close();
    }

    /**
     * Deletes a row
     */
    public boolean delete(long rowId) {
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        // True when at least one row had this _id.
        return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
    }
    
    /**
     * Removes all assignments from database.
     */
    public void deleteAll() {
    	SQLiteDatabase mDb = this.mDbHelper.getWritableDatabase();
    	// A null where clause deletes every row.
    	mDb.delete(AssignmentsDbAdapter.DATABASE_TABLE, null, null);
    }

    /**
     * Retrieves all rows from database.
     */
    public Cursor fetchAll() {
    	SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_CONTACT_ID, KEY_ASSIGNMENT_TYPE},
                null, null, null, null, null);
    }

    /**
     * Returns the assignment type corresponding to the given contactId.
     */
    public int getAssignmentType(int contactId) {
		Log.log("INFO", "FacebookContactHandler.getAssignmentType  " + contactId );
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        
        Cursor c = null;
        try {
    		// The contact id is passed as a bound argument; if a contact has several rows, only
    		// the first row returned is used.
    		c =  mDb.rawQuery("select " + AssignmentsDbAdapter.KEY_ASSIGNMENT_TYPE + 
    				" from " + AssignmentsDbAdapter.DATABASE_TABLE + 
    				" where " + AssignmentsDbAdapter.KEY_CONTACT_ID + " = ?" , new String[] {String.valueOf(contactId)});
    		if (c != null) {
    			if (c.moveToFirst()) {
    				Log.log("INFO", "FacebookContactHandler.getAssignmentType return " + c.getInt(0));
    				return c.getInt(0);
    			}
    		}
    	} catch (Exception e) {
    		// Any query error is only logged, and the method then returns UNASSIGNED.
    		Log.log("INFO", "FacebookContactHandler.getAssignmentType  " + e.getMessage() );
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
        return ASSIGNMENT_TYPE_UNASSIGNED;
    }

    /**
     * Updates the type of the given contact id to the assignment type.
     */
    public void updateAssignmentType(int contactId, int assignmentType) {
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
	    ContentValues args = new ContentValues();
	    args.put(KEY_ASSIGNMENT_TYPE, assignmentType);
	    // Changes every row for the contact; if the contact has no row, nothing is written.
	    mDb.update(DATABASE_TABLE, args, KEY_CONTACT_ID + "=" + contactId, null);
    }
    
    /**
     * Removes the assignment type.
     */
    public void removeAssignmentType(int contactId, int assignmentType) {
    	SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
    	// Deletes only rows matching both the contact and the type; the contact's other types are
    	// kept.
    	mDb.delete(AssignmentsDbAdapter.DATABASE_TABLE, AssignmentsDbAdapter.KEY_CONTACT_ID + "=? AND " + 
    			AssignmentsDbAdapter.KEY_ASSIGNMENT_TYPE + "=?",  
    			new String [] {String.valueOf(contactId), String.valueOf(assignmentType)});
    }
}
