/*
 * Registers the four raw tracks with ShadowMediaPlayer and records every MediaPlayer created from
 * then on. It then follows the music through the KPutt lifecycle and the engine's playMusic calls.
 * The music plays on its own thread, so playing and awaitState poll shadow states through
 * TestFiles.await. The system clock is moved forward between engine calls to cross the times at
 * which the track changes.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/** The music as the game screen and the engine drive it. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
	/**
	 * Each track is registered as 60 seconds long with no preparation delay, so the shadow player
	 * can prepare and start it.
	 */
	private static final int[] TRACKS = {R.raw.a_decisive_blow, R.raw.beneath_the_boughs, R.raw.murienne,
			R.raw.winter_reflections};

	/** The music players made from now on, the newest last, with the music switched off to begin. */
	static List<MediaPlayer> playMusic() {
		// The music is switched off first, so the list collects only the players created by what
		// the test does next.
		MusicPlayer.getInstance().switchOff();
		List<MediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
		for (int track : TRACKS) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TestFiles.context(), uri(track)),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		return players;
	}

	private static Uri uri(int track) {
		// The registered media info and isTrack both depend on this exact URI form.
		return Uri.parse("android.resource://org.ixvalix.kputt/" + track);
	}

	/** Waits for the music's own thread to play a track and returns it. */
	static MediaPlayer playing(List<MediaPlayer> players, int count) throws InterruptedException {
		// Waits until the player at position count has started, then requires that no further
		// player exists.
		TestFiles.await(() -> players.size() >= count && shadowOf(players.get(count - 1)).getState() == State.STARTED);
		assertEquals(count, players.size());
		return players.get(count - 1);
	}

	static void awaitState(MediaPlayer player, State state) throws InterruptedException {
		TestFiles.await(() -> shadowOf(player).getState() == state);
	}

	private static boolean isTrack(MediaPlayer player, int... tracks) {
		for (int track : tracks) {
			if (shadowOf(player).getSourceUri().equals(uri(track))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void musicFollowsTheScreenAndTheEnginesModes() throws Exception {
		List<MediaPlayer> players = playMusic();
		ActivityController<KPutt> game = Robolectric.buildActivity(KPutt.class).setup();
		// The menu track is one of the three calmer tracks, not a_decisive_blow, and it loops.
		MediaPlayer menu = playing(players, 1);
		assertTrue(isTrack(menu, R.raw.winter_reflections, R.raw.beneath_the_boughs, R.raw.murienne));
		assertTrue(menu.isLooping());

		// Stopping the screen pauses the track, and starting it again resumes the same player.
		game.pause().stop();
		awaitState(menu, State.PAUSED);
		game.start();
		awaitState(menu, State.STARTED);

		// In mode 1, two calls 100 seconds apart keep the menu track. After 11 more seconds, 111
		// in all, a third call creates a second player with a different track and ends the first
		// one.
		MyGLSurfaceView.playMusic(null, 1);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
		MyGLSurfaceView.playMusic(null, 1);
		assertEquals(1, players.size());
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		MyGLSurfaceView.playMusic(null, 1);
		MediaPlayer next = playing(players, 2);
		assertNotEquals(shadowOf(menu).getSourceUri(), shadowOf(next).getSourceUri());
		awaitState(menu, State.END);

		// In mode 0, two calls one second apart, after 76 more seconds, end the second track.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(76));
		MyGLSurfaceView.playMusic(null, 0);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		MyGLSurfaceView.playMusic(null, 0);
		awaitState(next, State.END);

		// 241 seconds later mode 0 creates a third player that plays a_decisive_blow once, without
		// looping.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(241));
		MyGLSurfaceView.playMusic(null, 0);
		MediaPlayer urgent = playing(players, 3);
		assertTrue(isTrack(urgent, R.raw.a_decisive_blow));
		assertFalse(urgent.isLooping());

		// switchOff ends whatever track is playing.
		MusicPlayer.getInstance().switchOff();
		awaitState(urgent, State.END);
	}
}
