/*
 * Plays a contact's cached picture animation in a non-modal window placed at the top of the
 * screen. onCreate reads the "ContactId" extra and looks up the contact's picture folder name. It
 * builds the folder path under the cache directory and starts an AnimationSession on two image
 * views inside a ViewFlipper. If no folder exists, an error dialog is shown, and closing it ends
 * the activity. Pausing also ends the activity, and finish() stops and recycles the session.
 */
package com.mivilor.client.facetones;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ViewFlipper;

import com.mivilor.shared.AnimationSession;
import com.mivilor.shared.ImageManipulation;

import java.io.File;

public class AnimationActivity extends Activity {
	private static final int DIALOG_ANIMATION_ERROR = 1;

	AnimationSession animationSession;
	ViewFlipper viewFlipper;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null when the extra is missing; getFacebookAnimation then returns null and the
        // error dialog is shown.
        String contactId = getIntent().getStringExtra("ContactId");
        Window window = this.getWindow();

		// FLAG_NOT_TOUCH_MODAL lets touches outside this window pass through to the windows behind
		// it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setGravity(Gravity.TOP);
        
        setContentView(R.layout.animation);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewflipper);
    	ImageManipulation nextView = (ImageManipulation) findViewById(R.id.view1);
		ImageManipulation curView = (ImageManipulation) findViewById(R.id.view2);
		animationSession = new AnimationSession(this, viewFlipper, nextView, curView, false);
		
        File pictureFolder = getFacebookAnimation(contactId);
        if (pictureFolder != null) {
            animationSession.kickOffAnimation(pictureFolder);
            View cancelCall = findViewById(R.id.hide_animation);
            if (cancelCall != null) {
                cancelCall.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        } else {
        	// showDialog calls onCreateDialog with this id the first time.
        	showDialog(DIALOG_ANIMATION_ERROR);
        }
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_ANIMATION_ERROR) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	// Both cancelling and pressing OK close the activity, so the error dialog never leaves
        	// an empty screen behind.
        	dialog = builder.setTitle(R.string.app_name).setMessage(R.string.preview_play_error).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			}).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).create();
        	// Touches outside the dialog don't dismiss it; only OK or back close it.
        	dialog.setCanceledOnTouchOutside(false);
    	}
		return dialog;
	}

    @Override
	protected void onPause() {
		super.onPause();
		// Any pause, such as leaving the screen, ends the animation instead of keeping it for
		// later.
		finish();
	}

    /**
     * Gets the cached folder with the animation pictures of the given contact.
     * @param facebookContactId the contact id
     * @return null if there is no animation folder to use, else the folder
     */
    public File getFacebookAnimation(String facebookContactId) { 	
    	if (facebookContactId != null) {
    		String animation = FacebookContactHandler.
    				getFacebookPictureData(this, Integer.valueOf(facebookContactId));
    		if (animation == null) {
    			return null;
    		} else {
    			// The folder name from the picture data is added to the cache directory; if that
    			// folder doesn't exist, null is returned and the error dialog is shown.
    			String mainPath = SocialNetworkProvider.getCollectionCasheVideoDir() + animation;
    			File mainFolder = new File(mainPath);
    			if (mainFolder.exists()) {
    				return mainFolder;
    			}
    		}
    	}
    	return null;
    }

	@Override
	public void finish() {
		super.finish();
		if (this.animationSession != null) {
			// Stops the animation loop before recycling; setting the field to null makes a later
			// finish(), for example from onPause, skip this block.
			this.animationSession.keepShowingAnimations = false;
			this.animationSession.recycle();
			this.animationSession = null;
		}
	}
}
