/*
 * Resolves the animation clip for a call: it uses the given contact or looks one up by number,
 * then wraps that contact's animation directory in ClipData, or returns null when there is none.
 */
package com.mivilor.client.facetones;

import com.mivilor.client.callHandler.Library_callHandler;

import java.io.File;

public class ClipTools {

    private static ContactHandler contactHandler = new ContactHandler();

    public static Library_callHandler.ClipData getVideo(String strNumber, ContactHandler.Contact contactHint){
        ContactHandler.Contact contact = contactHint == null ?
            contactHandler.getContact(FacebookApplication.getContext(),strNumber) :
            contactHint;
        File facebookImgs = contact.getFacebookAnimation();
        // The sync flag comes from the contact lookup; a contact built from the number alone
        // carries false.
        return facebookImgs != null ?
            new Library_callHandler.ClipData(facebookImgs,
                         null,
                         true,
                         contact.performRealUserSync()) :
            null;
    }
}
