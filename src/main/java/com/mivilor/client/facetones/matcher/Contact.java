package com.mivilor.client.facetones.matcher;

import com.mivilor.client.facetones.SocialNetworkData;

/**
 * A phone contact as the matcher sees it: its lookup key and the parts of its name.
 */
public class Contact {

	// the contact lookup key
	public String id;
	public String name;
	public String surname;
	public String middlename;

	/**
	 * Sound-alike codes of the first, middle and last name, set by ContactMatcher.calculateSoundex.
	 * 0 means no code.
	 */
	public int soudnexName;
	public int soudnexMiddleName;
	public int soudnexLastName;

	/**
	 * First, middle and last name tokens, set by ContactMatcher.tokenizeContact.
	 */
	public String[] nameTokens;

	/**
	 * The last two arguments are always false and "" where contacts are read; the matcher does not
	 * use them.
	 */
	public Contact(String name, String surname, String middleName, String id, boolean flag, String extra) {
		this.name = name;
		this.surname = surname;
		this.middlename = middleName;
		this.id = id;
	}

	/**
	 * The contact behind a matched or suggested entry: same lookup id, same names.
	 */
	public Contact(SocialNetworkData data) {
		this(data.getFirstName(), data.getLastName(), data.getMiddleName(), data.getId(), false, "");
	}

	public String getId() {
		return id;
	}

	/**
	 * "name middlename surname" without empty parts.
	 */
	public String getDisplayName() {
		StringBuilder displayName = new StringBuilder();
		for (String part : new String[] {name, middlename, surname}) {
			if (part != null && part.trim().length() > 0) {
				if (displayName.length() > 0) {
					displayName.append(' ');
				}
				displayName.append(part.trim());
			}
		}
		return displayName.toString();
	}

	/**
	 * Contacts are the same contact when their lookup ids are.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Contact)) {
			return false;
		}
		return id != null && id.equals(((Contact) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
