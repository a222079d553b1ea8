package com.mivilor.client.callHandler;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mivilor.shared.Log;

/**
 * Shown after a call with a contact that has no match. It offers to match the contact to a
 * friend: Yes opens the friend picker of the facetones package for that contact, No closes.
 * The texts come from the preferences PhoneStateReceiver writes before starting it.
 */
public class RingByeActivity extends Activity
{
	private static final String KEY_DISPLAY_NAME = "DisplayName";
	private static final String KEY_DISPLAY_TEXT = "DisplayText";
	private static final String KEY_PHONE_NUMBER = "PhoneNumber";

	private static final String PICKER_PACKAGE = "com.mivilor.client.facetones";
	private static final String PICKER_CLASS = PICKER_PACKAGE + ".FriendPickerActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringbye);

		SharedPreferences prefs = getSharedPreferences(PhoneStateReceiver.PREFS_FILE, 0);
		final String displayName = prefs.getString(KEY_DISPLAY_NAME, null);
		final String phoneNumber = prefs.getString(KEY_PHONE_NUMBER, null);
		String displayText = prefs.getString(KEY_DISPLAY_TEXT, null);
		// The "RingBye" start clears name and text and keeps only the number, so the text is made
		// here from the number.
		if (displayText == null)
		{
			displayText = PhoneStateReceiver.replace(getString(R.string.ringbye_facetones),
					"[[contact]]", displayName != null ? displayName : phoneNumber);
		}
		Log.log("INFO", "RingByeActivity onCreate " + phoneNumber);
		((TextView) findViewById(R.id.displayText)).setText(displayText);

		findViewById(R.id.yes_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// FriendPickerActivity reads the contact from these two extras.
				Intent picker = new Intent();
				picker.setClassName(PICKER_PACKAGE, PICKER_CLASS);
				picker.putExtra(KEY_DISPLAY_NAME, displayName != null ? displayName : phoneNumber);
				picker.putExtra(KEY_PHONE_NUMBER, phoneNumber);
				startActivity(picker);
				finish();
			}
		});

		findViewById(R.id.no_button).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
