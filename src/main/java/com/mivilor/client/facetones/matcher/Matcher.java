/*
 * Pairs address-book contacts with social-network friends by comparing phonetic name codes.
 * matchLists first indexes every friend under each positive soundex code of its first, middle and
 * last name. Then, for each contact with no stored match, it gathers the friends that share any of
 * the contact's codes. Friends reached through one code are recorded as suggestions keyed by the
 * contact. A friend reached through two or more codes is a strong match, and a contact with
 * exactly one strong match gets it as an automatch. A final pass removes automatched friends and
 * their contacts from the suggestions; callers read the results with getAutomatches and
 * getSuggestions, and may call stopScan to end a run early.
 */
package com.mivilor.client.facetones.matcher;

import android.content.Context;

import com.mivilor.client.facetones.FacebookContactHandler;
import com.mivilor.client.facetones.SocialNetworkData;
import com.mivilor.client.facetones.SocialNetworkListener;
import com.mivilor.client.facetones.SuggestionsHelper;
import com.mivilor.client.facetones.util.Utils;
import com.mivilor.shared.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Matches user contacts with facebook contacts
 */
public class Matcher {
    private MatchList misses =  null;
    
    /**
     * Abort flag that matchLists polls between items and stopScan() sets. Each matchLists run
     * clears it first, so a stop requested before a run starts has no effect on that run.
     */
    private boolean stopScan = false;
    
    // returns false if search aborted
    public boolean matchLists(ArrayList<Contact> contactsList, 
            ArrayList<SocialNetworkData> friendsList, Context ctx,
            SuggestionsHelper moduleHandler, SocialNetworkListener listener) {
        // Both result fields get new objects on every run, so collections returned by earlier
        // getAutomatches or getSuggestions calls keep the previous run's results.
        stopScan = false;
        automatches = new ArrayList<SocialNetworkData>();
        this.suggestions = new Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>>(); 
        
        int progressCounter = 1;
        // The counter runs over friends first, then contacts, and starts at 1 so the last item
        // reports exactly progressSize. For example, 3 friends and 2 contacts report 1 through 5,
        // and only 5 reports finished.
        final int progressSize = contactsList.size() + friendsList.size();
        
        // number of milliseconds spent calculating scores - just an estimate used for development/testing
        long estimatedMatchingTime = 0;
        long startTime = System.currentTimeMillis();

        // map with soundex as key
        Hashtable<Integer, ArrayList<SocialNetworkData> > sdxFriendsMap =
            new Hashtable<Integer, ArrayList<SocialNetworkData>>();
        // populate the hash map first
        for(SocialNetworkData friend : friendsList) {
            // Progress is reported before the item is processed, so an aborted run stops short of
            // max and never signals finished.
            updateProgressListeners(ctx, progressCounter++, progressSize, moduleHandler, listener);
        	ContactMatcher.tokenizeFriend(friend);
            ContactMatcher.calculateSoundex(friend);

            // Only positive codes get a bucket. The contains checks below keep a friend out of the
            // same bucket twice when two of its own codes are equal.
            if (friend.soudnexName > 0 && !sdxFriendsMap.containsKey(friend.soudnexName))
            	sdxFriendsMap.put(friend.soudnexName, new ArrayList<SocialNetworkData>());
            if (friend.soudnexMiddleName > 0 && !sdxFriendsMap.containsKey(friend.soudnexMiddleName))
            	sdxFriendsMap.put(friend.soudnexMiddleName, new ArrayList<SocialNetworkData>());
            if (friend.soudnexLastName > 0 && !sdxFriendsMap.containsKey(friend.soudnexLastName))
            	sdxFriendsMap.put(friend.soudnexLastName, new ArrayList<SocialNetworkData>());
            
            if (friend.soudnexName > 0 && !sdxFriendsMap.get(friend.soudnexName).contains(friend))
            	sdxFriendsMap.get(friend.soudnexName).add(friend);
            if (friend.soudnexMiddleName > 0 && !sdxFriendsMap.get(friend.soudnexMiddleName).contains(friend))
            	sdxFriendsMap.get(friend.soudnexMiddleName).add(friend);
            if (friend.soudnexLastName > 0 && !sdxFriendsMap.get(friend.soudnexLastName).contains(friend))
            	sdxFriendsMap.get(friend.soudnexLastName).add(friend);

            // The stop flag is checked after each friend is indexed, so the friend being processed
            // when stop is requested is still finished.
            if (stopScan)
            	return false;
        }
                
        // calculate values
        for(Contact user : contactsList) {
			// Counted even when already matched, so the count reaches progressSize.
			updateProgressListeners(ctx, progressCounter++, progressSize, moduleHandler, listener);
			// Contacts that already have a stored match are not tokenized or looked up, and the
			// stop flag is only checked for unmatched contacts.
			if (!SuggestionsHelper.hasMatchingByDbID(ctx, user.id)) {
			
				if (stopScan) 
					return false;
				
				ContactMatcher.tokenizeContact(user);
				ContactMatcher.calculateSoundex(user);
	
				// A code of zero or less is never a key, so its lookup returns null and adds
				// nothing. If two of the contact's codes are equal, the same bucket is added
				// twice, and every friend in it then counts as repeated.
				ArrayList<SocialNetworkData> firstNameCandidates = sdxFriendsMap.get(user.soudnexName);
				ArrayList<SocialNetworkData> middleNameCandidates = sdxFriendsMap.get(user.soudnexMiddleName);
				ArrayList<SocialNetworkData> lastNameCandidates = sdxFriendsMap.get(user.soudnexLastName);
				
				ArrayList<SocialNetworkData> candidates = new ArrayList<SocialNetworkData>();
				if (firstNameCandidates != null)
					Utils.addAll(candidates, firstNameCandidates);
				if (middleNameCandidates !=  null)
					Utils.addAll(candidates, middleNameCandidates);
				if (lastNameCandidates != null)
					Utils.addAll(candidates, lastNameCandidates);
				
				// No friend shares any code with this contact, so the contact gets neither
				// suggestions nor an automatch.
				if (candidates.size() == 0)
					continue;
			
				// A friend that shares, say, both first-name and last-name codes with the contact
				// appears twice in candidates and is moved into this local list. Only single-code
				// friends remain in candidates to become suggestions. The local shadows the field,
				// which is reached as this.automatches.
				ArrayList<SocialNetworkData> automatches = extractDuplicates(candidates);
				
				for (SocialNetworkData suggestion : candidates) {
					addToSuggestions(user, suggestion);
				}
				// Only a single strong match is taken. With two or more strong matches, none of
				// them is automatched or suggested. A friend already automatched to an earlier
				// contact, or already linked by lookup id, is not reused.
				if (automatches.size() == 1) {
					SocialNetworkData bestMatch = automatches.get(0);
					if  (!this.automatches.contains(bestMatch) &&
							!FacebookContactHandler.hasMatchingByLookupID(ctx, bestMatch.getId())) {
						// The friend object itself takes the contact's id. The cleanup below
						// relies on this, because addToSuggestions gave the contact's suggestion
						// key that same id.
						bestMatch.setId(user.id);
						this.automatches.add(bestMatch);
					}
				}
			}
        }
        
        // The cleanup runs only when there is at least one automatch. It strips automatched
        // friends from every suggestion list, drops keys equal to an automatched friend, and then
        // drops the suggestion entry of every contact whose id equals an automatch's id.
        if (!automatches.isEmpty()) {
        	Enumeration<SocialNetworkData> keys = suggestions.keys();
        	while (keys.hasMoreElements()) {
        		SocialNetworkData key = keys.nextElement();
        		ArrayList<SocialNetworkData> suggestList = suggestions.get(key);
        		Utils.removeAll(suggestList, automatches);
        	}
        	for (SocialNetworkData contactToRemove : automatches) {
        		 System.out.println("++++ Removing suggestions for " + contactToRemove.getDisplayName()
                     + " sn_id=" + contactToRemove.getId());
        		 this.suggestions.remove(contactToRemove);
        	}
        	
        	keys = suggestions.keys();
        	while(keys.hasMoreElements()) {
        		SocialNetworkData key = keys.nextElement();
                System.out.println("++++ have suggestions for " + key.getDisplayName()
                                + " sn_id=" + key.getId());
                for (SocialNetworkData curAutoMatch : automatches) {
                    if(curAutoMatch.getId().compareTo(key.getId()) == 0) {
                        this.suggestions.remove(key);
                        System.out.println("++++ removing " + key.getDisplayName() + " sn_id=" + key.getId());
                    }
                }        		
        	}
        }
        
        estimatedMatchingTime = System.currentTimeMillis() - startTime;

        // The average uses integer division and is skipped when either list is empty. For example,
        // 500 ms over 2 contacts and 1000 friends gives 0 ms per pair.
        long numberOfComparisons = contactsList.size() * friendsList.size();
        long estimatedTimePerMatching = 0;
        if(numberOfComparisons != 0) {
            estimatedTimePerMatching = estimatedMatchingTime / numberOfComparisons;
        }
        Log.log("DEBUG", 
                        "TIMING calculating scores took " + estimatedMatchingTime + "ms average match took " +
                        estimatedTimePerMatching + "ms number of combinations=" + numberOfComparisons);
        return true;
    }

	public void stopScan() {
    	stopScan = true;
    }
    
    /**
     * Relies on equals: if the first and last positions differ, the item occurs at least twice.
     * Each call scans the list twice, so extractDuplicates costs grow with the square of the
     * candidate count.
     */
    boolean hasDuplicates(ArrayList<SocialNetworkData> list, SocialNetworkData item) {
        return (list.indexOf(item) != list.lastIndexOf(item));
    }
    
    /**
     * Collects each repeated item once, so [A, B, A, C, A] gives [A]. It then hands both lists to
     * Utils.removeAll, so the caller's list is changed in place rather than copied.
     */
    ArrayList<SocialNetworkData> extractDuplicates(ArrayList<SocialNetworkData>list) {
        ArrayList<SocialNetworkData> listOfDuplicates = new ArrayList<SocialNetworkData>();
        Iterator<SocialNetworkData> outIterator = list.iterator();
        while(outIterator.hasNext()) {
            SocialNetworkData curObj = outIterator.next();
            if(hasDuplicates(list, curObj) && !listOfDuplicates.contains(curObj)) {
                listOfDuplicates.add(curObj);
            }
        }
        if(listOfDuplicates.size() > 0) {
            Utils.removeAll(list, listOfDuplicates);
        }
        return listOfDuplicates;
    }
    
    /**
     * The key is a new SocialNetworkData built on each call, so finding an existing entry depends
     * on SocialNetworkData equality, not identity. Repeating a call for the same contact and
     * friend therefore adds nothing. The map is created here if matchLists has not run yet.
     */
    public void addToSuggestions(Contact contact, SocialNetworkData inSuggestion) {
    	System.out.println("____ addToSuggestions  " + inSuggestion.getDisplayName() + " contact " + contact.name + " " + contact.surname);
        if((contact == null || inSuggestion == null) && automatches.contains(inSuggestion))
            return;
        if (suggestions == null)
        	this.suggestions = new Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>>(); 
        // The clone takes the contact id below, so the friend object that other contacts'
        // candidate lists share is left unchanged.
        SocialNetworkData suggestion = (SocialNetworkData) inSuggestion.clone();
        
        SocialNetworkData snContact = new SocialNetworkData(contact);
        // same id for both so that suggestions for the same contact share one key
        suggestion.setId(contact.id);
        snContact.setId(contact.id);
        if( suggestions.containsKey(snContact)) {
            ArrayList<SocialNetworkData> suggestedFriendsList = suggestions.get(snContact);
            if(!suggestedFriendsList.contains(suggestion)) {
                suggestedFriendsList.add(suggestion);
            }
        }
        else {
            ArrayList<SocialNetworkData> suggestionList = new ArrayList<SocialNetworkData>();
            suggestionList.add(suggestion);
            suggestions.put(snContact, suggestionList);
        }      
    }

    /**
     * Progress goes to two places in different argument orders. The notification gets (max,
     * count); the listener gets a finished flag, true only when count reaches max, followed by max
     * and count.
     */
    private void updateProgressListeners(Context context, final int progressCount, final int max, 
                                SuggestionsHelper moduleHandler, SocialNetworkListener listener) {
        moduleHandler.updateNotificationProgressBar(context, max, progressCount);
        listener.onMatchingData(progressCount == max, max, progressCount);       
    }
    
    /**
     * Null until matchLists first runs.
     */
    public ArrayList<SocialNetworkData> getAutomatches() {
        return automatches;
    }
    public Hashtable<SocialNetworkData,   
                        ArrayList<SocialNetworkData>> getSuggestions() {
        return suggestions;
    }

    public MatchList getMisses() {
        return misses;
    }
    
    private ArrayList<SocialNetworkData> automatches =  null;
    private Hashtable<SocialNetworkData, ArrayList<SocialNetworkData>> suggestions;
}
