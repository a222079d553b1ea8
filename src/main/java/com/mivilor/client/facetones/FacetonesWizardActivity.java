package com.mivilor.client.facetones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.mivilor.client.R;
import com.mivilor.client.facetones.model.Settings;
import com.mivilor.client.facetones.util.AlertDialogBuilder;
import com.mivilor.shared.AnimationSession;
import com.mivilor.shared.FacetonesAnalytics;
import com.mivilor.shared.ImageManipulation;

import java.io.File;
import java.io.IOException;

public class FacetonesWizardActivity extends FragmentActivity implements NavigatorWizardPane.NavigatorListener
{
	/** The animations **/
	private AnimationSession animationSession;

	/** The wizard activity **/
	private Activity wizardActivity;

	private NavigatorWizardPane navigator;
	// flipper that holds the wizard pages
	private ViewFlipper viewFlipper;
	// the number of flipper's pages
	private int numbeOfPans;
	// there are two possibility : swipe left / swipe right.
	// the following variable indicate last touch - left or right.
	private float oldTouchValue;
	// *** flinging animation
	private static final int SWIPE_MIN_DISTANCE = 120;
	// below is the exact area the user have to fing in order to get the "swipe" action.
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private GestureDetector gestureDetector;
        /** Notify related **/
    private Notification notification;
	private PendingIntent contentIntent;

	// Dialogs
	private static final int DIALOG_DONE = 1;
	private static final int DIALOG_ANIMATION_ERROR = 2;
    private static final int DIALOG_SEND_TO_BG = 3;
	View.OnTouchListener gestureListener;

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// set content
		setContentView(R.layout.wizard);

		wizardActivity = this;

		viewFlipper = (ViewFlipper) findViewById(R.id.details);
		boolean IsFromHelp = getIntent().getBooleanExtra("IsFromHelp", true);
		if (!IsFromHelp)
		{
			((ImageView) viewFlipper.findViewById(R.id.wizard_image)).setImageResource(R.drawable.wizard_1);
			// Removing the first page here must come before the child count is read, so the page
			// count and the navigator both see the shorter wizard; a missing extra counts as
			// coming from help and keeps every page.
			viewFlipper.removeViewAt(0);
		}
		gestureDetector = new GestureDetector(new MyGestureDetector());

		gestureListener = new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		};

		viewFlipper.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		});

		// get the number of flipper's views
		numbeOfPans = viewFlipper.getChildCount();

		navigator = (NavigatorWizardPane) getSupportFragmentManager().findFragmentById(R.id.navigation_fragment);
		navigator.setListener(this);
		// The count given to the navigator already reflects a removed first page.
		navigator.setNumberOfViews(numbeOfPans);

		// mark the wizard as shown
		Settings.setWizardShown(this);
	}

	/**
	 * pass navigation from Nav Fragment to parent
	 */
	public void navigate(int indexPage)
	{


		// index more then 0, move to next page
		if (indexPage > 0)
		{
			if (viewFlipper.getDisplayedChild() < numbeOfPans)
			{
				// Slide to the left
				viewFlipper.setInAnimation(getBaseContext(), R.anim.slide_in_wizard);
				viewFlipper.setOutAnimation(getBaseContext(), R.anim.slide_out_wizard);
				viewFlipper.showNext();
			}
		}
		// index less then 0, move to back page
		else if (indexPage < 0)
		{
			// move to the previous pane if not already in first
			if (viewFlipper.getDisplayedChild() > 0)
			{
				// Slide to the right
				viewFlipper.setInAnimation(getBaseContext(), R.anim.slide_in_wizard_back);
				viewFlipper.setOutAnimation(getBaseContext(), R.anim.slide_out_wizard_back);
				viewFlipper.showPrevious();
			}
		}
		// The navigator is refreshed even when the page did not change, for example Back on the
		// first page.
		navigator.setBackground(viewFlipper.getDisplayedChild(), numbeOfPans);
		checkIfStartAnimation();
	}

	/**
	 * if animation view start show - kick off the animation had to sync it with the last page !!!
	 */
	private void checkIfStartAnimation()
	{
		// Only the last page (index numbeOfPans - 1) runs the demo animation; moving to any other
		// page stops it, so it replays each time the last page is reached again.
		if (viewFlipper.getDisplayedChild() == numbeOfPans - 1) // last page
			startAnimation();
		else
			finishAnimation();
	}

	/**
	 * start the pic animation
	 */
	private void startAnimation()
	{
		ViewFlipper viewFlipperAnimation = (ViewFlipper) findViewById(R.id.viewflipper);
		ImageManipulation nextView = (ImageManipulation) findViewById(R.id.view1);
		ImageManipulation curView = (ImageManipulation) findViewById(R.id.view2);

		// A new session is built on every arrival at the last page; the previous one was already
		// stopped by finishAnimation when the user left that page.
		animationSession = new AnimationSession(wizardActivity, viewFlipperAnimation, nextView, curView, false);


		AssetManager aMan = getBaseContext().getAssets();
		String[] filelist = null;
		try
		{
			filelist = aMan.list("demo_anim_pics");
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		File pictureFolder = new File(filelist[0]);
		if (pictureFolder != null)
		{
			animationSession.kickOffAnimationDemoPics(getBaseContext(), Settings.getFacebookGender(getBaseContext()));
		}
	}

	@Override
	public void finishWizard()
	{
                // if the download is still in progress show the proper dialog.        
            if(FacetonesSyncService.isDownloadDone() == false && FacetonesSyncService.isRunning() == true )
		{
            // While the sync service is running and the download is unfinished, quitting goes
            // through the send-to-background dialog instead of closing at once.
            wizardActivity.showDialog(DIALOG_SEND_TO_BG);			
		}
		else
		{
			finishAnimation();
			finish();
		}
	}

	@Override
	public void onNavigate(int dir)
	{
		navigate(dir);
	}

	@Override
	public void onPause()
	{
		// The field is cleared here, unlike finishAnimation, so a later finishAnimation call does
		// nothing until the last page is shown again.
		if (animationSession != null)
		{
			animationSession.keepShowingAnimations = false;
			animationSession.recycle();
			animationSession = null;
		}
		super.onPause();
	}

	/**
	 * ask the user to confirm quitting the tutorial
	 */
	@Override
	public void onBackPressed()
	{
		wizardActivity.showDialog(DIALOG_DONE);
	}

	private void finishAnimation()
	{
		if (animationSession != null)
		{
			animationSession.keepShowingAnimations = false;
			animationSession.recycle();
		}
	}

	/**
	 * Unknown ids return null, so no dialog is shown for them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		if (id == DIALOG_DONE)
		{
			AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(this, false);
			View.OnClickListener listenerNegative = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dlgBuilder.getDialog().dismiss();
				}
			};
			View.OnClickListener listenerPositive = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finishAnimation();
					finish();
				}
			};
			result = dlgBuilder.showYesNoDlg(getString(R.string.quit_tutorial_confirmation), "", R.string.yes,
					R.string.no, listenerPositive, listenerNegative).getDialog();

		}
		if (id == DIALOG_ANIMATION_ERROR)
		{
			result = new AlertDialog.Builder(this).setTitle(R.string.app_name)
					.setMessage(R.string.preview_play_error).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							finishAnimation();
							finish();
						}
					}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finishAnimation();
							finish();
						}

					}).create();
			// Touching outside does not close it; Back still cancels, and the cancel listener
			// finishes the activity just like OK does.
			result.setCanceledOnTouchOutside(false);
		}
                if (id == DIALOG_SEND_TO_BG)
		{
                    AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(this, false);
                    View.OnClickListener listenerPositive = new View.OnClickListener()
                    {
	                @Override
	                public void onClick(View v)
	                {
                            // post the setup progress notification and move the app to the background

                          initiateProgressIndicator();
                          
                          // true moves the whole task back even when this activity is not its
                          // root.
                          wizardActivity.moveTaskToBack(true); 


                            FacetonesAnalytics.traceSendToBgEvent(true);

	                    // go back to main screen
	                    dlgBuilder.getDialog().dismiss();

						// The wizard still finishes after the task is sent back; the notification
						// intent opens MatcherActivity, not this wizard.
						finishAnimation();
						finish();
                        }
	            };
		    String message = getString(R.string.send_to_bg_dialog);
		    result = dlgBuilder.showInfoDlg(message,R.string.ok,listenerPositive).getDialog();
        }

		return result;
	}
        
        private void initiateProgressIndicator(){
            int state=FacetonesProgressState.get().state;

            int smallMessageId;                     

            switch (state)
            {
            case FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD:
                smallMessageId = R.string.getting_friends_photos;
                break;
            case FacetonesProgressState.NOTIFY_TYPE_MATCH_PERFORM:
                smallMessageId = R.string.process_done_progress_small;
                break;
            case FacetonesProgressState.NOTIFY_TYPE_COMPLETE:
                smallMessageId = R.string.process_done_progress_small;
                break;
            default:	
                smallMessageId = R.string.facebook_friend_downloading;
                break;
            }
            // force is true because this runs before moveTaskToBack, when the background setting
            // may not be set yet; the progress update below posts only when that setting is
            // already true.
            doPostNotification(state, false, true);
            updateNotificationProgressBar(FacetonesProgressState.get().max, FacetonesProgressState.get().count, FacetonesProgressState.get().state);	
	
        }
        
        /**
	 * Update the status bar notification progress, with the following parameters: max progress step,
	 * actual progress steps and the current state- aka notification type.
	 * 
	 * @param max
	 *            - max progress step.
	 * @param progress
	 *            - current progress step.
	 * @param notifyType
	 *            - current state
	 */
	private void updateNotificationProgressBar(int max, int progress, int notifyType)
	{
		// update the notification() progress bar
		// make the notification relative to the download state.
		int notifyTextId, notifyTickerTextId;
		if (Settings.getIsInBackground(this))
		{
			switch (notifyType)
			{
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
			default:
				notifyTickerTextId = R.string.setup_notification_pictures_ticker;
				notifyTextId = R.string.setup_notification_pictures;
				break;
			}

			CharSequence tickerText = getString(notifyTickerTextId);
			CharSequence inteterminateText = getString(R.string.setup_notification_inteterminate);			
			// Set the icon, scrolling text and timestamp
			CharSequence notifyText;
			if (progress >= 0 && max > 0)
			{
				// Integer percentage, for example progress 37 of max 120 gives 3700 / 120 = 30,
				// shown as "30% ". A negative progress or a zero max shows the indeterminate text
				// instead.
				String progressText = new StringBuilder().append((progress * 100 / max)).toString() + "% ";
				notifyText = progressText + getString(notifyTextId);
			}
			else
				notifyText = inteterminateText;
			notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText, System
					.currentTimeMillis());
			notification.setLatestEventInfo(this, tickerText, notifyText, contentIntent);

			Intent notificationIntent = new Intent(this, MatcherActivity.class);
			contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.contentIntent = contentIntent;

			// Applied again so the shown info uses the intent built just above; the first call
			// used whatever contentIntent held before.
			notification.setLatestEventInfo(this, tickerText, notifyText, contentIntent);

			// Uses id 1, the same id as doPostNotification, so each call replaces the single
			// status bar entry instead of adding another.
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Pass the notification to the NotificationManager:
			mNotificationManager.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);			

		}

	}
        
        private void doPostNotification(int notifyType, boolean doSound, boolean force)
	{
		int notifyTickerTextId = 0;
		int notifyTextId = 0;
		String addedTxt = "";
		switch (notifyType)
		{
		case FacetonesProgressState.NOTIFY_TYPE_FRIENDS_DOWNLOAD:
			notifyTickerTextId = R.string.setup_notification_pictures_ticker;
			notifyTextId = R.string.setup_notification_pictures;
			// Only the pictures state gets a "0% " prefix; the progress update that follows
			// replaces it with the real percentage.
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
			// States other than 1 to 3 post nothing here, while the progress update falls back to
			// the pictures text for them.
			return;

		}

		CharSequence tickerText = getString(notifyTickerTextId);
		CharSequence notifyText = addedTxt + getString(notifyTextId);
		notification = new Notification(R.drawable.bg_notifiction_icon_top_trey, tickerText, System.currentTimeMillis());
		notification.setLatestEventInfo(this, tickerText, notifyText, contentIntent);

		Intent notificationIntent = new Intent(this, MatcherActivity.class);
		contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;

		// check if need to use the default phone notify sound:
		if (doSound)
			notification.defaults |= Notification.DEFAULT_SOUND;

		// Tapping the notification opens MatcherActivity and removes the entry.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		if (Settings.getIsInBackground(this) || force == true)
		{
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

			// Pass the notification to the NotificationManager:
			mNotificationManager.notify(Settings.SYNC_FRIENDS_NOTIFICATION, notification);
		}
	}


	/**
	 * GestureDetector.SimpleOnGestureListener - listen to the fling events
	 */
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		/**
		 * Swipes drifting more than 250 px vertically are ignored. A horizontal swipe needs more
		 * than 120 px of travel and more than 200 px/s of speed; it clicks the navigator's buttons
		 * so swipes and taps share one path. Any exception ends the fling unhandled, and the
		 * result is always false.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			try
			{
				// if user is swiping up or down, break the event handling 
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
					navigator.mNext.performClick();
				//left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
				{
					// move to the previous pane if not already in first, else only flip
					if (viewFlipper.getDisplayedChild() > 0)
						navigator.mPrev.performClick();				
				}
			} catch (Exception e)
			{
				// nothing
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e)
		{
			// Returning true on down is what lets the detector keep tracking the gesture, so
			// onFling can fire at all.
			return true;
		}
	}
}
