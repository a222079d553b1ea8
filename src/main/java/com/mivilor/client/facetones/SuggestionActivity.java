/*
 * Walks the user through each contact that has suggested friends, showing that contact's picture
 * and a gallery of candidate friends, so the user can pick one as the contact's match. On create,
 * OnStartupProgressTask loads the friend list and the suggestions table off the UI thread under a
 * progress dialog, then initialisation wires the views, buttons and adapter. The fields
 * currContact, suggestionsKeys, nextContact and matchFriend are shared by all handlers.
 * currContact indexes suggestionsKeys to pick nextContact, and a gallery click stores matchFriend.
 * The next, previous and done buttons persist the match through saveMatching before moving or
 * finishing. As an Observer, update() releases a waiting ProgressTask and advances to the
 * following contact.
 */
package com.mivilor.client.facetones;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilor.client.R;
import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.util.AlertDialogBuilder;
import com.mivilor.client.facetones.util.Utils;
import com.mivilor.shared.FacetonesAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * Activity that suggests Facebook friends to be matched with the user's
 * contacts.
 */
public class SuggestionActivity extends Activity implements Observer {
	/**
	 * Bundle keys under which onSaveInstanceState stores showAll, searchInProcess and searchDone;
	 * onCreate reads them back.
	 */
	protected static final String KEY_SHOW_ALL = "ShowAll";
	protected static final String KEY_SEARCH_IN_PROGRESS = "InProgress";
	protected static final String KEY_SEARCH_DONE = "SearchDone";
	protected static final String TAG = "SuggestionActivity";

	/**
	 * Set to this in onCreate and used as the Context inside anonymous listeners and the startup
	 * task.
	 */
	protected SuggestionActivity activityInstance;
	protected Handler handler;

	/**
	 * Monitor that ProgressTask waits on in the background and update() notifies.
	 */
	protected final Object waitLock = new Object();
	/** Indicate if showing all friends not only the suggestions */
	protected boolean showAll = false;
	/**
	 * Restored from the bundle but then forced to false in onCreate; update() also clears it.
	 */
	protected boolean searchInProcess = false;
	/**
	 * Set when fewer than 10 contacts have suggestions.
	 */
	protected boolean searchDone = false;
	/**
	 * Number of contacts in the suggestions table, used as the denominator of the "n/total"
	 * counter.
	 */
	protected int totalContacts = 0;
	/**
	 * Index into suggestionsKeys of the contact on screen; the next button increments it and the
	 * previous button decrements it.
	 */
	protected int currContact = 0;
	/**
	 * Set when the home key sends the task to the background and cleared again in onResume.
	 */
	protected boolean sentToBg = false;

	/** List that contains all suggestions data */
	protected ArrayAdapter<SocialNetworkData> facebookList;
	/**
	 * Maps each contact to its list of suggested friends; saveMatching and
	 * nextSuggestionsInitialization lock on this object.
	 */
	protected Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggestions;
	/**
	 * Snapshot of the suggestions keys taken once at load; its order fixes the order in which
	 * contacts are shown.
	 */
	protected SocialNetworkData[] suggestionsKeys;
	/**
	 * Backing list of facebookList; it is cleared and refilled rather than replaced, so the
	 * adapter sees every change.
	 */
	protected ArrayList<SocialNetworkData> suggestFriends;
	/**
	 * Full friend list, shown instead of the contact's suggestions in show-all mode.
	 */
	protected ArrayList<SocialNetworkData> fbFriends;
	/** Placeholder item that switches the list to show all friends */
	protected SocialNetworkData showAllData;
	/**
	 * Contact currently shown, always taken from suggestionsKeys[currContact] in
	 * continueInitialization or update().
	 */
	protected SocialNetworkData nextContact;
	/**
	 * Friend picked in the gallery for the current contact; null until a pick, and saveMatching
	 * persists nothing while it is null.
	 */
	protected SocialNetworkData matchFriend;
	/**
	 * Created lazily by removeContactMatching or loadFriendProfilePictures on first use.
	 */
	protected SocialNetworkProvider snHandler;
	/**
	 * List view UI to represent collection of social network friends photos.
	 */
	protected Gallery bottomListView = null;
	/**
	 * Image view UI showing the picture of the current contact.
	 */
	protected ImageView friendIcon;
	/** Text view UI that show current contact name send to suggest pic. */
	protected TextView contactTitle, suggestCount;
	/** Search text view UI */
	protected EditText searchText;
	/** UI buttons for navigating and matching contacts */
	protected ImageButton nextButton, prevButton, doneMatchButton, unmatchButton,
			exitMatchButton;

	/** Progress dialog view UI */
	protected Dialog progressDialog;
	/** Dialog identification */
	private static final int DIALOG_PROGRESS = 1;
	/**
	 * Counters reported with the Done analytics event when the user finishes.
	 */
	private int totalSuggestionsShown = 0;
	private int matchesDone = 0;

	/**
	 * Each text change filters the adapter by the typed text; the other two callbacks do nothing.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			SuggestionActivity.this.facebookList.getFilter().filter(s);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "#### onCreate");
		setContentView(R.layout.facebook_friend_picker);

		// Restores the flags saved by onSaveInstanceState after a recreation.
		if (savedInstanceState != null) {
			this.showAll = savedInstanceState.getBoolean(KEY_SHOW_ALL);
			this.searchInProcess = savedInstanceState.getBoolean(KEY_SEARCH_IN_PROGRESS);
			this.searchDone = savedInstanceState.getBoolean(KEY_SEARCH_DONE);
		}

		this.activityInstance = this;
		this.suggestFriends = new ArrayList<SocialNetworkData>();
		handler = new Handler();
		// Reset after the restore. The startup task launched next loads the data in the background
		// and calls initialisation from onPostExecute.
		this.searchInProcess = false;
		(new OnStartupProgressTask()).execute(savedInstanceState);
	}

	/**
	 * Runs on the UI thread once the startup task has filled suggestions, suggestionsKeys,
	 * fbFriends and facebookList, so every view lookup here can use that data.
	 */
	protected void initialisation(final Bundle savedInstanceState) {
		/** Init display */
		if (suggestions != null)
			this.totalContacts = suggestions.keySet().size();
		// For example, a 240x320 display counts as small and is locked to portrait.
		if (isSmallScreen())
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.bottomListView = (Gallery) findViewById(R.id.collection);
		this.bottomListView.setEmptyView(findViewById(R.id.empty_view));
		this.friendIcon = (ImageView) findViewById(R.id.suggest_icon);
		this.contactTitle = (TextView) findViewById(R.id.contact_name);
		this.suggestCount = (TextView) findViewById(R.id.suggest_count);
		findViewById(R.id.facebook_list).setVisibility(View.VISIBLE);
		findViewById(R.id.loading_list).setVisibility(View.GONE);
		findViewById(R.id.list_devider).setVisibility(View.VISIBLE);

		ImageView titleView = (ImageView) findViewById(R.id.facebook_hint);
		titleView.setBackgroundResource(R.drawable.header_suggested_320);

		// The adapter is created in the background task, so it can only be attached here, after
		// loading.
		this.bottomListView.setAdapter(facebookList);
		this.bottomListView.setOnItemClickListener(new FacebookFirendListListener());

		this.nextButtonInit();
		this.prevButton = (ImageButton) findViewById(R.id.prevmatch_button);
		// The layout decides the mode: only layouts where the previous button is not GONE get
		// previous and done handlers.
		if (prevButton.getVisibility() != View.GONE) {
			this.previousButtonInit();
			this.initDoneButton();
		}
		this.unmutchButtonInit();

		/* Show all friends messages default */
		this.initializationShowAllData();
		if (this.suggestions != null && !this.suggestions.isEmpty()) {
			Log.d(TAG, "#### suggestions size " + suggestions.size());

			// With fewer than 10 contacts, for example 4, searchDone becomes true.
			if (suggestions.size() < 10) {
				searchDone = true;
			}
			// Shows the first contact, at index currContact, which is still 0 on a fresh start.
			nextSuggestionsInitialization();
		}
		searchText = (EditText) findViewById(R.id.search_txt);
		searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchText.addTextChangedListener(filterTextWatcher);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves the default editor action handling in place after the
				// keyboard is hidden.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					Utils.hideKeyboard(SuggestionActivity.this);
				}
				return false;
			}
		});
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		// The progress dialog is dismissed and the reference dropped, so a later onCreateDialog
		// builds a fresh one.
		if (this.progressDialog != null) {
			if (this.progressDialog.isShowing()) {
				this.dismissCurrentDialog(DIALOG_PROGRESS);
				this.progressDialog = null;
			}
		}
		super.onPause();
	}

	/**
	 * Initialization next button event hendlers. User click for next button
	 * process the contact and suggestions and start next steps for next
	 * contact.
	 */
	protected void nextButtonInit() {
		// Each click clears the filter, saves any match for the contact being left, advances
		// currContact and redraws for the new contact.
		this.nextButton = (ImageButton) findViewById(R.id.nextmatch_button);
		this.nextButton.setVisibility(View.VISIBLE);
		this.nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				facebookList.getFilter().filter("");
				Utils.hideKeyboard(activityInstance);
				facebookList.notifyDataSetChanged();
				// Calling run() rather than start() executes the runnable on the calling thread,
				// so the save finishes before the new contact is loaded.
				new Thread(new Runnable() {
					public void run() {
						searchText.setText("");
						Utils.hideKeyboard(activityInstance);
						hideSearchTextField();
						// nextContact and matchFriend still refer to the contact being left,
						// because only continueInitialization replaces nextContact, so
						// saveMatching stores the old pair.
						SuggestionActivity.this.currContact++;
						boolean savedContact = SuggestionActivity.this.saveMatching();
						String savedStr = "false";
						if (savedContact)
							savedStr = "true";
						FacetonesAnalytics
								.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions,
										FacetonesAnalytics.Action.Next, savedStr);
					}
				}).run();
				SuggestionActivity.this.matchesDone++;
				// Each new contact starts with its own suggestions rather than the full friend
				// list.
				SuggestionActivity.this.showAll = false;
				SuggestionActivity.this.nextSuggestionsInitialization();
				if (SuggestionActivity.this.bottomListView != null)
					SuggestionActivity.this.bottomListView.setSelection(0);
			}
		});
	}

	/**
	 * Mirrors the next button but moves back one contact, still saving the current match first.
	 */
	protected void previousButtonInit() {
		this.prevButton.setVisibility(View.VISIBLE);
		this.prevButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				facebookList.getFilter().filter("");
				Utils.hideKeyboard(activityInstance);
				facebookList.notifyDataSetChanged();
				new Thread(new Runnable() {
					public void run() {
						searchText.setText("");
						Utils.hideKeyboard(activityInstance);
						hideSearchTextField();
						// As with next, the decrement happens before saveMatching, which still
						// works on the contact being left.
						SuggestionActivity.this.currContact--;
						boolean savedContact = SuggestionActivity.this.saveMatching();
						String savedStr = "false";
						if (savedContact)
							savedStr = "true";
						FacetonesAnalytics
								.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions,
										FacetonesAnalytics.Action.Next, savedStr);
					}
				}).run();
				SuggestionActivity.this.matchesDone++;
				SuggestionActivity.this.showAll = false;
				SuggestionActivity.this.nextSuggestionsInitialization();
				if (SuggestionActivity.this.bottomListView != null)
					SuggestionActivity.this.bottomListView.setSelection(0);
			}
		});
	}

	/**
	 * Shows the done button in place of next when it is hidden. A click finishes only on the last
	 * contact; for example, with 5 keys and currContact at 4, 4+1 >= 5 logs, stops, saves and
	 * finishes. Earlier contacts get the confirmation dialog instead.
	 */
	private void initDoneButton() {
		this.doneMatchButton = (ImageButton) findViewById(R.id.donematchpicker_button);
		if (doneMatchButton.getVisibility() == View.GONE) {
			this.doneMatchButton.setVisibility(View.VISIBLE);
			this.nextButton.setVisibility(View.GONE);
		}
		this.doneMatchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.hideKeyboard(activityInstance);
				if (currContact + 1 >= suggestionsKeys.length) {
					if (SuggestionActivity.this.suggestions != null) {
						FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions,
								FacetonesAnalytics.Action.Done, Integer.toString(SuggestionActivity.this.suggestions.size()),
								Integer.toString(totalSuggestionsShown), Integer.toString(matchesDone));

					}
					stopContactsSuggestions();
					saveMatching();
					finish();
				} else
					saveSuggestionsDialog();
			}
		});
	}

	/**
	 * The unmatch button starts disabled and is enabled once the current contact has a match.
	 */
	protected void unmutchButtonInit() {
		this.unmatchButton = (ImageButton) findViewById(R.id.unmatch_button);
		if (unmatchButton != null) {
			unmatchButton.setVisibility(View.VISIBLE);
			unmatchButton.setEnabled(false);
			unmatchButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					searchText.setText("");
					// Clearing matchFriend first keeps a later saveMatching from storing the
					// removed match again.
					matchFriend = null;
					removeContactMatching(nextContact);
					if (suggestionsKeys != null && suggestionsKeys.length >= currContact) {
						suggestionsKeys[currContact].setProfilePicName("");
						suggestionsKeys[currContact].setSocialNetworkId("");
					}
					// The contact's picture name was just emptied, so this shows the unknown
					// picture.
					SuggestionActivity.this.setDefaultContactImage();					
					
					enableButton(unmatchButton, false);
				}
			});
		}
	}

	/**
	 * Stops the suggestion search run by the helper singleton before leaving the activity.
	 */
	protected void stopContactsSuggestions() {
		SuggestionsHelper.getInstance().stopSuggestions();
	}

	/**
	 * Initialization of default SocialNetworkData data for showAllMode.
	 */
	protected void initializationShowAllData() {
		// The listener recognises this item by reference, so the same instance must be the one
		// added to suggestFriends.
		this.showAllData = new SocialNetworkData();
		this.showAllData.setFirstName(getString(R.string.show_all));
		this.showAllData.setPictureId(R.drawable.show_all_icon);
	}

	/**
	 * Reinitialization of contacts suggestions contacts data on configuration
	 * changes.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Rebuilds the gallery contents for the current contact after the configuration change.
		this.suggestionsInitialization();

		Log.i(TAG, "#### onConfigurationChanged()");

		Configuration config = getResources().getConfiguration();

		if (config.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
		} else if (config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(KEY_SHOW_ALL, showAll);
		outState.putBoolean(KEY_SEARCH_IN_PROGRESS, searchInProcess);
		outState.putBoolean(KEY_SEARCH_DONE, searchDone);
		Log.i(TAG, "#### onSaveInstanceState()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unbindDrawables();
		Log.i(TAG, "#### onDestroy()");
	}

	/**
	 * Detaches the callback of each gallery thumbnail drawable when the activity is destroyed.
	 */
	private void unbindDrawables() {

		this.bottomListView = (Gallery) findViewById(R.id.collection);
		if (this.bottomListView != null) {
			int count = this.bottomListView.getChildCount();

			for (int i = 0; i < count; i++) {

				View clipView = bottomListView.getChildAt(i);
				if (clipView == null) {
					LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					clipView = li.inflate(R.layout.facebook_collection_item, null, false);
				}

				ImageView iv = (ImageView) clipView.findViewById(R.id.thumbnail);
				if (iv != null) {
					if (iv.getDrawable() != null) {
						iv.getDrawable().setCallback(null);
					}
				}
			}
		}
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "#### onResume()");
		super.onResume();
		if (sentToBg) {
			sentToBg = false;
		}
	}

	/**
	 * With a non-empty profile picture name, shows the matched friend's bitmap and enables
	 * unmatch. Otherwise it shows the unknown picture; it does not disable unmatch, which
	 * continueInitialization does beforehand.
	 */
	protected void setDefaultContactImage() {
		if (nextContact != null && nextContact.getProfilePicName() != null
				&& !nextContact.getProfilePicName().equals("")) {
			this.friendIcon.setImageBitmap(FacebookFriendsArrayAdapter.getFacebookBitmap(
					nextContact, 1));
			enableButton(unmatchButton, true);
		} else {
			this.friendIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.picture_unknown));
		}
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "#### onStop()");
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home sends the task back. Back goes through saveSuggestionsDialog, which returns true,
		// so the key is always consumed; other keys get the default handling.
		boolean ret = false;

		if (keyCode == KeyEvent.KEYCODE_HOME) {
			onKeycodeHome();
			ret = true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = saveSuggestionsDialog();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	public void onKeycodeHome() {
		Log.i(TAG, "#### KeyEvent.KEYCODE_HOME");
		moveTaskToBack(true);
		sentToBg = true;
	}

	/**
	 * When the next button is missing or disabled, it saves and finishes without asking. Otherwise
	 * a yes/no dialog appears: yes logs, stops the search, saves and finishes; no only closes the
	 * dialog. It always returns true.
	 */
	private boolean saveSuggestionsDialog() {
		if (nextButton == null || nextButton.isEnabled() == false) {
			this.stopContactsSuggestions();
			this.saveMatching();
			finish();
		} else {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			View.OnClickListener listenerPositive = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					if (suggestions != null) {
						FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions,
								FacetonesAnalytics.Action.Done, Integer.toString(SuggestionActivity.this.suggestions.size()),
								Integer.toString(totalSuggestionsShown), Integer.toString(matchesDone));
					}
					stopContactsSuggestions();
					saveMatching();
					dialogBuilder.getDialog().dismiss();
					finish();
				}
			};
			View.OnClickListener listenerNegative = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
				}
			};

			dialogBuilder.showYesNoDlg(getString(R.string.see_more_suggestions), "", R.string.yes,
					R.string.no, listenerPositive, listenerNegative).getDialog().show();
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_PROGRESS) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
			this.progressDialog = dialogBuilder.showSpinnerProgress(
					getString(R.string.init_loading)).getDialog();
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			this.progressDialog.setCanceledOnTouchOutside(false);
			dialog = this.progressDialog;
		}

		return dialog;
	}

	/**
	 * Fill new suggested data for current contact to data adapters and generate
	 * view refresh for current contact suggested thumbs photos UI.
	 */
	protected void nextSuggestionsInitialization() {
		// The lock on suggestions is shared with saveMatching, so the view refresh and a save
		// never overlap. With no suggestions, only a log line is written.
		if (this.suggestions != null && !this.suggestions.isEmpty()) {
			synchronized (suggestions) {
				continueInitialization();
			}
		} else {
			Log.i(TAG, "#### nextSuggestionsInitialization " + suggestions + " " + searchInProcess);
			Log.i(TAG, "#### wait showDialog(DIALOG_PROGRESS)");
		}
	}

	protected void continueInitialization() {
		Log.i(TAG, "#### nextSuggestionsInitialization ");
		enableButton(unmatchButton, false);
		matchFriend = null;
		// An index outside the keys array leaves the screen unchanged.
		if (suggestions != null && currContact < suggestionsKeys.length && currContact >= 0) {
			nextContact = suggestionsKeys[currContact];
			this.setDefaultContactImage();
			// The layout without a previous button uses the formatted suggest string; the other
			// layout shows the plain name in two fields.
			if (prevButton.getVisibility() == View.GONE)
				contactTitle.setText(getString(R.string.suggest, nextContact.getDisplayName()));
			else {
				this.contactTitle.setText(nextContact.getDisplayName());
				((TextView) findViewById(R.id.contact_name2)).setText(nextContact.getDisplayName());
			}
			((TextView) findViewById(R.id.facebook_list_title)).setText(getString(R.string.who_is,
					String.valueOf(nextContact.getDisplayName())));

			this.setSuggestionCntString();
			// On the last contact, next is hidden and the done button is wired instead.
			if (currContact + 1 >= suggestionsKeys.length) {
				nextButton.setVisibility(View.INVISIBLE);
				initDoneButton();
			} else {
				nextButton.setVisibility(View.VISIBLE);
			}

			// In the two-button layout, previous is visible only from the second contact on.
			if (prevButton.getVisibility() != View.GONE) {
				if (currContact >= 1)
					prevButton.setVisibility(View.VISIBLE);
				else if (currContact <= 0)
					prevButton.setVisibility(View.INVISIBLE);
			}
			this.suggestionsInitialization();
			Log.i(TAG, "#### nextSuggestionsInitialization finish");
		}
	}

	/**
	 * The counter is one-based; for example, currContact 2 with 7 contacts shows "3/7". With no
	 * contacts, the counter is hidden.
	 */
	protected void setSuggestionCntString() {
		if (totalContacts > 0) {
			String ret = currContact + 1 + "/" + totalContacts;
			this.suggestCount.setText(ret);
			this.suggestCount.setVisibility(View.VISIBLE);
		} else
			this.suggestCount.setVisibility(View.GONE);
	}

	protected void enableButton(ImageButton btn, boolean is_enable) {
		if (btn != null)
			btn.setEnabled(is_enable);
	}

	/**
	 * Fill data from suggestions to data adapters and generate refresh UI for
	 * suggested thumbs views.
	 */
	protected void suggestionsInitialization() {
		// Refills suggestFriends from fbFriends in show-all mode, or from the current contact's
		// list otherwise. The show-all item is appended only when the suggestions are fewer than
		// all friends; for example, 3 suggestions out of 50 friends gives 4 items. Otherwise the
		// search field is shown.
		if (this.suggestions != null && !this.suggestions.isEmpty()) {
			ArrayList<SocialNetworkData> suggestionsFriendList = this.suggestions.get(nextContact);
			Log.i(TAG, "#### init suggestions for " + nextContact.getDisplayName() + " size "
					+ suggestionsFriendList.size());

			// Adds the number of keys in the whole suggestions table, not this contact's list
			// size.
			totalSuggestionsShown += suggestions.size();

			this.suggestFriends.clear();
			this.suggestFriends.addAll(((this.showAll == true) ? this.fbFriends
					: suggestionsFriendList));
			/* Show all friends messages */
			if (!this.showAll && (suggestionsFriendList.size() < this.fbFriends.size())) {
				this.suggestFriends.add(showAllData);
			} else {
				this.showSearchTextField();
			}
			// Posted through the handler, so the filter reset and adapter reattachment run on the
			// UI thread after the current event.
			handler.post(new Runnable() {
				public void run() {
					facebookList.getFilter().filter("");
					bottomListView.setAdapter(facebookList);
				}
			});
		}
	}

	/**
	 * Saves matching data of chosen contact with suggestion friend.
	 */
	protected boolean saveMatching() {
		// Builds a merged record from the picked friend and the current contact and inserts it as
		// a user match. It then loads the friend's pictures from a clone that carries the
		// contact's id. It returns true only when a friend was picked.
		boolean ret = false;
		if (matchFriend != null) {
			// Save current matching data to persistent memory.
			synchronized (suggestions) {
				Log.i(TAG, "#### saveMatching for " + matchFriend.display_name);
				ArrayList<SocialNetworkData> matchedData = new ArrayList<SocialNetworkData>();
				matchedData.add(SocialNetworkData.mergeTwo(matchFriend, nextContact));

				// mergeTwo runs before this overwrite, and the clone is taken after it, so only
				// the clone carries the contact id.
				matchFriend.setId(nextContact.getId());

				// save friend to list for background thread
				final SocialNetworkData snFriendForContact = (SocialNetworkData) matchFriend.clone();

				Log.i("Match", ">>>> FacebookFirendListListener calling insertFacebookMatchingData ");
				FacebookContactHandler.insertFacebookMatchingData(this, matchedData, null, false, MatchesDbAdapter.MATCH_TYPE_USER);

				loadFriendProfilePictures(snFriendForContact);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Searches only the current contact's suggestion list and returns null if no entry has that
	 * social network id.
	 */
	private SocialNetworkData getFriendById(final String facebookId) {
		ArrayList<SocialNetworkData> facebookFriends = suggestions.get(nextContact);
		for (SocialNetworkData data : facebookFriends) {
			if (data != null) {
				if (data.getSocialNetworkId() != null && data.getSocialNetworkId().equals(facebookId))
					return data;
			}
		}
		return null;
	}

	/**
	 * Removes the contact's stored matching. When the helper reports no other matching for that
	 * friend, it also deletes the friend's local info and the cached album folder named by the
	 * friend's id under the video cache directory.
	 */
	private void removeContactMatching(SocialNetworkData contactData) {
		if (snHandler == null)
			snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, activityInstance);
		if (contactData != null && snHandler != null) {
			final String facebookId = contactData.getSocialNetworkId();
			// update contact to provider local DB
			boolean hasOtherMatching = FacebookContactHandler.removeFacebookMatching(this,
					contactData);
			snHandler.removeMatching(contactData);
			if (!hasOtherMatching) {
				// clean friend data in local DB
				snHandler.deleteModifyInfo(getFriendById(facebookId));
				// Delete video thumbs and last photo album
				snHandler.deleteOldProfileAlbumPictures(new File(
						SocialNetworkProvider.getCollectionCasheVideoDir() + facebookId),
						new ArrayList<>());
			}
		}
	}

	/**
	 * Pictures are requested through the sync service only while the handler's session is valid;
	 * otherwise nothing is loaded.
	 */
	protected void loadFriendProfilePictures(final SocialNetworkData facebookData) {
		// run in service
		if (snHandler == null)
			snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, activityInstance);
		if (snHandler != null && snHandler.isSessionValid())
			FacetonesSyncService.loadFriendProfilePictures(this, snHandler, facebookData);
	}

	/**
	 * Compares the raw display size, which swaps with orientation. Both 240x320 and 320x240 fail
	 * the check unless both sides fit, so only 240x320 or smaller counts as small.
	 */
	protected boolean isSmallScreen() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		// Width and Height depend on orientation
		if (width <= 240 && height <= 320)
			return true;
		return false;
	}

	protected void showSearchTextField() {
		if (this.searchText != null)
			this.searchText.setVisibility(View.VISIBLE);
	}

	/**
	 * Also clears the text and the adapter filter, so hiding the field never leaves the list
	 * filtered.
	 */
	protected void hideSearchTextField() {
		this.searchText.setVisibility(View.GONE);
		this.searchText.setText("");
		this.facebookList.getFilter().filter("");
	}

	/**
	 * Click handler for the suggested friends pictures in the horizontal bottom list.
	 * Selecting the "show all" item lists all friends; selecting a friend marks it as
	 * the match for the current contact.
	 */
	protected class FacebookFirendListListener implements AdapterView.OnItemClickListener {

		/**
		 * Picking the show-all item switches the list to all friends and shows the search field.
		 * Picking a friend makes it the pending match, which is only persisted when the user
		 * leaves the contact.
		 */
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			Utils.hideKeyboard(activityInstance);
			SocialNetworkData snFriendData = facebookList.getItem(position);
			// The comparison is by identity, so only the very showAllData instance triggers
			// show-all mode.
			if (snFriendData == showAllData) {
				// Show all friend suggestions happened.
				searchText.setText("");
				showAll = true;
				FacetonesAnalytics.trackFacetonesEvent(FacetonesAnalytics.Category.Suggestions,
						FacetonesAnalytics.Action.SeeMore);
				suggestionsInitialization();
				showSearchTextField();
				suggestCount.setVisibility(View.GONE);
			} else {
				matchFriend = snFriendData;
				friendIcon.setImageBitmap(FacebookFriendsArrayAdapter.getFacebookBitmap(
						snFriendData, 1));
				// Copies the friend's picture and id onto the contact entry, so
				// setDefaultContactImage shows the match if the user comes back to this contact.
				if (suggestionsKeys != null && suggestionsKeys.length > 0) {
					suggestionsKeys[currContact].setProfilePicName(snFriendData.getProfilePicName());
					suggestionsKeys[currContact].setSocialNetworkId(snFriendData.getSocialNetworkId());
				}
				enableButton(unmatchButton, true);
			}
		}
	}

	/**
	 * Shows the progress dialog, loads friends and suggestions in the background, then runs
	 * initialisation and dismisses the dialog on the UI thread.
	 */
	protected class OnStartupProgressTask extends AsyncTask<Bundle, Object, Object> {
		Bundle savedInstanceState = null;

		@Override
		protected void onPreExecute() {
			showDialog(DIALOG_PROGRESS);
		}

		@Override
		protected Void doInBackground(Bundle... value) {
			// The bundle is kept so that onPostExecute can pass it to initialisation.
			this.savedInstanceState = value[0];
			// Falls back to the stored friend data when no friends are held in memory.
			if (FacebookHandler.getFriends() == null || FacebookHandler.getFriends().size() <= 0)
				FacebookHandler.getPersistentData();
			fbFriends = FacebookHandler.getFriends();
			suggestions = SuggestionsHelper.getInstance().getSuggestions();

			if (suggestions != null) {
				// The array is sized from the table and filled from its key set, so its length
				// always equals the number of contacts.
				suggestionsKeys = new SocialNetworkData[suggestions.size()];
				suggestions.keySet().toArray(suggestionsKeys);
			}
			// The adapter wraps the shared suggestFriends list, so later clear and addAll calls
			// change what the gallery shows.
			facebookList = new FacebookFriendsArrayAdapter(activityInstance, 0, suggestFriends);
			return null;
		}

		@Override
		protected void onPostExecute(Object bundle) {
			// The views are initialised before the dialog is dismissed, so the user never sees an
			// unfilled screen.
			initialisation(this.savedInstanceState);
			dismissCurrentDialog(DIALOG_PROGRESS);
		}
	}

	/**
	 * Shows a progress dialog and waits for the notification from
	 * {@link SuggestionActivity#update update} before continuing initialization.
	 */
	protected class ProgressTask extends AsyncTask<Object, Object, Object> {	
		/**
		 * Blocks its background thread on waitLock until update() notifies, then dismisses the
		 * dialog and continues with the current contact. An interrupt also ends the wait.
		 */
		@Override
		protected void onPreExecute(){			
			Log.i(TAG, "~~~~~~~ showDialog(DIALOG_PROGRESS)");
			showDialog(DIALOG_PROGRESS);			
		}

		@Override
		protected Void doInBackground(Object... value) {
			synchronized (waitLock) {
				Log.i(TAG, "~~~~~~~ wait showDialog(DIALOG_PROGRESS)");
				try {					
					waitLock.wait();
				} catch (InterruptedException e) {
					// ignor
				}
				Log.i(TAG, "~~~~~~~ wait done");				
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object bundle) {
			dismissCurrentDialog(DIALOG_PROGRESS);			
			Log.i(TAG, "~~~~~~~ end wait removeDialog(DIALOG_PROGRESS)");
			continueInitialization();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		synchronized (waitLock) {
			waitLock.notify();
		}
		suggestFriends.clear();
		currContact++;
		nextContact = suggestionsKeys[currContact];
		ArrayList<SocialNetworkData> list = suggestions.get(nextContact);
		suggestFriends.addAll(this.showAll == true ? this.fbFriends : list);
		suggestFriends.add(this.showAllData);
		facebookList.notifyDataSetChanged();
		searchInProcess = false;
	}

	/**
	 * Used to dismiss an active dialog for this activity
	 * 
	 * @param type
	 *            the id of the dialog to be dismissed
	 */
	private void dismissCurrentDialog(int type) {
		// dismissDialog throws IllegalStateException for a dialog that was never shown through
		// showDialog; that case is ignored here.
		try {
			dismissDialog(type);
		} catch (IllegalStateException e) {
		}
	}
}
