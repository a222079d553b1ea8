/*
 * Robolectric tests that fix the rules the matching code keeps: when friends and contacts are
 * equal and how they hash, how friends sort, what survives a Parcel, how friend ids are joined,
 * where lists are dumped and which names share a sound-alike code. The helper code() feeds a
 * single given name through calculateSoundex and reads back its first-name code. The helper
 * match() pairs a friend with a bare contact and stores the pair. The store test shares its stores
 * with MatchingJobsTest, so it resets them before and after use.
 */
package com.mivilor.client.facetones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Parcel;

import com.mivilor.client.facetones.matcher.Contact;
import com.mivilor.client.facetones.matcher.ContactMatcher;
import com.mivilor.client.facetones.model.FacebookContactData;
import com.mivilor.client.facetones.util.Utils;
import com.mivilor.host.ContactsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

/**
 * The rules the matching jobs rest on: how friends and contacts compare, sort and travel, the
 * sound-alike codes, and what a new or a lost match does to the stores.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingRulesTest {

	@Test
	public void friendsAreEqualBySocialNetworkIdContactsByLookupKey() {
		SocialNetworkData friend = FacebookContactData.createSocialNetworkData("1", "Ann", "Lee", "");
		// The clone gets a lookup key as its id yet stays equal to the friend, so friend equality
		// does not rest on that id.
		SocialNetworkData matched = (SocialNetworkData) friend.clone();
		matched.setId("lk-1");
		assertEquals(friend, matched);

		SocialNetworkData contact = SocialNetworkData.createContactData("lk-1", "Ann Lee");
		// Two contacts built in different ways with one lookup key must be equal and hash alike.
		SocialNetworkData sameContact = new SocialNetworkData(new Contact("Ann", "Lee", "", "lk-1", false, ""));
		assertEquals(contact, sameContact);
		assertEquals(contact.hashCode(), sameContact.hashCode());
		assertNotEquals(contact, SocialNetworkData.createContactData("lk-2", "Ann Lee"));
		// A friend carrying the same lookup key is still not equal to the contact.
		assertNotEquals(contact, matched);

		// a contact key stays found while the screens set its friend on it
		Hashtable<SocialNetworkData, String> keys = new Hashtable<SocialNetworkData, String>();
		// The key goes in before its social network id and picture are set, so hashCode must not
		// change with those fields, or the entry would sit in a bucket the later get never
		// searches.
		keys.put(contact, "suggestions");
		contact.setSocialNetworkId("1");
		contact.setProfilePicName("Profile_1.jpg");
		assertEquals("suggestions", keys.get(contact));
	}

	@Test
	public void friendsSortByNameWithShowAllLast() {
		// This entry has no social network id and is marked only by its picture id.
		SocialNetworkData showAll = new SocialNetworkData();
		showAll.setFirstName("Show all");
		showAll.setPictureId(R.drawable.show_all_icon);
		SocialNetworkData zoe = FacebookContactData.createSocialNetworkData("3", "zoe", "Young", "");
		SocialNetworkData bob = FacebookContactData.createSocialNetworkData("2", "Bob", "Zane", "");
		SocialNetworkData tom = FacebookContactData.createSocialNetworkData("1", "Tom", "Adams", "");
		ArrayList<SocialNetworkData> friends = new ArrayList<SocialNetworkData>(Arrays.asList(zoe, showAll, tom, bob));
		Collections.sort(friends);
		// By first name "Show all" would fall between Bob and Tom, yet it comes last. The order
		// Bob, Tom, zoe follows first names, since by last name it would be Tom, zoe, Bob.
		assertEquals(Arrays.asList(bob, tom, zoe, showAll), friends);
	}

	@Test
	public void friendSurvivesParcelling() {
		FacebookContactData friend = new FacebookContactData("lk-9", "9", "Ida", "Kay", "Jo");
		friend.setProfilePicName("Profile_9.jpg");
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(friend, 0);
		// Rewinds the parcel so the read starts at the written object and not at its end.
		parcel.setDataPosition(0);
		// A FacebookContactData is written and read back through SocialNetworkData's class loader,
		// and it keeps its id and picture name.
		SocialNetworkData read = parcel.readParcelable(SocialNetworkData.class.getClassLoader());
		parcel.recycle();
		assertEquals("9", read.getSocialNetworkId());
		assertEquals("Profile_9.jpg", read.getProfilePicName());
	}

	@Test
	public void friendsWithoutAlbumJoinWithOneDelimiterBetween() {
		FacebookContactData withAlbum = FacebookContactData.createSocialNetworkData("3", "Cy", "Doe", "");
		withAlbum.setProfileAlbumId("3_a1");
		ArrayList<FacebookContactData> friends = new ArrayList<FacebookContactData>(Arrays.asList(
				FacebookContactData.createSocialNetworkData("1", "Ann", "Lee", ""),
				FacebookContactData.createSocialNetworkData("2", "Bo", "Kay", ""), withAlbum));
		// The friend with an album id is left out, and the two others are joined with no delimiter
		// before, after or doubled.
		assertEquals("1,2", FacebookContactData.getStringsWithDelim(friends, FacebookContactData.INDEX_FACEBOOK_ID, ","));
	}

	@Test
	public void listsAreDumpedIntoTheAppsOwnFiles() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The Contact arguments are given, last and middle name, and the row is written as given,
		// middle, last: "Ann,Jo,Lee".
		Utils.saveListsToSDCard(context, new ArrayList<Contact>(Arrays.asList(new Contact("Ann", "Lee", "Jo", "lk-1", false, ""))), null);
		assertEquals(Arrays.asList("Ann,Jo,Lee"),
				Files.readAllLines(new File(context.getFilesDir(), "facetonesDump/contacts.csv").toPath()));
	}

	@Test
	public void soundAlikeNamesGetEqualCodes() {
		assertEquals(code("Robert"), code("Rupert"));
		assertEquals(code("Smith"), code("Smyth"));
		assertEquals(code("Zoë"), code("Zoe"));
		// letters coded alike around h or w count once, the first letter's code is not repeated
		assertEquals(code("Ashcraft"), code("Ascraft"));
		assertEquals(code("Pfister"), code("Pister"));
		// a vowel between letters coded alike keeps both
		assertNotEquals(code("Tymczak"), code("Tymczk"));
		assertNotEquals(code("Smith"), code("Smart"));
		// An empty name gives code 0.
		assertEquals(0, code(""));

		// the words of a contact's name go to first, middle and last name
		Contact contact = new Contact("Anna Maria ", "Souza", "de", "lk", false, "");
		// For the codes below to match, "Anna Maria " must split into Anna and Maria, and Maria
		// must take the middle code rather than "de".
		ContactMatcher.calculateSoundex(contact);
		SocialNetworkData friend = FacebookContactData.createSocialNetworkData("5", "Anna", "Souza", "Maria");
		ContactMatcher.calculateSoundex(friend);
		assertEquals(friend.soudnexName, contact.soudnexName);
		assertEquals(friend.soudnexMiddleName, contact.soudnexMiddleName);
		assertEquals(friend.soudnexLastName, contact.soudnexLastName);
		// Keeps first and last name from being coded from the same word.
		assertNotEquals(contact.soudnexName, contact.soudnexLastName);
	}

	@Test
	public void newMatchReplacesOldAndGoneFriendsLoseTheirs() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MatchingJobsTest.resetStores();
		ContactsStore.install();
		// Contact id 1 gets the lookup key lk-1.
		ContactsStore.addContact("lk-1", 1, "Ann Lee", "5550001");
		SocialNetworkData first = FacebookContactData.createSocialNetworkData("11", "Ann", "Lee", "");
		SocialNetworkData second = FacebookContactData.createSocialNetworkData("12", "Anne", "Lee", "");
		match(context, first, "lk-1", "1");
		// A second match on the same lookup key replaces the first: the bind data is friend 12,
		// friend 11 has no match left and only one matched contact is counted.
		match(context, second, "lk-1", "2");
		assertEquals("12", FacebookContactHandler.getBindData(context, "lk-1").getSocialNetworkId());
		assertFalse(FacebookContactHandler.hasMatching(context, first));
		assertEquals(1, FacebookContactHandler.getMatchingContactsCount(context));

		FacebookContactHandler.removeFacebookFriendMatching(context, new ArrayList<SocialNetworkData>(Arrays.asList(second)));
		// Once friend 12's match is removed, contact 1 has no match of type 1 or 2 and goes back
		// to unassigned.
		assertFalse(FacebookContactHandler.hasMatching(context, 1, "1, 2"));
		assertEquals(AssignmentsDbAdapter.ASSIGNMENT_TYPE_UNASSIGNED,
				FacebookContactHandler.getAssignmentType(context, context.getContentResolver(), 1));
		MatchingJobsTest.resetStores();
	}

	private static void match(Context context, SocialNetworkData friend, String lookupKey, String matchType) {
		// mergeTwo joins the friend with a contact that holds only the lookup key, giving the pair
		// that insertFacebookMatchingData stores under the match type.
		SocialNetworkData match = SocialNetworkData.mergeTwo(friend, SocialNetworkData.createContactData(lookupKey, ""));
		FacebookContactHandler.insertFacebookMatchingData(context,
				new ArrayList<SocialNetworkData>(Arrays.asList(match)), null, false, matchType);
	}

	private static int code(String name) {
		// Empty last and middle names leave only the given name to code.
		SocialNetworkData friend = FacebookContactData.createSocialNetworkData("0", name, "", "");
		ContactMatcher.calculateSoundex(friend);
		return friend.soudnexName;
	}
}
