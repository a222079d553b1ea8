/*
 * Shows a slideshow of bitmaps in a ViewFlipper and changes picture with one of 43 transition
 * effects, picked at random. Pictures come from bundled demo assets or from a folder on external
 * storage, with a default drawable resource as the fallback. A kickOff method then starts a timer
 * thread that posts one step at a time to the UI thread through progHandler. Each step may swap
 * the curView/nextView references, runs the effect indexed by currentAnimation, and returns the
 * number of milliseconds the timer sleeps before the next step. Two-part effects use
 * currentAnimationPart to split their out half and in half over two steps, and nextAnimation
 * resets it and picks the next effect.
 */
package com.mivilor.shared;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.mivilor.client.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

public class AnimationSession {
	private Activity callerActivity;
	ViewFlipper viewflipper;
	/**
	 * Loaded slideshow frames; currentPicture indexes this array and nextPicture walks it
	 * cyclically.
	 */
	Bitmap[] pictures;
	/**
	 * Added to the delay of one-step effects and returned when a bitmap transformation ends, so a
	 * finished picture stays on screen for this long.
	 */
	static final int photoInterval = 1000;
	/**
	 * Initial value of timeToWait, before any step has returned a delay.
	 */
	static final int transmissionTime = 1000;
   /**
    * new Handler() binds to the Looper of the constructing thread, so the session must be built on
    * the UI thread for the posted steps to touch views there.
    */
   private Handler progHandler = new Handler();
    Random randomGenerator = new Random();
    /**
     * Indexed by change style 0 to 3 (circle, clock, curtain, shutter); the animValue a bitmap
     * transformation must reach before it finishes.
     */
    static final int[] bitmapTransLoopsNumbers = {20, 50, 20, 20};
    /**
     * The "= 0" applies only to currentPicture; the other two take the int field default of 0.
     */
    int currentAnimation,  currentAnimationPart, currentPicture  = 0;
    /**
     * nextView and curView swap their references on each step through switchViews, so which
     * physical view each name points to alternates.
     */
    ImageManipulation nextView;
    ImageManipulation curView;
    
    
    /**
     * Written by the step on the UI thread and read by the timer thread only after the waitLock
     * handshake, which makes the written value visible to it.
     */
    int timeToWait = transmissionTime;
    /**
     * Set under waitLock by the step when it is done and cleared by the timer thread, so a notify
     * sent before the timer thread waits is not lost.
     */
    boolean stepDone = false;
    /**
     * True while a bitmap transformation runs, so that steps do not swap views and keep drawing on
     * the same curView; it is cleared on the UI thread when the transformation ends.
     */
    boolean skipSwitchView = false;
    /**
     * The timer loop and the invalidation thread check this only at the top of each pass, so
     * clearing it stops them after their current wait or sleep.
     */
    public boolean keepShowingAnimations = true;
    final Object waitLock = new Object();
    private boolean doAnalytics;
    /**
     * Stays -1 unless a kickOff method runs with doAnalytics set; it then holds the number of
     * loaded slots.
     */
    int noOfPics = -1;
	
	public AnimationSession(Activity callerActivity, ViewFlipper viewFlipper,
            ImageManipulation nextView, ImageManipulation curView, boolean doAnalytics) {
		this.callerActivity=callerActivity;
		this.viewflipper=viewFlipper;
        this.nextView = nextView;
        this.curView = curView;
        this.keepShowingAnimations = true;
        this.doAnalytics = doAnalytics;
	}
	
	
	/**
	 * Returns -1 when analytics is off or no kickOff method has run; getNoOfPictures gives the
	 * array length instead.
	 */
	public int getNoOfPics() {
		return this.noOfPics; 
	}
	
	/**
	 * Loads the four demo assets for the given gender, makes the flipper visible and starts a new
	 * timer thread on each call. The return value is noOfPics, so it is -1 when doAnalytics is
	 * false.
	 */
	public int kickOffAnimationDemoPics(Context context, String gender) {
		
		// try loading demo pictures		
		if(!importDemoDrawables(context, gender)) {
			// use default picture
			pictures = new Bitmap[1];
			// The fallback is a single frame taken from the bundled drawable, cast to
			// BitmapDrawable to get its bitmap.
			BitmapDrawable drw = (BitmapDrawable) callerActivity.getResources().getDrawable(R.drawable.picture_unknown_large);
	        pictures[0] = drw.getBitmap();
		}
		if(pictures!=null) {
			if (doAnalytics) {
		        noOfPics = pictures.length; 
			} 
		}
		Log.i("OutGoingNum","#### kicking off animation");
		viewflipper.setVisibility(View.VISIBLE);
		// On screens of at most 240x320 the flipper gets a fixed height of 190 pixels.
		if (isSmallScreen()) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 190);
			viewflipper.setLayoutParams(params);
		}

        nextView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        curView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // Resetting both counters makes the first step run effect 0, slideInTopOutBottom, from its
        // first part.
        currentAnimation = 0;
        currentAnimationPart = 0;
        Thread animationTimer = new Thread() {
        	
			public void run() {
				super.run();
				// Handshake with the UI thread: the step is posted through progHandler, this
				// thread blocks on waitLock until the step has set stepDone, then sleeps for the
				// time that step returned. One step runs per loop pass, and timeToWait is read only
				// after the notify.
				while(keepShowingAnimations) {
					progHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// This runs on the UI thread, so the UI thread pauses for about 10 ms
							// before each step.
							Thread.yield();
							try {
								Thread.sleep(10);
							} catch (InterruptedException ie){}
							// curView's alpha mask is turned off before the swap. During a
							// transformation both lines are skipped, so the view that is drawing
							// the transition keeps its mask.
							if(!skipSwitchView) {
								curView.setUseAlphaMask(false);
								switchViews();
							}
							// Running the effect also advances the state; the returned delay
							// becomes the timer's next sleep.
							timeToWait = getWaitTimeAndAnimation(currentAnimation);
							synchronized(waitLock) {
								stepDone = true;
								waitLock.notify();
							}
						}
					});
					try {
						synchronized(waitLock) {
							while (!stepDone) {
								waitLock.wait();
							}
							stepDone = false;
						}
						// Typical values: 2000 ms after a slide (1000 + photoInterval), 500 ms
						// after the first half of a two-part effect, 1500 after its second half,
						// 100 while a transformation is polling.
						Thread.sleep(timeToWait);
					}catch(InterruptedException ite) {
						Log.i("MivilorCaller","InterruptedException "+ite.getMessage());
						
					}
				}
			}
		};
		animationTimer.start();
	
		return noOfPics;
	}
	
	/**
	 * Decodes the whole stream at full size and closes it. Returns null when decoding fails; an
	 * IOException from close is swallowed and the decoded bitmap is still returned.
	 */
	public static Bitmap decodeFileFromIS(InputStream is) {
		Bitmap b = null;
	    try {
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;

	        // decode the full image, without options
	        b = BitmapFactory.decodeStream(is,null,null);
	        is.close();	        
	    } catch (IOException e) {
	    }
	    return b;
	}
	
	/**
	 * A male gender selects the two shared images plus the girl images, and any other value
	 * selects the boy images. An exception while opening or decoding stops the remaining loads and
	 * leaves those slots null. This includes a NullPointerException for a null gender. Every path
	 * returns true.
	 */
	public boolean importDemoDrawables(Context context, String gender) {
		pictures = new Bitmap[4];
		
		try {
			if (gender.compareTo("male")==0) {
				pictures[0] = decodeFileFromIS(context.getAssets().open("demo_anim_pics/boy_girl_1.jpg"));
				pictures[1] = decodeFileFromIS(context.getAssets().open("demo_anim_pics/boy_girl_2.jpg"));
				pictures[2] = decodeFileFromIS(context.getAssets().open("demo_anim_pics/girl1.jpg"));
				pictures[3] = decodeFileFromIS(context.getAssets().open("demo_anim_pics/girl2.jpg"));
			} else {
				pictures[0] = decodeFileFromIS(context.getAssets().open("demo_anim_pics/boy_girl_1.jpg"));
				pictures[1] = decodeFileFromIS(context.getAssets().open("demo_anim_pics/boy_girl_2.jpg"));
				pictures[2] = decodeFileFromIS(context.getAssets().open("demo_anim_pics/boy1.jpg"));
				pictures[3] = decodeFileFromIS(context.getAssets().open("demo_anim_pics/boy2.jpg"));
			}
		}
		catch (Exception e) {
			Log.i("MivilorRinger", "FacebooAnimator ERROR : Decoding image " + e.getMessage());
		} 
		
		return true;
	}
	
	/**
	 * Same start-up as kickOffAnimationDemoPics, but the frames come from importDrawables on the
	 * given folder. It also starts a new timer thread on each call and returns noOfPics.
	 */
	public int kickOffAnimation(File pictureFolder) {
		if(!importDrawables(pictureFolder)) {
			//show the default picture
			Log.d("AnimationSession","#### kickOffAnimation could not import drawables");

			pictures = new Bitmap[1];
			BitmapDrawable drw = (BitmapDrawable) callerActivity.getResources().getDrawable(R.drawable.picture_unknown_large);
	        pictures[0] = drw.getBitmap();
		}
		if(pictures!=null) {		
			if (doAnalytics)
		        noOfPics = pictures.length; 
		}
		Log.i("OutGoingNum","#### kicking off animation");
		viewflipper.setVisibility(View.VISIBLE);
		if (isSmallScreen()) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 190);
			viewflipper.setLayoutParams(params);
		}

        nextView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        curView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        currentAnimation = 0;
        currentAnimationPart = 0;
        Thread animationTimer = new Thread() {
        	
			public void run() {
				super.run();
				while(keepShowingAnimations) {
					progHandler.post(new Runnable() {
						
						@Override
						public void run() {
							Log.d("AnimationSession","#### animate");
	
							Thread.yield();
							try {
								Thread.sleep(10);
							} catch (InterruptedException ie){}
							if(!skipSwitchView) {
								curView.setUseAlphaMask(false);
								switchViews();
								
							}
							timeToWait = getWaitTimeAndAnimation(currentAnimation);
							
							synchronized(waitLock) {
								stepDone = true;
								waitLock.notify();
							}
						}
					});
					Log.d("AnimationSession","#### animation done");

					try {
						synchronized(waitLock) {
							while (!stepDone) {
								waitLock.wait();
							}
							stepDone = false;
						}
						Thread.sleep(timeToWait);
					}catch(InterruptedException ite) {
						Log.i("MivilorCaller","InterruptedException "+ite.getMessage());
						
					}
				}
			}
		};
		animationTimer.start();
	
		return noOfPics;
	}
	
	/**
	 * Returns false only when pictures is still null or empty. If storage is not mounted, pictures
	 * is left unchanged, so an array from an earlier load still counts as success.
	 */
	public boolean importDrawables(File picFolder){
		// Examine the external storage to determine which files exist.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			final String picturePath = picFolder.getAbsolutePath();
					
			ArrayList <String> picturesToUse;
			int i;
			//retrieve the name of the photo files
			//get the filenames
					
			class ProfileInfo {
				public String profileFileName;
				public String profileAnimFileName;
			}
						
			final ProfileInfo info = new ProfileInfo();
			
			String[] list;
			// File.list returns null when the folder is not a readable directory. The filter also
			// records the profile names as a side effect, and it excludes them from the returned
			// list. Only non-empty files with a lower-case image extension are accepted.
			list  = picFolder.list (new FilenameFilter () 
			    {
			        public boolean accept (File picFolder, String name) 
			        {
			        	File tf = new File(picturePath + File.separatorChar + name);
			        	String fileName = tf.getName();
			        	boolean isJpgFile = false;
			        	
			        	// pick up the profile photo of the user
			        	if (name.startsWith("Profile_")) {
			        		// If several Profile_ files exist, the last one the listing visits
			        		// wins; the listing order is not specified.
			        		info.profileFileName = name;
			        	}
			        	// pick up animation profile photo
			        	else if (name.startsWith("Anim_profile_")) {
			        		info.profileAnimFileName = name;
			        	}
			        	// pick up any picture file
			        	else {
				        	if(tf.length()>0) {
				        		isJpgFile = fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") 
				        		|| fileName.endsWith(".bmp") || fileName.endsWith(".gif") 
				        		|| fileName.endsWith(".png");
				        	}
			        	}
			        		
			        	return isJpgFile;	
			        }
			    }
			);
			
			// no picture available, use the default
			if (list == null || list.length == 0) 
			{
				// try to provide the user's profile photo as default, when available
				if (info.profileFileName != null && info.profileFileName.length() > 0)
				{
					// The profile photo is listed twice so that the two views have frames to
					// alternate between.
					list = new String[] { info.profileFileName, info.profileFileName };	
				}
				else
				{
					// These asset names are later recognised by their demo_anim_pics/ prefix and
					// read from assets, not from the folder.
					list = new String[] {"demo_anim_pics/demo_pic1.jpg", "demo_anim_pics/demo_pic2.jpg", "demo_anim_pics/demo_pic3.jpg", "demo_anim_pics/demo_pic4.jpg", "demo_anim_pics/demo_pic5.jpg"};
				}
			}
			
			// use the animation profile photo at first
			picturesToUse = getRandom5Pictures(info.profileAnimFileName, list);
			
			// make sure that there are at least 2 photos
			pictures = new Bitmap[(picturesToUse.size() >= 2) ? picturesToUse.size() : 2];
			// pictures has at least two slots; with a single name the second slot gets filled
			// below, and failed decodes leave nulls.
			for(i=0;i < picturesToUse.size(); i++) {
				try {
					// Limits the longer side when decoding; see decodeFile for how the sample size
					// is rounded.
					int IMG_WIDTH = 320;
					String path = picFolder.getAbsoluteFile() + "/" + picturesToUse.get(i);
					// The demo pictures are assets; every other name is a file in the folder.
					pictures[i] = picturesToUse.get(i).startsWith("demo_anim_pics/")
							? decodeFileFromIS(callerActivity.getAssets().open(picturesToUse.get(i)))
							: decodeFile(new File(path), IMG_WIDTH);
				} catch(Exception ex) {
					Log.i("MivilorRinger", "FacebooAnimator ERROR : Decoding image "+ex.getMessage());
				}
			}
			// for 1 photo, duplicate photo for animation function
			if (picturesToUse.size() == 1)
			{
				// When exactly one picture is used, slot 1 repeats slot 0.
				pictures[1] = pictures[0];
			}
		}
		
		return (pictures != null && pictures.length > 0);
	}
	/**
	 * Puts the profile name first, if given, then all of list when it has at most 5 entries, so up
	 * to 6 names can result. Otherwise it draws distinct random entries until the result holds 5.
	 * Example: a profile name and 8 files give the profile plus 4 random files, because the
	 * profile counts toward the 5.
	 */
	ArrayList<String > getRandom5Pictures(String profileFileName, String [] list) {
		ArrayList<String> files = new ArrayList<String>();
		ArrayList<String> remaining = new ArrayList<String>() ;
		
	        //convert array to list
	        int retValSizeMax = 5;
	        for(String pic : list )remaining.add(pic);
	        
	        if (profileFileName != null && profileFileName.length() > 0) {
	        	files.add(profileFileName); // First animation will be profile photo.
	        }
	        
	        if(list.length <= retValSizeMax)
	        {
	        	for (String pic : list) files.add(pic);
		        
	        }
		    else
	        {
			    Random r = new Random();
			    while( files.size() < retValSizeMax )
			    {
			         int idx = r.nextInt(remaining.size());
			         files.add(remaining.get(idx));
			         remaining.remove(idx);
			    }
	        }
		return files;
	}

    /**
     * Reads the file twice. The first pass reads only the bounds, and the second decodes with a
     * power-of-two inSampleSize. Any IOException, including a missing file, gives null.
     */
    public  static Bitmap decodeFile(File f, int maxSize){
        Bitmap b = null;

        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        FileInputStream fis;
		try {
			fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();

	        int scale = 1;
	        if (o.outHeight > maxSize || o.outWidth > maxSize) {
	            // Exponent = round(log2(longest side / maxSize)). With maxSize 320: 1280 gives a
	            // ratio of 0.25, so scale 4 and a 320 result. 1000 gives 1.64, rounded to 2, so
	            // scale 4 and a 250 result. 400 gives 0.32, rounded to 0, so scale 1 and the image
	            // stays 400.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(maxSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }

	        //decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        fis = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis, null, o2);
	        fis.close();
		} catch (IOException e) {
		}        

        return b;
    }    

	/**
	 * Swaps only the two references; the flipper's children are not touched.
	 */
	public void switchViews() {
		 ImageManipulation temp = nextView; 
		 nextView = curView; 
		 curView = temp;
	}

	/**
	 * Advances first and wraps, so with 4 frames the index goes from 3 to 0. Needs a non-empty
	 * pictures array.
	 */
	public Bitmap nextPicture() {
		currentPicture++;
		if(currentPicture==pictures.length) {
			currentPicture = 0;
		}
		return pictures[currentPicture];
	}
	
	public int getNoOfPictures() {
		return pictures == null ? 0 : pictures.length;
	}

	public void nextAnimation() {
		currentAnimationPart=0;
        // nextInt(43) gives 0 to 42, which matches the cases of getWaitTimeAndAnimation. Resetting
        // the part makes a two-part effect start with its out half.
        currentAnimation = randomGenerator.nextInt(43);
	}

	public int circleChangeAnim(){
		return bitmapTransformationAnimation(0);
	}
	public int clockChangeAnim() {
		return bitmapTransformationAnimation(1);
	}
	public int curtainChangeAnim() {
		return bitmapTransformationAnimation(2);
	}
	public int shutterChangeAnim() {
		return bitmapTransformationAnimation(3);
	}

	/**
	 * A three-state step driven by curView's animValue. At 0 it starts the transition: the
	 * foreground is the current frame and the background is the next one. nextPicture advances
	 * currentPicture first, so nextView gets the new frame. Between the start and the threshold it
	 * returns 100, so the timer polls every 100 ms. Once animValue reaches the style's threshold
	 * it flips to the next child and schedules a new effect.
	 */
	public int bitmapTransformationAnimation(int style) {
		if (curView.getAnimValue()==0) {
			// Stops timer steps from swapping views until the posted reset below clears it.
			skipSwitchView = true;
			curView.setChangeStyle(style);
			curView.setForegroundImage(pictures[currentPicture]);
			curView.setBackgroundImage(nextPicture());
			curView.setUseAlphaMask(true);
			curView.setAnimValue(1);
			nextView.setImageBitmap(pictures[currentPicture]);
            // Invalidates curView about every 10 ms so it redraws while animValue is at or below
            // its style's threshold.
            Thread t = new Thread() {
            	public void run() {
            		while(keepShowingAnimations && (curView.getAnimValue() <= bitmapTransLoopsNumbers[curView.getChangeStyle()])) {
            			try {
							Thread.sleep(10);
						} catch (InterruptedException e) {}
            			curView.postInvalidate();
            		}
            	}
            };
            t.start();
		} else if (curView.getAnimValue() >= bitmapTransLoopsNumbers[style]) {
			// Posting queues the reset after the current step on the UI thread.
			progHandler.post(new Runnable() {
				
				@Override
				public void run() {
					curView.setAnimValue(0);
					skipSwitchView = false;
					viewflipper.setInAnimation(null);  // should cause it to use default
					viewflipper.setOutAnimation(null);
					viewflipper.showNext();
				}
			});
			nextAnimation();
			return photoInterval;
		}
		return 100;
	}
	
	/**
	 * Part 0 clears nextView and scales the current child out over 500 ms. Part 1 loads the next
	 * frame and scales it in, then waits 500 ms plus 1000 ms.
	 */
	public int shrinkAnimation() {
		int delay;
		if(currentAnimationPart==0) {
			nextView.setImageBitmap(null);
	    	Animation outAnim = new ScaleAnimation(1f,0f,1f,0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			outAnim.setDuration(500);
			viewflipper.setOutAnimation(outAnim);
			viewflipper.showNext();
			currentAnimationPart++;
			delay = 500;
		}
		else {
			nextView.setImageBitmap(nextPicture());
			Animation inAnim = new ScaleAnimation(0f,1f,0f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			inAnim.setDuration(500);
	        viewflipper.setInAnimation(inAnim);
	        viewflipper.showNext();
			nextAnimation();
			delay = 500 + 1000;
		}

        
        return delay; 
	}
	
	

	/**
	 * x and y are fractions of the view's own size. For example, (-0.5, -0.5) moves the view up
	 * and left by half its width and height while it spins and shrinks. Part 1 runs the same three
	 * transforms in reverse on the new frame.
	 */
	public int spinShrinkToPos(float x, float y) {
		int delay;
		if(currentAnimationPart==0) {
			nextView.setImageBitmap(null);
			Animation part1 = new RotateAnimation(0f,359f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			part1.setDuration(500);
	    	Animation part2 = new ScaleAnimation(1f,0f,1f,0f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			part2.setDuration(500);
			Animation part3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,x,Animation.RELATIVE_TO_SELF,-0,Animation.RELATIVE_TO_SELF,y);
			part3.setDuration(500);
			// Passing true makes the three parts share one interpolator.
			AnimationSet outAnim = new AnimationSet(true);
			outAnim.addAnimation(part1);
			outAnim.addAnimation(part2);
			outAnim.addAnimation(part3);
			viewflipper.setOutAnimation(outAnim);
			viewflipper.showNext();
			currentAnimationPart++;
			delay = 500;
		}
		else {
			nextView.setImageBitmap(nextPicture());
			Animation part1 = new RotateAnimation(0f,359f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			part1.setDuration(500);
	    	Animation part2 = new ScaleAnimation(0f,1f,0f,1f,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
			part2.setDuration(500);
			Animation part3 = new TranslateAnimation(Animation.RELATIVE_TO_SELF,x,Animation.RELATIVE_TO_SELF,0,Animation.RELATIVE_TO_SELF,y,Animation.RELATIVE_TO_SELF,-0);
			part3.setDuration(500);
			AnimationSet inAnim = new AnimationSet(true);
			inAnim.addAnimation(part1);
			inAnim.addAnimation(part2);
			inAnim.addAnimation(part3);
			
	        // Clears the out animation from part 0 so the hidden child leaves without it.
	        viewflipper.setOutAnimation(null);
			viewflipper.setInAnimation(inAnim);
			viewflipper.showNext();
			nextAnimation();
			delay = 500 + 1000;
		}

        return delay;
	}	
	public int spinShrinkCenter() {
		return spinShrinkToPos(0f,0f);
	}
	public int spinShrinkTopLeft() {
		return spinShrinkToPos(-0.5f,-0.5f);
	}
	public int spinShrinkTopRight() {
		return spinShrinkToPos(0.5f,-0.5f);
	}
	public int spinShrinkBottomLeft() {
		return spinShrinkToPos(-0.5f,0.5f);
	}
	public int spinShrinkBottomRight() {
		return spinShrinkToPos(0.5f,0.5f);
	}
	/**
	 * A single-step crossfade over 1000 ms; the return of 2000 covers the fade plus photoInterval.
	 */
	public int fadeStraightTo() {
		nextView.setImageBitmap(nextPicture());
    	Animation inAnim = AnimationUtils.loadAnimation(callerActivity, android.R.anim.fade_in);
    	Animation outAnim = AnimationUtils.loadAnimation(callerActivity, android.R.anim.fade_out);
    	inAnim.setDuration(1000);
    	outAnim.setDuration(1000);
    	viewflipper.setInAnimation(inAnim);
    	viewflipper.setOutAnimation(outAnim);
    	viewflipper.showNext();
    	nextAnimation();
        return photoInterval + 1000;
	}
	public int fadeOutFadeIn() {
		int delay;
		if(currentAnimationPart==0) {
			nextView.setImageBitmap(null);
	    	Animation outAnim = AnimationUtils.loadAnimation(callerActivity, android.R.anim.fade_out);
			outAnim.setDuration(500);
			viewflipper.setOutAnimation(outAnim);
			viewflipper.showNext();
			currentAnimationPart++;
        	delay = 500;
		}
		else {
			nextView.setImageBitmap(nextPicture());
			Animation inAnim = AnimationUtils.loadAnimation(callerActivity, android.R.anim.fade_in);
			inAnim.setDuration(500);
	        viewflipper.setInAnimation(inAnim);
	        viewflipper.showNext();
			nextAnimation();
        	delay = 500 + 1000;
		}
        
        
        return delay; 
	}
	/**
	 * The caller builds anim from currentAnimationPart, so the same method closes the view in part
	 * 0 and opens the new frame in part 1.
	 */
	public int closeToLine(Animation anim) {
		int delay;
		if(currentAnimationPart==0) {
			nextView.setImageBitmap(null);
			anim.setDuration(500);
			viewflipper.setOutAnimation(anim);
			viewflipper.showNext();
			currentAnimationPart++;
        	delay = 500;
		}
		else {
			nextView.setImageBitmap(nextPicture());
			anim.setDuration(500);
	        viewflipper.setInAnimation(anim);
	        viewflipper.showNext();
			nextAnimation();
        	delay = 500 + 1000;	
		}
        
        return delay; 
	}
	
	public int closeToHorizontalTop() {
		// The scale goes from 1-part to part. In part 0 it runs from 1 to 0, collapsing toward the
		// pivot; in part 1 it runs from 0 to 1.
		return closeToLine(new ScaleAnimation(1f, 1f, 1-currentAnimationPart, currentAnimationPart, Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.0f));
	}
	public int closeToHorizonalBottom() {
		return closeToLine(new ScaleAnimation(1f, 1f, 1-currentAnimationPart, currentAnimationPart, Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,-1.0f));
	}
	public int closeToHorizonalMiddle() {
		return closeToLine(new ScaleAnimation(1f, 1f, 1-currentAnimationPart, currentAnimationPart, Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.5f));
	}
	public int closeToVerticalLeft() {
		return closeToLine(new ScaleAnimation(1-currentAnimationPart, currentAnimationPart, 1f, 1f, Animation.RELATIVE_TO_PARENT,0.0f,Animation.RELATIVE_TO_PARENT,0.5f));
	}
	public int closeToVerticalRight() {
		return closeToLine(new ScaleAnimation(1-currentAnimationPart, currentAnimationPart, 1f, 1f, Animation.RELATIVE_TO_PARENT,1.0f,Animation.RELATIVE_TO_PARENT,0.5f));
	}
	public int closeToVerticalMiddle() {
		return closeToLine(new ScaleAnimation(1-currentAnimationPart, currentAnimationPart, 1f, 1f, Animation.RELATIVE_TO_PARENT,0.5f,Animation.RELATIVE_TO_PARENT,0.5f));
	}
	/**
	 * The offsets are whole multiples of the view's own size. The outgoing view gets the negated,
	 * reversed path. For example, slideInTopOutBottom (0,0,-1,0) brings the new frame in from y =
	 * -1 to 0, and the old one moves from 0 to +1, so it leaves downward.
	 */
	public int oneFlipSide(int startX, int endX, int startY, int endY) {
		nextView.setImageBitmap(nextPicture());
    	Animation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,startX,Animation.RELATIVE_TO_SELF,endX,Animation.RELATIVE_TO_SELF,startY,Animation.RELATIVE_TO_SELF,endY);
    	Animation outAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,-endX,Animation.RELATIVE_TO_SELF,-startX,Animation.RELATIVE_TO_SELF,-endY,Animation.RELATIVE_TO_SELF,-startY);
    	inAnim.setDuration(1000);
    	outAnim.setDuration(1000);
    	viewflipper.setInAnimation(inAnim);
    	viewflipper.setOutAnimation(outAnim);
    	viewflipper.showNext();
    	nextAnimation();
		return photoInterval + 1000;
	}
	/**
	 * Takes the in path and the out path separately, each as start and end X then start and end Y,
	 * in units of the view's size.
	 */
	public int oneFlipSide(int startInX, int endInX, int startInY, int endInY,
			int startOutX, int endOutX, int startOutY, int endOutY) {
		nextView.setImageBitmap(nextPicture());
    	Animation inAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,startInX,Animation.RELATIVE_TO_SELF,endInX,Animation.RELATIVE_TO_SELF,startInY,Animation.RELATIVE_TO_SELF,endInY);
    	Animation outAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF,startOutX,Animation.RELATIVE_TO_SELF,endOutX,Animation.RELATIVE_TO_SELF,startOutY,Animation.RELATIVE_TO_SELF,endOutY); 
    	inAnim.setDuration(1000);
    	outAnim.setDuration(1000);
    	viewflipper.setInAnimation(inAnim);
    	viewflipper.setOutAnimation(outAnim);
    	viewflipper.showNext();
    	nextAnimation();
        return photoInterval + 1000;
	}

	public int slideInTopOutBottom() {
		return oneFlipSide(0,0,-1,0);
	}
	public int slideInBottomOutTop() {
		return oneFlipSide(0,0,1,0);
	}
	public int slideInLeftOutRight() {
		return oneFlipSide(-1,0,0,0);
	}
	public int slideInRightOutLeft() {
		return oneFlipSide(1,0,0,0);
	}
	public int slideInTopLeftToBottomRight() {
		return oneFlipSide(-1,0,-1,0);
	}
	public int slideInTopRightToBottomLeft() {
		return oneFlipSide(1,0,-1,0);
	}
	public int slideInBottomLeftToTopRight() {
		return oneFlipSide(-1,0,1,0);
	}
	public int slideInBottomRighttToTopLeft() {
		return oneFlipSide(1,0,1,0);
	}
	
	public int rotateClockwiseUpPush() {
		// The new frame enters from one view-size right and down; the old frame leaves right and
		// up.
		return oneFlipSide(1,0,1,0, 0,1,0,-1);
	}
	public int rotateClockwiseDownPush() {
		return  oneFlipSide(-1,0,-1,0, 0,-1,0,1);
	}
	public int rotateAntiClockwiseUpPush() {
		return  oneFlipSide(1,0,1,0, 0,1,0,-1);
	}
	public int rotateAntiClockwiseDownPush() {
		return  oneFlipSide(-1,0,-1,0, 0,-1,0,1);
	}
	public int rotateDiagonalTopLeft() {
		return  oneFlipSide(-1,0,1,0, 0,-1,0,-1);
	}
	public int rotateDiagonalTopRight() {
		return  oneFlipSide(1,0,-1,0, 0,-1,0,-1);
	}
	public int rotateDiagonalBottomLeft() {
		return  oneFlipSide(-1,0,1,0, 0,-1,0,-1);
	}
	public int rotateDiagonalBottomRight() {
		return  oneFlipSide(-1,0,1,0, 0,1,0,1);
	}

	public int switchTopLeft() {
		return  oneFlipSide(-1,0,-1,0, 0,-1,0,-1);
	}
	public int switchTop() {
		return  oneFlipSide(0,0,-1,0, 0,0,0,-1);
	}
	public int switchTopRight() {
		return  oneFlipSide(1,0,-1,0, 0,1,0,-1);
	}
	public int switchRight() {
		return  oneFlipSide(1,0,0,0, 0,1,0,0);
	}
	public int switchBottomRight() {
		return  oneFlipSide(1,0,1,0, 0,1,0,1);
	}
	public int switchBottom() {
		return  oneFlipSide(0,0,1,0, 0,0,0,1);
	}
	public int switchBottomLeft() {
		return  oneFlipSide(-1,0,1,0, 0,-1,0,1);
	}
	public int switchLeft() {
		return  oneFlipSide(-1,0,0,0, 0,-1,0,0);
	}
	
	/**
	 * Maps every index from nextAnimation to an effect and returns its delay. Cases 24 and 25 both
	 * run shrinkAnimation. The default of 0 would make the timer post again without sleeping.
	 */
	public int getWaitTimeAndAnimation(int anim) {
		int waitTime;
		switch(anim) {
		case 0: waitTime = slideInTopOutBottom(); break;
		case 1: waitTime = slideInTopRightToBottomLeft(); break;
		case 2: waitTime = slideInRightOutLeft(); break;
		case 3: waitTime = slideInBottomRighttToTopLeft(); break;
		case 4: waitTime = slideInBottomOutTop(); break;
		case 5: waitTime = slideInBottomLeftToTopRight(); break;
		case 6: waitTime = slideInLeftOutRight(); break;
		case 7: waitTime = slideInTopLeftToBottomRight(); break;
		case 8: waitTime = switchTop(); break;
		case 9: waitTime = switchTopRight(); break;
		case 10: waitTime = switchRight(); break;
		case 11: waitTime = switchBottomRight(); break;
		case 12: waitTime = switchBottom(); break;
		case 13: waitTime = switchBottomLeft(); break;
		case 14: waitTime = switchLeft(); break;
		case 15: waitTime = switchTopLeft(); break;
		case 16: waitTime = rotateClockwiseUpPush(); break;
		case 17: waitTime = rotateClockwiseDownPush(); break;
		case 18: waitTime = rotateAntiClockwiseUpPush(); break;
		case 19: waitTime = rotateAntiClockwiseDownPush(); break;
		case 20: waitTime = rotateDiagonalTopRight(); break;
		case 21: waitTime = rotateDiagonalBottomRight(); break;
		case 22: waitTime = rotateDiagonalBottomLeft(); break;
		case 23: waitTime = rotateDiagonalTopLeft(); break;
		case 24: waitTime = shrinkAnimation(); break;  // two part
		case 25: waitTime = shrinkAnimation(); break;  // two part
		case 26: waitTime = fadeStraightTo(); break;
		case 27: waitTime = fadeOutFadeIn(); break;  // two part 
		case 28: waitTime = spinShrinkCenter(); break; // two part
		case 29: waitTime = spinShrinkTopLeft(); break;// two part 
		case 30: waitTime = spinShrinkTopRight(); break;// two part 
		case 31: waitTime = spinShrinkBottomLeft(); break; // two part 
		case 32: waitTime = spinShrinkBottomRight(); break; // two part
		case 33: waitTime = closeToHorizontalTop(); break; // two part 
		case 34: waitTime = closeToHorizonalMiddle(); break; // two part 
		case 35: waitTime = closeToHorizonalBottom(); break; // two part 
		case 36: waitTime = closeToVerticalLeft(); break; // two part 
		case 37: waitTime = closeToVerticalMiddle(); break; // two part
		case 38: waitTime = closeToVerticalRight(); break; // two part
		case 39: waitTime = circleChangeAnim(); break;
		case 40: waitTime = clockChangeAnim(); break;
		case 41: waitTime = curtainChangeAnim(); break;
		case 42: waitTime = shutterChangeAnim(); break;
		default: waitTime = 0;
		}
		return waitTime;
	}
	
	/**
	 * Every slot of pictures is set to null and a collection is requested; the array itself stays.
	 */
	public void recycle() {
		if (pictures != null) {
			for (int i=0; i < pictures.length; i++) {
				Bitmap bm = pictures[i];
				if (bm != null) {
					if (bm.isRecycled()) {
						try {
							bm.recycle();
						} catch (Exception e) {
						}
					}
				}
				pictures[i] = null;
			}
		}
		System.gc();
	}
	
	/**
	 * Compares raw pixel sizes in the current orientation: 240x320 counts as small, but 320x240
	 * does not.
	 */
	private boolean isSmallScreen() {
		WindowManager windowManager = (WindowManager) callerActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();

		return (width <= 240 && height <= 320) ? true : false;
	}
}
