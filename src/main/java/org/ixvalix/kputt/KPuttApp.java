package org.ixvalix.kputt;

import android.app.Application;
import android.content.Context;

/**
 * The application; it hands its context to code that has none, such as Leaderboard.
 */
public class KPuttApp extends Application {
	private static Context mContext = null;

	public static Context getContext() {
		return mContext;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
	}
}
