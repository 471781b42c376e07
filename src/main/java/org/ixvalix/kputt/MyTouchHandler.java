/*
 * Turns raw MotionEvents into scroll, pinch-scale, tap and double-tap calls on MyGLSurfaceView,
 * keeping gesture state in its fields between events. For each event a switch first updates that
 * state. The code after it then sends a swipe or zoom step, followed by either a double tap or a
 * plain tap.
 */
package org.ixvalix.kputt;

import android.os.SystemClock;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

class MyTouchHandler {

	private MyGLSurfaceView mGLS = null;
	public float zoomPrevDist;
	public float zoomDist;
	public boolean zoom;
	public int doubleTap;
	public long startDoubleTapTime;
	public float swipeX;
	public float swipeY;
	public float lastSwipeX;
	public float lastSwipeY;
	public float dx;
	public float dy;
	public boolean swipe;
	
	public MyTouchHandler(MyGLSurfaceView parent) {
		mGLS = parent;
		swipe = false;
		swipeX = 0;
		lastSwipeX = 0;
		dx = 0;
		swipeY = 0;
		lastSwipeY = 0;
		dy = 0;
		startDoubleTapTime = 0;
		doubleTap = 0; // 0=not started, 1=started, 2=completed
		zoom = false;
		zoomDist = 0;
		zoomPrevDist = 0;
	}
	
	
	private static float spacing(MotionEvent ev) {
		float dx = ev.getX(0) - ev.getX(1);
		float dy = ev.getY(0) - ev.getY(1);
		return FloatMath.sqrt(dx * dx + dy * dy);
	}
	
	public boolean onTouchEvent(MotionEvent ev)
	{
		synchronized (this) {
			
			// (arbitrary) limit the number of events dispatched to the gameview
			try {
				this.wait(16);
			}
			catch (InterruptedException e) {
				// timed out or something, no biggie
			}
			
			long now = SystemClock.uptimeMillis();
			
			switch (ev.getAction()) {
			case MotionEvent.ACTION_POINTER_2_DOWN:
				// two fingers, enable zoom, disable swipe
				zoom = true;
				swipe = false;
				// Both distances start out equal, so this event itself sends a scale of exactly 1
				// if the fingers are more than 10 px apart.
				zoomDist = zoomPrevDist = spacing(ev);
				doubleTap = 0;
				break;
			case MotionEvent.ACTION_POINTER_2_UP:
				// second finger lifted, end zoom
				zoom = false;
				swipe = false;
				doubleTap = 0;
				break;
			case MotionEvent.ACTION_DOWN:
				if (doubleTap == 0) {
					doubleTap = 1;
					startDoubleTapTime = now;
				}
				else if (doubleTap == 1){
					// With a 300 ms timeout, downs at 1000 and 1200 make a double tap, while downs
					// at 1000 and 1500 only restart the window at 1500.
					if (now - startDoubleTapTime >= ViewConfiguration.getDoubleTapTimeout()) {
						doubleTap = 1;
						startDoubleTapTime = now;
					}
					else {
						doubleTap = 2;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (zoom) {
					zoomPrevDist = zoomDist;
					zoomDist = spacing(ev);
				}
				else {
					swipeX = ev.getX();
					swipeY = ev.getY();
					if (!swipe) {
						lastSwipeX = swipeX;
						lastSwipeY = swipeY;
						swipe = true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (zoom) {
					zoom = false;
					swipe = false;
					doubleTap = 0;
				}
				else {
					swipe = false;
					if (doubleTap > 0) {
						// A finger lifted after the timeout cancels the pending double tap, so the
						// next down starts a new one.
						if (now - startDoubleTapTime >= ViewConfiguration.getDoubleTapTimeout()) {
							doubleTap = 0;
						}            	
					}
				}
				break;
			default:
				break;
			}

			// Handle a swipe
			if (swipe) {
				dx = swipeX - lastSwipeX;
				dy = swipeY - lastSwipeY;

				// primary direction of travel only
				if (Math.abs(dx) > Math.abs(dy)) {
					mGLS.handleScrollEvent(swipeX, swipeY, dx, 0.0f);				
				}
				else {
					mGLS.handleScrollEvent(swipeX, swipeY, 0.0f, -dy);
				}
				lastSwipeX = swipeX;
				lastSwipeY = swipeY;
			}
			else if (zoom && zoomPrevDist > 10.0f && zoomDist > 10.0f) {
				mGLS.handleScaleEvent(zoomDist / zoomPrevDist);
			}

			// A completed double tap takes the place of the tap event for that second down.
			if (doubleTap == 2) {
				mGLS.handleDoubleTapEvent();
				doubleTap = 0;
			}
			else if (!swipe && !zoom) {
				// Handle a tap down or up
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {				
					mGLS.handleTapDownEvent(ev.getX(),ev.getY());
				}
				else if (ev.getAction() == MotionEvent.ACTION_UP) {
					mGLS.handleTapUpEvent(ev.getX(),ev.getY());
				}
			}

			return true;
		}
	}
}
