package com.mivilor.client.facetones;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each ACTION_PACKAGE_REPLACED broadcast to FacetonesSettings.updateCurrentPackagesData,
 * which runs the upgrade steps when the replaced package is this one.
 */
public class PackageReplacedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		FacetonesSettings.updateCurrentPackagesData(context, intent);
	}
}
