/*
 * Calls the static MyGLSurfaceView callbacks with null as their first argument, as the engine
 * does, and checks what each one does on the Android side: which screen it opens, that death
 * finishes the game and ends the process, and which raw sounds reach the sound pool. The callbacks
 * are given no activity, so each test builds and sets up a KPutt before it calls them. Results are
 * read from Robolectric shadows of that KPutt, of the process and of the sound pool.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;

/** The engine's calls into MyGLSurfaceView, made as the engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallbacksTest {
	/**
	 * The message is the first TextView that TestFiles.firstText finds on the crash screen.
	 */
	private static String shown(AppCrashed crashed) {
		return TestFiles.firstText(crashed).getText().toString();
	}

	/**
	 * The restart value goes to appCrashed unchanged. The next activity KPutt started must be
	 * AppCrashed, and its intent, extras included, is used to build the crash screen so that
	 * onCreate sees the outOfMemory flag.
	 */
	private static AppCrashed crash(KPutt kputt, int restart) {
		MyGLSurfaceView.appCrashed(restart);
		Intent intent = shadowOf(kputt).getNextStartedActivity();
		assertEquals(AppCrashed.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AppCrashed.class, intent).setup().get();
	}

	@Test
	public void crashOpensAppCrashedWithTheOutOfMemoryOrGeneralText() {
		KPutt kputt = Robolectric.buildActivity(KPutt.class).setup().get();
		AppCrashed crashed = crash(kputt, 1);
		assertEquals(crashed.getString(R.string.appcrashed_nomem), shown(crashed));
		// OK goes through onClick, which finishes the crash screen.
		crashed.findViewById(R.id.appcrashed_ok).performClick();
		assertTrue(crashed.isFinishing());

		// With 0 the intent carries no true outOfMemory extra, so the general text is shown.
		crashed = crash(kputt, 0);
		assertEquals(crashed.getString(R.string.appcrashed), shown(crashed));
	}

	@Test
	public void optionsAndScoreboardOpenTheirScreens() {
		KPutt kputt = Robolectric.buildActivity(KPutt.class).setup().get();
		// Options is started for a result, so it is read from the for-result queue, while the
		// scoreboard is an ordinary start.
		MyGLSurfaceView.showOptions(null);
		assertEquals(Options.class.getName(),
				shadowOf(kputt).getNextStartedActivityForResult().intent.getComponent().getClassName());
		MyGLSurfaceView.showScoreboard(null);
		assertEquals(ScoreboardAct.class.getName(),
				shadowOf(kputt).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void deathFinishesTheGameAndEndsTheProcess() {
		ActivityController<KPutt> controller = Robolectric.buildActivity(KPutt.class).setup();
		MyGLSurfaceView.appDied(null);
		assertTrue(controller.get().isFinishing());
		// The process kill is checked only after the controller has run pause, stop and destroy on
		// the finished game.
		controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void theEnginePlaysItsFiveSoundsByIdOnly() throws Exception {
		Robolectric.buildActivity(KPutt.class).setup();
		// mSoundPool is private, so reflection reads the pool of the SoundManager that setting up
		// KPutt produced.
		Field pool = SoundManager.class.getDeclaredField("mSoundPool");
		pool.setAccessible(true);
		ShadowSoundPool sounds = shadowOf((SoundPool) pool.get(SoundManager.getInstance(null)));
		int[] expected = {R.raw.putt2, R.raw.tele, R.raw.flag, R.raw.goal, R.raw.hion};
		// Ids run from 0 to 6, two past the five sounds. Each of the five resources must still
		// have been played exactly once, so ids 5 and 6 add no playback.
		for (int id = 0; id <= expected.length + 1; id++) {
			MyGLSurfaceView.playSound(null, 0.25f, id);
		}
		for (int sound : expected) {
			assertEquals(1, sounds.getResourcePlaybacks(sound).size());
		}
		// 0.25 was passed, yet the putt played at left volume 1.0, so that argument does not set
		// this playback's volume.
		assertEquals(1.0f, sounds.getResourcePlaybacks(R.raw.putt2).get(0).leftVolume, 0);
	}
}
