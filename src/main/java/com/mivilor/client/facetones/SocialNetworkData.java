package com.mivilor.client.facetones;

import android.os.Parcel;
import android.os.Parcelable;

import com.mivilor.client.facetones.matcher.Contact;

/**
 * A social network friend, a phone contact, or the two linked by a match.
 * The id is the contact's lookup key (Contacts.LOOKUP_KEY); the social network id names the friend
 * and the friend's folder in the cache directory.
 */
public class SocialNetworkData implements Comparable<SocialNetworkData>, Parcelable {

	// the contact lookup key
	protected String db_id;
	// the social network (Facebook) id
	protected String sn_id;
	// the contact's name as shown; when null the friend's names are joined
	protected String display_name;

	private String firstName;
	private String lastName;
	private String middleName;
	private String profilePicName;
	// a drawable shown instead of a friend picture; only the "show all" entry has one
	private int pictureId;

	/**
	 * Sound-alike codes of the first, middle and last name, set by ContactMatcher.calculateSoundex.
	 * 0 means no code.
	 */
	public int soudnexName;
	public int soudnexMiddleName;
	public int soudnexLastName;

	/**
	 * First, middle and last name tokens, set by ContactMatcher.tokenizeFriend.
	 */
	public String[] nameTokens;

	public SocialNetworkData() {
	}

	protected SocialNetworkData(SocialNetworkData obj) {
		db_id = obj.db_id;
		sn_id = obj.sn_id;
		display_name = obj.display_name;
		firstName = obj.firstName;
		lastName = obj.lastName;
		middleName = obj.middleName;
		profilePicName = obj.profilePicName;
		pictureId = obj.pictureId;
		soudnexName = obj.soudnexName;
		soudnexMiddleName = obj.soudnexMiddleName;
		soudnexLastName = obj.soudnexLastName;
		nameTokens = obj.nameTokens;
	}

	/**
	 * A friend. The lookup id stays null until the friend is matched to a contact.
	 */
	public SocialNetworkData(String socialNetworkId, String firstName, String lastName, String middleName) {
		this.sn_id = socialNetworkId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.middleName = middleName;
	}

	/**
	 * A phone contact.
	 */
	protected SocialNetworkData(String id, String displayName) {
		this.db_id = id;
		this.display_name = displayName;
	}

	/**
	 * A phone contact read for matching.
	 */
	public SocialNetworkData(Contact contact) {
		this(contact.id, contact.getDisplayName());
		firstName = contact.name;
		lastName = contact.surname;
		middleName = contact.middlename;
	}

	public static SocialNetworkData createContactData(String lookupKey, String displayName) {
		return new SocialNetworkData(lookupKey, displayName);
	}

	/**
	 * The friend's social network id, names and picture under the contact's id and name.
	 */
	public static SocialNetworkData mergeTwo(SocialNetworkData friend, SocialNetworkData contact) {
		SocialNetworkData merged = (SocialNetworkData) friend.clone();
		merged.db_id = contact.db_id;
		merged.display_name = contact.display_name;
		return merged;
	}

	public String getId() {
		return db_id;
	}

	public void setId(String id) {
		db_id = id;
	}

	public String getSocialNetworkId() {
		return sn_id;
	}

	public void setSocialNetworkId(String socialNetworkId) {
		sn_id = socialNetworkId;
	}

	public String getProfilePicName() {
		return profilePicName;
	}

	public void setProfilePicName(String profilePicName) {
		this.profilePicName = profilePicName;
	}

	/**
	 * Never null; a missing first name is "".
	 */
	public String getFirstName() {
		return firstName == null ? "" : firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setPictureId(int drawableResId) {
		pictureId = drawableResId;
	}

	/**
	 * The contact's name when set, else "first middle last" without empty parts.
	 */
	public String getDisplayName() {
		if (display_name != null) {
			return display_name;
		}
		StringBuilder name = new StringBuilder();
		for (String part : new String[] {firstName, middleName, lastName}) {
			if (part != null && part.trim().length() > 0) {
				if (name.length() > 0) {
					name.append(' ');
				}
				name.append(part.trim());
			}
		}
		return name.toString();
	}

	// unrelate contact and social network profile
	public void removeMatching() {
		sn_id = null;
		profilePicName = null;
	}

	@Override
	public Object clone() {
		return new SocialNetworkData(this);
	}

	/**
	 * Friends (with a social network id) are equal when their social network ids are, whatever
	 * contact they carry; contacts (without one) when their lookup ids are.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SocialNetworkData)) {
			return false;
		}
		SocialNetworkData other = (SocialNetworkData) o;
		if (sn_id != null || other.sn_id != null) {
			return sn_id != null && sn_id.equals(other.sn_id);
		}
		return db_id != null && db_id.equals(other.db_id);
	}

	/**
	 * One value for all, so that it agrees with equals: records with the same social network id
	 * are equal whatever their lookup ids, and contacts keyed in a Hashtable get their social
	 * network id set while they are keys (SuggestionActivity), so neither id can give the hash.
	 */
	@Override
	public int hashCode() {
		return 0;
	}

	/**
	 * By name, ignoring case; the "show all" entry (the one with a picture id) comes last.
	 */
	public int compareTo(SocialNetworkData another) {
		boolean last = pictureId != 0;
		boolean anotherLast = another.pictureId != 0;
		if (last != anotherLast) {
			return last ? 1 : -1;
		}
		int result = getDisplayName().compareToIgnoreCase(another.getDisplayName());
		if (result == 0) {
			String id = sn_id == null ? "" : sn_id;
			result = id.compareTo(another.sn_id == null ? "" : another.sn_id);
		}
		return result;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(db_id);
		dest.writeString(sn_id);
		dest.writeString(display_name);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(middleName);
		dest.writeString(profilePicName);
		dest.writeInt(pictureId);
	}

	public static final Parcelable.Creator<SocialNetworkData> CREATOR = new Parcelable.Creator<SocialNetworkData>() {
		public SocialNetworkData createFromParcel(Parcel in) {
			SocialNetworkData data = new SocialNetworkData();
			data.db_id = in.readString();
			data.sn_id = in.readString();
			data.display_name = in.readString();
			data.firstName = in.readString();
			data.lastName = in.readString();
			data.middleName = in.readString();
			data.profilePicName = in.readString();
			data.pictureId = in.readInt();
			return data;
		}

		public SocialNetworkData[] newArray(int size) {
			return new SocialNetworkData[size];
		}
	};
}
