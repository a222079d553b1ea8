/*
 * Extends SocialNetworkData with a last-modified time and a profile album id. The five-argument
 * constructor passes the social-network id and names to the base constructor, then stores the
 * lookup id through setId. clone goes through the private copy constructor, so the subclass fields
 * survive copying, and removeMatching also clears the album id.
 */
package com.mivilor.client.facetones.model;

import com.mivilor.client.facetones.SocialNetworkData;

import java.util.ArrayList;

/**
 * A contact that represents facebook contact and links locally saved
 * contact and facebook profile
 */
public class FacebookContactData extends SocialNetworkData {
    /**
     * The base part is copied by super(obj); only the two subclass fields are copied here.
     */
    private FacebookContactData(FacebookContactData obj) {
        super(obj);
        modified_time = obj.modified_time;
        profile_album_id = obj.profile_album_id;
    }

    private FacebookContactData(String socialNetworkId, String firstName, String lastName, String middleName) {
        super(socialNetworkId, firstName, lastName, middleName);
    }

    protected FacebookContactData(String id, String displayName) {
        super(id, displayName);
    }

    public FacebookContactData(String lookupId, String socialNetworkId, String firstName, String lastName, String middleName) {
        this(socialNetworkId, firstName, lastName, middleName);
        setId(lookupId);
    }
    
    public static FacebookContactData createSocialNetworkData(String facebookId, String firstName, String lastName, String middleName) {
        return new FacebookContactData(facebookId, firstName, lastName, middleName);
    }
    
    public static FacebookContactData createContactData(String id, String displayName) {
        return new FacebookContactData(id, displayName);
    }
    
    /**
     * Joins only the entries whose profile album id is null or empty, putting delim between
     * entries and none before the first. Any ind other than INDEX_PROFILE_ALBUM_ID selects sn_id;
     * for example, entries with sn_id "a" and "b" and delim "," give "a,b". An empty list, or one
     * where every entry has an album id, gives "".
     */
    public static String getStringsWithDelim(ArrayList<FacebookContactData> list, int ind, String delim) {
        StringBuffer buf = new StringBuffer(list.size() * 2);

        for (int i = 0; i < list.size(); i++) {
            FacebookContactData data = list.get(i);
            if(data.getProfileAlbumId() == null || data.getProfileAlbumId().equals(EMPTY_STRING)) {
                if (buf.length() > 0) {
                    buf.append(delim);
                }
                buf.append((ind == INDEX_PROFILE_ALBUM_ID)?data.profile_album_id:data.sn_id);
            }
        }
        return buf.toString();
    }

    // the date/time this contact was last modified
    public void setModifiedTime(String time) {
        modified_time = time;
    }
    
    public String getModifiedTime() {
        return modified_time;
    }
    
    public void setProfileAlbumId(String albumId) {
        profile_album_id = albumId;
    }
    
    public String getProfileAlbumId() {
        return profile_album_id;
    }

    // unrelate contact and Facebook profile
    @Override
    public void removeMatching() {
        super.removeMatching();
        profile_album_id = null;
    }
    
    /**
     * Builds through the copy constructor instead of Object.clone, so the result is always a
     * FacebookContactData with its own fields.
     */
    @Override
    public Object clone() {
        FacebookContactData result;
        result = new FacebookContactData(this);
        result.modified_time = modified_time;
        result.profile_album_id = profile_album_id;
        return result;
    }

    private String modified_time;
    private String profile_album_id;    
    private static final String EMPTY_STRING = "";

    /**
     * Only INDEX_PROFILE_ALBUM_ID is compared in getStringsWithDelim; INDEX_FACEBOOK_ID and any
     * other value select sn_id there.
     */
    public final static int INDEX_PROFILE_ALBUM_ID = 2;
    public final static int INDEX_FACEBOOK_ID = 1;
}
