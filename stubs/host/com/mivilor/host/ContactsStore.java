/*
 * One static in-memory SQLite database, made empty again by each install(), backs every instance
 * Robolectric creates for either authority. Rows added through the static helpers and through
 * insert are therefore seen by every query of a run, and nothing is kept after it, unlike a
 * phone's stored databases.
 */
package com.mivilor.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stands in for the phone's contacts provider (authority com.android.contacts) and its SMS store
 * (authority sms), which Robolectric does not have. It keeps the rows a run gives it in an SQLite
 * database and answers the app's queries from them: Contacts (CONTENT_URI, /#, lookup/KEY),
 * Data and Phone rows (data, data/phones), PhoneLookup (phone_lookup/NUMBER, numbers compared by
 * their digits, the last 7 when both are longer) and content://sms, content://sms/inbox. Selection,
 * arguments, projection and sort order are SQL as on a phone. Data rows can be deleted, updated and
 * inserted (raw_contact_id = contact_id: one raw contact per contact).
 *
 * In a test:
 *   ContactsStore.install();                                   // empty store, both authorities
 *   ContactsStore.addContact("lookup-1", 1, "John Smith", "+1 555 0101");
 *   ContactsStore.addData(1, someMimeType, "data1", "data2", "data3");
 *   ContactsStore.addSms("+15550101", 7, "hello");             // an inbox message in thread 7
 */
public class ContactsStore extends ContentProvider {

	public static final String CONTACTS_AUTHORITY = "com.android.contacts";
	public static final String SMS_AUTHORITY = "sms";
	public static final String PHONE_MIME_TYPE = "vnd.android.cursor.item/phone_v2";

	private static SQLiteDatabase db;

	private static final int CONTACTS = 1;
	private static final int CONTACT_ID = 2;
	private static final int CONTACT_LOOKUP = 3;
	private static final int CONTACT_LOOKUP_ID = 4;
	private static final int DATA = 5;
	private static final int PHONES = 6;
	private static final int PHONE_LOOKUP = 7;
	private static final int SMS = 8;
	private static final int SMS_INBOX = 9;
	private static final int SMS_ID = 10;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(CONTACTS_AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(CONTACTS_AUTHORITY, "contacts/#", CONTACT_ID);
		MATCHER.addURI(CONTACTS_AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
		MATCHER.addURI(CONTACTS_AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
		MATCHER.addURI(CONTACTS_AUTHORITY, "data", DATA);
		MATCHER.addURI(CONTACTS_AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(CONTACTS_AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(SMS_AUTHORITY, null, SMS);
		MATCHER.addURI(SMS_AUTHORITY, "inbox", SMS_INBOX);
		MATCHER.addURI(SMS_AUTHORITY, "#", SMS_ID);
	}

	/**
	 * Registers the store for both authorities, empty.
	 */
	public static void install() {
		if (db != null) {
			db.close();
		}
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key, lookup text, display_name text, "
				+ "photo_id integer, starred integer default 0)");
		db.execSQL("create table data (_id integer primary key autoincrement, raw_contact_id integer, "
				+ "contact_id integer, mimetype text, data1 text, data2 text, data3 text, data4 text, "
				+ "data5 text, is_primary integer default 0)");
		db.execSQL("create table sms (_id integer primary key autoincrement, thread_id integer, address text, "
				+ "body text, date integer, type integer default 1, read integer default 0)");
		// cast, so that the column compares with "1" as an integer column does
		String hasPhone = "cast(exists (select 1 from data p where p.contact_id = c._id and p.mimetype = '"
				+ PHONE_MIME_TYPE + "') as integer)";
		// display_name_alt repeats display_name here. On Android it holds the name in the
		// alternative order (family name first), so code that sorts or shows by it sees the same
		// text as the primary name.
		db.execSQL("create view contacts_view as select c._id as _id, c.lookup as lookup, c.display_name as "
				+ "display_name, c.display_name as display_name_alt, c.photo_id as photo_id, c.starred as starred, "
				+ hasPhone + " as has_phone_number from contacts c");
		db.execSQL("create view data_view as select d._id as _id, d.raw_contact_id as raw_contact_id, "
				+ "d.contact_id as contact_id, d.mimetype as mimetype, d.data1 as data1, d.data2 as data2, "
				+ "d.data3 as data3, d.data4 as data4, d.data5 as data5, d.is_primary as is_primary, "
				+ "c.lookup as lookup, c.display_name as display_name, c.photo_id as photo_id, "
				+ hasPhone + " as has_phone_number from data d join contacts c on c._id = d.contact_id");
		db.execSQL("create view phone_lookup_view as select c._id as _id, d._id as data_id, c.lookup as lookup, "
				+ "c.display_name as display_name, c.photo_id as photo_id, c.starred as starred, d.data1 as number, "
				+ "d.data2 as type, d.data3 as label, d.data4 as normalized_number, cast(1 as integer) as has_phone_number "
				+ "from data d join contacts c on c._id = d.contact_id where d.mimetype = '" + PHONE_MIME_TYPE + "'");
		Robolectric.setupContentProvider(ContactsStore.class, CONTACTS_AUTHORITY);
		Robolectric.setupContentProvider(ContactsStore.class, SMS_AUTHORITY);
	}

	/**
	 * A contact with its phone numbers (mobile type).
	 */
	public static void addContact(String lookupKey, long id, String displayName, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("_id", id);
		contact.put("lookup", lookupKey);
		contact.put("display_name", displayName);
		db.insertOrThrow("contacts", null, contact);
		for (String number : numbers) {
			addData(id, PHONE_MIME_TYPE, number, "2", null);
		}
	}

	/**
	 * A data row of the contact (data1..data3).
	 */
	public static void addData(long contactId, String mimeType, String data1, String data2, String data3) {
		ContentValues data = new ContentValues();
		data.put("raw_contact_id", contactId);
		data.put("contact_id", contactId);
		data.put("mimetype", mimeType);
		data.put("data1", data1);
		data.put("data2", data2);
		data.put("data3", data3);
		db.insertOrThrow("data", null, data);
	}

	/**
	 * A received (inbox) message.
	 */
	public static void addSms(String address, long threadId, String body) {
		ContentValues sms = new ContentValues();
		sms.put("address", address);
		sms.put("thread_id", threadId);
		sms.put("body", body);
		sms.put("date", System.currentTimeMillis());
		db.insertOrThrow("sms", null, sms);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ArrayList<String> args = new ArrayList<String>();
		String table;
		String where;
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			table = "contacts_view";
			where = null;
			break;
		case CONTACT_ID:
			table = "contacts_view";
			where = "_id = ?";
			args.add(uri.getLastPathSegment());
			break;
		case CONTACT_LOOKUP:
		case CONTACT_LOOKUP_ID:
			table = "contacts_view";
			where = "lookup = ?";
			args.add(uri.getPathSegments().get(2));
			break;
		case DATA:
			table = "data_view";
			where = null;
			break;
		case PHONES:
			table = "data_view";
			where = "mimetype = ?";
			args.add(PHONE_MIME_TYPE);
			break;
		case PHONE_LOOKUP:
			table = "phone_lookup_view";
			StringBuilder marks = new StringBuilder();
			for (Long id : phoneRowsMatching(uri.getLastPathSegment())) {
				marks.append(marks.length() == 0 ? "?" : ",?");
				args.add(String.valueOf(id));
			}
			where = "data_id in (" + marks + ")";
			break;
		case SMS:
			table = "sms";
			where = null;
			break;
		case SMS_INBOX:
			table = "sms";
			where = "type = 1";
			break;
		case SMS_ID:
			table = "sms";
			where = "_id = ?";
			args.add(uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (selection != null && selection.length() > 0) {
			where = (where == null ? "" : where + " and ") + "(" + selection + ")";
			if (selectionArgs != null) {
				args.addAll(Arrays.asList(selectionArgs));
			}
		}
		return db.query(table, projection, where, args.toArray(new String[args.size()]), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = tableOf(uri);
		ContentValues row = new ContentValues(values);
		if (table.equals("data") && !row.containsKey("contact_id")) {
			row.put("contact_id", row.getAsLong("raw_contact_id"));
		}
		long id = db.insertOrThrow(table, null, row);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(tableOf(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(tableOf(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// No MIME type is given for any URI, unlike Android's contacts provider, which gives a
		// directory or item type for its contacts and data URIs.
		return null;
	}

	private static String tableOf(Uri uri) {
		switch (MATCHER.match(uri)) {
		// Inserts through the contacts URI go into the table directly here. Android's contacts
		// provider creates aggregate contacts itself and refuses inserts on that URI.
		case CONTACTS:
			return "contacts";
		case DATA:
		case PHONES:
			return "data";
		case SMS:
		case SMS_INBOX:
			return "sms";
		default:
			throw new IllegalArgumentException("Unsupported URI " + uri);
		}
	}

	/**
	 * The phone rows whose number is the given one: the same digits, or the same last 7 digits
	 * when both have at least 7.
	 */
	private static ArrayList<Long> phoneRowsMatching(String number) {
		String wanted = digits(number);
		ArrayList<Long> ids = new ArrayList<Long>();
		Cursor c = db.query("data", new String[] {"_id", "data1"}, "mimetype = ?", new String[] {PHONE_MIME_TYPE},
				null, null, "_id");
		try {
			while (c.moveToNext()) {
				String have = digits(c.getString(1));
				if (wanted.length() > 0 && (have.equals(wanted) || (have.length() >= 7 && wanted.length() >= 7
						&& have.endsWith(wanted.substring(wanted.length() - 7))))) {
					ids.add(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return ids;
	}

	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}
}
