/*
 * Shows the device contacts that have a phone number in a list and the user's Facebook friends in
 * a gallery, and lets the user link a contact to a friend, change that link or remove it. Startup
 * runs as a chain: onCreate starts OnStartupProgressTask, which either migrates the database first
 * through UpgradeProgressTask or goes straight to the optional subscription activity and
 * initialization. Initialization then authorizes the session or calls startNextAction, which
 * starts FacetonesSyncService. The sync reports back through the SocialNetworkListener callbacks,
 * which post onto the UI thread to refresh the lists, the progress dialogs and the status bar
 * notification. State shared across these steps lives in fields: the static activityInstance,
 * nextAction, the two friend lists, the focused contact index and the in-progress map keyed by
 * contact lookup key.
 */
package com.mivilor.client.facetones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.mivilor.bundle.BundleContentHandler;
import com.mivilor.client.callHandler.Library_callHandler;
import com.mivilor.client.R;
import com.mivilor.client.facetones.facebook.FacebookHandler;
import com.mivilor.client.facetones.matcher.Contact;
import com.mivilor.client.facetones.matcher.Matcher;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.client.facetones.util.AlertDialogBuilder;
import com.mivilor.client.facetones.util.Utils;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Receives sync and login events as a SocialNetworkListener, suggestion updates as an Observer,
 * and the dismissal of the refresh result dialog as an OnDismissListener.
 */
public class MatcherActivity extends Activity implements SocialNetworkListener,
		Observer, DialogInterface.OnDismissListener {

	/**
	 * Loaded by reflection in runSubscriptionProcess; when the class is absent from the build,
	 * startup continues without a subscription step.
	 */
	private static final String SUBSCRIPTION_CLASS = "com.mivilor.client.subscription.SubscriptionImpl";

	/**
	 * Lets onActivityResult tell the subscription result apart from authorization results, which
	 * go to snHandler.authorizeCallback.
	 */
	private static final int SUBSCRIPTION_REQUEST_CODE = 123;

	private static final String TAG = "MatcherActivity";

	public static final int ERROR_FACEBOOK_DATA = 1;

	/**
	 * Stored in currentAction; when it is ACTION_CHANGING, PerformMatchTask first removes the
	 * contact's existing match before adding the new one.
	 */
	private static final int ACTION_MATCHING = 1;

	private static final int ACTION_CHANGING = 2;

	/**
	 * Recorded in lastNetworkAction so that the Retry button of DIALOG_NETWORK_ERROR repeats
	 * either a friends refresh or a profile picture load.
	 */
	private static final int NETWORK_ACTION_REFRESH = 1;

	private static final int NETWORK_ACTION_PROFILE_PIC = 2;

	/**
	 * Dialog ids are passed to showDialog and built in onCreateDialog. They must be positive,
	 * because onResume only shows a deferred id when it is greater than zero.
	 */
	private static final int DIALOG_HINT = 1;

	private static final int DIALOG_MATCHING = 2;

	private static final int DIALOG_CHANGING = 3;

	private static final int DIALOG_ERROR = 4;

	private static final int DIALOG_MESSAGE = 5;

	private static final int DIALOG_REFRESH_CANCEL = 6;

	private static final int DIALOG_NETWORK_ERROR = 7;

	private static final int DIALOG_REPORT_CRASH = 8;

	private static final int DIALOG_HELP = 9;

	private static final int DIALOG_UPGRADE = 10;

	private static final int DIALOG_NO_MARKET = 11;

	private static final int DIALOG_CANCEL = 12;

	private static final int DIALOG_EXPLANATION = 13;

	private static final int DIALOG_STARAGE_STATE_ERR = 14;

	private static final int DIALOG_DONE = 15;

	private static final int DIALOG_REFRESH_RESULT = 16;

	private static final int DIALOG_NO_NETWORK = 18;

	private static final int DIALOG_BACKGROUND_INDICATE = 19;

	private static final int DIALOG_NO_SUGGESTIONS_MESSAGE = 20;

	private static final int DIALOG_SEND_TO_BG = 21;

	private static final int DIALOG_DOWNLOAD_FREIND = 22;

	private static final int DIALOG_NO_NETWORK_WIZARD = 23;

	private static final int DIALOG_TOOL_TIP = 24;

	private static final int DIALOG_GENERAL_FATAL_ERROR = 25;

	/**
	 * Together with SELECTION_ARGS it keeps only the contacts whose HAS_PHONE_NUMBER column equals
	 * 1.
	 */
	private static final String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER
			+ "=?";

	private static final String[] SELECTION_ARGS = { "1" };

	/**
	 * Column order matters: ContactItemListAdapter.getItem reads the lookup key at index 0 and the
	 * display name at index 2.
	 */
	private static final String[] PROJECTION = new String[] {
			ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts._ID,
			ContactsContract.Contacts.DISPLAY_NAME

	};

	/**
	 * Sorts names case-insensitively so that the AlphabetIndexer built over the display name
	 * column sees the rows in alphabetical order.
	 */
	private static final String SORT_ORDER = " LOWER("
			+ ContactsContract.Contacts.DISPLAY_NAME + ") ASC";

	/**
	 * Default image for the collection panel user for contacts without
	 * Facebookimages
	 */
	private static Bitmap defaultImg;

	/**
	 * The NEXT_ACTION values are stored in nextAction and run by startNextAction, which resets
	 * nextAction to -1 so that a pending action runs only once.
	 */
	private static final int NEXT_ACTION_NONE = 1;

	private static final int NEXT_ACTION_LOADING_PROFILE_PICTURES = 2;

	private static final int NEXT_ACTION_REFRESH_FRIENDS = 3;

	/**
	 * Flag cancelled is used for cancel refresh
	 */
	private boolean cancelled = false;

	/**
	 * The builder of the determinate progress bar dialog, created by initiateProgressIndicator.
	 * Progress callbacks only update the bar when this field is non-null.
	 */
	AlertDialogBuilder dialogBuilder = null;

	/**
	 * Set to -1 when a spinner is shown and to the latest matching count in onMatchingData.
	 */
	private int mProgressStatus = -1;

	private Gallery bottomListView;

	private ContactItemListAdapter contactsListAdapter;

	private TextView matchingTextView;

	/**
	 * Set in onCreate and cleared in onDestroy. The listener callbacks test it for null so that
	 * events arriving after destruction are ignored.
	 */
	protected static MatcherActivity activityInstance;

	/**
	 * The adapter behind the bottom gallery. It is replaced by a new adapter whenever the visible
	 * friend list changes, so code always goes through this field rather than keeping a reference.
	 */
	private ArrayAdapter<SocialNetworkData> facebookList;

	/**
	 * The friends currently offered for the focused contact: either its suggestions followed by
	 * the show-all entry, or every friend.
	 */
	private ArrayList<SocialNetworkData> facebookFriends;

	/**
	 * The full friend list copied from the provider, refilled in place by getSNFriendsFromHandler.
	 */
	private ArrayList<SocialNetworkData> allFacebookFriends;

	/**
	 * Holds the hint dialog or the refresh result dialog. onResume shows it again, and onDismiss
	 * clears it.
	 */
	private Dialog dialog;

	/**
	 * The single progress dialog currently shown. showProgressDialog and initiateProgressIndicator
	 * each call stopProgress first, so a new one replaces the old one.
	 */
	private Dialog progressDialog;

	ProgressDialog initialProgressDialog;

	/**
	 * Row index of the selected contact, or -1 when none is selected.
	 * ContactItemListAdapter.getItem returns null for negative positions.
	 */
	private int focusedContactIndex = -1;

	private int currentAction = -1;

	private ApplicationInterface crashHandler;

	private EditText searchText;

	/**
	 * Created on the main thread, so the runnables that callbacks post to it run on the UI thread.
	 * It stays null on the no-network startup path until onLoadingData creates one.
	 */
	private Handler handler;

	private int lastNetworkAction = NETWORK_ACTION_REFRESH;

	/**
	 * The friend whose pictures were last requested, reused by the Retry button of the network
	 * error dialog.
	 */
	private SocialNetworkData lastActionData;

	private SocialNetworkProvider snHandler;

	private SocialNetworkListener networkListener;

	/**
	 * The friend whose pictures must be loaded once authorization completes, used with
	 * NEXT_ACTION_LOADING_PROFILE_PICTURES.
	 */
	private SocialNetworkData loadingData;

	private int nextAction;

	/**
	 * Cached from Settings and re-read at the start of startNextAction.
	 */
	private int facebookInitState;

	/**
	 * Text shown by DIALOG_ERROR and DIALOG_MESSAGE. The value "ID_MISSING" also acts as a marker
	 * that onDone checks and clears.
	 */
	private String errorMessage;

	private SocialNetworkData currentContact;

	private boolean isLoadingSuggestions = false;

	private boolean isPaused = false;

	/**
	 * True when the intro screen was launched at startup; onPrepareDialog then uses the first-run
	 * wording once and clears it.
	 */
	private boolean isInitialDialog;

	/**
	 * A dialog to show on the next onResume, set by callbacks that arrive while the activity is
	 * paused. onDismiss sets it to 0, which cancels it.
	 */
	private int showOnResumeDialogId = -1;

	/**
	 * The number of automatic matches reported by onSyncFinished. refreshFriends resets it, and
	 * the refresh result text shows it.
	 */
	private int auto_match_count = 0;

	protected boolean showAll = false;

	/**
	 * A sentinel "show all" row appended to the suggestion list. PerformMatchTask recognises it by
	 * identity, not by equals.
	 */
	private SocialNetworkData showAllData;

	private View lastFocusedView;

	ArrayList<SocialNetworkData> suggList = null;

	Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggTbl = null;

	private ArrayList<Contact> contactList;

	ListView listView = null;

	/**
	 * Matches just chosen by the user, keyed by contact lookup key. bindView prefers these over
	 * the stored data. The map is created in OnStartupProgressTask.onPostExecute.
	 */
	HashMap<String, SocialNetworkData> inProgressDataList = null;

	/**
	 * Both this flag and isStartTooltip must be set for onResume to show the tooltip;
	 * isStartTooltip is set when the refresh result dialog is built, and both are cleared when the
	 * tooltip is created.
	 */
	private boolean isShowTooltip = false;

	private boolean isStartTooltip = false;

	private Context _context;

	/**
	 * A string resource id chosen by checkStorageState and shown by DIALOG_STARAGE_STATE_ERR.
	 */
	private int storage_error_message = 0;

	/**
	 * The pieces of the refresh result text, rebuilt by onPrepareDialog on every showing.
	 */
	private String finaltext;

	private String foundMatches;

	private String notFoundMatches;

	private String foundSuggestions;

	private String foundAddSuggestions;

	private String foundNothing;

	Notification notification = null;

	/**
	 * A PendingIntent that reopens this activity when the status bar notification is tapped.
	 */
	PendingIntent contentIntent;

	RemoteViews contentView = null;

	/**
	 * Matches exactly three dot-separated digit groups, for example 1.4.2; getBuildVersion reads
	 * one group from it.
	 */
	private static final Pattern PATTERN = Pattern
			.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

	private static final String BACK_CLASS_PARAM = "backClassName";

	int currentMax;

	/**
	 * Contacts cursor from managedQuery; the activity manages its lifecycle.
	 */
	Cursor cursor;

	/**
	 * Set when the task is moved to the back so that onResume can report the return to the
	 * foreground only once.
	 */
	protected boolean sentToBg = false;

	/**
	 * True from the moment a PerformMatchTask is constructed until its onPostExecute runs. While
	 * it is set, the preview button shows a wait message instead of opening the preview.
	 */
	protected boolean isFinishDownloadingPhotos = false;

	// Filters the friends list while the user types in the search field
	private TextWatcher filterTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Reads facebookList at each keystroke, so filtering always applies to whichever
			// adapter is currently in the gallery.
			facebookList.getFilter().filter(s);
		}
	};

	/**
	 * Stores the class name under the BACK_CLASS_PARAM key of the given intent.
	 */
	public static void addBackDetailsToIntent(Intent out, String backClassName) {
		out.putExtra(BACK_CLASS_PARAM, backClassName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "#### onCreate " + savedInstanceState + " " + this + " "
				+ facebookFriends + " " + facebookList);

		overridePendingTransition(R.anim.slide_in_wizard,
				R.anim.slide_out_wizard);

		// On first use on larger devices, the intro screen is launched, and isInitialDialog
		// selects the first-run wording for the result dialog.
		if (!Utils.isSmallDevice(this)
				&& !Settings.isFacebookExplanationShown(getApplicationContext())) {
			Intent introIntent = new Intent(MatcherActivity.this, IntroDialog.class);
			introIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			isInitialDialog = true;
			startActivity(introIntent);
		}
		BundleContentHandler.init(this);
		setContentView(R.layout.facebook_matching);
		Library_callHandler.init(this, false, new CallHandlerLibraryCallbacks());
		activityInstance = this;

		_context = getApplicationContext();

		networkListener = this;
		getIntent();

		// When there is no network and this is not the first run, only the exit dialog is shown
		// and the rest of startup never runs. Otherwise the handler is created here on the UI
		// thread and startup continues in OnStartupProgressTask.
		if (!Utils.isNetworkAvailable(this) && !Settings.getFirstRun(this)) {
			showDialog(DIALOG_NO_NETWORK);
		} else {
			handler = new Handler();
			new OnStartupProgressTask().execute((Void) null);
		}
	}

	public static MatcherActivity getInstance() {
		return activityInstance;
	}

	/**
	 * Runs the first-run bookkeeping once: it flips the first-run flag, sends an install event and
	 * writes version info. It then loads the contact list for suggestions on a background thread.
	 */
	public void completeInitialization() {
		com.mivilor.shared.Log
				.log("DEBUG",
						"---upgradeMatcherActivity.completeInitialization()");

		if (Settings.getFirstRun(this)) {
			Settings.setFirstRun(this);

			com.mivilor.shared.Log
					.log("DEBUG",
							"---upgrade Settings.getFirstRun() == true, running inital install");
			FacetonesAnalytics.trackFacetonesApps(
					FacetonesAnalytics.Action.ExternalInstall, "NO_REFERRER");

			Utilities.writeVersionInfo(this,
					SocialNetworkProvider.APPLICATION_FOLDER);
		}

		new LoadContactsTask().execute((Void) null);
	}

	/**
	 * When the subscription activity starts, initialization is deferred to onActivityResult;
	 * otherwise it runs here.
	 */
	private void checkSubscription() {
		if (!runSubscriptionProcess()) {
			initialization();
		}
	}

	/**
	 * Runs only when external storage is mounted, and stops at the upgrade dialog when the older
	 * package is present. It then either waits for the explanation step or starts authorization,
	 * and wires up the contact list, the friend gallery and the search field.
	 */
	private void initialization() {
		Log.i(TAG, "#### initialization ");
		if (checkStorageState()) {
			// Check if the old application version is currently installed
			if (isOldMivilorInstalled(this)) {
				showDialog(DIALOG_UPGRADE);
			} else {
				facebookInitState = Settings.getFacebookInitState(this);
				nextAction = NEXT_ACTION_REFRESH_FRIENDS;

				Log.i(TAG, "#### initialization facebookInitState "
						+ facebookInitState);

				// First run: small devices show the explanation dialog, larger ones rely on the
				// intro screen, and both mark the tooltip as pending. Authorization then starts
				// from startAutorizationOrNextAction.
				if (!Settings.isFacebookExplanationShown(_context)) {
					if (Utils.isSmallDevice(this)) {
						showDialog(MatcherActivity.DIALOG_EXPLANATION);
					}
					isShowTooltip = true;
				} else {
					// Because of short-circuit evaluation, authorize is not called when the state
					// is active and the session is valid; startNextAction runs directly. Otherwise
					// authorize is called, and startNextAction runs only if it returns false; when
					// it returns true, the flow continues in onLoginSuccess or onActivityResult.
					if ((facebookInitState != Settings.STATE_FACEBOOK_NOT_ACTIVE && snHandler
							.isSessionValid())
							|| !snHandler.authorize()) {
						startNextAction();
					}

				}

				defaultImg = ((BitmapDrawable) getResources().getDrawable(
						R.drawable.picture_unknown)).getBitmap();

				ListView listView = (ListView) findViewById(android.R.id.list);
				this.bottomListView = (Gallery) findViewById(R.id.collection);
				this.bottomListView.setEmptyView(findViewById(R.id.empty_view));

				this.matchingTextView = (TextView) findViewById(R.id.facebook_list_title);
				listView.setFocusable(true);
				// Get the cursor, for all contacts with phone numbers
				this.cursor = managedQuery(
						ContactsContract.Contacts.CONTENT_URI, PROJECTION,
						SELECTION, SELECTION_ARGS, SORT_ORDER);

				// The provider is told how many contacts have a phone number.
				snHandler.setNoOfContacts(cursor.getCount());
				this.contactsListAdapter = new ContactItemListAdapter(_context,
						cursor);
				this.facebookFriends = new ArrayList<SocialNetworkData>();
				this.allFacebookFriends = new ArrayList<SocialNetworkData>();
				// May return null, in which case the full friend list starts empty.
				ArrayList<SocialNetworkData> updatedFriends = SocialNetworkProvider
						.getFriends();
				if (updatedFriends != null) {
					this.allFacebookFriends.addAll(updatedFriends);
				}

				// The gallery starts with the empty facebookFriends list; the friends appear once
				// a contact is selected or the lists are refreshed.
				this.facebookList = new FacebookFriendsArrayAdapter(_context, 0,
						this.facebookFriends);

				listView.setAdapter(this.contactsListAdapter);
				listView.setEmptyView(findViewById(android.R.id.empty));
				listView.setOnItemClickListener(new ContactListListener());
				listView.setFocusable(true);
				listView.setItemsCanFocus(true);
				this.bottomListView.setAdapter(this.facebookList);
				this.bottomListView.setEmptyView(findViewById(R.id.empty_view));
				this.bottomListView
						.setOnItemClickListener(new FacebookFirendListListener());
				Application application = getApplication();
				// Crash files are only checked when the application implements
				// ApplicationInterface; any files found trigger the report dialog.
				if (application instanceof ApplicationInterface) {
					this.crashHandler = (ApplicationInterface) application;
					if (this.crashHandler.getCrashFiles().length > 0) {
						showDialog(DIALOG_REPORT_CRASH);
					}
				}

				if (facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE) {

				}
				this.searchText = (EditText) findViewById(R.id.search_txt);
				searchText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				searchText.addTextChangedListener(filterTextWatcher);
				// The search text is cleared whenever the field gains or loses focus.
				searchText
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								searchText.setText("");
							}
						});
				searchText
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								// Returning false leaves the default handling of the editor action
								// in place after the keyboard is hidden.
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									Utils.hideKeyboard(MatcherActivity.this);

								}
								return false;
							}
						});
			}
		}
	}

	/**
	 * Continues after the intro step. Without a network, the wizard variant of the no-network
	 * dialog is shown, and its Retry button only proceeds once the network is available.
	 */
	public void introDialogDone() {
		Utils.hideKeyboard(activityInstance);
		if (!Utils.isNetworkAvailable(this)) {
			showDialog(DIALOG_NO_NETWORK_WIZARD);
		} else {
			startAutorizationOrNextAction();
		}
	}

	/**
	 * Returns true only when the subscription class exists and its activity was started for a
	 * result. A missing class is logged and reported as false.
	 */
	private boolean runSubscriptionProcess() {
		Log.i(TAG, "#### runSubscriptionProcess");
		boolean started = false;

		// Load the subscription activity if the class exists
		try {
			Class subscriptionActivityClass = Class.forName(SUBSCRIPTION_CLASS);
			startActivityForResult(new Intent(this,
					subscriptionActivityClass), SUBSCRIPTION_REQUEST_CODE);
			started = true;
		} catch (ClassNotFoundException cnfe) {
			Log.i(TAG, "#### Subscribtion ClassNotFoundException : "
					+ cnfe.getMessage());
		}
		return started;
	}

	/**
	 * Creates the provider handler if needed and records that the explanation was shown, so that
	 * later initializations take the direct path. Authorization is requested when the state is
	 * inactive or the session is invalid; if authorize returns false, or neither condition holds,
	 * the pending action runs at once.
	 */
	private void startAutorizationOrNextAction() {

		if (snHandler == null) {
			snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class,
					_context);
		}
		Settings.setFacebookExplanationShown(_context, true);
		if ((facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE || !snHandler
				.isSessionValid())
				&& snHandler.authorize()) {
		} else {
			startNextAction();
		}
	}

	/**
	 * Persists the sync progress and marks the app as in the background, which enables status bar
	 * notifications. The progress dialog is hidden rather than dismissed.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		FacetonesProgressState.get().save(this);
		Settings.setIsInBackground(this, true);
		Log.i("Facetones", "#### onPause " + progressDialog);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hide();
		}
		isPaused = true;
	}

	@Override
	protected void onResume() {

		super.onResume();

		// An expired session clears nextAction so that the re-authorization does not also start a
		// refresh, and the expired flag is reset so this happens once.
		if (Settings.getFacebookExpired(this)) {
			nextAction = NEXT_ACTION_NONE;

			Settings.setFacebookExpired(this, false);
			if (snHandler == null) {
				snHandler = SocialNetworkProvider.getInstance(
						FacebookHandler.class, _context);
			}
			snHandler.authorize();
		}
		Log.i("Facetones", "#### onResume ");
		removeNotification();
		Settings.setIsInBackground(this, false);

		// Spinners for a suggestion scan or a match in progress are shown again, because onPause
		// hid the previous one.
		if (isLoadingSuggestions) {
			showProgressDialog(getString(R.string.init_loading), null);
		}
		if (isFinishDownloadingPhotos) {
			showProgressDialog(getString(R.string.preparing_preview), null);
		}

		if (isShowTooltip && isStartTooltip)
			showDialog(MatcherActivity.DIALOG_TOOL_TIP);

		if (snHandler != null) {
			snHandler.setViewHandlerInstance(this, this);
		}

		FacetonesProgressState.get().restore(this);
		// While the service is still syncing, an unknown max of -1 restores a spinner; otherwise a
		// determinate bar is restored at the saved count and the notification is refreshed. A
		// finished state clears the refreshing flag.
		if (!FacetonesProgressState.get().finished
				&& FacetonesProgressState.get().state != FacetonesProgressState.NOTIFY_TYPE_COMPLETE) {
			if (FacetonesSyncService.isRunning()) {
				if (FacetonesProgressState.get().max == -1)
					showProgressDialog(getProgressTxt(), null);
				else {
					initiateProgressIndicator(FacetonesProgressState.get().max,
							FacetonesProgressState.get().state);
					updateNotificationProgressBar(
							FacetonesProgressState.get().max,
							FacetonesProgressState.get().count,
							FacetonesProgressState.get().state);
					if (dialogBuilder != null) {
						dialogBuilder
								.initializeProgressBar(FacetonesProgressState
										.get().max);
						dialogBuilder
								.incrementProgress(FacetonesProgressState.get().count);
					}
				}
			}
		} else if (FacetonesProgressState.get().finished) {
			setIsRefreshing(false);
		}

		// A dialog deferred while paused is shown once and then forgotten. Otherwise the held
		// dialog is hidden and shown again to bring it back.
		if (showOnResumeDialogId > 0) {
			showDialog(showOnResumeDialogId);
			showOnResumeDialogId = -1;
		} else if (this.dialog != null) {
			this.dialog.hide();
			this.dialog.show();
		}

		isPaused = false;
		if (sentToBg) {
			sentToBg = false;
			FacetonesAnalytics.traceBringToFgEvent(sentToBg);
		}
	}

	public boolean isActive() {
		return activityInstance != null;
	}

	/**
	 * Saves the progress state, detaches drawable callbacks, and clears the static instance and
	 * the handler's view reference so later callbacks are ignored. The database adapters are
	 * closed in case one is still open.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		FacetonesProgressState.get().save(this);
		unbindDrawables();
		activityInstance = null;
		if (snHandler != null) {
			snHandler.setViewHandlerInstance(null, null);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		// In case something is left open
		MatchesDbAdapter.getInstance(this).close();
		AssignmentsDbAdapter.getInstance(this).close();
		SuggestionsDbAdapter.getInstance(this).close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The subscription result either continues startup or closes the activity; any other
		// result code leaves the activity waiting.
		if (requestCode == SUBSCRIPTION_REQUEST_CODE) {
			// Check result code of the finished subscription activity
			if (resultCode == RESULT_OK) {
				// Ability to run was allowed, let continue the flow
				initialization();
			} else if (resultCode == RESULT_CANCELED) {
				// Ability to run forbidden, exit the application
				finish();
			}
		} else {
			// Any other request is an authorization result and is passed to the handler first. An
			// "error" key in the returned extras, or a cancel, restarts authorization; otherwise
			// the pending nextAction runs.
			snHandler.authorizeCallback(requestCode, resultCode, data);

			boolean hasError = false;
			if (resultCode == RESULT_OK) {
				Bundle extras = data.getExtras();

				Set<String> keys = extras.keySet();
				String dataStr;
				for (String key : keys) {
					dataStr = extras.getString(key);
					com.mivilor.shared.Log
							.log("INFO", "MatcherActivity.onActivityResult : "
									+ key + " - " + dataStr);
					if ("error".equals(key)) {
						hasError = true;
					}
				}

			} else if (resultCode == RESULT_CANCELED) {
				com.mivilor.shared.Log
						.log("INFO",
								"MatcherActivity.onActivityResult RESULT_CANCELED");
				hasError = true;
			}

			if (hasError) {
				snHandler.authorize();
			} else {
				startNextAction();
			}
		}
	}

	/**
	 * 
	 * Handler for received data from Facebook
	 * 
	 * @param facebookData
	 */
	@Override
	public void onLoadingData(final ArrayList<SocialNetworkData> facebookData) {

		Log.i(TAG, "#### handleFacebookLoadingData "
				+ FacetonesProgressState.get().max + " "
				+ FacetonesProgressState.get().count);
		if (activityInstance != null) {
			if (facebookData == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getSNFriendsFromHandler();
						contactsListAdapter.notifyDataSetChanged();
					}
				});

			} else {
				if (FacetonesSyncService.isManualSync()) {
					if (!FacetonesProgressState.get().finished
							&& FacetonesSyncService.isManualSync()) {
						updateNotificationProgressBar(
								FacetonesProgressState.get().max,
								FacetonesProgressState.get().count,
								FacetonesProgressState.get().state);
					}

					if (handler == null) {
						handler = new Handler();
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							com.mivilor.shared.Log.log("INFO", "####run()  "
									+ FacetonesProgressState.get().count);
							if (!FacetonesProgressState.get().finished) {
								if (dialogBuilder != null) {
									dialogBuilder
											.initializeProgressBar(FacetonesProgressState
													.get().max);
									dialogBuilder
											.incrementProgress(FacetonesProgressState
													.get().count);

								}
							} else {
								getSNFriendsFromHandler();
								contactsListAdapter.notifyDataSetChanged();
								initiateProgressIndicator(
										FacetonesProgressState.get().max,
										FacetonesProgressState.get().state);
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getSNFriendsFromHandler();
							contactsListAdapter.notifyDataSetChanged();
						}
					});
				}
			}
		}
	}

	/**
	 * Posted to the UI thread. The first update of a matching pass records the state as
	 * NOTIFY_TYPE_MATCH_PERFORM and creates the bar dialog; later updates only move the bar to
	 * count and refresh the contact rows. The finished call does nothing here.
	 */
	@Override
	public void onMatchingData(final boolean finished, final int max,
			final int count) {
		if (activityInstance != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!finished) {
						getSNFriendsFromHandler();
						if (dialogBuilder == null) {
							FacetonesProgressState.get().update(false, max, 0,
									FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM);
							initiateProgressIndicator(max, FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM);

						}

						dialogBuilder.initializeProgressBar(max);
						contactsListAdapter.notifyDataSetChanged();
						dialogBuilder.incrementProgress(count);
						MatcherActivity.this.mProgressStatus = count;
					}
				}
			});
		}
	}

	/**
	 * Dismisses and drops the current progress dialog if it is showing.
	 */
	private void stopProgress() {
		com.mivilor.shared.Log.log("DEBUG", "### matcherActivity stopProgress");
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}

	/**
	 *
	 * Displays notification with the correct static information NOTE: This
	 * information will be replaced once the application is in the foreground
	 * again
	 * 
	 * @param notifyType
	 * @param doSound
	 * @param forceNotify
	 */
	private void doPostNotification(int notifyType, boolean doSound,
			boolean forceNotify) {
		CharSequence tickerText = "";
		CharSequence contentTitle = "";
		String addedTxt = "";
		int notifyTextId = R.string.setup_notification_pictures;
		int notifyTickerTextId = R.string.setup_notification_pictures_ticker;

		switch (notifyType) {
		case FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD:
			notifyTickerTextId = R.string.setup_notification_pictures_ticker;
			notifyTextId = R.string.setup_notification_pictures;
			addedTxt = "0% ";
			break;
		case FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM:
			notifyTickerTextId = R.string.setup_notification_matching_ticker;
			notifyTextId = R.string.setup_notification_matching;
			break;
		case FacetonesProgressState.NOTIFY_TYPE_COMPLETE:
			notifyTickerTextId = R.string.setup_notification_done_ticker;
			notifyTextId = R.string.setup_notification_done;
			break;
		default:
			return;
		}

		tickerText = getString(notifyTickerTextId);
		contentTitle = addedTxt + getString(notifyTextId);
		notification = new Notification(R.drawable.bg_notifiction_icon_top_trey,
				tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(this, tickerText, contentTitle,
				contentIntent);

		Intent notificationIntent = new Intent(this, MatcherActivity.class);
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent,
				0);

		notification.contentIntent = contentIntent;
		if (doSound) {
			// Do Sound
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// If in background, or force notify requested, set notification up
		if (Settings.getIsInBackground(this) || forceNotify) {
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			mNotificationManager.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
		}
	}

	private void doRemoveNotification() {
		NotificationManager n = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		n.cancel(Settings.SYNC_FRIENDS_NOTIFICATION);
	}

	/**
	 * Synchronized because it is called both from background tasks and from the UI thread. It
	 * refills allFacebookFriends in place from the provider, then installs a new adapter over the
	 * full list, so afterwards the gallery shows every friend rather than the suggestions.
	 */
	private synchronized void getSNFriendsFromHandler() {
		if (allFacebookFriends == null) {
			allFacebookFriends = new ArrayList<SocialNetworkData>();
		} else {
			allFacebookFriends.clear();
		}
		ArrayList<SocialNetworkData> friends = FacebookHandler.getFriends();
		if (friends != null) {
			allFacebookFriends.addAll(friends);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				facebookList = new FacebookFriendsArrayAdapter(_context, 0,
						allFacebookFriends);
				bottomListView.setAdapter(facebookList);
				facebookList.notifyDataSetChanged();
			}
		});
	}

	/**
	 * An inactive state means a first download; otherwise a refresh message is shown.
	 */
	private String getProgressTxt() {
		String progressTxt;

		if (facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE) {
			progressTxt = getString(R.string.facebook_friend_downloading);
		} else {
		
			progressTxt = getString(R.string.facebook_downloading,
					getString(R.string.progress_refreshing));
		}

		return progressTxt;
	}

	/**
	 * Runs the pending action on the UI thread and, on larger devices, opens the wizard until it
	 * has been shown once.
	 */
	@Override
	public void onLoginSuccess() {
		if (activityInstance != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					startNextAction();
				}
			});

			if (!Utils.isSmallDevice(this) && !Settings.getWizardShown(this)) {
				Intent wizardIntent = new Intent(_context,
						FacetonesWizardActivity.class);
				wizardIntent.putExtra("IsFromHelp", false);
				startActivity(wizardIntent);
			}
		}
	}

	/**
	 * Runs the action stored in nextAction and resets it to -1 first, so a second call does
	 * nothing. A refresh restores cached data with STATE_RESTORE unless the package was replaced
	 * or the Facebook state is not yet initialized, in which case it fetches again with
	 * STATE_FB_REFRESH.
	 */
	private void startNextAction() {
		Log.i(TAG, "#### startNextAction " + activityInstance + " "
				+ nextAction);
		if (activityInstance != null) {
			facebookInitState = Settings.getFacebookInitState(activityInstance);
			if (nextAction == NEXT_ACTION_LOADING_PROFILE_PICTURES) {
				nextAction = -1;
				FacetonesSyncService.loadFriendProfilePictures(_context,
						snHandler, loadingData);
				loadingData = null;
			} else if (nextAction == NEXT_ACTION_REFRESH_FRIENDS) {
				nextAction = -1;
				showProgressDialog(getString(R.string.process_wait), null);
				int fetchingState = FacetonesSyncService.STATE_RESTORE;
				if (Settings.wasPackageReplaced(this)) {
					com.mivilor.shared.Log
							.log("DEBUG",
									"---upgrade application replaced, restarting FacetonesSyncService");
					fetchingState = FacetonesSyncService.STATE_FB_REFRESH;
				} else if (facebookInitState != Settings.STATE_FACEBOOK_INITIALIZED) {
					fetchingState = FacetonesSyncService.STATE_FB_REFRESH;
				}

				FacetonesSyncService.start(this, FacetonesSyncService.MODE_SYNC_MANUAL, fetchingState);
			}
		}
	}

	/**
	 * Replaces any current progress dialog with a spinner. Without a cancel listener the spinner
	 * cannot be cancelled. The local builder shadows the dialogBuilder field, so progress
	 * callbacks never reach a spinner.
	 */
	private void showProgressDialog(String message,
			DialogInterface.OnCancelListener cancelListener) {
		stopProgress();
		AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this, false);
		this.progressDialog = dialogBuilder.showSpinnerProgress(message)
				.getDialog();
		if (cancelListener != null) {
			this.progressDialog.setOnCancelListener(cancelListener);
		} else {
			this.progressDialog.setCancelable(false);
		}
		this.progressDialog.show();
		this.mProgressStatus = -1;
	}

	/**
	 * On the UI thread, loading is stopped first. "ID_MISSING" starts a full refresh instead of an
	 * error. For other errors the dialog is removed before being shown, because onCreateDialog
	 * reads errorMessage only when it builds a dialog.
	 */
	@Override
	public void onErrorMessage(final String errorMsg) {
		if (activityInstance != null) {
			com.mivilor.shared.Log.log("INFO",
					"MatcherActivity.handleError " + errorMsg);
			this.errorMessage = errorMsg;
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					breakFacebookLoading();
					if (errorMsg != null && errorMsg.equals("ID_MISSING")) {
						stopProgress();
						refreshFriends();
					} else {
						removeDialog(DIALOG_ERROR);
						showDialog(DIALOG_ERROR);
					}
				}
			});
		}
	}

	@Override
	public void onBack() {
		if (activityInstance != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					breakFacebookLoading();
					showDialog(DIALOG_DONE);
				}
			});
		}
	}

	/**
	 * The handler data is cleared and the state is set to inactive; DIALOG_CANCEL then closes the
	 * activity.
	 */
	@Override
	public void onCancelError() {
		if (activityInstance != null) {
			com.mivilor.shared.Log.log("INFO",
					"MatcherActivity.handleCancelError");
			showDialog(DIALOG_CANCEL);
			this.snHandler.clear();
			Settings.setFacebookInitState(this._context, Settings.STATE_FACEBOOK_NOT_ACTIVE);
		}
	}

	/**
	 * A finished friends refresh that was not cancelled posts a completion notification with
	 * sound, which appears only in the background, removes it again when in the foreground, and
	 * records the COMPLETE state. The UI part dismisses the dialogs and shows the result dialog,
	 * or defers it while paused. When the "ID_MISSING" marker is set, the result dialog is skipped
	 * once and the marker is cleared.
	 */
	@Override
	public void onDone(final int process) {
		// Post a successful notification to device
		if (process == FacetonesSyncService.PROCESS_FB_REFRESH && !cancelled) {
			doRemoveNotification();
			doPostNotification(FacetonesProgressState.NOTIFY_TYPE_COMPLETE, true, false);
			if (!Settings.getIsInBackground(this)) {
				removeNotification();

			}
			FacetonesProgressState.get().update(false, 0, 0, FacetonesProgressState.NOTIFY_TYPE_COMPLETE);
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				stopProgress();
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}

				if (snHandler != null) {
					snHandler.postLikeToWall();
				}

				if (!Settings.getInitAnaliticsSent(activityInstance)) {
					Settings.setInitAnaliticsSent(activityInstance, true);
				}

				boolean pwdChanged = errorMessage != null
						&& errorMessage.equals("ID_MISSING");
				if (pwdChanged) {
					errorMessage = null;
				}

				if (process == FacetonesSyncService.PROCESS_FB_REFRESH && !cancelled && !pwdChanged) {

					if (isPaused) {
						// Show the dialog once the activity resumes
						showOnResumeDialogId = DIALOG_REFRESH_RESULT;
					} else {
						showDialog(DIALOG_REFRESH_RESULT);
					}
					setIsRefreshing(false);
					cancelled = false;
				}
			}
		});
	}

	@Override
	public void onMessage(String message) {
		com.mivilor.shared.Log.log("INFO", "MatcherActivity.onMessage "
				+ message);
		if (activityInstance != null) {
			// Removing before showing rebuilds DIALOG_MESSAGE with the new text.
			this.errorMessage = message;
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					MatcherActivity.this.removeDialog(DIALOG_MESSAGE);
					MatcherActivity.this.showDialog(DIALOG_MESSAGE);
				}
			});
		}
	}

	/**
	 * Marks the state as initialized once and reloads the friends the first time.
	 */
	private void saveInitializedFacebookState() {
		if (Settings.getFacebookInitState(this._context) != Settings.STATE_FACEBOOK_INITIALIZED) {
			Settings.setFacebookInitState(this._context, Settings.STATE_FACEBOOK_INITIALIZED);
			getSNFriendsFromHandler();
		}
	}

	/**
	 * Back closes the friend panel when it is visible, and otherwise asks to quit. Home during a
	 * running sync moves the task to the back and rebuilds the progress indicator from the saved
	 * state.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View facebookFriendsView = findViewById(R.id.facebook_list);
			if (facebookFriendsView != null
					&& facebookFriendsView.getVisibility() == View.VISIBLE) {
				setFacebookFriendsListVisibility(View.GONE);
				unfocusCurrentContact();
			} else {
				showDialog(DIALOG_DONE);
			}
		} else if (keyCode == KeyEvent.KEYCODE_HOME
				&& FacetonesSyncService.isRunning()) {
			Log.i(TAG, "#### KeyEvent.KEYCODE_HOME");
			moveTaskToBack(true);
			initiateProgressIndicator(FacetonesProgressState.get().max,
					FacetonesProgressState.get().state);
			sentToBg = true;
			FacetonesAnalytics.traceSendToBgEvent(sentToBg);
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.facebook_matcher, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		// Handle item selection
		int optionType = item.getItemId();
		// A finished saved state first clears a stale refreshing flag, so a new refresh can start;
		// while a refresh is running, the item does nothing.
		if (optionType == R.id.refresh) {
			if (FacetonesProgressState.get().finished) {
				setIsRefreshing(false);
			}
			if (!Settings.getIsRefreshing(this)) {
				refreshFriends();
			}
		} else if (optionType == R.id.help) {
			FacetonesAnalytics.trackFacetonesEvent(
					FacetonesAnalytics.Category.General,
					FacetonesAnalytics.Action.Help);
			Intent helpIntent = new Intent(this, HelpActivity.class);
			helpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(helpIntent);

		} else if (optionType == R.id.show_suggestions) {

			new PerformScanSuggestionsTask().execute(_context);

		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Called from a background thread. Both lists are sorted with the same comparators that
	 * binarySearch uses later, which is required for the searches to work. Each stored suggestion
	 * row is resolved to a contact by "contactid" and to a friend by "facebookid", and only pairs
	 * where both are found are added. The result is stored in SuggestionsHelper.
	 */
	private void showSuggestions() {

		Matcher matcher = new Matcher();
		SuggestionsHelper.getInstance().loadContactList(this._context);

		contactList = SuggestionsHelper.getInstance().getContactList();
		SuggestionsDbAdapter suggestionsDbAdapter = SuggestionsDbAdapter
				.getInstance(this._context);
		Cursor cursor = suggestionsDbAdapter.fetchAllSuggestions();
		startManagingCursor(cursor);
		if (cursor.moveToFirst()) {
			Collections.sort(contactList, new contactByID());
			// When the full list is empty, the provider's list is used directly instead of a copy.
			if (allFacebookFriends == null || allFacebookFriends.size() == 0) {
				this.allFacebookFriends = FacebookHandler.getFriends();
			}
			Collections.sort(allFacebookFriends, new friendByID());

			for (int i = 0; i < cursor.getCount(); i++) {
				Contact contact = null;
				SocialNetworkData suggestion = null;

				String contactId = cursor.getString(cursor
						.getColumnIndex("contactid"));
				// The probe contact carries only the id, since the comparator looks at nothing
				// else; a negative result means not found.
				int contactPos = Collections.binarySearch(contactList,
						new Contact("", "", "", contactId, false, ""),
						new contactByID());
				if (contactPos >= 0) {
					contact = contactList.get(contactPos);
				}

				String friendID = cursor
						.getString(cursor
								.getColumnIndex("facebookid"));
				int friendPos = Collections.binarySearch(allFacebookFriends,
						new SocialNetworkData(friendID, "", "", ""),
						new friendByID());
				if (friendPos >= 0) {
					suggestion = allFacebookFriends.get(friendPos);
				}

				if (contact != null && suggestion != null) {
					matcher.addToSuggestions(contact, suggestion);
				}

				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		suggestionsDbAdapter.close();

		SuggestionsHelper.getInstance().setSuggestions(
				matcher.getSuggestions());

	}

	/**
	 * Orders friends by their social network id string; a null id on either side compares as
	 * smaller.
	 */
	public class friendByID implements Comparator<SocialNetworkData> {
		@Override
		public int compare(SocialNetworkData left, SocialNetworkData right) {
			if (left.getSocialNetworkId() == null
					|| right.getSocialNetworkId() == null) {
				return -1;
			} else {
				return left.getSocialNetworkId().compareTo(
						right.getSocialNetworkId());
			}
		}
	}

	/**
	 * Orders contacts by their id string, with the same null handling as friendByID.
	 */
	public class contactByID implements Comparator<Contact> {
		@Override
		public int compare(Contact left, Contact right) {
			if (left.getId() == null || right.getId() == null) {
				return -1;
			} else {
				return left.getId().compareTo(right.getId());
			}
		}
	}

	/**
	 * Resets the match count and the cancel flag, creates the handler if needed, and then either
	 * starts a manual sync with a cancelable spinner or, when the session is invalid, stores
	 * NEXT_ACTION_REFRESH_FRIENDS and authorizes; the refresh then resumes through startNextAction
	 * after login.
	 */
	private void refreshFriends() {
		auto_match_count = 0;

		cancelled = false;
		com.mivilor.shared.Log.log("DEBUG", "#### refreshFriends");

		this.lastNetworkAction = NETWORK_ACTION_REFRESH;

		if (this.snHandler == null) {
			this.snHandler = SocialNetworkProvider.getInstance(
					FacebookHandler.class, _context);
			this.snHandler.setViewHandlerInstance(this, this.networkListener);
		}

		if (this.snHandler == null) {
			showDialog(DIALOG_REFRESH_CANCEL);
		} else {
			if (snHandler.isSessionValid()) {
				com.mivilor.shared.Log.log("DEBUG",
						"#### in refreshFriends snHandler.isSessionValid() == true ");
				// Cancelling the spinner does not stop the sync; it only opens the confirmation
				// dialog.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {

						showDialog(DIALOG_REFRESH_CANCEL);
					}
				};
				showProgressDialog(getProgressTxt(), cancelListener);

				setIsRefreshing(true);
				FacetonesSyncService.start(this, FacetonesSyncService.MODE_SYNC_MANUAL, FacetonesSyncService.STATE_FB_REFRESH);
			} else {
				Log.i("Facetones",
						"#### in refreshFriends snHandler.isSessionValid() == false ");
				this.nextAction = NEXT_ACTION_REFRESH_FRIENDS;
				this.snHandler.authorize();
			}
		}
	}

	/**
	 * Builds each dialog the first time its id is shown; Android then reuses it until removeDialog
	 * is called. Dialogs whose text depends on fields are therefore removed before they are shown
	 * again, and DIALOG_REFRESH_RESULT gets its content in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (id == DIALOG_HINT) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					Settings.setFacebookHintConfirmation(
							MatcherActivity.this._context,
							dialogBuilder.wasBottomCheckboxChecked());
					dialogBuilder.getDialog().dismiss();
				}
			};
			this.dialog = dialogBuilder.showPostRefreshDlg(
					getString(R.string.facebook_hint),
					getString(R.string.do_not_show_again), listener).getDialog();
			dialog = this.dialog;

		} else if (id == DIALOG_MATCHING) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			View.OnClickListener changeListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					currentAction = ACTION_MATCHING;
					setFacebookFriendsListVisibility(View.VISIBLE);
					searchText.setVisibility(View.VISIBLE);
					// A new adapter is installed when the gallery count differs from the list, for
					// example after a filter narrowed it.
					if (facebookFriends.size() != facebookList.getCount()) {
						facebookList = new FacebookFriendsArrayAdapter(
								activityInstance, 0, facebookFriends);
						bottomListView.setAdapter(facebookList);
					}
					if (dialogBuilder.getDialog() != null) {
						dialogBuilder.getDialog().dismiss();
					}
				}
			};
			View.OnClickListener removeListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					unfocusCurrentContact();
					dialogBuilder.getDialog().dismiss();
				}
			};

			View.OnClickListener previewListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					unfocusCurrentContact();
					dialogBuilder.getDialog().dismiss();
				}
			};
			dialog = dialogBuilder
					.showChangeMatchDlg(
							getString(R.string.facebook_actions), false,
							R.string.facebook_match_btn, R.string.unmatch,
							R.string.preview_button, changeListener,
							removeListener, previewListener).getDialog();
		} else if (id == DIALOG_CHANGING) {
			// Offered for a contact that is already matched. Change lists all friends and marks
			// the action so the old match is removed first; Unmatch removes it; Preview opens the
			// animation for the contact unless a match is still downloading.
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			View.OnClickListener changeListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					searchText.setVisibility(View.VISIBLE);
					currentAction = ACTION_CHANGING;
					setFacebookFriendsListVisibility(View.VISIBLE);
					dialogBuilder.getDialog().dismiss();
					facebookList = new FacebookFriendsArrayAdapter(
							activityInstance, 0, allFacebookFriends);
					bottomListView.setAdapter(facebookList);
				}
			};
			View.OnClickListener removeListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					removeContactMatching();
					unfocusCurrentContact();
					dialogBuilder.getDialog().dismiss();
				}
			};

			View.OnClickListener previewListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					if (isFinishDownloadingPhotos) {
						// Removed and shown again so the wait message names the currently focused
						// contact.
						removeDialog(DIALOG_DOWNLOAD_FREIND);
						showDialog(DIALOG_DOWNLOAD_FREIND);
					} else {
						int contactId;
						SocialNetworkData currentContact = (SocialNetworkData) contactsListAdapter
								.getItem(focusedContactIndex);
						if (currentContact == null) {
							return;
						}

						// The preview activity takes the numeric contact id, looked up from the
						// lookup key held in db_id.
						contactId = FacebookContactHandler
								.getContactIdByLookupKey(getContentResolver(),
										currentContact.db_id);

						Intent out = new Intent(MatcherActivity.this,
								AnimationActivity.class);
						out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						out.putExtra("ContactId",
								String.valueOf(contactId));
						startActivity(out);
					}
					unfocusCurrentContact();
					dialogBuilder.getDialog().dismiss();
				}
			};
			dialog = dialogBuilder
					.showChangeMatchDlg(
							getString(R.string.facebook_actions), true,
							R.string.facebook_change_btn, R.string.unmatch,
							R.string.preview_button, changeListener,
							removeListener, previewListener).getDialog();

		} else if (id == DIALOG_DOWNLOAD_FREIND) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener btnListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					unfocusCurrentContact();
					dialogBuilder.getDialog().dismiss();
				}
			};
			SocialNetworkData currentContact = (SocialNetworkData) contactsListAdapter
					.getItem(focusedContactIndex);
			// With no focused contact, no dialog is created.
			if (currentContact == null) {
				dialog = null;
			} else {
				dialog = dialogBuilder
						.showErrorDlg(
								getString(R.string.preparing_preview,
										currentContact.getDisplayName()),
								btnListener).getDialog();
			}

		} else if (id == DIALOG_ERROR) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener btnListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					// The button does not dismiss the dialog; it only continues a pending refresh.
					if (nextAction == NEXT_ACTION_REFRESH_FRIENDS) {
						startNextAction();
					}
				}
			};
			dialog = dialogBuilder.showErrorDlg(this.errorMessage, btnListener)
					.getDialog();

		} else if (id == DIALOG_MESSAGE) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener positiveListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
				}
			};
			dialog = dialogBuilder
					.showErrorDlg(this.errorMessage, positiveListener)
					.getDialog();

		} else if (id == DIALOG_REFRESH_CANCEL) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener listenerPositive = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					SuggestionsHelper.getInstance().stopScan();
					dialogBuilder.getDialog().dismiss();

					MatcherActivity.this.snHandler.stopSync();
					setIsRefreshing(false);
					saveInitializedFacebookState();
					cancelled = true;
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							MatcherActivity.this.stopProgress();
						}
					};

					showProgressDialog(getString(R.string.process_wait),
							cancelListener);

				}
			};
			View.OnClickListener listenerNegative = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
					if (progressDialog != null) {
						progressDialog.show();
					}

				}
			};
			dialog = dialogBuilder.showYesNoDlg(
					getString(R.string.facebook_back_msg), "", R.string.yes,
					R.string.no, listenerPositive, listenerNegative).getDialog();
			dialog.setCancelable(false);

		} else if (id == DIALOG_NETWORK_ERROR) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener listenerPositive = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
					// Retries whatever the last network action was: a refresh, or the picture load
					// for the remembered friend.
					if (lastNetworkAction == NETWORK_ACTION_REFRESH) {
						refreshFriends();
					} else if (lastNetworkAction == NETWORK_ACTION_PROFILE_PIC
							&& lastActionData != null) {
						loadFriendProfilePictures(lastActionData);
					}
				}
			};
			android.view.View.OnClickListener listenerNegative = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
					if (nextAction == NEXT_ACTION_REFRESH_FRIENDS) {
						startNextAction();
					}
				}
			};
			dialog = dialogBuilder.showYesNoDlg(
					getString(R.string.network_unavailable), "", R.string.retry,
					R.string.cancel, listenerPositive, listenerNegative)
					.getDialog();
		} else if (id == DIALOG_NO_NETWORK) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener listenerPositive = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
					MatcherActivity.this.finish();
				}
			};
			dialog = dialogBuilder.showInfoDlg(
					getString(R.string.network_unavailable1), R.string.exit,
					listenerPositive).getDialog();
		} else if (id == DIALOG_NO_NETWORK_WIZARD) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener listenerPositive = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stays open until the network is actually available, and then continues
					// authorization.
					if (Utils.isNetworkAvailable(activityInstance)) {
						Utils.hideKeyboard(activityInstance);
						dialogBuilder.getDialog().dismiss();
						startAutorizationOrNextAction();
					}

				}
			};
			android.view.View.OnClickListener listenerNegative = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
					MatcherActivity.this.finish();
				}
			};
			dialog = dialogBuilder.showYesNoDlg(
					getString(R.string.network_unavailable1), "", R.string.retry,
					R.string.exit, listenerPositive, listenerNegative)
					.getDialog();
		} else if (id == DIALOG_GENERAL_FATAL_ERROR) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener listenerPositive = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
					MatcherActivity.this.finish();
				}
			};
			dialog = dialogBuilder.showInfoDlg(
					getString(R.string.general_fatal_error), R.string.ok,
					listenerPositive).getDialog();
		} else if (id == DIALOG_REPORT_CRASH) {
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener positiveListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					Intent out = new Intent(Intent.ACTION_SEND);
					dialogBuilder.getDialog().dismiss();

					out.putExtra(Intent.EXTRA_EMAIL,
							new String[] { "feedback@app.example" });
					out.putExtra(Intent.EXTRA_SUBJECT,
							getString(R.string.crash_report_subject) + " "
									+ Build.MANUFACTURER + " "
									+ Build.MODEL + " "
									+ getString(R.string.build_number));
					StringBuilder sb = new StringBuilder();
					// Files are copied in chunks of up to 1024 characters.
					char[] buf = new char[1024];
					for (File f : MatcherActivity.this.crashHandler
							.getCrashFiles()) {
						InputStreamReader reader = null;
						try {
							reader = new InputStreamReader(
									new FileInputStream(f),
									MatcherActivity.this.crashHandler
											.getCrashEncoding());
							int read = 0;
							while ((read = reader.read(buf)) != -1) {
								sb.append(buf, 0, read);
							}
						} catch (IOException ioe) {
							com.mivilor.shared.Log.log("DEBUG", ioe.getMessage());
						} finally {
							if (reader != null) {
								try {
									reader.close();
								} catch (IOException ioe) {
								}
							}
						}
						f.delete();
					}
					sb.append(MatcherActivity.this.crashHandler
							.getDevicePhoneNumber());
					out.putExtra(Intent.EXTRA_TEXT, sb.toString());
					out.setType("text/plain");
					startActivity(Intent.createChooser(out, "Choose"));
				}
			};
			android.view.View.OnClickListener negativeListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					dialogBuilder.getDialog().dismiss();
					for (File f : MatcherActivity.this.crashHandler
							.getCrashFiles()) {
						f.delete();
					}
				}
			};
			dialog = dialogBuilder
					.showYesNoDlg(
							getString(R.string.crash_report_dialog_message),
							getString(R.string.crash_report_dialog_title),
							R.string.ok, R.string.cancel, positiveListener,
							negativeListener).getDialog();

		} else if (id == DIALOG_HELP) {
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this,
					false);
			dialog = dialogBuilder.showHelpDlg().getDialog();

		} else if (id == DIALOG_EXPLANATION) {
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this,
					false);
			View.OnClickListener dismisListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					// Dismissing here and continuing authorization is the only way past this
					// dialog, because it cannot be cancelled.
					dismissDialog(DIALOG_EXPLANATION);
					startAutorizationOrNextAction();

				}
			};
			dialog = dialogBuilder.showInfoDlg(
					getText(R.string.intro_message).toString(), R.string.next,
					dismisListener).getDialog();
			dialog.setCancelable(false);

		} else if (id == DIALOG_BACKGROUND_INDICATE) {
			View.OnClickListener dismisListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// OK moves the task to the back and records the send-to-background event.
					dismissDialog(DIALOG_BACKGROUND_INDICATE);
					moveTaskToBack(true);
					sentToBg = true;
					FacetonesAnalytics.traceSendToBgEvent(sentToBg);

				}
			};
			dialog = new AlertDialogBuilder(this, false).showInfoDlg(
					getText(R.string.background_indicate).toString(),
					R.string.ok, dismisListener).getDialog();
		} else if (id == DIALOG_UPGRADE) {
			View.OnClickListener negativeListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					finish();
				}
			};
			View.OnClickListener positiveListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					// The positive button opens the market page; if there is none,
					// DIALOG_NO_MARKET closes the activity.
					startMarketActivity();
				}
			};
			dialog = new AlertDialogBuilder(this, false).showYesNoDlg(
					getString(R.string.upgrade_message),
					getString(R.string.app_name), R.string.pos_button,
					R.string.neg_button, positiveListener, negativeListener)
					.getDialog();

		} else if (id == DIALOG_NO_MARKET) {
			dialog = new AlertDialog.Builder(this)
					.setMessage(
							getString(R.string.no_market_message,
									getString(R.string.app_name)))
					.setCancelable(false)
					.setPositiveButton(R.string.close_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Utils.hideKeyboard(activityInstance);
									finish();
								}
							}).create();

		} else if (id == DIALOG_CANCEL) {
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this,
					false);
			android.view.View.OnClickListener btnListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);

					finish();
				}
			};
			dialog = dialogBuilder.showInfoDlg(
					getString(R.string.close_message), R.string.close_button,
					btnListener).getDialog();

		} else if (id == DIALOG_NO_SUGGESTIONS_MESSAGE) {
			AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this,
					false);
			View.OnClickListener dismisListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Utils.hideKeyboard(activityInstance);
					dismissDialog(DIALOG_NO_SUGGESTIONS_MESSAGE);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
				}
			};
			dialog = dialogBuilder.showInfoDlg(
					getText(R.string.no_suggestions_message).toString(),
					R.string.ok, dismisListener).getDialog();
			dialog.setCancelable(false);
		} else if (id == DIALOG_STARAGE_STATE_ERR) {
			View.OnClickListener positiveListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					MatcherActivity.this.finish();
				}
			};
			dialog = new AlertDialogBuilder(this, false).showErrorDlg(
					getString(storage_error_message), positiveListener)
					.getDialog();
		} else if (id == DIALOG_DONE) {
			final AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(this,
					false);
			android.view.View.OnClickListener negativeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgBuilder.getDialog().dismiss();

					Utils.hideKeyboard(activityInstance);

					if (facebookInitState == Settings.STATE_FACEBOOK_NOT_ACTIVE) {
						startAutorizationOrNextAction();
					}

				}
			};
			android.view.View.OnClickListener positiveListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MatcherActivity.this.finish();

					Utils.hideKeyboard(activityInstance);
				}
			};
			dialog = dlgBuilder.showYesNoDlg(
					getString(R.string.quit_confirmation), "", R.string.yes,
					R.string.no, positiveListener, negativeListener)
					.getDialog();
		} else if (id == DIALOG_REFRESH_RESULT) {
			isStartTooltip = true;
			this.dialog = new Dialog(this, R.style.ThemeCustomDialog);
			this.dialog.setOnDismissListener(this);
			this.dialog.setCanceledOnTouchOutside(false);
			LayoutInflater builderInflater = null;
			View dialogLayout = null;

			try {
				builderInflater = this.getLayoutInflater();
				dialogLayout = builderInflater.inflate(
						R.layout.dialog_refresh_results, null, false);
			} catch (Exception e) {
				com.mivilor.shared.Log.log("ERROR", e.getMessage());
				return null;
			}
			// Setup this dialog
			this.dialog.setContentView(dialogLayout);
			this.dialog.setOwnerActivity(this);
			this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SuggestionsHelper.getInstance().cleanContacts();
					Utils.hideKeyboard(activityInstance);
				}
			});
			dialog = this.dialog;

		} else if (id == DIALOG_SEND_TO_BG) {

			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(
					this, false);
			android.view.View.OnClickListener listenerPositive = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// show notification
					moveTaskToBack(true);
					sentToBg = true;
					FacetonesAnalytics.traceSendToBgEvent(sentToBg);

					updateNotificationProgressBar(
							FacetonesProgressState.get().max,
							FacetonesProgressState.get().count,
							FacetonesProgressState.get().state);
					dialogBuilder.getDialog().dismiss();
				}
			};

			dialog = dialogBuilder.showInfoDlg(
					getString(R.string.send_to_bg_dialog), R.string.ok,
					listenerPositive).getDialog();

		} else if (id == DIALOG_TOOL_TIP) {
			// Creating the tooltip clears both flags, so onResume and the result dialog do not
			// offer it again.
			isShowTooltip = false;
			isStartTooltip = false;
			final AlertDialogBuilder dialogBuilder = new AlertDialogBuilder(this,
					false);
			android.view.View.OnClickListener listenerPositive = new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					dialogBuilder.getDialog().dismiss();
				}
			};

			dialog = dialogBuilder.showToolTipDlg(
					getString(R.string.tool_tip_text),
					getString(R.string.tool_tip_note), listenerPositive)
					.getDialog();


		} else {
			dialog = null;
		}

		return dialog;
	}

	/**
	 * Runs before each showing of the result dialog. A manual sync after the first run uses the
	 * "new" wording; otherwise the first-run wording is used and isInitialDialog is cleared. For
	 * example, with suggestions and auto_match_count 3, the text is congratulations plus the
	 * found-matches string with "3", plus the add-suggestions line, with Show suggestions and Not
	 * now buttons.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TextView dialogRefreshText;
		TextView Hint_Text;
		switch (id) {
		case DIALOG_REFRESH_RESULT:
			boolean has_suggestions = SuggestionsHelper.getInstance()
					.hasSuggestions();
			ImageButton top_btn = (ImageButton) dialog
					.findViewById(R.id.dialog_refresh_topbtn);
			ImageButton button_btn = (ImageButton) dialog
					.findViewById(R.id.dialog_refresh_buttonbtn);
			dialogRefreshText = (TextView) dialog
					.findViewById(R.id.dialog_refresh_text);
			Hint_Text = (TextView) dialog.findViewById(R.id.tip_text_1);
			dialog.setCanceledOnTouchOutside(false);

			if (FacetonesSyncService.isManualSync() && !isInitialDialog) {
				foundMatches = " "
						+ getString(R.string.found_new_matches,
								String.valueOf(auto_match_count));
				notFoundMatches = getString(R.string.found_no_new_matches);
				foundSuggestions = getString(R.string.found_new_suggestions);
				foundAddSuggestions = getString(R.string.found_add_new_suggestions);
				foundNothing = getString(R.string.found_new_nothing);
			} else {
				foundMatches = " "
						+ getString(R.string.found_matches,
								String.valueOf(auto_match_count));
				notFoundMatches = getString(R.string.found_no_matches);
				foundSuggestions = getString(R.string.found_suggestions);
				foundAddSuggestions = getString(R.string.found_add_suggestions);
				foundNothing = getString(R.string.found_nothing);
				isInitialDialog = false;
			}

			View.OnClickListener btnShowSuggestion = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.hideKeyboard(activityInstance);
					startActivity(new Intent(activityInstance,
							SuggestionActivity.class));
					dismissDialog(DIALOG_REFRESH_RESULT);

				}
			};
			View.OnClickListener btnCloseDialog = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissDialog(DIALOG_REFRESH_RESULT);

					if (isShowTooltip) {
						showDialog(DIALOG_TOOL_TIP);
					}
					Utils.hideKeyboard(activityInstance);
				}
			};

			Hint_Text.setVisibility(View.GONE);
			top_btn.setVisibility(View.GONE);
			button_btn.setVisibility(View.GONE);

			// There are four cases based on suggestions and matches. Both buttons start hidden,
			// and each case shows only the buttons it needs. Single-button cases centre the top
			// button with a bottom margin of 22.
			if (has_suggestions && auto_match_count > 0) {
				finaltext = getString(R.string.congratulations) + foundMatches
						+ "\n" + foundAddSuggestions;
				dialogRefreshText.setText(finaltext);
				top_btn.setOnClickListener(btnShowSuggestion);
				top_btn.setVisibility(View.VISIBLE);
				top_btn.setBackgroundResource(R.drawable.button_show_suggestions);
				button_btn.setOnClickListener(btnCloseDialog);
				button_btn.setVisibility(View.VISIBLE);
				button_btn.setBackgroundResource(R.drawable.button_not_now);
			} else if (!has_suggestions && auto_match_count > 0) {
				finaltext = getString(R.string.congratulations) + foundMatches;
				dialogRefreshText.setText(finaltext);
				top_btn.setOnClickListener(btnCloseDialog);
				top_btn.setVisibility(View.VISIBLE);
				top_btn.setBackgroundResource(R.drawable.button_show_matches);
				LinearLayout.LayoutParams l;
				l = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				l.setMargins(0, 0, 0, 22);
				l.gravity = Gravity.CENTER_HORIZONTAL;
				top_btn.setLayoutParams(l);
				Hint_Text.setVisibility(View.VISIBLE);

			} else if (has_suggestions && auto_match_count == 0) {
				finaltext = notFoundMatches + foundSuggestions;
				dialogRefreshText.setText(finaltext);
				top_btn.setOnClickListener(btnShowSuggestion);
				top_btn.setVisibility(View.VISIBLE);
				top_btn.setBackgroundResource(R.drawable.button_show_suggestions);
				button_btn.setOnClickListener(btnCloseDialog);
				button_btn.setVisibility(View.VISIBLE);
				button_btn.setBackgroundResource(R.drawable.button_match_manually);
			} else {
				finaltext = foundNothing;
				dialogRefreshText.setText(finaltext);
				dialogRefreshText.setGravity(Gravity.CENTER_HORIZONTAL);
				top_btn.setOnClickListener(btnCloseDialog);
				top_btn.setVisibility(View.VISIBLE);
				top_btn.setBackgroundResource(R.drawable.button_match_manually);

				LinearLayout.LayoutParams l;
				l = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				l.setMargins(0, 0, 0, 22);
				l.gravity = Gravity.CENTER_HORIZONTAL;
				top_btn.setLayoutParams(l);
			}

			break;

		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/**
	 * Always leaves show-all mode, clears the highlight of the last selected row when a contact
	 * was selected, and redraws the contact rows.
	 */
	private void unfocusCurrentContact() {
		this.showAll = false;
		if (this.focusedContactIndex >= 0) {

			if (lastFocusedView != null) {
				lastFocusedView.setBackgroundColor(0);
			}
			focusedContactIndex = -1;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				contactsListAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Rebuilds the visible friend list for the current contact. With no stored suggestions, or in
	 * show-all mode, every friend is listed and search is shown; otherwise the suggestions are
	 * listed followed by the show-all sentinel, and search is hidden. The UI part falls back to
	 * all friends when the list is still empty and installs a new adapter.
	 */
	private void initFriendsSuggList() {

		if (currentContact != null) {
			suggList = SocialNetworkProvider.getSuggestionsFromDb(this,
					currentContact.db_id);
		} else {
			suggList = new ArrayList<SocialNetworkData>();
		}

		this.facebookFriends.clear();

		if (this.suggList == null || this.suggList.isEmpty() || this.showAll) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					searchText.setVisibility(View.VISIBLE);
				}
			});
			if (this.allFacebookFriends != null && this.facebookFriends != null) {
				for (SocialNetworkData friend : this.allFacebookFriends) {
					this.facebookFriends.add(friend);
				}
			}

		} else {
			for (SocialNetworkData friend : this.suggList) {
				this.facebookFriends.add(friend);
			}
			if (this.showAllData == null) {
				this.showAllData = new SocialNetworkData();
				this.showAllData.setFirstName(getString(R.string.show_all));
				this.showAllData.setPictureId(R.drawable.show_all_icon);
			}
			this.facebookFriends.add(this.showAllData);
			searchText.setVisibility(View.GONE);

		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				searchText.setText("");

				if (facebookFriends == null || facebookFriends.size() == 0) {
					if (allFacebookFriends != null
							&& allFacebookFriends.size() != 0) {
						for (SocialNetworkData friend : allFacebookFriends) {
							facebookFriends.add(friend);
						}
					} else {
						// With no friends loaded at all, the provider's list replaces the empty
						// field; the visible list stays empty this time.
						allFacebookFriends = FacebookHandler.getFriends();
					}
				}

				if (activityInstance == null) {
					activityInstance = MatcherActivity.this;
				}

				MatcherActivity.this.facebookList = new FacebookFriendsArrayAdapter(
						activityInstance, 0, MatcherActivity.this.facebookFriends);
				MatcherActivity.this.bottomListView
						.setAdapter(MatcherActivity.this.facebookList);
				MatcherActivity.this.facebookList.notifyDataSetChanged();

			}
		});
	}

	protected void showSearchTextField() {
		this.searchText.setVisibility(View.VISIBLE);
	}

	/**
	 * The filter is reset along with the text, so the gallery shows the whole list again.
	 */
	protected void hideSearchTextField() {
		this.searchText.setVisibility(View.GONE);
		this.searchText.setText("");
		this.facebookList.getFilter().filter("");
	}

	/**
	 * Called from a background thread. Without a valid session, the friend is remembered as the
	 * next action and authorization is started on the UI thread; the load then happens in
	 * startNextAction.
	 */
	private void loadFriendProfilePictures(SocialNetworkData facebookData) {
		if (!this.snHandler.isSessionValid()) {
			this.nextAction = NEXT_ACTION_LOADING_PROFILE_PICTURES;
			this.loadingData = facebookData;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MatcherActivity.this.snHandler.authorize();
				}
			});
		} else {
			FacetonesSyncService.loadFriendProfilePictures(_context,
					this.snHandler, facebookData);
		}
	}

	/**
	 * Works only for a selected row within the adapter's bounds. It removes the stored match, the
	 * provider's match and any in-progress entry. When no other contact still uses the same friend
	 * id, it also deletes that friend's modify info and the files in the cache directory named by
	 * the id.
	 */
	private void removeContactMatching() {
		if (focusedContactIndex >= 0
				&& focusedContactIndex < contactsListAdapter.getCount()) {
			SocialNetworkData contactData = (SocialNetworkData) contactsListAdapter
					.getItem(focusedContactIndex);
			if (contactData != null) {
				String facebookId = contactData.getSocialNetworkId();
				boolean hasOtherMatching = FacebookContactHandler
						.removeFacebookMatching(_context, contactData);
				snHandler.removeMatching(contactData);
				inProgressDataList.remove(contactData.db_id);
				if (!hasOtherMatching) {
					snHandler.deleteModifyInfo(getFriendById(facebookId));
					snHandler.deleteOldProfileAlbumPictures(
							new File(SocialNetworkProvider
									.getCollectionCasheVideoDir() + facebookId),
							new ArrayList<>());
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						contactsListAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	private void setFacebookFriendsListVisibility(int visibility) {
		if (activityInstance != null) {
			View facebookFriendsView = activityInstance
					.findViewById(R.id.facebook_list);
			if (facebookFriendsView != null) {
				facebookFriendsView.setVisibility(visibility);
			}
		}
	}

	/**
	 * Marks the state as initialized and ends the refresh. The network error dialog is deferred
	 * while paused, or replaces a showing progress dialog; if neither applies, nothing is shown.
	 */
	@Override
	public void onConnectionError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				saveInitializedFacebookState();
				setIsRefreshing(false);

				if (isPaused) {
					// Show the dialog once the activity resumes
					showOnResumeDialogId = DIALOG_NETWORK_ERROR;
				} else if (progressDialog != null
						&& progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
					showDialog(DIALOG_NETWORK_ERROR);
				}
			}
		});
	}

	@Override
	public void onDownloadFinished() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				facebookList = new FacebookFriendsArrayAdapter(activityInstance,
						0, facebookFriends);
				bottomListView.setAdapter(facebookList);
				facebookList.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Stops the suggestion scan. A first load still in the INITIALIZING state is reverted to
	 * NOT_ACTIVE and the friends are reloaded. The progress dialog is then closed and the
	 * refreshing flag cleared.
	 */
	private void breakFacebookLoading() {
		SuggestionsHelper.getInstance().stopScan();
		if (Settings.getFacebookInitState(activityInstance) == Settings.STATE_FACEBOOK_INITIALIZING) {
			Settings.setFacebookInitState(activityInstance, Settings.STATE_FACEBOOK_NOT_ACTIVE);
			getSNFriendsFromHandler();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		setIsRefreshing(false);
	}

	/**
	 * Takes the list of one entry of suggTbl, which a Hashtable iterates in no defined order. It
	 * appends those suggestions, then the remaining friends (removeAll compares with equals), then
	 * the show-all sentinel, to facebookFriends without clearing it first, and shows the result in
	 * a new adapter.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (!this.suggTbl.isEmpty()) {
			this.suggList = this.suggTbl
					.values().iterator().next();

			ArrayList<SocialNetworkData> friendBuffer = new ArrayList<SocialNetworkData>();

			friendBuffer.addAll(this.allFacebookFriends);
			friendBuffer.removeAll(this.suggList);
			this.facebookFriends.addAll(this.suggList);
			this.facebookFriends.addAll(friendBuffer);
			if (this.showAllData == null) {
				this.showAllData = new SocialNetworkData();
				this.showAllData.setFirstName(getString(R.string.show_all));
				this.showAllData.setPictureId(R.drawable.show_all_icon);
			}
			this.facebookFriends.add(this.showAllData);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MatcherActivity.this.facebookList = new FacebookFriendsArrayAdapter(
						activityInstance, 0, MatcherActivity.this.facebookFriends);
				MatcherActivity.this.bottomListView
						.setAdapter(MatcherActivity.this.facebookList);
				MatcherActivity.this.facebookList.notifyDataSetChanged();
			}
		});
	}

	private class FacebookFirendListListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
								final int position, long id) {
			Utils.hideKeyboard(activityInstance);
			new PerformMatchTask(position).execute();
		}
	}

	/**
	 * Matches the focused contact with the tapped friend. onPreExecute runs on the UI thread and
	 * updates the lists and the row at once; doInBackground stores the match and starts the
	 * picture load. A tap on the show-all row only expands the list and leaves snFriendForContact
	 * null, so the background step does nothing.
	 */
	class PerformMatchTask extends AsyncTask<Void, Void, Void> {
		int position;
		SocialNetworkData snFriendForContact;

		PerformMatchTask(final int pos) {
			this.position = pos;
			// Set in the constructor so the flag is already true before the task is executed.
			isFinishDownloadingPhotos = true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (currentAction == ACTION_CHANGING) {
				removeContactMatching();
			}

			SocialNetworkData contactData = (SocialNetworkData) contactsListAdapter
					.getItem(focusedContactIndex);
			if (contactData != null) {
				Log.i("Tonely", "#### FacebookFirendListListener onItemClick "
						+ this.position);
				SocialNetworkData snFriendData = facebookList
						.getItem(this.position);
				if (snFriendData != null) {
					if (snFriendData == showAllData) {
						showAll = true;
						FacetonesAnalytics.trackFacetonesEvent(
								FacetonesAnalytics.Category.Suggestions,
								FacetonesAnalytics.Action.SeeMore);
						initFriendsSuggList();
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showSearchTextField();
							}
						});
					} else {
						// A clone is changed so that setting the contact id does not alter the
						// friend object still held in the friend lists.
						this.snFriendForContact = (SocialNetworkData) snFriendData
								.clone();
						if (suggList != null && snFriendData != null) {
							suggList.remove(snFriendData);
						}
						// A chosen suggestion is removed from the in-memory list and from the
						// suggestions table.
						SuggestionsDbAdapter.getInstance(_context)
								.deleteSuggestionByID(
										snFriendData.getSocialNetworkId());
						setFacebookFriendsListVisibility(View.GONE);
						unfocusCurrentContact();
						hideSearchTextField();
						this.snFriendForContact.setId(contactData.getId());
						contactData.setSocialNetworkId(snFriendForContact
								.getSocialNetworkId());
						contactData.setProfilePicName(snFriendData
								.getProfilePicName());
						// Registering the updated contact data makes bindView show the new
						// friend's picture before the match is stored.
						if (inProgressDataList != null && contactData != null) {
							inProgressDataList.put(contactData.db_id,
									contactData);
						}
						contactsListAdapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Nothing to store for the "show all" row or when no friend was picked.
			if (this.snFriendForContact == null) {
				return null;
			}
			ArrayList<SocialNetworkData> matchedData = new ArrayList<SocialNetworkData>();
			matchedData.add(this.snFriendForContact);

			Log.i("Match",
					">>>> FacebookFirendListListener calling insertFacebookMatchingData ");
			FacebookContactHandler.insertFacebookMatchingData(_context,
					matchedData, null, false, MatchesDbAdapter.MATCH_TYPE_USER);
			// Remembered so that a network error during the picture load can be retried from
			// DIALOG_NETWORK_ERROR.
			lastNetworkAction = NETWORK_ACTION_PROFILE_PIC;
			lastActionData = this.snFriendForContact;
			loadFriendProfilePictures(this.snFriendForContact);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			isFinishDownloadingPhotos = false;
		}
	}

	/**
	 * Clears the drawable callbacks of the pictures in visible contact rows and gallery items so
	 * the drawables no longer reference those views.
	 */
	private void unbindDrawables() {
		ListView listView = (ListView) findViewById(android.R.id.list);
		if (listView != null) {
			int count = listView.getChildCount();
			for (int i = 0; i < count; i++) {
				View clipView = listView.getChildAt(i);
				if (clipView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					clipView = inflater.inflate(R.layout.facebook_item, null,
							false);
				}
				ImageView iv = (ImageView) clipView
						.findViewById(R.id.contact_facebook_img);
				if (iv != null) {
					if (iv.getDrawable() != null)
						iv.getDrawable().setCallback(null);
				}
			}

		}

		this.bottomListView = (Gallery) findViewById(R.id.collection);
		if (this.bottomListView != null) {
			int count = this.bottomListView.getChildCount();
			for (int i = 0; i < count; i++) {
				View clipView = this.bottomListView.getChildAt(i);
				if (clipView == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					clipView = inflater.inflate(
							R.layout.facebook_collection_item, null, false);
				}
				ImageView iv = (ImageView) clipView
						.findViewById(R.id.thumbnail);
				if (iv != null && iv.getDrawable() != null) {
					iv.getDrawable().setCallback(null);
				}
			}
		}
	}

	/**
	 * A tap selects and highlights the contact and titles the panel with its name. An unmatched
	 * contact opens the friend panel with its suggestions; a matched contact opens
	 * DIALOG_CHANGING.
	 */
	private class ContactListListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			unfocusCurrentContact();

			setFacebookFriendsListVisibility(View.GONE);
			focusedContactIndex = position;
			lastFocusedView = view;
			currentContact = (SocialNetworkData) contactsListAdapter
					.getItem(focusedContactIndex);
			matchingTextView.setText(getString(R.string.matchint_title,
					currentContact.getDisplayName()));
			if (currentContact.getSocialNetworkId() == null) {
				currentAction = ACTION_MATCHING;
				setFacebookFriendsListVisibility(View.VISIBLE);
				if (facebookFriends.size() != facebookList.getCount()) {
					facebookList = new FacebookFriendsArrayAdapter(
							activityInstance, 0, facebookFriends);
					bottomListView.setAdapter(facebookList);
				}
				initFriendsSuggList();

				setFacebookFriendsListVisibility(View.VISIBLE);

				bottomListView.setSelection(0);
			} else {
				bottomListView.setSelection(0);
				showDialog(DIALOG_CHANGING);
			}
		}
	}

	private SocialNetworkData getFriendById(String id) {
		SocialNetworkData data = null;
		// All friends are searched, not only the list currently shown. Null means no friend has
		// this id.
		for (Iterator<SocialNetworkData> iterator = allFacebookFriends.iterator(); iterator
				.hasNext();) {
			data = iterator.next();
			if (data != null && data.getSocialNetworkId() != null) {
				if (data.getSocialNetworkId().equals(id)) {
					return data;
				}
			}
		}
		return null;
	}

	/**
	 * True only when this app's package differs from the named package, that package is installed,
	 * and the first number of its version is below 2. For example "1.9.3" gives 1, which returns
	 * true, and "2.0.0" returns false. A version such as "1.9" that does not match the pattern
	 * yields 0 and also returns true.
	 */
	private boolean isOldMivilorInstalled(Context c) {
		boolean installed = false;
		String vmcPackageName = getString(R.string.mivilor_package_name);
		if (!c.getPackageName().equals(vmcPackageName) && c != null) {
			try {
				String vmcPackage = c.getString(R.string.mivilor_package_name);
				PackageInfo mivilorPackage = c.getPackageManager()
						.getPackageInfo(vmcPackage, 0);
				if (mivilorPackage != null) {
					String versionName = mivilorPackage.versionName;
					if (versionName != null
							&& getBuildVersion(versionName, 1) < 2) {
						installed = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				com.mivilor.shared.Log.log("DEBUG", e.getMessage());
			}
		}
		return installed;
	}

	/**
	 * Without a market reference, the no-market dialog is shown; otherwise the page is opened and
	 * this activity finishes.
	 */
	private void startMarketActivity() {
		Uri marketReference = BundleContentHandler.getMarketVmcUriReference();
		if (marketReference == null) {
			showDialog(DIALOG_NO_MARKET);
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW,
					BundleContentHandler.getMarketVmcUriReference()));
			finish();
		}
	}

	/**
	 * Returns the requested group as a number, or 0 when the whole string does not match or the
	 * number cannot be parsed. For example "10.2.7" with group 2 gives 2, and "2.0.0-beta" gives
	 * 0.
	 */
	public int getBuildVersion(String versionString, int group) {
		int version = 0;
		java.util.regex.Matcher matcher = PATTERN.matcher(versionString);
		if (matcher.matches()) {
			try {
				version = Integer.parseInt(matcher.group(group));
			} catch (NumberFormatException e) {
			}
		}
		return version;
	}

	protected class LoadContactsTask extends AsyncTask<Object, Object, Object> {

		/**
		 * Loads the contact list for suggestions off the UI thread; nothing is done when it
		 * completes.
		 */
		@Override
		protected Void doInBackground(Object... params) {
			SuggestionsHelper.getInstance().loadContactList(_context);
			return null;
		}
	}

	/**
	 * Binds the contacts cursor to list rows and provides alphabet sections for fast scrolling.
	 * The indexer's alphabet starts with a space and then runs A to Z over the display name
	 * column. The custom font is used only when the application implements ApplicationInterface.
	 */
	protected class ContactItemListAdapter extends CursorAdapter implements
			SectionIndexer {

		private LayoutInflater mInflater;

		private int displayNameIndex;

		private int lookupKeyIndex;

		private Typeface font;

		private AlphabetIndexer alphabetIndexer;

		public ContactItemListAdapter(Context context, Cursor c) {
			super(context, c);

			this.lookupKeyIndex = c
					.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
			this.displayNameIndex = c
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

			this.alphabetIndexer = new AlphabetIndexer(c,
					this.displayNameIndex, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			this.mInflater = LayoutInflater.from(context);

			Application app = MatcherActivity.this.getApplication();
			if (app instanceof ApplicationInterface) {
				ApplicationInterface iface = (ApplicationInterface) MatcherActivity.this
						.getApplication();
				this.font = iface.getFont(true);

			}
		}

		@Override
		public int getPositionForSection(int section) {
			return this.alphabetIndexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return this.alphabetIndexer.getSectionForPosition(position);
		}

		@Override
		public Object[] getSections() {
			return this.alphabetIndexer.getSections();
		}

		/**
		 * Each row shows the contact name and a picture. An in-progress match for the same lookup
		 * key overrides the stored data. The friend's picture is used when the data has a social
		 * network id; otherwise the default image is shown.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String lookupKey = cursor.getString(this.lookupKeyIndex);
			String displayName = cursor.getString(this.displayNameIndex);

			TextView displNameView = (TextView) view
					.findViewById(R.id.name);
			displNameView.setText(displayName);
			if (this.font != null) {
				displNameView.setTypeface(this.font);
			}
			SocialNetworkData data = FacebookContactHandler.getBindData(
					context, lookupKey);

			ImageView loaderImage = (ImageView) view
					.findViewById(R.id.contact_facebook_img);
			ProgressBar loaderImageProgress = (ProgressBar) view
					.findViewById(R.id.progress_image_spinner);

			if (MatcherActivity.this.inProgressDataList
					.containsKey(lookupKey)) {
				data = MatcherActivity.this.inProgressDataList
						.get(lookupKey);
			}

			Bitmap bitmap = defaultImg;

			if (data != null && data.getSocialNetworkId() != null) {
				bitmap = FacebookFriendsArrayAdapter.getFacebookBitmap(data, 3);
			}

			loaderImage.setVisibility(View.VISIBLE);
			loaderImageProgress.setVisibility(View.GONE);
			loaderImage.setImageBitmap(bitmap);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return this.mInflater.inflate(R.layout.facebook_item, null);
		}

		/**
		 * Because rows are recycled, every row is painted: the focused one with the blue
		 * background and white text, the others reset to no background and grey text.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			TextView text = (TextView) v
					.findViewById(R.id.name);
			if (position == focusedContactIndex) {
				v.setBackgroundColor(getResources().getColor(
						R.color.background_blue));
				text.setTextColor(getResources().getColor(R.color.white));
			} else {
				v.setBackgroundColor(0);
				text.setTextColor(getResources().getColor(
						R.color.list_grey));
			}
			return v;
		}

		/**
		 * Builds a SocialNetworkData for a row from the stored match data, or a blank object when
		 * there is none, and always sets db_id to the lookup key and the display name from the
		 * cursor. Negative positions and any exception give null.
		 */
		@Override
		public Object getItem(int position) {
			SocialNetworkData data;

			if (position < 0) {
				return null;
			}

			try {
				Cursor c = (Cursor) super.getItem(position);
				if (c == null) {
					return null;
				}
				String lookupKey = c.getString(0);
				String displayName = c.getString(2);

				data = FacebookContactHandler.getBindData(
						MatcherActivity.this._context, lookupKey);
				if (data == null) {
					data = new SocialNetworkData();
				}
				data.db_id = lookupKey;
				data.display_name = displayName;
			} catch (Exception e) {
				data = null;
				com.mivilor.shared.Log.log("DEBUG", e.getMessage());
			}

			return data;
		}

	}

	/**
	 * Shows a spinner, gets the provider handler off the UI thread, and then picks the startup
	 * path.
	 */
	protected class OnStartupProgressTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(getString(R.string.init_loading), null);
		}

		@Override
		protected Void doInBackground(Object... params) {
			// Clears any refreshing flag left from an earlier run before a new startup.
			setIsRefreshing(false);
			snHandler = SocialNetworkProvider.getInstance(FacebookHandler.class, _context);
			snHandler.setViewHandlerInstance(MatcherActivity.this, networkListener);
			return null;
		}

		@Override
		protected void onPostExecute(final Object unused) {
			File dbFile = getDatabasePath("facetones.db");
			// Migrated means the database file exists and a migration either never started or
			// finished. For example, file present, started true and finished false means not
			// migrated, so UpgradeProgressTask runs.
			boolean migrated = dbFile.exists()
					&& (!Settings.getMigrateStarted(_context) || Settings.getMigrateFinished(_context));
			com.mivilor.shared.Log.log("DEBUG", "+++migrate checkSubscription");
			// Startup continues here or, if a subscription activity was started, from
			// onActivityResult. A database to migrate continues it from UpgradeProgressTask.
			if (migrated && !runSubscriptionProcess()) {
				initialization();
			}

			// Created before any list row is bound.
			inProgressDataList = new HashMap<String, SocialNetworkData>();

			if (migrated) {
				// Database does not need to be migrated, proceed normally
				completeInitialization();
			} else {
				// database needs to be migrated
				showProgressDialog(getString(R.string.upgrade_app_progress), null);
				new UpgradeProgressTask().execute(_context);
			}

			// A migration that started but did not finish replaces the current spinner with the
			// upgrade message.
			if (Settings.getMigrateStarted(_context) && !Settings.getMigrateFinished(_context)) {
				showProgressDialog(getString(R.string.upgrade_app_progress), null);
			}
		}
	}

	/**
	 * Migrates the stored data off the UI thread, then runs the subscription check and the
	 * first-run completion.
	 */
	protected class UpgradeProgressTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected void onPreExecute() {
			com.mivilor.shared.Log.log("DEBUG", "+++migrate onPreExecute");
			showProgressDialog(getString(R.string.upgrade_app_progress), null);
		}

		@Override
		protected Void doInBackground(Object... params) {
			com.mivilor.shared.Log.log("DEBUG", "+++migrate FacebookContactHandler.migrateData");
			FacebookContactHandler.migrateData(_context);
			return null;
		}

		@Override
		protected void onPostExecute(final Object unused) {
			com.mivilor.shared.Log.log("DEBUG", "+++migrate checkSubscription");
			checkSubscription();
			completeInitialization();
		}
	}

	/**
	 * Builds the suggestions in the background. isLoadingSuggestions lets onResume show the
	 * spinner again. With no suggestions, a message whose OK closes the spinner is shown;
	 * otherwise the suggestion screen opens.
	 */
	private class PerformScanSuggestionsTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.init_loading),
					null);
			isLoadingSuggestions = true;
		}

		@Override
		protected Void doInBackground(Object... params) {
			showSuggestions();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (SuggestionsHelper.getInstance().getSuggestions() == null
					|| SuggestionsHelper.getInstance().getSuggestions().size() <= 0) {
				showDialog(DIALOG_NO_SUGGESTIONS_MESSAGE);
			} else {
				startActivity(new Intent(MatcherActivity.this,
						SuggestionActivity.class));
			}

			isLoadingSuggestions = false;

		}
	}

	/**
	 * Splits the display name on single spaces: one part gives a first name, two parts give a
	 * first name and a surname, and three give first, middle and surname, so "A B C" gives name A,
	 * middle name B and surname C. Four or more parts leave all three empty.
	 */
	public void creatContact(String displayName, String id) {
		Contact contact;
		if (contactList == null) {
			contactList = new ArrayList<Contact>();
		}
		String[] names = displayName.split(" ");
		String name = "";
		String surname = "";
		String middleName = "";
		if (names != null) {
			if (names.length == 1) {
				name = displayName;
			} else if (names.length == 2) {
				name = names[0];
				surname = names[1];
			} else if (names.length == 3) {
				name = names[0];
				middleName = names[1];
				surname = names[2];
			}
		}
		contact = new Contact(name, surname, middleName, id, false, "");
		contactList.add(contact);
	}

	/**
	 * Only the final call refreshes the contact rows on the UI thread; the log shows the stored
	 * count, not matchingCount.
	 */
	@Override
	public void onOtherContactsMatching(
			ArrayList<SocialNetworkData> facebookFriends,
			Hashtable<String, String> otherConatctsMatching,
			int matchingCount, boolean finalize) {
		com.mivilor.shared.Log.log("DEBUG",
				"---matching onOtherContactsMatching set auto_match_count to "
						+ auto_match_count);
		if (finalize) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					contactsListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Maps the external storage state to a message id. Any state not listed keeps the general
	 * error. Any state other than mounted shows the storage error dialog, whose button closes the
	 * activity, and returns false.
	 */
	private boolean checkStorageState() {
		boolean isOk = false;
		String storageState = Environment.getExternalStorageState();
		int error_message = R.string.general_unexpected_error;

		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			com.mivilor.shared.Log.log("INFO", "Storage mounted.");
			isOk = true;
		} else if (storageState.equals(Environment.MEDIA_REMOVED)
				|| storageState.equals(Environment.MEDIA_BAD_REMOVAL)) {
			com.mivilor.shared.Log.log("INFO", "Storage removed.");
			error_message = R.string.storage_removed;
		} else if (storageState.equals(Environment.MEDIA_UNMOUNTED)) {
			com.mivilor.shared.Log.log("INFO", "Storage unmounted.");
			error_message = R.string.storage_unmounted;
		} else if (storageState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)
				|| storageState.equals(Environment.MEDIA_NOFS)
				|| storageState.equals(Environment.MEDIA_UNMOUNTABLE)) {
			com.mivilor.shared.Log.log("INFO", "Storage unreadable.");
			error_message = R.string.storage_unreadable;
		} else if (storageState.equals(Environment.MEDIA_CHECKING)) {
			com.mivilor.shared.Log.log("INFO", "Storage being checked.");
			error_message = R.string.storage_checking;
		} else if (storageState.equals(Environment.MEDIA_SHARED)) {
			com.mivilor.shared.Log.log("INFO", "Storage shared.");
			error_message = R.string.storage_shared;
		}

		if (!isOk) {
			this.storage_error_message = error_message;
			showDialog(DIALOG_STARAGE_STATE_ERR);

		}

		return isOk;
	}

	/**
	 * Polls the shared progress state once a second until it is finished, and publishes the count
	 * each time. Updates run on the UI thread and move the notification and the bar; once the
	 * state is finished, the friends are reloaded and the indicator is rebuilt.
	 */
	protected class UpdateProgressThread extends
			AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			while (!FacetonesProgressState.get().finished) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				publishProgress(new Integer(FacetonesProgressState.get().count));
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (!FacetonesProgressState.get().finished) {

				updateNotificationProgressBar(FacetonesProgressState.get().max,
						FacetonesProgressState.get().count,
						FacetonesProgressState.get().state);
				if (dialogBuilder != null) {
					dialogBuilder
							.initializeProgressBar(FacetonesProgressState
									.get().max);
					dialogBuilder.incrementProgress(FacetonesProgressState
							.get().count);
				}
			} else {
				getSNFriendsFromHandler();
				contactsListAdapter.notifyDataSetChanged();
				initiateProgressIndicator(FacetonesProgressState.get().max,
						FacetonesProgressState.get().state);
			}
		}
	}

	private void removeNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancel(Settings.SYNC_FRIENDS_NOTIFICATION);
	}

	/**
	 * Replaces the progress dialog with a determinate bar whose maximum is the count argument. The
	 * header text depends on the notify type, and the matching type also selects the matching
	 * layout. The button moves the task to the back and forces a notification. A saved count above
	 * zero restores the bar at that point. Cancelling asks for confirmation.
	 */
	private void initiateProgressIndicator(int count, final int notifyType) {
		stopProgress();

		Log.i(TAG, "#### initiateProgressIndicator notify type " + notifyType);

		this.dialogBuilder = new AlertDialogBuilder(this, false);
		boolean isMatching = false;
		int progressTextId = R.string.facebook_friend_downloading;
		if (notifyType == FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD) {
			progressTextId = R.string.getting_friends_photos;
		} else if (notifyType == FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM) {
			progressTextId = R.string.process_done_progress_small;
			isMatching = true;
		} else if (notifyType == FacetonesProgressState.NOTIFY_TYPE_COMPLETE) {
			progressTextId = R.string.process_done_progress_small;
		}
		String progressTextHeader = activityInstance.getString(progressTextId);
		View.OnClickListener listenerPositive = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				moveTaskToBack(true);
				sentToBg = true;
				FacetonesAnalytics.traceSendToBgEvent(sentToBg);

				Log.i(TAG,
						"#### initiateProgressIndicator ONCLICK notify type "
								+ notifyType);
				doPostNotification(notifyType, false, true);
				updateNotificationProgressBar(
						FacetonesProgressState.get().max,
						FacetonesProgressState.get().count,
						FacetonesProgressState.get().state);
			}
		};
		this.progressDialog = this.dialogBuilder.showProgressBarDlg(isMatching,
				progressTextHeader, count, R.string.put_in_background_text,
				listenerPositive).getDialog();

		if (FacetonesProgressState.get().count > 0) {
			dialogBuilder.initializeProgressBar(FacetonesProgressState.get().max,
					FacetonesProgressState.get().count);
		} else {
			dialogBuilder
					.initializeProgressBar(FacetonesProgressState.get().max);
		}
		this.progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showDialog(DIALOG_REFRESH_CANCEL);
					}
				});
	}

	/**
	 * One of the main Notification Handlers Calls When a Progress bar update is
	 * needed in the Notification Trey
	 * 
	 * @param max
	 * @param progress
	 * @param notifyType
	 */
	private void updateNotificationProgressBar(int max, int progress,
			int notifyType) {
		if (Settings.getIsInBackground(this)) {

			CharSequence tickerText;
			CharSequence contentInteterminateText;
			CharSequence contentTitle;
			int notifyTextId = R.string.setup_notification_pictures;
			int notifyTickerTextId = R.string.setup_notification_pictures_ticker;

			switch (notifyType) {
			case FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD:
				notifyTickerTextId = R.string.setup_notification_pictures_ticker;
				notifyTextId = R.string.setup_notification_pictures;
				break;
			case FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM:
				notifyTickerTextId = R.string.setup_notification_matching_ticker;
				notifyTextId = R.string.setup_notification_matching;
				break;
			case FacetonesProgressState.NOTIFY_TYPE_COMPLETE:
				notifyTickerTextId = R.string.setup_notification_done_ticker;
				notifyTextId = R.string.setup_notification_done;
				break;
			}

			tickerText = getString(notifyTickerTextId);
			contentInteterminateText = getString(R.string.setup_notification_inteterminate);

			contentTitle = contentInteterminateText;

			if (progress >= 0 && max > 0) {
				String progressText = ((progress * 100) / max) + "% ";
				contentTitle = progressText + getString(notifyTextId);
			}

			// Set the info for the views that show in the notification panel.
			notification = new Notification(
					R.drawable.bg_notifiction_icon_top_trey, tickerText,
					System.currentTimeMillis());
			notification.setLatestEventInfo(activityInstance, tickerText,
					contentTitle, contentIntent);

			Intent notificationIntent = new Intent(this, MatcherActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);

			notification.contentIntent = contentIntent;
			notification.setLatestEventInfo(getApplicationContext(),
					tickerText, contentTitle, contentIntent);

			NotificationManager mNotifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mNotifier.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
		}
	}

	@Override
	public void onSyncFinished(int noOfAutomatches) {
		// Stored for the result dialog text, which onPrepareDialog builds.
		auto_match_count = noOfAutomatches;

	}

	/**
	 * Called when the refresh result dialog closes. It drops the held dialog, and setting the
	 * deferred id to 0 cancels any dialog waiting for onResume.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		this.dialog = null;
		showOnResumeDialogId = 0;
	}

	/**
	 * The flag is kept in Settings so that the refresh menu item can refuse to start a second
	 * refresh while one is running.
	 */
	private void setIsRefreshing(boolean isRefreshing) {
		Settings.setIsRefreshing(this, isRefreshing);
	}
}
