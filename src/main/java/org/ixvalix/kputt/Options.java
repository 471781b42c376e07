/*
 * Reads the app's default shared preferences for other classes and shows the settings screen,
 * choosing its layout by platform level. It resumes the shared MusicPlayer when the screen starts
 * and pauses it when the screen stops.
 */
package org.ixvalix.kputt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class Options extends PreferenceActivity
{
	
	static public boolean getBooleanOption(Context ctx, String key, boolean defaultVal) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		return sp.getBoolean(key,defaultVal);
	}
	
	static public int getIntOption(Context ctx, String key, int defaultVal) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		// Integer options are stored as strings, so the default is passed as text, and a value
		// that fails to parse, such as "abc", falls back to defaultVal.
		String pref = sp.getString(key, String.valueOf(defaultVal));
		int rval;
		try {
			rval = Integer.parseInt(pref);
		}
		catch (NumberFormatException e) {
			rval = defaultVal;
		}
		return rval;
	}
	
	private void pauseMusic(boolean pause) {
		if (pause) {
			MusicPlayer.getInstance().pausePlaying();
			Log.v("Options", "Play music paused");
		}
		else {
			MusicPlayer.getInstance().resumePlaying();
			Log.v("Options", "Play music resumed");
		}
	}
	
	@Override
	public void onCreate(Bundle b)
	{
		super.onCreate(b);
		
	    // Only that exact level gets settings_eclair; every other level, older or newer, loads
	    // settings.
	    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
	    	addPreferencesFromResource(R.xml.settings_eclair);
	    }
	    else {
	    	addPreferencesFromResource(R.xml.settings);
	    }
	}

	@Override
	protected void onStart() {
		Log.d("Options","Options onStart");
		super.onStart();
		// Keep background music playing while the options screen is visible
		pauseMusic(false);
	}

	@Override
	protected void onStop() {	
		Log.d("Options","Options onStop");
		super.onStop();
		pauseMusic(true);
	}
}
