/*
 * Turns a phone number into a contact snapshot. One PhoneLookup query gives the number, the type
 * label, the name and the photo id. A second lookup of the returned number gives the contact id,
 * which then drives the assignment type, the match flag and the sync flag read through
 * FacebookContactHandler. Whether facetones.db exists picks the current readers or the legacy
 * ones. Gender and birthday are copied from the app's Facebook settings rather than from the
 * contact. When nothing is found, callers get a ContactAPI5 holding only the number, with id -1.
 */
package com.mivilor.client.facetones;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import com.mivilor.client.facetones.model.Settings;

import java.io.File;
import java.io.Serializable;

public class ContactHandler extends Object {

    /**
     * Read-only view passed to the call-handler library as an opaque object; it extends
     * Parcelable, so an implementation can be written to a Parcel.
     */
    interface Contact extends Parcelable {
        public String getDisplayName();

        public String getPhoneLabel();

        public String getPhoneNumber();

        public String getGender();

        public String getBirthday();

        public File getFacebookAnimation();

        public int getAssignmentType();

        public boolean hasMatching();

        public boolean performRealUserSync();
    }

    /**
     * Runs the same lookup as getContact but returns only the id. The result is -1 when the
     * context is null, when no row matches, or when a row matches but its id lookup fails.
     */
    public long getContactID(Context context, String strPhoneNumber) {
        Log.i("MivilorContact", "#### getContact by number " + strPhoneNumber);
        if (context == null) {
            Log.i("MivilorContact", "#### context == null");
            return -1;
        }
        ContentResolver cr = context.getContentResolver();
        ContactAPI5 contact = getContactByNumber(context, cr, strPhoneNumber);
        if (contact == null) {
            contact = new ContactAPI5(strPhoneNumber);
        }
        return contact.contactID;
    }

    /**
     * Returns null only when context is null; otherwise it always returns a contact, which is a
     * bare one carrying the passed number when the lookup yields nothing.
     */
    public Contact getContact(Context context, String strPhoneNumber) {
        Log.i("MivilorContact", "#### getContact by number " + strPhoneNumber);
        if (context == null) {
            Log.i("MivilorContact", "#### context == null");
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        ContactAPI5 contact = getContactByNumber(context, cr, strPhoneNumber);
        if (contact == null) {
            contact = new ContactAPI5(strPhoneNumber);
        }
        return contact;
    }

    /**
     * Returns null when the number is null, when no row matches, or when an exception occurs
     * before the contact is created. An exception after that point is swallowed and returns a
     * partly filled contact.
     */
    private ContactAPI5 getContactByNumber(Context context,
                                              ContentResolver cr,
                                              String strPhoneNumber) {
        Log.i("MivilorContact", "#### getContactByNumber " + strPhoneNumber);
        Cursor c = null;
        ContactAPI5 contact = null;
        // Checked once, before the query: whether facetones.db exists selects the current or the
        // legacy assignment and matching readers below.
        File dbFile = context.getDatabasePath("facetones.db");
        boolean dbExists = dbFile.exists();
        if (strPhoneNumber != null) {
            try {
                Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strPhoneNumber));
                // Columns are read by index below, so the order of this projection must stay in
                // step with those getString, getInt and getLong calls.
                c = cr.query(lookupUri, new String[]{
                    "number",
                    "type",
                    "label",
                    "number",
                    "display_name",
                    "photo_id",
                    "photo_id"
                }, null, null, null);

                if (c != null && c.moveToFirst()) {
                    contact = new ContactAPI5();
                    contact.phoneNumber = c.getString(0);
                    // For the custom type, the label column text is used; other types map to the
                    // platform's localized label for that type.
                    contact.phoneLabel = Phone.getTypeLabel(context.getResources(), c.getInt(1), c.getString(2)).toString();
                    contact.displayName = c.getString(4);

                    // The id is looked up by the number the provider returned, not by the input.
                    // If that yields null, the id stays -1 and gender, birthday, assignment and
                    // both flags keep their defaults.
                    Long contactID = getContactIdByPhoneLookup(cr, c.getString(3));
                    if (contactID != null) {
                        contact.contactID = contactID;
                        contact.gender = Settings.getFacebookGender(context);
                        contact.birthday = Settings.getFacebookBirthday(context);
                        if (dbExists) {
                            contact.assignmentType = FacebookContactHandler.getAssignmentType(context,
                                                                       cr, (int)contactID.longValue());
                            contact.hasMatching = FacebookContactHandler.hasMatching(context,
                                                              (int)contactID.longValue(),
                                                              MatchesDbAdapter.MATCHED_TYPES);
                            contact.performRealUserSync = getPerformRealUserSync(context, contactID);
                        } else {
                            // The legacy branch never sets performRealUserSync, so it stays false.
                            Log.i("MivilorContact", "## Database absent - go legacy");
                            contact.assignmentType = FacebookContactHandler.getAssignmentTypeOld(context,
                                                                         cr, (int)contactID.longValue());
                            contact.hasMatching = FacebookContactHandler.hasMatchingOld(context,
                                                                 (int)contactID.longValue(),
                                                                 MatchesDbAdapter.MATCHED_TYPES);
                        }
                    }
                    // A null photo_id is stored as -1.
                    contact.photoID = c.isNull(6)? -1 : c.getLong(6);
                }
            } catch (Exception e) {
            } finally {
                // Closes the cursor on every path, including after an exception.
                if (c != null) {
                    if (!c.isClosed()){
                        c.close();
                    }
                }
            }
        }
        return contact;
    }

    /**
     * True only when the contact maps to a social network id and SyncedFriendDb does not yet mark
     * that id as synced. The id is read with the application context, and the sync check uses the
     * context that is passed in.
     */
    public boolean getPerformRealUserSync(Context context,
                                          long contactID) {
        String socialNetworkId =
            FacebookContactHandler.getFacebookPictureData(FacebookApplication.getContext(),
                                             (int)contactID);
        return (socialNetworkId != null) &&
            !SyncedFriendDb.getInstance(context).isSynched(socialNetworkId);
    }

    /**
     * Returns the _id of the first row. It returns null when nothing matches, when the value does
     * not parse as a long, or when the query throws; a failure is only logged.
     */
    private Long getContactIdByPhoneLookup(ContentResolver cr,
                                           String strPhoneNumber) {
        Log.i("MivilorContact", "#### getContactIdByPhoneLookup " + strPhoneNumber);
        Cursor c = null;

        try {
            Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(strPhoneNumber));
            c = cr.query(lookupUri, new String[]{"_id"}, null, null, null);
            if (c != null && c.moveToFirst()) {
                return Long.parseLong(c.getString(0));
            }
        } catch (Exception e) {
            Log.i("MivilorContact", "#### getContactIdByPhoneLookup Exception " + e.getMessage());

        } finally {
            if (c != null) {
                if (!c.isClosed()) {
                    c.close();
                }
            }
        }

        return null;
    }

    /**
     * Snapshot filled field by field by getContactByNumber; the initial values (ids of -1,
     * unassigned, false flags) remain wherever the lookup did not set a field.
     */
    public static class ContactAPI5 implements Contact, Serializable {
        /**
         * Default Java serialization covers every non-static field here, including the three that
         * parceling leaves out.
         */
        private static final long serialVersionUID = 1;
        private String buddyID;
        private long   rawContactID = -1;
        private long   contactID = -1;
        private String phoneNumber;
        private String phoneLabel;
        private String displayName;
        private long   photoID;
        private String gender;
        private String birthday;
        private int assignmentType = AssignmentsDbAdapter.ASSIGNMENT_TYPE_UNASSIGNED;
        private boolean hasMatching = false;
        private boolean performRealUserSync = false;

        public ContactAPI5() {
            super();
		}
		private ContactAPI5(Parcel p){
			super();
            readFromParcel(p);
		}
		public ContactAPI5(String phone_number){
			super();
			phoneNumber = phone_number;
		}

		/**
		 * Reads fields in the same order writeToParcel writes them, so the two must change
		 * together. assignmentType, hasMatching and performRealUserSync are not parceled, so a
		 * copy rebuilt from a Parcel keeps their initial values.
		 */
		public void readFromParcel(Parcel in) {
            buddyID = in.readString();
			displayName = in.readString();
			phoneNumber =  in.readString();
			phoneLabel = in.readString();
            photoID = in.readLong();
            contactID = in.readLong();
            rawContactID = in.readLong();
            gender = in.readString();
            birthday = in.readString();
		}
		/**
		 * Rebuilds instances from a Parcel through the private Parcel constructor, which calls
		 * readFromParcel.
		 */
		public static final Parcelable.Creator<ContactAPI5> CREATOR =
			new Parcelable.Creator<ContactAPI5>() {

				@Override
				public ContactAPI5 createFromParcel(Parcel in) {
					return new ContactAPI5(in);
				}

				@Override
				public ContactAPI5[] newArray(int size) {
					return new ContactAPI5[size];
				}

			};
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(buddyID);
			dest.writeString(displayName);
			dest.writeString(phoneNumber);
			dest.writeString(phoneLabel);
            dest.writeLong(photoID);
            dest.writeLong(contactID);
            dest.writeLong(rawContactID);
            dest.writeString(gender);
            dest.writeString(birthday);
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public String getPhoneLabel() {
            return phoneLabel;
        }

        @Override
        public String getPhoneNumber() {
            return phoneNumber;
        }

        @Override
        public String getGender() {
            return gender;
        }

        @Override
        public String getBirthday() {
            return birthday;
        }

        @Override
        public File getFacebookAnimation() {
            Log.i("ContactHandlerAPI5","#### getFacebookAnimation for " + this.contactID);
            // Resolved on every call and not cached. The contact id maps to a social network id,
            // and that id names a directory under the cache video dir, which is returned only if
            // it exists. An id of -1, or no mapped id, gives null.
            if (contactID != -1) {
                String socialNetworkId =
                    FacebookContactHandler.getFacebookPictureData(FacebookApplication.getContext(),
                                                     (int)contactID);
                if (socialNetworkId == null) {
                    return null;
                }
                String dirPath = SocialNetworkProvider.getCollectionCasheVideoDir() +
                    socialNetworkId;
                Log.i("ContactHandlerAPI5","#### Facebook pictures dir : " + dirPath);
                File dir = new File(dirPath);
                if (dir.exists()) {
                    return dir;
                }
            }
            return null;
        }

        @Override
        public int getAssignmentType() {
            return assignmentType;
        }

        @Override
        public boolean performRealUserSync() {
            return performRealUserSync;
        }

        @Override
        public boolean hasMatching() {
            return hasMatching;
        }

        /**
         * Not part of Contact, so a caller holding the interface must cast to ContactAPI5 to reach
         * it.
         */
        public long getContactID() {
            return contactID;
        }
	}
}
