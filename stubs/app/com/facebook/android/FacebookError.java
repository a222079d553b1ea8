/*
 * Stand-in for com.facebook.android.FacebookError of the old Facebook Android SDK, which the app
 * was built against and which is not served anywhere: an error reported by Facebook's servers.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
