/*
 * Lets the user pick one social-network friend to match with a single phone contact, whose display
 * name and phone number arrive as intent extras. Initialisation finds the contact's lookup key
 * from the phone number and wires the views inherited from SuggestionActivity. It then fills the
 * gallery adapter with the stored suggestions for that key plus a "show all" entry, or, when none
 * are stored, with the full friend list and a visible search field. Typing in the search field
 * filters the adapter, and the done button starts a background save of any chosen friend and then
 * finishes. The matchFriend, suggestFriends, facebookList and showAll fields are shared with the
 * base class.
 */
package com.mivilor.client.facetones;

import android.app.Application;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilor.client.R;
import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.util.Utils;
import com.mivilor.shared.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;

public class FriendPickerActivity extends SuggestionActivity {

	/**
	 * Intent extra names read in initialisation: the phone number resolves the contact lookup key,
	 * and the display name fills the titles and the contact side of a match.
	 */
	private static final String KEY_DISPLAY_NAME = "DisplayName";
	private static final String KEY_PHONE_NUMBER = "PhoneNumber";

	protected ImageButton unmatchMatchButton;
	private Typeface font;

	/**
	 * Contact lookup key resolved from the phone-number extra; it selects the stored suggestions
	 * and is paired with displayName whenever contact data is built.
	 */
	private String lookupKey;
	private TextView contactTitle;
	private String displayName;

	@SuppressWarnings("deprecation")
	@Override
	protected void initialisation(Bundle savedInstanceState) {

		if (isSmallScreen()) {
			// switch to portrait orientation only for small screen
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// The font is read only when the application implements ApplicationInterface; otherwise
		// font stays null and the title keeps its default typeface.
		Application app = getApplication();
		if (app instanceof ApplicationInterface) {
			ApplicationInterface fbApp = (ApplicationInterface) getApplication();
			font = fbApp.getFont(true);
		}

		lookupKey = FacebookContactHandler.geLookupKeyByPhoneLookup(getContentResolver(), getIntent().getStringExtra(KEY_PHONE_NUMBER));
 
		displayName = getIntent().getStringExtra(KEY_DISPLAY_NAME);

		bottomListView = (Gallery) findViewById(R.id.collection);
		friendIcon = (ImageView) findViewById(R.id.suggest_icon);
		suggestCount = (TextView) findViewById(R.id.suggest_count);
		contactTitle = (TextView) findViewById(R.id.contact_name);
		bottomListView.setEmptyView(findViewById(R.id.empty_view));
		if (font != null)
			contactTitle.setTypeface(font);

		prevButton = (ImageButton) findViewById(R.id.prevmatch_button);
		// The previous button's visibility picks the layout variant: when it is gone the title
		// gets the formatted "suggest" string, otherwise the plain name goes into both
		// contact_name and contact_name2.
		if (prevButton.getVisibility() == View.GONE) {
			contactTitle.setText(getString(R.string.suggest, displayName));
		} else {
			contactTitle.setText(displayName);
			TextView name2 = (TextView) findViewById(R.id.contact_name2);
			name2.setText(displayName);
		}
		((TextView) findViewById(R.id.facebook_list_title)).setText(getString(R.string.who_is,String.valueOf(displayName)));
		findViewById(R.id.facebook_list).setVisibility(View.VISIBLE);
		findViewById(R.id.loading_list).setVisibility(View.GONE);
		findViewById(R.id.facebook_list_title).setVisibility(View.GONE);
		findViewById(R.id.list_devider).setVisibility(View.VISIBLE);

		searchText = (EditText) findViewById(R.id.search_txt);
		// This replaces the whole input type with only the no-suggestions flag.
		searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done hides the keyboard; both branches return false, so the default editor
				// handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Utils.hideKeyboard(FriendPickerActivity.this);
					return false;
				}
				return false;
			}
		});
		searchText.addTextChangedListener(filterTextWatcher);
		// Any focus change, gained or lost, clears the search text, which through
		// filterTextWatcher also filters the adapter by the empty text.
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				searchText.setText("");
			}
		});

		// Delegates to SocialNetworkData's own ordering; the sort applies to whatever adapter
		// facebookList holds at this point, before it is rebuilt further down.
		Comparator<SocialNetworkData> comperator = new Comparator<SocialNetworkData>() {
			@Override
			public int compare(SocialNetworkData left, SocialNetworkData right) {
				return left.compareTo(right);
			}
		};
		facebookList.sort(comperator);
		bottomListView.setAdapter(facebookList);
		bottomListView.setOnItemClickListener(new FacebookFirendListListener());
		doneMatchButton = (ImageButton) findViewById(R.id.donematchpicker_button);
		doneMatchButton.setVisibility(View.VISIBLE);
		// Runs stopContactsSuggestions, then saveMatching, which starts the background save only
		// when a friend is selected, then finishes without waiting for that save.
		doneMatchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopContactsSuggestions();
				saveMatching();
				FriendPickerActivity.this.finish();
				Utils.hideKeyboard(activityInstance);
			}
		});
		unmutchButtonInit();
		initializationShowAllData();
		// Stored suggestions for this contact take priority; the show-all entry is created once,
		// reused on later calls, and appended last so it appears at the end of the gallery.
		suggestFriends = FacebookHandler.getSuggestionsFromDb(this, lookupKey);
		if (suggestFriends.size() > 0) {
			if (showAllData == null) {
				showAllData = new SocialNetworkData();
				showAllData.setFirstName(getString(R.string.show_all));
				showAllData.setPictureId(R.drawable.show_all_icon);
			}
			suggestFriends.add(showAllData);
			Log.log("DEBUG", "*** FriendPiclerActivity.initialisation have suggestions in db count=" + suggestFriends.size());
		} else {
			// With no stored suggestions the full friend list is shown; an empty or null list
			// triggers one reload of persisted data, and a still-null list ends initialisation
			// before the adapter below is built.
			showSearchTextField();
			suggestFriends = FacebookHandler.getFriends();
			if (suggestFriends == null || suggestFriends.size() == 0) {
				Log.log("DEBUG", "*** FriendPiclerActivity.initialisation don't have friends loaded, loading...");	
				FacebookHandler.getPersistentData();
				suggestFriends = FacebookHandler.getFriends();
				if (suggestFriends == null) {
					Log.log("DEBUG", "*** FriendPiclerActivity.initialisation ...loaded, friends list is null. Stoping initialization.");
					return;
				}
				Log.log("DEBUG", "*** FriendPiclerActivity.initialisation ...loaded " + suggestFriends.size()+ " friends");
			}
		}
		nextSuggestionsInitialization();
		// The adapter wraps suggestFriends itself, so later clears and additions to that list, as
		// in suggestionsInitialization, show after notifyDataSetChanged.
		facebookList = new FacebookFriendsArrayAdapter(activityInstance, 0, suggestFriends);
		facebookList.notifyDataSetChanged();
		bottomListView.setVisibility(View.VISIBLE);
		bottomListView.setAdapter(facebookList);
	}

	@Override
	protected void continueInitialization() {
		android.util.Log.i("SuggestionActivity", "#### nextSuggestionsInitialization ");
		if (suggestions != null && currContact < suggestionsKeys.length) {
			nextContact = suggestionsKeys[currContact];
			if (prevButton.getVisibility() == View.GONE) {
				contactTitle.setText(getString(R.string.suggest, displayName));
			} else {
				contactTitle.setText(displayName);
				TextView name2 = (TextView) findViewById(R.id.contact_name2);
				name2.setText(displayName);
			}
			if (suggestions == null || suggestions.size() <= 1) {
				if (searchDone) {
					enableButton(nextButton, false);
				} else {
					enableButton(nextButton, true);
				}
			} else {
				enableButton(nextButton, true);
			}
			suggestionsInitialization();
			android.util.Log.i("SuggestionActivity", "#### nextSuggestionsInitialization finish");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and Back are consumed here, and Back finishes the activity directly; every other
		// key goes to the base class, whose result is returned.
		boolean stopEvent = true;
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			onKeycodeHome();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		} else {
			stopEvent = super.onKeyDown(keyCode, event);
		}
		return stopEvent;
	}

	@Override
	protected void suggestionsInitialization() {
		if (showAll) {
			if (fbFriends != null && fbFriends.size() == 0) {
				FacebookHandler.getPersistentData();
				fbFriends = FacebookHandler.getFriends();
			}
			suggestFriends.clear();
			if (fbFriends != null) {
				suggestFriends.addAll(fbFriends);
			}
			facebookList.notifyDataSetChanged();
		}
	}

	/**
	 * Takes the shared suggestion table from SuggestionsHelper. When that table is empty, it seeds
	 * one entry that maps this contact to all friends, and a null table is returned unchanged. It
	 * sets searchDone, which continueInitialization uses to disable the next button.
	 */
	protected Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> findNextSuggestionProcess() {
		Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> nextSuggestions = SuggestionsHelper
				.getInstance().getSuggestions();
		if (nextSuggestions != null && nextSuggestions.isEmpty()) {
			SocialNetworkData key = SocialNetworkData.createContactData(lookupKey, displayName);
			nextSuggestions.put(key, fbFriends);
		}

		searchDone = true;
		return nextSuggestions;
	}

	@Override
	protected boolean saveMatching() {
		boolean noNeedToCloseSuggest = false;
		if (matchFriend != null) {
			new PerformMatchTask().execute();
			noNeedToCloseSuggest = true;
		}
		return noNeedToCloseSuggest;
	}

	@Override
	protected void unmutchButtonInit() {
		unmatchButton = (ImageButton) findViewById(R.id.unmatch_button);
		if(unmatchButton!=null){
			unmatchButton.setVisibility(View.VISIBLE);
			unmatchButton.setEnabled(false);
			unmatchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					matchFriend = null;
					setDefaultContactImage();
					enableButton(unmatchButton, false);
				}
			});
		}
	}
	
	/**
	 * Saves one match off the UI thread: it merges the chosen friend with contact data built from
	 * lookupKey and displayName, records the friend's network id as a real friend, and inserts the
	 * pair as a user match; profile pictures load afterwards on the UI thread.
	 */
	private class PerformMatchTask extends AsyncTask<Void, Void, Void> {

		SocialNetworkData snFriendForContact;

		@Override
		protected Void doInBackground(Void... params) {
			android.util.Log.i("SuggestionActivity", "#### saveMatching for " + matchFriend.display_name);
			ArrayList<SocialNetworkData> matchedData = new ArrayList<SocialNetworkData>();
			matchedData.add(SocialNetworkData.mergeTwo(matchFriend, SocialNetworkData.createContactData(lookupKey, displayName)));
			// The clone gives onPostExecute a friend object that does not depend on matchFriend,
			// which the unmatch button can set to null.
			snFriendForContact = (SocialNetworkData) matchFriend.clone();
			android.util.Log.i("Match", ">>>> PerformMatchTask calling insertFacebookMatchingData ");
			RealFriendDb.getInstance(activityInstance).addRealFriend(matchFriend.getSocialNetworkId());
			// Try to update the matching
			FacebookContactHandler.insertFacebookMatchingData(getApplicationContext(), matchedData, null, false, MatchesDbAdapter.MATCH_TYPE_USER);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			loadFriendProfilePictures(snFriendForContact);
		}
		
	}

	/**
	 * Only onTextChanged acts: each edit passes the whole current text to the adapter's filter, so
	 * an emptied field filters by the empty text.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			FriendPickerActivity.this.facebookList.getFilter().filter(s);
		}

	};

	@Override
	protected void stopContactsSuggestions() {
	}
}
