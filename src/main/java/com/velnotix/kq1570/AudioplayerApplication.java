/*
 * getContext returns null until onCreate has run. After that it returns the Application object
 * itself, which lives as long as the process.
 */
package com.velnotix.kq1570;

import android.app.Application;
import android.content.Context;

/**
 * Created before any other component of the process, it makes the application context known to
 * the parts that are handed none: the cache directory and the connectivity check.
 */
public class AudioplayerApplication extends Application
{
	private static Context context;

	static Context getContext()
	{
		return context;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		context = this;
	}
}
