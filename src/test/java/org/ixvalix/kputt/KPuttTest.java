/*
 * Builds the game screen twice and inspects the view tree under android.R.id.content. With ads on
 * by default, a LinearLayout holds a FrameLayout with the AdView first and the MyGLSurfaceView
 * second. With show_ads stored as false, the game view is the only child. The first test also
 * shows that pausing the screen writes the scoreboard file.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The game screen. */
@RunWith(RobolectricTestRunner.class)
public class KPuttTest {
	private static ViewGroup content(KPutt kputt) {
		return (ViewGroup) kputt.findViewById(android.R.id.content);
	}

	@Test
	public void showsTheAdBannerAboveTheGameAndSavesScoresOnPause() {
		// The old scoreboard file is removed first, so the exists check after the pause depends on
		// the pause itself.
		Writer.removeOld(Scoreboard.class.getName());
		ActivityController<KPutt> controller = Robolectric.buildActivity(KPutt.class).setup();
		LinearLayout main = (LinearLayout) content(controller.get()).getChildAt(0);
		assertTrue(((FrameLayout) main.getChildAt(0)).getChildAt(0) instanceof AdView);
		assertTrue(main.getChildAt(1) instanceof MyGLSurfaceView);

		Scoreboard.add("Round one", "18 strokes", 18);
		controller.pause();
		assertTrue(Reader.exists(Scoreboard.class.getName()));
	}

	@Test
	public void showsTheGameAloneWithoutAds() {
		// commit stores the preference at once, so the game screen sees it when it is set up.
		PreferenceManager.getDefaultSharedPreferences(TestFiles.context()).edit()
				.putBoolean("show_ads", false).commit();
		KPutt kputt = Robolectric.buildActivity(KPutt.class).setup().get();
		assertEquals(1, content(kputt).getChildCount());
		assertTrue(content(kputt).getChildAt(0) instanceof MyGLSurfaceView);
	}
}
