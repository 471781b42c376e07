/*
 * Builds KPutt and uses reflection to replace the private renderer of its MyGLSurfaceView with a
 * RecordingRenderer. It then dispatches synthetic touches and keys and compares the engine events
 * in the order they arrive. The recorder runs on the GL thread while the test thread dispatches
 * and reads, so events is a synchronized list and expect polls it with a time limit. An event that
 * arrives on any other thread gets a suffix, so a wrong thread shows up as a mismatch.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Touches and keys on the game view reach MyRenderer, and so the engine, on the GL thread. */
@RunWith(RobolectricTestRunner.class)
public class InputTest {
	/**
	 * Cleared after each expect, so each check sees only the events since the previous one.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private MyGLSurfaceView view;

	/** Notes each event, and whether it came on the GL thread, on its way to the engine. */
	private class RecordingRenderer extends MyRenderer {
		/**
		 * A thread counts as the GL thread only if its name starts with GLThread.
		 */
		private void note(String event) {
			events.add(Thread.currentThread().getName().startsWith("GLThread") ? event : event + " off the GL thread");
		}

		public void handleKeyEvent(int code) { note("key " + code); super.handleKeyEvent(code); }
		public void handleDoubleTapEvent() { note("double tap"); super.handleDoubleTapEvent(); }
		public void handleScaleEvent(float s) { note("scale " + s); super.handleScaleEvent(s); }
		public void handleScrollEvent(float x, float y, float dx, float dy) {
			note("scroll " + x + " " + y + " " + dx + " " + dy);
			super.handleScrollEvent(x, y, dx, dy);
		}
		public void handleTapDownEvent(float x, float y) { note("down " + x + " " + y); super.handleTapDownEvent(x, y); }
		public void handleTapUpEvent(float x, float y) { note("up " + x + " " + y); super.handleTapUpEvent(x, y); }
	}

	@Before
	public void startGame() throws Exception {
		// mRenderer is private and is set only after setup, so only events dispatched later reach
		// the recorder.
		view = TestFiles.find(Robolectric.buildActivity(KPutt.class).setup().get(), MyGLSurfaceView.class);
		Field renderer = MyGLSurfaceView.class.getDeclaredField("mRenderer");
		renderer.setAccessible(true);
		renderer.set(view, new RecordingRenderer());
	}

	private void touch(int action, float... xy) {
		// xy holds one x,y pair per pointer, so two pairs make a two-finger event; pointer ids are
		// 0, 1 in that order.
		int pointers = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both now. The x and y precision are 1, and every other
		// flag, state and device field is 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void expect(String... expected) throws InterruptedException {
		// Waits up to five seconds, polling every 20 ms, for at least as many events as expected,
		// then requires an exact match, so any extra event that has arrived by then also fails.
		long end = System.currentTimeMillis() + 5000;
		while (events.size() < expected.length && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(Arrays.asList(expected), events);
		events.clear();
	}

	@Test
	public void touchesAndKeysBecomeEngineEvents() throws Exception {
		// A down and an up at 10,20 reach the engine as tap down and tap up.
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_UP, 10, 20);
		expect("down 10.0 20.0", "up 10.0 20.0");

		// A second down at the same spot soon after becomes one double tap, with no separate down
		// event.
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		expect("double tap");
		touch(MotionEvent.ACTION_UP, 10, 20);
		// Moving the clock a second ahead keeps the next down from pairing with these taps.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		expect("up 10.0 20.0");

		// A move at the down point already gives a scroll with zero deltas. Each later move gives
		// the new point and the deltas as MyGLSurfaceView passes them on.
		touch(MotionEvent.ACTION_DOWN, 0, 100);
		touch(MotionEvent.ACTION_MOVE, 0, 100);
		touch(MotionEvent.ACTION_MOVE, 40, 90);
		touch(MotionEvent.ACTION_MOVE, 45, 50);
		expect("down 0.0 100.0", "scroll 0.0 100.0 0.0 -0.0", "scroll 40.0 90.0 40.0 0.0",
				"scroll 45.0 50.0 0.0 40.0");
		touch(MotionEvent.ACTION_UP, 45, 50);
		expect("up 45.0 50.0");

		// A second passes again so the pinch's first down is not joined to the earlier gesture.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		touch(MotionEvent.ACTION_DOWN, 0, 0);
		// A second finger 100 away starts a scale of 1.0. Spreading it to 150 gives 1.5, which is
		// 150/100.
		touch(MotionEvent.ACTION_POINTER_2_DOWN, 0, 0, 0, 100);
		touch(MotionEvent.ACTION_MOVE, 0, 0, 0, 150);
		touch(MotionEvent.ACTION_POINTER_2_UP, 0, 0, 0, 150);
		expect("down 0.0 0.0", "scale 1.0", "scale 1.5");

		// Back and menu are each pressed and released once. The final release of back, with no
		// press before it, must add no third key event.
		for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU}) {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		expect("key " + KeyEvent.KEYCODE_BACK, "key " + KeyEvent.KEYCODE_MENU);
	}
}
