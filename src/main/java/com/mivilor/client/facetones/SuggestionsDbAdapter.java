package com.mivilor.client.facetones;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.mivilor.shared.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class can be used to get, add, modify and delete records from the contact suggestions table.
 */
public class SuggestionsDbAdapter extends AbstractDbAdapter {
	

	/**
	 * The shared instance of this Adapter.
	 */
	protected static SuggestionsDbAdapter instance = null;
	

	/**
	 * This static method is used to get the instance of this Adapter.
	 * 
	 * @param ctx
	 * 		The Context within which to work
	 * 
	 * @return
	 * 		The working instance of this Adapter
	 */
	public static SuggestionsDbAdapter getInstance(Context ctx) {
		// Lazily creates one shared adapter. The context is used only on the first call.
		if(instance == null) {
			instance = new SuggestionsDbAdapter(ctx);
		}
		
		return instance;
	}

	
	public static final String KEY_ROWID 		= "_id";
	public static final String KEY_CONTACT_ID 	= "contactid";
	public static final String KEY_FACEBOOK_ID 	= "facebookid";
	public static final String KEY_WEIGHT 		= "weight";
	
    public static final String DATABASE_TABLE = "suggestions";
    
    
    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     * 
     * @param ctx
     * 		The Context within which to work, used to create the DB
     */
    public SuggestionsDbAdapter(Context ctx) {
        super(ctx);

        // The database is opened as soon as the adapter is created.
        open();
    }


    /**
     * Create a new suggestion from the values provided. If the suggestion is
     * successfully created return the new rowId for it, otherwise return
     * a -1 to indicate failure.
     * 
     * @param contactid
     * 		Contact value of the suggestion
     * 
     * @param facebookid
     * 		Facebook ID value of the suggestion
     * 
     * @param weight
     * 		Weight value of the suggestion
     * 
     * @return
     * 		rowId or -1 if failed
     */
    public long createSuggestion(String contactid, String facebookid, String weight) {
        ContentValues initialValues = createContentValues(contactid, facebookid, weight);

        return mDbHelper.getWritableDatabase().insert(DATABASE_TABLE, null, initialValues);
    }
    
    
    
    /*
     * Commit all suggestions to database
     */
    public boolean commitSuggestionsToDb(
			Hashtable<SocialNetworkData,
					  ArrayList<SocialNetworkData>> phonebookToFacebookMatches ) {
		
		com.mivilor.shared.Log.startLogging();
		com.mivilor.shared.Log.log( "DEBUG", 
				"---matching commitSuggestionsToDb suggestion size " + phonebookToFacebookMatches.size());
		
		Enumeration<SocialNetworkData> keys = phonebookToFacebookMatches.keys();
		SocialNetworkData crntKey = null;
		long res = -1;
		ArrayList<SocialNetworkData> currContactSuggestions = null;
		
		while( keys.hasMoreElements() ){
			crntKey = keys.nextElement();
			
			currContactSuggestions = phonebookToFacebookMatches.get( crntKey );
			
			for( SocialNetworkData contact : currContactSuggestions) {
				com.mivilor.shared.Log.log( "DEBUG", 
						"---matching before suggestion added to db "
						+ crntKey.getDisplayName() 
						+ " to " 
						+ contact.getDisplayName() 
						+ " lookup " + contact.db_id
						+ " sn ID " + contact.sn_id);
				// insert returns -1 on failure. That value is only logged.
				res = createSuggestion(
						contact.db_id, 
						contact.sn_id, 
						"0");
				com.mivilor.shared.Log.log( "DEBUG", 
						"---matching after suggestion added to db "
						+ crntKey.getDisplayName() 
						+ " to " 
						+ contact.getDisplayName()
						+ " ret " + res);
			}
		}
    	
		return true;
	}

    /**
     * Update the suggestion using the details provided. The suggestion to be
     * updated is specified using the rowId
     * 
     * @param rowId
     * 		ID of suggestion to update
     * 
     * @param contactid
     * 		Contact value to set in the suggestion
     * 
     * @param facebookid
     * 		Facebook ID value to set in the suggestion
     * 
     * @param weight
     * 		Weight value to set in the suggestion
     * 
     * @return
     * 		True if the suggestion was successfully updated, false otherwise
     */
    public boolean updateSuggestion(long rowId, String contactid, String facebookid, String weight) {
        ContentValues updateValues = createContentValues(contactid, facebookid, weight);

        SQLiteDatabase mDb = mDbHelper.getWritableDatabase(); 
        // rowId is a long, so concatenating it into the where clause needs no quoting. The result
        // is true when at least one row changed.
        return mDb.update(DATABASE_TABLE
        		, updateValues
        		, KEY_ROWID + "=" + rowId
        		, null
        		) > 0;
    }
    
    public void cleanSuggestions(){
    	// Removes every row in the table.
    	mDbHelper.getWritableDatabase().execSQL( "DELETE FROM " + DATABASE_TABLE );
    }

    /**
     * Deletes suggestion
     * 
     * @param rowId
     * 		ID of suggestion to delete
     * 
     * @return
     * 		True if deleted, false otherwise
     */
    public boolean deleteSuggestion(long rowId) {
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        
        return mDb.delete(DATABASE_TABLE
        		, KEY_ROWID + "=" + rowId
        		, null
        		) > 0;
    }
    

    /**
     * Deletes the suggestions for a Facebook ID
     * 
     * @param facebookid
     * 		Facebook ID of the suggestions to delete
     * 
     * @return
     * 		True if deleted, false otherwise
     */
    public boolean deleteSuggestionByID(String facebookid) {
        // a null ID matches no row
        if (facebookid == null)
        	return false;

        // The id is passed as a bound argument, so it needs no escaping.
        SQLiteDatabase mDb = mDbHelper.getWritableDatabase();
        
        return mDb.delete(DATABASE_TABLE
        		, KEY_FACEBOOK_ID + "=?"
        		, new String[] { facebookid }
        		) > 0;
    }
    

    /**
     * Return a Cursor over the list of all suggestions in the database
     * 
     * @return
     * 		Cursor over all suggestions
     */
    public Cursor fetchAllSuggestions() {
    	SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
    	
        return mDb.query(DATABASE_TABLE, new String[] {
        		KEY_ROWID, 
        		KEY_CONTACT_ID,
        		KEY_FACEBOOK_ID,
        		KEY_WEIGHT
        		}, null, null, null, null, null);
    }
    
    
    /**
     * Return a Cursor over the suggestions of the given contact
     * 
     * @return
     * 		Cursor over the contact's suggestions, or null on error
     */
    public Cursor fetchAllContactSuggestionsByLookupId( 
    		String match_for_lookup_key) {
    	
    	SQLiteDatabase mDb = mDbHelper.getReadableDatabase();    	
    	Cursor crs = null;
    	try { 
            crs = mDb.query( DATABASE_TABLE,
            		new String[] {
            		KEY_ROWID, 
            		KEY_CONTACT_ID,
            		KEY_FACEBOOK_ID,
            		KEY_WEIGHT
            		}  
            		, KEY_CONTACT_ID + "=?"
            		, new String[] { String.valueOf( match_for_lookup_key ) }
            		, null, null, null);            
    	} catch ( Exception e ) {
    		Log.log( "ERROR", SuggestionsDbAdapter.class.getName() + 
        			" " + e.getMessage() );
    	}    	
        return crs;
    }
    

    /**
     * Return a Cursor positioned at the suggestion that matches the given rowId
     * 
     * @param rowId
     * 		ID of suggestion to retrieve
     * 
     * @return
     * 		Cursor positioned to matching suggestion, if found
     * 
     * @throws SQLException
     * 		if suggestion could not be found/retrieved
     */
    public Cursor fetchSuggestion(long rowId) throws SQLException {
    	
    	SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
    	
        // With an unknown rowId the cursor is empty, and moveToFirst leaves it off any row. Check
        // getCount before reading.
        Cursor mCursor =
        	mDb.query( true
            			, DATABASE_TABLE
            			, new String[] {
                		KEY_ROWID, 
                		KEY_CONTACT_ID,
                		KEY_FACEBOOK_ID,
                		KEY_WEIGHT
                		}
                	, KEY_ROWID 
                		+ "=" 
                		+ rowId
                	, null
                	, null
                	, null
                	, null
                	, null
                );
        
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;

    }

    /**
     * Create the ContentValues that will be used as part of the create or
     * update methods. This just uses the parameters to populate the
     * ContentValues and returns it.
     * 
     * @param contactid
     * 		Contact value to set
     * 
     * @param facebookid
     * 		Facebook ID value to set
     * 
     * @param weight
     * 		Weight value to set
     * 
     * @return
     * 		ContentValues built from parameters
     */
    private ContentValues createContentValues(String contactid, String facebookid, String weight) {
        ContentValues values = new ContentValues();
        values.put(KEY_CONTACT_ID, contactid);
        values.put(KEY_FACEBOOK_ID, facebookid);
        values.put(KEY_WEIGHT, weight);
        return values;
    }
}
