/*
 * Stand-in for com.facebook.android.DialogError of the old Facebook Android SDK: the sign-in
 * dialog could not load its page (network failure).
 */
package com.facebook.android;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
