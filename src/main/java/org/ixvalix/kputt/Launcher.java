/*
 * Entry screen that shows a loading view and sends a new user to the licence screen. Otherwise it
 * runs one-time startup on a background task and then opens the game activity. The task loads
 * scores, submits to the leaderboard and unpacks the game data, then pads the wait so the splash
 * lasts at least three seconds. Its result string decides in onPostExecute whether to start the
 * game or show an error screen. Static counters and flags, shared by all instances, track whether
 * a Launcher is in front, whether loading is running or done, and whether the game has been
 * started.
 */
package org.ixvalix.kputt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class Launcher extends Activity {
	private static final long SPLASH_SCREEN_MILLIS = 3000;
	
	/**
	 * Incremented in onResume and decremented in onPause, so a value above zero means a Launcher
	 * is in front.
	 */
	private static int foreground = 0;
	private static boolean assetsLoading = false;
	private static boolean assetsLoaded = false;
	private static boolean gameLaunched = false;

	private class InstallAndRunTask extends AsyncTask<Void, Void, String> {
		@Override
		protected synchronized String doInBackground(Void... params) {
			String returnValue;

			if (!assetsLoaded && !assetsLoading) {
				assetsLoading = true;

				long startTime = System.currentTimeMillis();

				Log.v("KPutt UUID", Installation.id(Launcher.this));
				Log.v("KPutt CPU", Build.CPU_ABI);
				
				Scoreboard.loadFromFile();
				Leaderboard.submitStart("KPutt", startTime);
				Scoreboard.submitToLeaderBoard();
				
				Leaderboard.submitCapture();
				returnValue = AssetTools.installGame(Launcher.this);

				long finishTime = System.currentTimeMillis();
				// Sleeps for the rest of the three seconds: if setup took 1200 ms, splash is 1800;
				// if it took over 3000 ms, splash is negative and there is no sleep.
				long splash = SPLASH_SCREEN_MILLIS - (finishTime - startTime);

				if (splash > 0) {
					try {
						// The cap matters only if the clock moved backwards between the two
						// readings, which would make splash larger than three seconds.
						if (splash > SPLASH_SCREEN_MILLIS) {
							splash = SPLASH_SCREEN_MILLIS;
						}
						Thread.sleep(splash);
					} catch (Exception e) {
						;
					}
				}

				// Only a successful unpack marks the assets as loaded; after an error, the next
				// call runs the whole task again.
				if (returnValue.equals("assetsUnpacked")) {
					assetsLoaded = true;
				}

				assetsLoading = false;
			} else {
				returnValue = "nothingToDo";
			}
			return returnValue;
		}

		@Override
		protected void onPostExecute(String result) {
			Log.d("Launcher", String.format("onPostExecute %d %s", foreground, result));

			// Results are ignored while no Launcher is in front; when one comes back, onResume
			// calls installAndRunGame, which launches at once if the assets are loaded.
			if ((foreground > 0) && (result.equals("assetsUnpacked"))) {
				launchGame();
			} else if ((foreground > 0) && (result.equals("noSDCard"))) {
				MessageBox(Launcher.this, "No SDCARD", "An SDCARD is required to store game files.");
				setContentView(R.layout.problem);
			} else if ((foreground > 0) && (!result.equals("nothingToDo"))) {
				MessageBox(Launcher.this, "ERROR unpacking", result);
				setContentView(R.layout.problem);
			}
		}
	}
	
	private static void MessageBox(Context context, String title, String message) {
		AlertDialog alert = new AlertDialog.Builder(context).setTitle(title).setMessage(message).create();
		
		alert.setButton("Dismiss", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alert.show();
	}

	private boolean eulaAccepted() {
		SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.eula_prefs), 0);
		return prefs.getBoolean(getResources().getString(R.string.eula_prefs_eula_accepted), false);
	}
	
	private void installAndRunGame() {
		// When the assets are loaded but no Launcher is in front yet, as in onCreate, the task
		// runs and returns "nothingToDo", and the launch happens in onResume.
		if ((foreground > 0) && assetsLoaded) {
			launchGame();
		} else {
			new InstallAndRunTask().execute();
		}
	}
	
	private void launchGame() {
		// onCreate and onResume both call this path, and the static flag keeps one Launcher from
		// starting the game twice.
		if (!gameLaunched) {
			Intent mainIntent = new Intent(this, KPutt.class);
			startActivity(mainIntent);
			gameLaunched = true;
		}
	}
	
	private void showEula() {
		Intent mainIntent = new Intent(this, Eula.class);
		startActivity(mainIntent);
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		if (Options.getBooleanOption(this, "full_screen", true)) {
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		} else {
			setTheme(android.R.style.Theme_NoTitleBar);
		}

		super.onCreate(icicle);
		
		setContentView(R.layout.loading);
		// A new Launcher is a new start of the app, which starts the game again.
		gameLaunched = false;
		
		if (eulaAccepted()) {
			installAndRunGame();
		} else {
			showEula();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		foreground--;
	}

	@Override
	protected void onResume() {
		super.onResume();
		foreground++;
		
		/* Show the splash screen at full brightness */
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// 1.0f is full brightness, applied to this window only.
		params.screenBrightness = 1.0f;
		getWindow().setAttributes(params);
			
		// After the user accepts the licence and returns here, this starts the install that
		// onCreate skipped.
		if (eulaAccepted()) {
			installAndRunGame();
		}
	}
}
