/*
 * Asks the system ConnectivityManager, reached through the application context, for the active
 * network, and answers true only when there is one and it is connected.
 */
package com.velnotix.kq1570;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected now.
 */
public final class ConnectivityChecker
{
	public static boolean isAvailable()
	{
		final ConnectivityManager manager = (ConnectivityManager) AudioplayerApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing manager and no active network both count as offline, so callers never see a
		// null.
		final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null && info.isConnected());
	}
}
