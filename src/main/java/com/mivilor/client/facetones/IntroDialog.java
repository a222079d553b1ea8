/*
 * Full-screen intro screen that the user closes with its button or with a right-to-left swipe;
 * both tell MatcherActivity the intro is done before finishing. Back instead opens a managed
 * quit-confirmation dialog, and confirming finishes both this activity and MatcherActivity.
 */
package com.mivilor.client.facetones;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mivilor.client.R;
import com.mivilor.client.facetones.util.AlertDialogBuilder;

public class IntroDialog extends Activity {
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private static final int DIALOG_DONE = 1;
	/**
	 * Swipe limits in pixels and pixels per second: a fling counts when horizontal travel exceeds
	 * 120, vertical drift is at most 250 and horizontal speed exceeds 200.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Toast.makeText(this, "apkmania.com", Toast.LENGTH_LONG).show();
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);
		// Plays the wizard's back-direction slide animations as this screen opens.
		overridePendingTransition(R.anim.slide_in_wizard_back, R.anim.slide_out_wizard_back);
		
		 // Gesture detection
		  gestureDetector = new GestureDetector(new MyGestureDetector());
		  gestureListener = new View.OnTouchListener() {
		          @Override
		          public boolean onTouch(View v, MotionEvent event) {
		              return gestureDetector.onTouchEvent(event);
		          }
		          };
		
		  View mainview = findViewById(R.id.intro_main);
		  
		  // Touches on the main view go straight to gestureDetector, whose result decides whether
		  // the touch is consumed.
		  mainview.setOnTouchListener(new View.OnTouchListener() {
		          @Override
		          public boolean onTouch(View v, MotionEvent event) {
		              return gestureDetector.onTouchEvent(event);
		          }
		          });
		  
			ImageButton dimissButton = (ImageButton) findViewById(R.id.intro_button);
			dimissButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MatcherActivity.getInstance().introDialogDone();
					IntroDialog.this.finish();
				}
			});
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_DONE) {
			final AlertDialogBuilder dlgBuilder = new AlertDialogBuilder(this,false);
			View.OnClickListener negetiveListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgBuilder.getDialog().dismiss();
				}
			};
			View.OnClickListener positiveListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dlgBuilder.getDialog().dismiss();
					IntroDialog.this.finish();
					MatcherActivity.getInstance().finish();
				}
			};
			// Yes dismisses the dialog and finishes both activities; No only dismisses it.
			dialog = dlgBuilder.showYesNoDlg(getString(R.string.quit_confirmation), "", R.string.yes,R.string.no, positiveListener, negetiveListener).getDialog();
		}
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		showDialog(DIALOG_DONE);
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            // Example: a fling from (300,400) to (150,420) at velocityX -900 drifts 20
	            // vertically, travels 150 right to left and moves at speed 900, so the intro is
	            // done. A left-to-right fling gives a negative difference and is ignored. Any
	            // exception is swallowed, and false is always returned.
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            // right to left swipe
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	    			MatcherActivity.getInstance().introDialogDone();
	    			IntroDialog.this.finish();
	            }
	        } catch (Exception e) {
	            // nothing
	        }
	        return false;
	    }
	    
	    @Override
	    public boolean onDown(MotionEvent e){
	        return true;
	    }
	}
}
