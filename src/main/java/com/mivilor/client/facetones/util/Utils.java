/*
 * Static Android helpers that replace substrings, check the network and screen size, hide the soft
 * keyboard, fetch text over HTTP or HTTPS, download images as scaled-down JPEG files, pick bitmap
 * sample sizes, add a clickable span to a TextView, merge lists and dump name lists to CSV files.
 * The class has no fields, so the methods share no state and each one works only on what its
 * caller passes in. downloadPicture and httpGet work the same way: they open a connection of the
 * URL's protocol, read from it, then close streams and disconnect in finally.
 */
package com.mivilor.client.facetones.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.mivilor.client.facetones.SocialNetworkData;
import com.mivilor.client.facetones.matcher.Contact;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class Utils {

	/**
	 * Replaces all occurrences of searchString by replacementString in the given text.
	 */
	public static String replace (String _text, String _searchStr, String _replacementStr) 
	{
		StringBuffer sb = new StringBuffer();
		int searchStringPos = _text.indexOf(_searchStr);
		int startPos = 0;
		int searchStringLength = _searchStr.length();
		// Each pass copies the text up to the match, adds the replacement and resumes searching
		// after the match, so replaced text is never rescanned; "a-b-c" with "-" to "+" matches at
		// 1 and 3, giving "a+b+c", and "aaa" with "aa" to "X" gives "Xa".
		while (searchStringPos != -1) 
		{
			sb.append(_text.substring(startPos, searchStringPos)).append(_replacementStr);
			startPos = searchStringPos + searchStringLength;
			searchStringPos = _text.indexOf(_searchStr, startPos);
		}

		// Remaining characters
		sb.append(_text.substring(startPos, _text.length()));
		return sb.toString();
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = 
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// This only checks that an active network exists; whether it is actually connected is not
		// read.
		return activeNetworkInfo != null;
	}

	public static void hideKeyboard(Activity activityInstance) {
		// The checks guard the getCurrentFocus().getWindowToken() call below, so with no activity
		// or no focused view nothing happens.
		if(activityInstance!=null && activityInstance.getCurrentFocus()!=null && activityInstance.getCurrentFocus().getWindowToken()!=null){
			InputMethodManager inputManager =
					(InputMethodManager) activityInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null)
				inputManager.hideSoftInputFromWindow(activityInstance.getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}


	/**
	 * Downloads a file from the URL and saves it as JPEG into the path provided. 
	 * The sample size is computed from maxHeight and maxWidth.
	 */
	public static boolean downloadPicture(File target, String sourceURL, int maxHeight, int maxWidth) {
		InputStream is = null;
		FileOutputStream fos = null;
		HttpsURLConnection secureConnection = null;
		HttpURLConnection connection = null;
		// ret starts true, so an existing target file returns true with no network access.
		boolean ret = true;

		try {
			// We don't download the file if it already exists in the local path.
			if(!target.exists()){
				URL urlOfImage = new URL(sourceURL);
				// Handling conflict between https and http connection
				if(urlOfImage.getProtocol().toUpperCase().equals("HTTPS") ) {
					secureConnection = (HttpsURLConnection)urlOfImage.openConnection();
					is = secureConnection.getInputStream();
				} else {
					connection = (HttpURLConnection) urlOfImage.openConnection();
					is = connection.getInputStream();   
				}

				final BitmapFactory.Options options = new BitmapFactory.Options();
				// The bounds are decoded first and the stream is then reset, so the sample size
				// comes from the image's own width and height.
				is = new BufferedInputStream(is);
				// The mark limit lets the buffer grow to hold the whole image, so reset() can
				// rewind after the bounds pass; the full download stays in memory.
				is.mark(Integer.MAX_VALUE);
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				is.reset();
				options.inJustDecodeBounds = false;
				// Integer division: a 1600x1200 image with max 400x400 gives max(4, 3) = 4, so it
				// decodes at 400x300. An image smaller than the limits gives 0, which
				// BitmapFactory treats as 1. A zero maxWidth or maxHeight throws
				// ArithmeticException, which the general catch turns into false.
				options.inSampleSize = Math.max(options.outWidth/maxWidth, options.outHeight/maxHeight);
				Bitmap img = BitmapFactory.decodeStream(is, null, options);
				// Content that is no image, such as an error page, writes nothing.
				ret = img != null;
				if(img!=null && fos == null){
					fos = new FileOutputStream(target);
					// The result becomes the compress outcome at quality 75, and the bitmap is
					// recycled at once because only the file is kept.
					ret = img.compress(Bitmap.CompressFormat.JPEG, 75, fos);
					img.recycle();
					img = null;
				}
			}
		} catch(IOException ioe) {
			// Any failure, including a bad URL, a read error or a decode error, returns false.
			ret = false;
			com.mivilor.shared.Log.log("ERROR","FacebookHandler.getInputStream IOException "+ioe.getMessage());
		}catch (Exception e){
			ret = false;
			Log.i("####","#### General Exception on function.");
			com.mivilor.shared.Log.log("ERROR","FacebookHandler.copyAndCompress Exception "+e.getClass().getName()+" : "+e.getMessage());
		}finally {
			// Close errors are ignored because the result is already decided.
			if(is!=null){
				try{
					is.close();
				}catch(IOException ignored){

				}
			}
			if(fos!=null){
				try{
					fos.close();
				}catch(IOException ignored){

				}
			}
			if(secureConnection!=null){
				secureConnection.disconnect();
			}

			if(connection!=null){
				connection.disconnect();
			}
		}

		return ret;  
	}
	
	/**
	 * Sometimes we receive an html response for error codes, so the response is always read.
	 * @param sourceURL
	 */
	public static String httpGet(String sourceURL) {
		InputStream is = null;
		FileOutputStream fos = null;
		HttpsURLConnection secureConnection = null;
		HttpURLConnection connection = null;
		// An empty string is returned when a non-IO exception occurs.
		String ret = "";

		try {
			URL url = new URL(sourceURL);
			// Handling conflict between https and http connection
			if(url.getProtocol().toUpperCase().equals("HTTPS") ) {
				secureConnection = (HttpsURLConnection)url.openConnection();
				is = secureConnection.getInputStream();
			} else {
				connection = (HttpURLConnection) url.openConnection();
				is = connection.getInputStream();   
			}
			// The default charset is used, and the platform line separator is appended after every
			// line, so the result ends with a separator whenever the body has any lines.
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer("");
			String l = "";
			String nl = System.getProperty("line.separator");

			// Read Server Response
			while((l = in.readLine()) != null)
			{
				// Append server response in string
				sb.append(l + nl);
			}
			in.close();
			ret = sb.toString();
		} catch(IOException ioe) {
			if(connection!=null){
				try {
					int responseCode = connection.getResponseCode(); 
					com.mivilor.shared.Log.log("ERROR", "HTTP error "+responseCode);
				} catch (IOException e) {
					e.printStackTrace();
				}
				is = connection.getErrorStream();
			}
			if(secureConnection!=null){
				try {
					int responseCode = secureConnection.getResponseCode(); 
					com.mivilor.shared.Log.log("ERROR", "HTTPS error "+responseCode);
				} catch (IOException e) {
					e.printStackTrace();
				}
				is = secureConnection.getErrorStream();
			}
			
			StringBuffer sb = new StringBuffer("");
			String l = "";
			String nl = System.getProperty("line.separator");

			// Read Server Response
			if(is!=null){
				BufferedReader in = new BufferedReader(new InputStreamReader(is));
				try {
					while((l = in.readLine()) != null)
					{
						// Append server response in string
						sb.append(l + nl);
					}
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			ret = sb.toString();
			com.mivilor.shared.Log.log("ERROR","FacebookHandler.getInputStream IOException "+ioe.getMessage());
		}catch (Exception e){
			ret = "";
			Log.i("####","#### General Exception on function.");
			com.mivilor.shared.Log.log("ERROR","FacebookHandler.copyAndCompress Exception "+e.getClass().getName()+" : "+e.getMessage());
		}finally {
			// is may be the error stream here, and it is closed again even after the reader has
			// closed it.
			if(is!=null){
				try{
					is.close();
				}catch(IOException ignored){

				}
			}
			if(fos!=null){
				try{
					fos.close();
				}catch(IOException ignored){

				}
			}
			if(secureConnection!=null){
				secureConnection.disconnect();
			}

			if(connection!=null){
				connection.disconnect();
			}
		}

		return ret;  
	}

	/**
	 * The bounds pass consumes the stream, so the caller needs a fresh or reset stream to decode
	 * the pixels afterwards.
	 */
	public static int getBitmapScaling(InputStream is, int size) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		int scale = 1;

		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, options);

		// The scale is 2 raised to round(log2(longest side / size)). For size 100, a 300 px side
		// gives log2(3) ≈ 1.58, rounded to 2, so the scale is 4. A 150 px side gives 0.58, rounded
		// to 1, so the scale is 2. An undecodable stream leaves both sizes at -1, so the scale
		// stays 1.
		if( options.outHeight > size || options.outWidth > size)
			scale = (int)Math.pow(2, (int) Math.round (Math.log(size / (double) Math.max(options.outHeight, options.outWidth)) / Math.log(0.5)));

		return scale;
	}
	/**
	 * Returns null if the file can't be read or decoded.
	 */
	public static Bitmap decodeFile(File f, int size){
		Bitmap b = null;

		//Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;

		FileInputStream fis = null;
		try {
			// The file is opened twice because the bounds pass consumes the first stream.
			fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			//Find the correct scale value. It should be the power of 2.
			int scale = 1;
			// The same rounding as getBitmapScaling applies, so the result can end up below size:
			// a 300 px side with size 100 decodes at scale 4 to 75 px.
			if( o.outHeight > size || o.outWidth > size)
				scale = (int)Math.pow(2, (int) Math.round (Math.log(size / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));

			//Decode with inSampleSize
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, options);
			fis.close();
		} catch (IOException e) {
		}

		return b;
	}

	public static void addHyperlincToTextView(TextView textView, String stringToDisplay, String substringToLink, 
			int colorID, ClickableSpan link){
		int position;
		// Only the first occurrence of the substring gets the link and the colour.
		if(stringToDisplay.contains(substringToLink)){
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(stringToDisplay);
			position = stringToDisplay.indexOf(substringToLink);
			strBuilder.setSpan(link,position, position + substringToLink.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			// The colour is used only when colorID, a colour resource id, is greater than zero.
			if(colorID>0){
				ForegroundColorSpan colorSpan = new ForegroundColorSpan(textView.getResources().getColor(colorID));
				strBuilder.setSpan(colorSpan, position, 
						position + substringToLink.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);	
			}
			textView.setText(strBuilder);
			// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		else{ 
			// The TextView's text is left unchanged in this case.
			com.mivilor.shared.Log.log("DEBUG","Error: addHyperlincToTextView substring does not appear in the string. Nothing to hyperlinc.");
		}
	}

	public static boolean isSmallDevice(Context context) {
		// The mask keeps only the screen-size bits, and only SMALL returns true; undefined,
		// normal, large and xlarge all return false.
		int screenSize = context.getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;
		switch(screenSize) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			return true;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			return false;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			return false;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			return false;
		default:
			return false;
		}		
	}

	public static void addAll(ArrayList<SocialNetworkData> apply, ArrayList<SocialNetworkData> from) {
		// Every element is appended, so elements already in apply are added again as duplicates.
		for (SocialNetworkData socialData: from) {
			apply.add(socialData);
		}
	}

	public static void removeAll(ArrayList<SocialNetworkData> apply, ArrayList<SocialNetworkData> from) {
		// ArrayList.remove(Object) deletes only the first equal element, so a value that appears
		// twice in apply and once in from leaves one copy behind.
		for (SocialNetworkData socialData: from) {
			apply.remove(socialData);
		}
	}

	public static void saveListsToSDCard(Context context, ArrayList<Contact> contactsList,ArrayList<SocialNetworkData> fbList) {
		try {
			// Each call overwrites both files in this folder of the app's own storage; a null
			// list leaves its file untouched.
			File rootPath = new File(context.getFilesDir(), "facetonesDump");
			if(!rootPath.exists()){
				rootPath.mkdirs();
			}
			if(fbList!=null){
				
				File fbFile = new File(rootPath,"facebook.csv");
				FileWriter writer = new FileWriter(fbFile);
				try {
					for(SocialNetworkData fbdata:fbList){
						// Fields are joined with commas without quoting, so a comma inside a name
						// shifts the columns, and a null name is written as the text "null".
						writer.append(fbdata.getFirstName()+","+fbdata.getMiddleName()+","+fbdata.getLastName()+"\n");
					}
					writer.flush();
				} finally {
					writer.close();
				}
			}
			if(contactsList!=null){
				File contactsFile = new File(rootPath,"contacts.csv");
				FileWriter writer = new FileWriter(contactsFile);
				try {
					for(Contact contact:contactsList){
						writer.append(contact.name+","+contact.middlename+","+contact.surname+"\n");
					}
					writer.flush();
				} finally {
					writer.close();
				}
			}
		} catch(IOException ioe) {
			com.mivilor.shared.Log.log("DEBUG",ioe.getMessage());
		}
		
	}
}
