/*
 * Watches for up to about two seconds after each start for the phone app's InCallScreen to be the
 * top activity, and then launches a ringer over it. A background thread loops, posting each check
 * to the main thread through a Handler created in onStart. Based on the intent extras, the check
 * starts RingByeActivity, RingerOutActivity or the class from PhoneState.getRingerClass. Two
 * static volatile flags link the thread and the posted checks. isFirstVMCRingerIntentSent makes
 * the loop start polling the ringer's focus through reflection, and ringerActivityFocused ends the
 * loop.
 */
package com.mivilor.client.callHandler;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.mivilor.shared.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class RingerActivityStarterService extends Service 
{
	private static final String PHONE_PACKAGE = "com.android.phone";
	private static final String PHONE_SCREEN = "InCallScreen";
	
	/**
	 * Reset on every start; a posted check sets it after launching a screen.
	 */
	private static volatile boolean isFirstVMCRingerIntentSent = false;
	/**
	 * Ends the watch loop. It is set when the ringer reports focus, or as soon as a RingBye or
	 * RingBack screen is scheduled.
	 */
	private static volatile boolean ringerActivityFocused = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}	
	
	@Override
	public void onStart(final Intent intent, int startId) 
	{		
		isFirstVMCRingerIntentSent = false;
		ringerActivityFocused = false;
		
		final Handler handler = new Handler();
		
		new Thread()
		{
			public void run()
			{
				long startTime = System.currentTimeMillis();

				do
				{
					handler.post(new Runnable()
					{
						public void run()
						{								
							ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
							// Returns the most recent task, whose top activity is the one checked
							// below.
							List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);

							if (list != null && list.size() != 0)
							{
								ActivityManager.RunningTaskInfo taskinfo = list.get(0);

								// Matches only the com.android.phone package with a class name
								// that starts with that package and ends in InCallScreen.
								if (taskinfo.topActivity.getPackageName().equals(PHONE_PACKAGE) &&
									taskinfo.topActivity.getClassName().startsWith(PHONE_PACKAGE) &&
									taskinfo.topActivity.getClassName().endsWith(PHONE_SCREEN))
								{
									if (!ringerActivityFocused)
									{
										Thread.yield();
										if(intent!=null)
										{
											String isRingBye=(String) intent.getSerializableExtra("RingBye");
											
											if(isRingBye!=null)
											{
												Log.log("INFO", "HARRIET RingerActivityStarterService  isRingBye != null");
												// RingBye opens after 2 s and RingBack after 1 s, both
												// posted so the main thread never waits. The passes
												// queued meanwhile start no second screen.
												ringerActivityFocused = true;
												
												Intent out = new Intent(RingerActivityStarterService.this,RingByeActivity.class);
												out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);				
												startActivityLater(handler, out, 2000);
												
											}
											else
											{
												Log.log("INFO", "HARRIET RingerActivityStarterService  isRingBye == null");
												
												Class<?> ringerClass;
												
												String outCall = (String)intent.getSerializableExtra("RingBack");

												if (outCall != null)
												{
													ringerClass = RingerOutActivity.class;
													ringerActivityFocused = true;
												}
												else
												{
													// GET THE RIGHT RINGER CLASS
													ringerClass = PhoneState.getRingerClass();
												}

												// For an ordinary incoming call,
												// ringerActivityFocused is not set here. Later
												// passes that still find InCallScreen on top call
												// startActivity again until the ringer reports
												// focus.
												Log.log("INFO", "HARRIET RingerActivityStarterService  startActivity "+ringerClass.getSimpleName());
												Intent out = new Intent(RingerActivityStarterService.this,ringerClass);
												out.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
												// Copies every extra, so values the ringer reads,
												// such as incoming_number and ClipData, pass through
												// from the service's intent.
												out.putExtras(intent);
												if (outCall != null)
													startActivityLater(handler, out, 1000);
												else
													startActivity(out);
											}
						
											isFirstVMCRingerIntentSent = true;
										}

									}
								}
							}
								
						}
					});


					// Focus is polled only after a launch has been posted; the 350 ms pause comes
					// before the first check.
					if (isFirstVMCRingerIntentSent)
					{
						try
						{
							Thread.sleep(350);
						}
						catch (InterruptedException e)
						{
						}

						// Read the ringer activity's focus state through reflection; once it has focus,
						// watching for the native in-call screen can stop.

						boolean isFocused = false;

						try
						{
							isFocused = (Boolean) PhoneState.getRingerActivityFocusMethod().invoke(null, (Object[]) null);
						}
						catch (IllegalAccessException e)
						{
						}
						catch (InvocationTargetException e)
						{
						}

						if (isFocused)
						{
							ringerActivityFocused = true;
							// Ends the thread without waiting for the two-second limit.
							return;
						}
					}

					try
					{
						Thread.sleep(250);
					}
					catch (InterruptedException e)
					{
					}
				}
				while (!ringerActivityFocused && System.currentTimeMillis() - startTime < 2000);
			}
		}.start();
	}	

	/**
	 * Posts the launch to the handler's thread after delayMillis, without blocking the caller.
	 */
	private void startActivityLater(Handler handler, final Intent out, long delayMillis)
	{
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				startActivity(out);
			}
		}, delayMillis);
	}
}
