package com.mivilor.client.facetones;

import android.graphics.Typeface;

import java.io.File;
import java.nio.charset.Charset;

/**
 * Hooks the host application supplies to facetones code: fonts, the device phone number, and
 * crash-log files with their encoding.
 */
public interface ApplicationInterface {

    /**
     * Returns the font to be used for TextViews and other views
     * containing text in the app.
     * 
     * @param bold should the bold font be returned  
     * @return the font to be used
     */
    public Typeface getFont(boolean bold);
    
    /**
     * Returns the phone number of the current device. 
     * @return Phone number 
     */
    public String getDevicePhoneNumber();

	/**
	 * Returns the encoding to be used for Crash logs
	 */
	public Charset getCrashEncoding();

	/**
	 * Returns the crash files 
	 */
	public File[] getCrashFiles();
}
