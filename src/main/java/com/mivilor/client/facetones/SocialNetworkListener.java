package com.mivilor.client.facetones;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Receives the progress and results of a social network session: login, friend loading, matching
 * and sync. The calls come from worker threads; implementations that touch views must post to the
 * UI thread themselves.
 */
public interface SocialNetworkListener {

	/**
	 * A batch of loaded friends; null signals the end of loading.
	 */
	public void onLoadingData(ArrayList<SocialNetworkData> friends);

	public void onMatchingData(boolean finished, int max, int count);

	public void onLoginSuccess();

	public void onErrorMessage(String message);

	public void onBack();

	public void onCancelError();

	/**
	 * The value is one of the FacetonesSyncService PROCESS_* values.
	 */
	public void onDone(int process);

	public void onMessage(String message);

	public void onConnectionError();

	public void onDownloadFinished();

	public void onOtherContactsMatching(ArrayList<SocialNetworkData> friends,
			Hashtable<String, String> otherMatching, int count, boolean finalize);

	public void onSyncFinished(int noOfAutomatches);
}
