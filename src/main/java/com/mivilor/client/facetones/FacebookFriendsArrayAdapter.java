/*
 * Shows a sorted list of social network friends, each row with first name, last name and a profile
 * picture, and narrows it by a name prefix. setData sorts the given list in place and points both
 * items and staticItems at it: items is the list rows are drawn from, and staticItems is the full
 * list the filter searches. getView binds a new or recycled row through setUpFacebookView. That
 * method takes a picture from the per-adapter bitmap cache, or decodes it from the picture folder
 * through getFacebookBitmap and getBitmap. SearchFilter builds a matching sublist and
 * publishResults swaps it into items, so getCount, getItem and getItemId follow the filtered list
 * while staticItems stays whole.
 */
package com.mivilor.client.facetones;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivilor.shared.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FacebookFriendsArrayAdapter extends ArrayAdapter<SocialNetworkData> implements Filterable {
    private Context _context;
    private LayoutInflater li;
    /**
     * Reported by isEmpty(). It is set true only when a non-empty filter prefix matches no entry,
     * and reset to false at the start of each filtering.
     */
    private boolean isEmpty = false;
 
    private ArrayList<SocialNetworkData> items;
    private ArrayList<SocialNetworkData> staticItems;
    /**
     * Maps a social network id to its decoded picture for the life of this adapter; no entry is
     * ever removed.
     */
    private HashMap<String, Bitmap> bmpCache;
    /**
     * Static and reassigned by each constructor, so the static getFacebookBitmap falls back to the
     * latest adapter's image, or to null before any adapter is built.
     */
    private static Bitmap loadingImg;
    private Bitmap facebookProfileDefault;
    private Bitmap showAll;
    
    public FacebookFriendsArrayAdapter(Context context, int textViewResourceId, ArrayList<SocialNetworkData> objects) {
        super(context, textViewResourceId, objects);
        this._context = context;
        bmpCache = new HashMap<String, Bitmap>();
        // The three bitmaps are read once here, so binding a row needs no resource lookups.
        loadingImg = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.picture_unknown)).getBitmap();
        facebookProfileDefault = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.profile_default)).getBitmap();
        showAll = ((BitmapDrawable)context.getResources().getDrawable(R.drawable.show_all_icon)).getBitmap();
        setData(objects);
        isEmpty = false;
        li = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    /**
     * A null list is ignored and the current data stays. Otherwise the caller's own list is sorted
     * and kept by reference, so later changes the caller makes to it show in both the adapter and
     * the filter.
     */
    public void setData(ArrayList<SocialNetworkData> objects)
    {
        if(objects != null)
        {
            items = objects;
            // sort items, null entries last
            Collections.sort(items, new Comparator<SocialNetworkData>() {
                public int compare(SocialNetworkData left, SocialNetworkData right) {
                    // Null entries sort after every non-null one; non-null entries keep the order
                    // given by SocialNetworkData.compareTo.
                    return (left == null ? 1 : (right==null ? -1 : left.compareTo(right)));  
             }});
             
            // Setting data also undoes any filtering, since items and staticItems become the same
            // list again.
            staticItems = items;            
        }
    }
 
    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.log("ERROR","^^^^ FacebookFriendsAdapter.getView pos "+position + " instance "  + this.toString());
        // assign the view we are converting to a local variable
        View v = convertView;
        // first check to see if the view is null. if so, we have to inflate it.
        SocialNetworkProvider.SocialNetworkItemCache cache;
        // The row is inflated once and its three views are kept in a SocialNetworkItemCache tag,
        // so a recycled row skips the findViewById lookups.
        if(v == null) {
            v = li.inflate(R.layout.facebook_matching_item, parent, false);
            cache = new SocialNetworkProvider.SocialNetworkItemCache();
            cache.facebookImgView = (ImageView)v.findViewById(R.id.facebook_friend_img);
            cache.firstNameView = (TextView)v.findViewById(R.id.first_name);
            cache.lastNameView = (TextView)v.findViewById(R.id.last_name);
            v.setTag(cache);
        }
        else {
            cache = (SocialNetworkProvider.SocialNetworkItemCache)v.getTag();
        }
        
        cache.facebookImgView.setBackgroundResource(R.drawable.pic_border_carousel);
        // A position past the end of the current list is only logged, and the row is returned
        // without being rebound.
        if(getCount() <= position) {
            Log.log("ERROR","^^^^ FacebookFriendsAdapter.getView wrong position " + position + " cnt " + getCount() + " instance "  + this.toString());
        }
        else
        {
            // A failure while binding one row is logged and the row emptied, so the rest of the
            // list still renders and the row shows no other friend.
            try
            {
                SocialNetworkData contact = items.get(position);
                setUpFacebookView(getContext(), v, bmpCache, facebookProfileDefault, cache, contact);
            }
            catch (Exception e)
            {
                Log.log("ERROR","^^^^" + e.getMessage() + " instance "  + this.toString());
                cache.firstNameView.setText("");
                cache.lastNameView.setText("");
                cache.facebookImgView.setImageBitmap(facebookProfileDefault);
            }
        }
    
        return v;
    }

    /**
     * Counts the current, possibly filtered, list rather than the list handed to the superclass.
     */
    public int getCount() {
        return items.size();
    }

    public SocialNetworkData getItem(int item) {
        // A position at or past the end gives null instead of throwing.
        return (items==null || items.size() <= item ? null : items.get(item));
    }

    public int getPosition(SocialNetworkData item) {
        // Gives -1, from indexOf, for an entry not in the current list, and 0 when there is no
        // list.
        return (items==null ? 0 : items.indexOf(item));
    }

    public long getItemId(int i) {
        // The id is the hash code of the entry's social network id, so it stays with the friend
        // when filtering moves rows. A missing list, an out-of-range position or a null id gives
        // 0, and two entries with the same social network id get the same row id.
        return (items==null || items.size()==0 || items.size() <= i || items.get(i).getSocialNetworkId() == null ? 0 : items.get(i).getSocialNetworkId().hashCode());
    }

    public boolean isEnabled(int position) {
        return true;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    private void setUpFacebookView(Context context, View v, HashMap<String, Bitmap> bmpCache, Bitmap defaultImg, SocialNetworkProvider.SocialNetworkItemCache cache, SocialNetworkData contact)
    {
        // Set First and last name. A null name empties the text view, so a recycled row does
        // not keep the previous friend's name.
        String first_name = contact.getFirstName();
        if(first_name != null)
        {
            cache.firstNameView.setText(first_name);        
        }
        else
        {
            cache.firstNameView.setText("");
        }
        
        String last_name = contact.getLastName();
        if(last_name != null)
        {
            cache.lastNameView.setText(last_name);
        }
        else
        {
            cache.lastNameView.setText("");
        }
        
        //Check photo in cache first then load it
        String facebookId = contact.getSocialNetworkId();
        Bitmap facebookImg = null;
        if(facebookId != null) 
        {               
            // A cache hit skips the disk, even for the loading image. getFacebookBitmap returns
            // that image rather than null when no file decodes, so it is cached under the id and
            // this adapter does not search the folder again.
            if(bmpCache.containsKey(facebookId)) 
            {
                facebookImg = bmpCache.get(facebookId);
            }
            else
            {
                // Without a stored picture file name nothing is decoded, and the row falls through
                // to the default image below.
                if(contact.getProfilePicName() != null)
                {
                    // A sample size of 4 decodes the picture at a quarter of its width and height,
                    // which is a sixteenth of the pixels.
                    facebookImg = getFacebookBitmap(contact, 4);
                    if(facebookImg != null)
                    {
                        bmpCache.put(facebookId, facebookImg);
                    }
                }
            }
        }
        
        if(facebookImg == null) 
        {
            // An entry whose first name equals the show_all string gets the show-all icon; any
            // other entry without a picture gets the default profile image.
            if(_context.getString(R.string.show_all).equals(first_name))
                facebookImg = showAll;
            else
                facebookImg = defaultImg;
        }
        
        cache.facebookImgView.setImageBitmap(facebookImg);
    }
    
    /**
     * Pictures live in a folder named by the social network id under the provider's cache
     * directory. If the stored file name does not decode, the provider is asked for a picture name
     * in that folder, and that name is saved on the contact so later calls use it. Decoding is
     * then tried once more.
     */
    public static Bitmap getFacebookBitmap(SocialNetworkData contact, int sampleSize)
    {
        String path = SocialNetworkProvider.getCollectionCasheVideoDir() + contact.getSocialNetworkId();
        Bitmap bmp = getBitmap(path, contact.getProfilePicName(), sampleSize);        
        if(bmp == null) 
        {
            String profilePic = SocialNetworkProvider.getProfilePicture(path);
            contact.setProfilePicName(profilePic);
            bmp = getBitmap(path, profilePic, sampleSize);
        }
        if(bmp == null)
            bmp = loadingImg;           
        return bmp;
    }
    
    /**
     * Decodes path/profilePicName with the given inSampleSize, then retries at full size with a
     * path built by plain string joining. A null name makes the File constructor throw; that
     * exception, like any other, is caught and gives null.
     */
    public static Bitmap getBitmap(String path, String profilePicName, int sampleSize)
    {
        Bitmap bmp = null;
        try
        {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize=sampleSize;
            bmp =BitmapFactory.decodeFile(new File(path, profilePicName).getAbsolutePath(), bitmapOptions);
            if(bmp == null)
            {
                bmp = BitmapFactory.decodeFile(path + File.separatorChar + profilePicName);
            }
        }
        catch(Exception e) { bmp = null; }

        return bmp;
    }
    
    /*
     * Implement Filter
     */
    
    private Filter filter;
    
    @Override
    public Filter getFilter() {
        // One SearchFilter is made on first request and reused after that.
        if (filter == null) {
            filter = new SearchFilter();
        }
        return filter;
    }

    private class SearchFilter extends Filter {
        private Object lock = new Object();
        
        /**
         * Two empty strings match. A non-empty a matches when, trimmed and lower-cased, it starts
         * with the trimmed, lower-cased b. For example, a " Anna" and b "an" match. A null or a
         * lone empty string never matches, and a b of only spaces trims to empty and so matches
         * any non-empty a.
         */
        private boolean stringCompare(String a, String b)
        {
            boolean match = false;
            if(a != null && b != null)
            {
                if((a.length() == 0 && b.length() == 0))
                {
                    //search all
                    match = true;
                }
                else if((a.length() != 0 && b.length() != 0))
                {
                    match = a.trim().toLowerCase().startsWith(b.trim().toLowerCase());
                }
            }
            return match;
        }
        
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            // Android runs performFiltering on the filter's worker thread, so isEmpty is written
            // there while the UI thread may read it.
            isEmpty = false;
            
            FilterResults results = new FilterResults();
            if (prefix != null && prefix.length() != 0) {             
                String prefixString = prefix.toString();
                ArrayList<SocialNetworkData> newItems = new ArrayList<SocialNetworkData>();
                // Searches staticItems, the full list, so changing the prefix never loses entries
                // that an earlier filter hid. For example, prefix "jo" keeps an entry with last
                // name "Jones" or first name "John", and always keeps the show_all entry.
                for (int i = 0; i <= staticItems.size() - 1; i++) {
                    SocialNetworkData item = staticItems.get(i);                    
                    if (item != null && (stringCompare(item.getFirstName(), prefixString) || stringCompare(item.getLastName(), prefixString) || stringCompare(item.getMiddleName(), prefixString)
                            || _context.getString(R.string.show_all).equals(item.getFirstName()))) {
                        newItems.add(item);
                    }
                }
                results.values = newItems;
                results.count = newItems.size();
                // When the full list holds the show_all entry, it matches every prefix, so the
                // count is at least one and isEmpty stays false.
                if(results.count > 0) {isEmpty = false;}
                else {isEmpty = true; }
            } else {
                // A null or empty prefix restores the full, unfiltered list, which publishResults
                // puts in place on the UI thread.
                synchronized (lock) {
                    results.values = staticItems;
                    results.count = staticItems.size();
                }
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null) {               
                // Runs on the UI thread. Only items changes, so staticItems still holds the full
                // list for the next filtering.
                items = (ArrayList<SocialNetworkData>)results.values;
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    // Zero matches invalidate the data set rather than just reporting a change.
                    notifyDataSetInvalidated();
                }
            }
        }
    };
}
