/*
 * Shows the help screen: a scrollable help text that carries the build number, a support link that
 * opens a prefilled email, and tutorial and FAQ entries offered both as text links and as image
 * buttons. The tutorial entries open the wizard with a help flag, and the FAQ entries open the
 * configured FAQ URL in a browser.
 */
package com.mivilor.client.facetones;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivilor.client.R;
import com.mivilor.client.facetones.util.Utils;

import java.lang.reflect.Field;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);

		final TextView helpTextView = (TextView) findViewById(R.id.help_text);
		helpTextView.setMovementMethod(new ScrollingMovementMethod());
		final String buildNumber = getString(R.string.build_number);
		// This one string is both the clickable text inside the help text and the address that
		// createSupportEmail puts in the recipient list.
		final String helpTextHyperlinc = getString(R.string.help_hyperlinc);
		// The build number is formatted into the help text and also passed to the support email,
		// where it appears in both the subject and the body.
		final String helpText = getString(R.string.facetones_help_text, buildNumber);
		Utils.addHyperlincToTextView(helpTextView, helpText, helpTextHyperlinc, R.color.help_blue, new ClickableSpan() {
			@Override
			public void onClick(View view) {
				createSupportEmail(helpTextHyperlinc, buildNumber);
			}
		});

		final String hyperlyncText = getString(R.string.tutorial_link);
		final TextView tutorialTextView = (TextView) findViewById(R.id.link_tutorial);
		// For the tutorial and FAQ links the whole string is both the displayed text and the
		// clickable span.
		Utils.addHyperlincToTextView(tutorialTextView, hyperlyncText, hyperlyncText, R.color.help_blue, new ClickableSpan() {
			@Override
			public void onClick(View view) {
				startTutorial();
			}
		});

		final String faqText = getString(R.string.faq_link);
		final TextView faqTextView = (TextView) findViewById(R.id.link_faq);
		Utils.addHyperlincToTextView(faqTextView, faqText, faqText, R.color.help_blue, new ClickableSpan() {
			@Override
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url)));
				startActivity(browserIntent);
			}
		});
		
		ImageButton tutorialButton = (ImageButton) findViewById(R.id.tutorial);
		tutorialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTutorial();
			}
		});
		
		ImageButton faqButton = (ImageButton) findViewById(R.id.faq);
		faqButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.faq_url)));
				startActivity(browserIntent);
			}
		});
	}
	
	private void startTutorial() {
		// Opens the wizard with the IsFromHelp extra set to true; the text link and the button
		// share this method.
		Intent i = new Intent(getApplicationContext(), FacetonesWizardActivity.class);
		i.putExtra("IsFromHelp", true);
		startActivity(i);
	}

	/**
	 * Builds a plain-text ACTION_SEND intent to the given address, with the build number in the
	 * subject. The body formats the build number together with a list of every public field of
	 * Build and Build.VERSION, one "NAME: value" line each.
	 */
	private void createSupportEmail(String email, String buildNumber) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		String[] aEmailList = { email };
		emailIntent.putExtra(Intent.EXTRA_EMAIL, aEmailList);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_mail_subject, buildNumber));
		emailIntent.setType("text/plain");
		StringBuilder sb = new StringBuilder();
		// collect device build information for the support mail body
		Class<?>[] classes = { Build.class, Build.VERSION.class };
		for (Class<?> cl : classes) {
			for (Field f : cl.getFields()) {
				try {
					// f.get(null) reads the fields statically; a field that throws an
					// illegal-argument or access error is skipped, and the remaining fields are
					// still listed.
					sb.append(f.getName() + ": " + f.get(null).toString() + "\n");
				} catch (IllegalArgumentException e) {
				} catch (IllegalAccessException e) {
				}
			}
		}
		String body = getString(R.string.help_mail_body, buildNumber, sb.toString());
		emailIntent.putExtra(Intent.EXTRA_TEXT, body);
		// The intent is started directly, with no chooser.
		startActivity(emailIntent);
	}
}
