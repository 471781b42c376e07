/*
 * Opens Options through the engine's showOptions callback from a running KPutt and checks four
 * things. Every preference key must be present. Returning to the game starts or stops the music
 * according to play_music and the licence flag. The gamma dialog stores its value only when OK is
 * pressed. The MyGLSurfaceView option getters return stored values, or the default when nothing
 * usable is stored. backToTheGame plays the return from Options by delivering a cancelled result
 * to KPutt.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The options screen, the preferences the Java side and the engine read, and the gamma slider. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	/**
	 * These are the preference keys the Java side and the engine read; each must be found on the
	 * options screen.
	 */
	private static final String[] KEYS = {"play_sound", "volume", "play_music", "show_ads", "full_screen",
			"use_32bit", "texture_quality", "gamma", "use_vbos", "show_fps"};

	private static Options openOptions(KPutt kputt) {
		MyGLSurfaceView.showOptions(null);
		Intent intent = shadowOf(kputt).getNextStartedActivityForResult().intent;
		// Options is built from the intent KPutt started, so it sees whatever KPutt put into that
		// intent.
		return Robolectric.buildActivity(Options.class, intent).setup().get();
	}

	private static void backToTheGame(KPutt kputt) {
		// A cancelled result with no data is enough for KPutt to act on the changed options, as
		// the music steps below show.
		shadowOf(kputt).receiveResult(new Intent(kputt, Options.class), Activity.RESULT_CANCELED, null);
	}

	@Test
	public void optionsListEveryPreferenceAndMusicFollowsPlayMusic() throws Exception {
		// The licence is accepted first, because the last step relies on clearing that acceptance
		// to stop the music.
		TestFiles.acceptEula();
		List<MediaPlayer> players = MusicTest.playMusic();
		KPutt kputt = Robolectric.buildActivity(KPutt.class).setup().get();
		MediaPlayer first = MusicTest.playing(players, 1);

		Options options = openOptions(kputt);
		for (String key : KEYS) {
			assertTrue(key, options.findPreference(key) != null);
		}
		assertTrue(options.findPreference("gamma") instanceof GammaSlider);
		CheckBoxPreference music = (CheckBoxPreference) options.findPreference("play_music");
		// Unchecking play_music and returning ends the current track; checking it again and
		// returning creates a new player.
		music.setChecked(false);
		backToTheGame(kputt);
		MusicTest.awaitState(first, State.END);

		music.setChecked(true);
		backToTheGame(kputt);
		MediaPlayer second = MusicTest.playing(players, 2);

		// With the Eula preferences cleared, returning ends the music even though play_music is
		// still on.
		kputt.getSharedPreferences(kputt.getString(R.string.eula_prefs), 0).edit().clear().commit();
		backToTheGame(kputt);
		MusicTest.awaitState(second, State.END);
	}

	private static AlertDialog openGammaSlider(Options options) {
		PreferenceScreen screen = options.getPreferenceScreen();
		ListAdapter items = screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			// Finds the gamma row in the screen's root adapter and clicks it as a tap would, which
			// opens its dialog.
			if (items.getItem(i) == options.findPreference("gamma")) {
				screen.onItemClick(null, null, i, 0);
			}
		}
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void gammaSliderStoresItsValueInvertedOnOkOnly() {
		KPutt kputt = Robolectric.buildActivity(KPutt.class).setup().get();
		Options options = openOptions(kputt);
		AlertDialog dialog = openGammaSlider(options);
		SeekBar seek = TestFiles.find(dialog.getWindow().getDecorView(), SeekBar.class);
		// With nothing stored the slider starts at 110. OK at 150 stores "50", so the value is
		// stored inverted: 150 and 50 sum to 200, as do the starting 110 and the engine default of
		// 90. The engine then reads 50 and ignores its default.
		assertEquals(110, seek.getProgress());
		seek.setProgress(150);
		ViewGroup slider = (ViewGroup) seek.getParent();
		assertEquals("Slide right for brighter textures.", ((TextView) slider.getChildAt(0)).getText().toString());
		assertEquals("150", ((TextView) slider.getChildAt(1)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click handling and the preference write finish before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50", PreferenceManager.getDefaultSharedPreferences(kputt).getString("gamma", null));
		assertEquals(50, MyGLSurfaceView.getIntOption(null, "gamma", 90));

		dialog = openGammaSlider(options);
		seek = TestFiles.find(dialog.getWindow().getDecorView(), SeekBar.class);
		// When reopened, the slider shows 150, derived from the stored 50. Cancel after moving to
		// 20 leaves "50" stored.
		assertEquals(150, seek.getProgress());
		seek.setProgress(20);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("50", PreferenceManager.getDefaultSharedPreferences(kputt).getString("gamma", null));
	}

	@Test
	public void theEngineReadsTheStoredOptionsOrItsDefaults() {
		KPutt kputt = Robolectric.buildActivity(KPutt.class).setup().get();
		Options options = openOptions(kputt);
		// The engine gets booleans as 0 or 1; show_fps reads 0 until its box is checked.
		assertEquals(0, MyGLSurfaceView.getBooleanOption(null, "show_fps", 0));
		((CheckBoxPreference) options.findPreference("show_fps")).setChecked(true);
		assertEquals(1, MyGLSurfaceView.getBooleanOption(null, "show_fps", 0));

		// texture_quality already reads 1 although the engine passes 3, so 1 is stored by the time
		// Options is open. After it is set to "4", the engine reads 4.
		assertEquals(1, MyGLSurfaceView.getIntOption(null, "texture_quality", 3));
		((ListPreference) options.findPreference("texture_quality")).setValue("4");
		assertEquals(4, MyGLSurfaceView.getIntOption(null, "texture_quality", 1));
		// A stored value that is not a number gives the engine's default, 80.
		PreferenceManager.getDefaultSharedPreferences(kputt).edit().putString("volume", "loud").commit();
		assertEquals(80, MyGLSurfaceView.getIntOption(null, "volume", 80));
	}
}
