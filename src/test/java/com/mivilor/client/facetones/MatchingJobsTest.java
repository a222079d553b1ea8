/*
 * Calls the matching code directly with a Robolectric context. FacebookContactHandler stores and
 * removes matches, ContactHandler resolves a caller by number, SuggestionsHelper scans friends for
 * name matches, and PackageReplacedReceiver moves data that older versions kept on contacts.
 * resetStores runs before and after each test, so the database adapters open against that test's
 * own context. The helper store inserts one match with a given match type, and suggestedFriends
 * reads the suggestions kept for a contact.
 */
package com.mivilor.client.facetones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.model.FacebookContactData;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.host.ContactsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * The matching jobs as the app runs them: automatic matching during a sync, a match the user picks,
 * unmatching, suggestions, and the data older versions kept.
 */
@RunWith(RobolectricTestRunner.class)
public class MatchingJobsTest {

	/**
	 * The application of the current run, read after resetStores.
	 */
	private Context context;

	@Before
	public void setUp() throws Exception {
		resetStores();
		context = RuntimeEnvironment.getApplication();
		ContactsStore.install();
	}

	@After
	public void tearDown() throws Exception {
		resetStores();
	}

	/**
	 * The stores keep the first context they get, each run has its own; the rest of the app's
	 * statics as FacebookRun clears them.
	 */
	static void resetStores() throws Exception {
		// Only adapters that were opened have an instance; null ones are skipped.
		for (AbstractDbAdapter store : new AbstractDbAdapter[] {MatchesDbAdapter.instance, AssignmentsDbAdapter.instance,
				SuggestionsDbAdapter.instance, RealFriendDb.instance, SyncedFriendDb.instance}) {
			if (store != null) {
				store.close();
			}
		}
		// The other statics are cleared only after the adapters are closed.
		FacebookRun.newProcess();
	}

	@Test
	public void pickedMatchIsListedAndPlaysOnCalls() {
		ContactsStore.addContact("lk-bob", 7, "Robert M", "+1 555 0107");
		FacebookContactData friend = FacebookContactData.createSocialNetworkData("100002", "Bob", "Miller", "");
		friend.setProfilePicName("Profile_b.jpg");
		// The friend's video cache folder is named by the friend id; the caller's animation later
		// reports that id as its name.
		new File(SocialNetworkProvider.getCollectionCasheVideoDir() + "100002").mkdirs();

		// as the friend picker stores a pick
		ArrayList<SocialNetworkData> matched = new ArrayList<SocialNetworkData>();
		// mergeTwo joins the friend with the contact's lookup key and name, as one picked match
		// stored with type "2".
		matched.add(SocialNetworkData.mergeTwo(friend, SocialNetworkData.createContactData("lk-bob", "Robert M")));
		FacebookContactHandler.insertFacebookMatchingData(context, matched, null, false, "2");

		SocialNetworkData listed = FacebookContactHandler.getBindData(context, "lk-bob");
		assertEquals("100002", listed.getSocialNetworkId());
		assertEquals("Profile_b.jpg", listed.getProfilePicName());
		assertNull(FacebookContactHandler.getBindData(context, "lk-none"));
		// the friend's folder holds no info file yet
		assertNull(SocialNetworkProvider.getInstance(FacebookHandler.class, context).getFriendData("100002"));

		// The digits 5550107 find the contact stored as "+1 555 0107", with no country code or
		// spaces.
		ContactHandler.Contact caller = new ContactHandler().getContact(context, "5550107");
		assertTrue(caller.hasMatching());
		assertEquals(AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION, caller.getAssignmentType());
		assertEquals("100002", caller.getFacebookAnimation().getName());
	}

	@Test
	public void unmatchingKeepsFriendWhileAnotherContactHasIt() {
		ContactsStore.addContact("lk-a", 8, "Carol D", "5550108");
		ContactsStore.addContact("lk-b", 9, "Caroline Davis", "5550109");
		FacebookContactData friend = FacebookContactData.createSocialNetworkData("100003", "Carol", "Davis", "");
		// Both contacts hold the same friend, with different match types.
		store(friend, "lk-a", "2");
		store(friend, "lk-b", "1");

		// as the contacts list hands the contact to the unmatch action
		assertTrue(FacebookContactHandler.removeFacebookMatching(context, FacebookContactHandler.getBindData(context, "lk-a")));
		// The types are passed as a comma-separated list, covering both stored types.
		assertFalse(FacebookContactHandler.hasMatching(context, 8, "1, 2"));
		assertEquals(AssignmentsDbAdapter.ASSIGNMENT_TYPE_UNASSIGNED,
				FacebookContactHandler.getAssignmentType(context, context.getContentResolver(), 8));
		assertEquals(AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION,
				FacebookContactHandler.getAssignmentType(context, context.getContentResolver(), 9));

		// Removing the last contact with the friend returns false, and the friend is no longer
		// matched anywhere.
		assertFalse(FacebookContactHandler.removeFacebookMatching(context, FacebookContactHandler.getBindData(context, "lk-b")));
		assertFalse(FacebookContactHandler.hasMatching(context, friend));
		assertNull(FacebookContactHandler.getFacebookPictureData(context, 9));
	}

	@Test
	public void scanStoresSuggestionsAndAutomatchesLeavingMatchedContactsOut() {
		ContactsStore.addContact("lk-jon", 10, "Jon Smyth", "5550110");
		ContactsStore.addContact("lk-mary", 11, "Mary Brown", "5550111");
		ContactsStore.addContact("lk-maryj", 12, "Mary Jonas", "5550112");
		ContactsStore.addContact("lk-ann", 13, "Ann Lee", "5550113");
		// This contact is matched before the contact list is loaded.
		store(FacebookContactData.createSocialNetworkData("200003", "Peter", "Pan", ""), "lk-maryj", "2");
		// as a sync loads the contacts when it starts, then stores the friends matched by name
		SuggestionsHelper.getInstance().loadContactList(context);
		// This match is stored only after the list was loaded.
		store(FacebookContactData.createSocialNetworkData("200004", "Ann", "Lee", ""), "lk-ann", "1");
		ArrayList<SocialNetworkData> friends = new ArrayList<SocialNetworkData>();
		friends.add(FacebookContactData.createSocialNetworkData("200001", "John", "Smith", ""));
		friends.add(FacebookContactData.createSocialNetworkData("200002", "Mary", "Jones", ""));
		friends.add(FacebookContactData.createSocialNetworkData("200003", "Peter", "Pan", ""));

		final boolean[] finished = {false};
		// A dynamic proxy implements the listener; it records the first argument of onMatchingData
		// and returns null for every call.
		SuggestionsHelper.getInstance().scanSuggestions(context, friends, (SocialNetworkListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {SocialNetworkListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("onMatchingData")) {
						finished[0] = (Boolean) args[0];
					}
					return null;
				}));

		// "Jon Smyth" is matched automatically to "John Smith" and stored with type "1".
		assertTrue(FacebookContactHandler.hasMatching(context, 10, "1"));
		assertEquals("200001", FacebookContactHandler.getFacebookPictureData(context, 10));
		// "Mary Jones" is only suggested for the unmatched "Mary Brown".
		assertEquals("[200002]", suggestedFriends("lk-mary").toString());
		// The already matched contact gets no suggestions and keeps its earlier match.
		assertEquals("[]", suggestedFriends("lk-maryj").toString());
		assertEquals("200003", FacebookContactHandler.getFacebookPictureData(context, 12));
		assertTrue(finished[0]);
	}

	@Test
	public void oldVersionsDataIsReadThenMigratedOnUpgradeThenCleaned() {
		ContactsStore.addContact("lk-old", 13, "Emma Moore", "5550113");
		ContactsStore.addData(13, FacebookHandler.CONTENT_ITEM_TYPE, "100005", "2", "Profile_e.jpg");
		// The new database does not exist yet, so the old data is all there is.
		assertFalse(context.getDatabasePath("facetones.db").exists());

		// calls read the old data while facetones.db is missing
		ContactHandler.Contact caller = new ContactHandler().getContact(context, "5550113");
		assertTrue(caller.hasMatching());
		assertEquals(AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION, caller.getAssignmentType());

		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + context.getPackageName()));
		// EXTRA_REPLACING marks the broadcast as an upgrade, delivered straight to the receiver.
		replaced.putExtra(Intent.EXTRA_REPLACING, true);
		new PackageReplacedReceiver().onReceive(context, replaced);

		// After the receiver runs, the migration is marked both started and finished, and the
		// match is read from the new store.
		assertTrue(Settings.getMigrateStarted(context) && Settings.getMigrateFinished(context));
		SocialNetworkData listed = FacebookContactHandler.getBindData(context, "lk-old");
		assertEquals("100005", listed.getSocialNetworkId());
		assertEquals("Profile_e.jpg", listed.getProfilePicName());
		assertEquals(AssignmentsDbAdapter.ASSIGNMENT_TYPE_ANIMATION,
				FacebookContactHandler.getAssignmentType(context, context.getContentResolver(), 13));

		// With false the old type-2 row stays; with true no old row of either type remains.
		FacebookContactHandler.cleanOldFacebookMatching(context, false);
		assertTrue(FacebookContactHandler.hasMatchingOld(context, 13, "2"));
		FacebookContactHandler.cleanOldFacebookMatching(context, true);
		assertFalse(FacebookContactHandler.hasMatchingOld(context, 13, "1, 2"));
	}

	private void store(SocialNetworkData friend, String lookupKey, String matchType) {
		// Clones the friend so setId, which sets the lookup key, leaves the caller's object
		// unchanged when one friend is stored for several contacts.
		SocialNetworkData match = (SocialNetworkData) friend.clone();
		match.setId(lookupKey);
		ArrayList<SocialNetworkData> matched = new ArrayList<SocialNetworkData>();
		matched.add(match);
		FacebookContactHandler.insertFacebookMatchingData(context, matched, null, false, matchType);
	}

	private ArrayList<String> suggestedFriends(String lookupKey) {
		ArrayList<String> friends = new ArrayList<String>();
		// Collects the friend ids suggested for the lookup key and closes the cursor; with no rows
		// the list prints as "[]".
		Cursor c = SuggestionsDbAdapter.getInstance(context).fetchAllContactSuggestionsByLookupId(lookupKey);
		while (c.moveToNext()) {
			friends.add(c.getString(c.getColumnIndex(SuggestionsDbAdapter.KEY_FACEBOOK_ID)));
		}
		c.close();
		return friends;
	}
}
