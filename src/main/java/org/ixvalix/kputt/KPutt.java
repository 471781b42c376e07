/*
 * Main game activity. Its static block loads a native library when the class loads, and onCreate
 * builds a view tree around a GL surface view, with an optional banner ad strip above it. Music,
 * sound effects and score saving are tied to the activity lifecycle. Public methods such as
 * playSound, setMusicMode, kill and showOptions let other code play sounds, switch the music
 * between menu and game tracks, open other screens, or end the game. Sound IDs, the music mode and
 * the alive flag are static, so they carry over between activity instances in one process.
 */
package org.ixvalix.kputt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class KPutt extends Activity {
	static {
		// Devices running exactly ECLAIR_MR1 load a library under a different name; every other
		// version loads "tgolf2".
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1) {
			System.loadLibrary("tgolf2_eclair");
		} else {
			System.loadLibrary("tgolf2");
		}
	}

	private static SoundManager mSoundMgr = null;
	/**
	 * MusicPlayer.MENU or MusicPlayer.GAME, set by setMusicMode; playMusic passes it to switchOn.
	 */
	private static int mRequestedMusicMode = MusicPlayer.MENU;
	
	/**
	 * Cleared only by kill, after which onDestroy ends the whole process instead of finishing
	 * normally.
	 */
	private static boolean mAlive = true;
	
	private LinearLayout mMainView = null;
	private FrameLayout mFrameView = null;
	private MyGLSurfaceView mGLView = null;
	private AdView mAdView = null;
	
	/**
	 * Codes accepted by playSound; any other value is ignored.
	 */
	private static final int PUTT_SOUND = 1;
	private static final int TELE_SOUND = 2;
	private static final int FLAG_SOUND = 3;
	private static final int GOAL_SOUND = 4;
	private static final int HION_SOUND = 5;
	
	/**
	 * IDs returned by SoundManager.add, registered once per process because mSoundMgr is static.
	 */
	private static int puttSound;
	private static int teleSound;
	private static int flagSound;
	private static int goalSound;
	private static int hionSound;

	private static final int OPTIONS_ACTIVITY = 10;
	
	private static final String MY_AD_UNIT_ID = "YOUR_AD_UNIT_ID";
	private static final String MY_AD_TEST_DEVICE = "YOUR_TEST_DEVICE_ID";

	public void appCrashed(boolean outOfMemory) {
		Intent intent  =  new Intent(this, AppCrashed.class);
		intent.putExtra("outOfMemory", outOfMemory);
		startActivity(intent);
	}
	
	public void kill() {
		mAlive = false;
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// On return from options, music plays only if the option is on and the licence has been
		// accepted; otherwise it is switched off. resultCode is not checked.
		if (requestCode == KPutt.OPTIONS_ACTIVITY) {
			SharedPreferences prefs = getSharedPreferences(getResources().getString(R.string.eula_prefs), 0);

			playMusic(Options.getBooleanOption(this, "play_music", true)
					&& prefs
					.getBoolean(
							getResources().getString(R.string.eula_prefs_eula_accepted),
							false));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window.
		if (Options.getBooleanOption(this, "full_screen", true)) {
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		} else {
			setTheme(android.R.style.Theme_NoTitleBar);
		}

		super.onCreate(savedInstanceState);
		Log.d("KPutt", "KPutt onCreate");

		if (Options.getBooleanOption(this, "show_ads", true)) {
			float xScreenDensity = this.getResources().getDisplayMetrics().density;

			mMainView = new LinearLayout(this);
			mMainView.setOrientation(LinearLayout.VERTICAL);
			mMainView.setGravity(Gravity.CENTER_HORIZONTAL);

			mFrameView = new FrameLayout(this);
			// The ad frame is 320 by 50 density-independent pixels rounded to device pixels: at
			// density 1.5 that is (int)480.5 = 480 by (int)75.5 = 75.
			mFrameView.setLayoutParams(new LinearLayout.LayoutParams(
					(int) (320 * xScreenDensity + 0.5f), (int) (50
							* xScreenDensity + 0.5f)));
			mMainView.addView(mFrameView);

			mAdView = new AdView(this, AdSize.BANNER, MY_AD_UNIT_ID);			
			mFrameView.addView(mAdView);

			mGLView = new MyGLSurfaceView(this);
			mGLView.setActivity(this);
			mMainView.addView(mGLView);

			setContentView(mMainView);
		} else {
			mGLView = new MyGLSurfaceView(this);
			mGLView.setActivity(this);
			setContentView(mGLView);
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Unlike onActivityResult, this checks only the option and not the licence flag.
		playMusic(Options.getBooleanOption(this, "play_music", true));

		// Only the first instance in the process registers the five sounds.
		if (mSoundMgr == null) {
			mSoundMgr = SoundManager.getInstance(getApplicationContext());
			puttSound = mSoundMgr.add(R.raw.putt2);
			teleSound = mSoundMgr.add(R.raw.tele);
			flagSound = mSoundMgr.add(R.raw.flag);
			goalSound = mSoundMgr.add(R.raw.goal);
			hionSound = mSoundMgr.add(R.raw.hion);
		}

		// Request ad
		if (mAdView != null) {
			AdRequest adRequest = new AdRequest();
			adRequest.addTestDevice(MY_AD_TEST_DEVICE);
			mAdView.loadAd(adRequest);
		}
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		
		mAdView = null;
		

		if (!mAlive) {
			// The game was killed: end the whole process
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			super.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scores are saved on every pause because the activity may be killed afterwards without
		// any further callback.
		Scoreboard.saveToFile();
		
		if (mGLView != null) {
			mGLView.onPause();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mGLView != null) {
			mGLView.onResume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop, so music follows whether the activity is visible, not whether it has
		// focus.
		pauseMusic(false);
	}

	@Override
	protected void onStop() {
		super.onStop();
		pauseMusic(true);
	}

	/**
	 * nVolume is passed straight to SoundManager.play without any scaling.
	 */
	public void playSound(float nVolume, int nSound) {
		switch (nSound) {
		case PUTT_SOUND:
			mSoundMgr.play(puttSound, nVolume);
			break;
		case TELE_SOUND:
			mSoundMgr.play(teleSound, nVolume);
			break;
		case FLAG_SOUND:
			mSoundMgr.play(flagSound, nVolume);
			break;
		case GOAL_SOUND:
			mSoundMgr.play(goalSound, nVolume);
			break;
		case HION_SOUND:
			mSoundMgr.play(hionSound, nVolume);
			break;
		default:
			break;
		}
	}

	private void pauseMusic(boolean paused) {
		if (paused) {
			MusicPlayer.getInstance().pausePlaying();
		} else {
			MusicPlayer.getInstance().resumePlaying();
		}
	}

	private void playMusic(boolean play) {
		if (play) {
			// Uses the last mode chosen by setMusicMode (menu by default), so music switched back
			// on matches the current game or menu state.
			MusicPlayer.getInstance().switchOn(getApplicationContext(),
					mRequestedMusicMode);
		} else {
			MusicPlayer.getInstance().switchOff();
		}
	}

	public void refreshAds() {
	}

	/**
	 * Records the mode for later playMusic calls and also switches the player now.
	 */
	public void setMusicMode(boolean gameMode) {
		if (gameMode) {
			mRequestedMusicMode = MusicPlayer.GAME;
			MusicPlayer.getInstance().setGameMode(getApplicationContext());
		} else {
			mRequestedMusicMode = MusicPlayer.MENU;
			MusicPlayer.getInstance().setMenuMode(getApplicationContext());
		}
	}
	
	public void showOptions() {
		Intent optionsIntent = new Intent(this, Options.class);
		// The request code lets onActivityResult read the music option again when the options
		// screen closes.
		startActivityForResult(optionsIntent, KPutt.OPTIONS_ACTIVITY);
	}
	
	public void showScoreboard() {
		Intent intent = new Intent(this, ScoreboardAct.class);
		startActivity(intent); 
	}
}
