/*
 * Hosts the game's GL surface: it picks an EGL configuration, installs MyRenderer, and hands touch
 * input to MyTouchHandler and Back/Menu keys to its own key methods. Input arrives on the UI
 * thread and is passed to the renderer through queueEvent, so each renderer call runs on the GL
 * thread. The static methods give callers that hold a GL10 handle access to the activity's
 * options, sound, music and screens through the static mActivity. setActivity must fill mActivity
 * before any of those methods is called.
 */
package org.ixvalix.kputt;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class MyGLSurfaceView extends GLSurfaceView
{
	private MyRenderer mRenderer;
	/**
	 * Static, so a single activity is shared by every instance and by the static bridge methods;
	 * it is null until setActivity runs.
	 */
	private static KPutt mActivity;
	private MyTouchHandler mTH = null;
	
	static public void appCrashed(int restart) {
		mActivity.appCrashed(restart != 0);
	}
	
	static public void appDied(GL10 gl) {
		mActivity.kill();
	}
	
	/**
	 * Booleans cross this bridge as ints: a nonzero defval means true, and the result is 1 or 0.
	 */
	static public int getBooleanOption(GL10 gl, String key, int defval) {
		return Options.getBooleanOption(mActivity,key,defval != 0)?1:0;
	}

	static public int getIntOption(GL10 gl, String key, int defval) {
		return Options.getIntOption(mActivity,key,defval);
	}
	
	static public void playMusic(GL10 gl, int track) {
		mActivity.setMusicMode(track != 0);
	}

	static public void playSound(GL10 gl, float volume, int sound) {
		mActivity.playSound(volume, sound);
	}

	static public void showOptions(GL10 gl) {
		mActivity.showOptions();
	}
	
	static public void showScoreboard(GL10 gl) {
		mActivity.showScoreboard();
	}
	
	/**
	 * Each handler captures its arguments in a Runnable queued on the GL thread, so the renderer
	 * gets events in arrival order and is never called from the UI thread.
	 */
	public void handleDoubleTapEvent() {
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleDoubleTapEvent();
            }});
	}
	
	public void handleScaleEvent(final float scale) {
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleScaleEvent(scale);
            }});
	}
	
	public void handleScrollEvent(final float x, final float y, final float dx, final float dy) {
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleScrollEvent(x,y,dx,dy);
            }});
	}
	
	public void handleTapDownEvent(final float x, final float y) {
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleTapDownEvent(x,y);
            }});
	}
	
	public void handleTapUpEvent(final float x, final float y) {
        queueEvent(new Runnable() {
            public void run() {
                mRenderer.handleTapUpEvent(x,y);
            }});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rval;
		// Only the first press of Back or Menu is claimed and tracked; repeats and other keys get
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK ||
		     keyCode == KeyEvent.KEYCODE_MENU) &&
		    event.getRepeatCount() == 0) {
			event.startTracking();
			rval = true;
		}
		else {
			rval = super.onKeyDown(keyCode, event);
		}
		return rval;
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, KeyEvent event) {
		boolean rval;
		// The key acts on release, and only if its press was tracked here and not canceled, so a
		// canceled press never reaches the renderer.
		if ((keyCode == KeyEvent.KEYCODE_BACK ||
			 keyCode == KeyEvent.KEYCODE_MENU) &&
			event.isTracking() &&
		   !event.isCanceled()) {
	        queueEvent(new Runnable() {
	            public void run() {
	                mRenderer.handleKeyEvent(keyCode);
	            }});
			rval = true;
		}
		else {
			rval = super.onKeyUp(keyCode, event);
		}
		return rval;
	}	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mTH.onTouchEvent(event);
	}
	
	public MyGLSurfaceView(Context context)
	{
		super(context);
		
		// The handler is created first because onTouchEvent uses mTH without a null check.
		mTH = new MyTouchHandler(this);

		//
		// Get access to 32 bit EGL color surfaces, if possible.
		//
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		// a 'major' and 'minor' EGL version descriptors
		int[] vers = new int[2];
		egl.eglInitialize(dpy,vers);
		
		//Since it is such a small set of configurations, we'll iterate over all EGL configurations.
		EGLConfig[] configurations = new EGLConfig[100];
		int[] num_config = new int[100];
		// Only num_config[0] receives the count; the loop below instead relies on the unused slots
		// of the array staying null and stops at the first one.
		egl.eglGetConfigs(dpy, configurations, 100, num_config);
		
		int bestRed   = 0;
		int bestGreen = 0;
		int bestBlue  = 0;
		int bestAlpha = 0;
		int bestDepth = 0;
		int bestStencil = 0;
		
		for (int i = 0; i < configurations.length; i++) {
			EGLConfig myConfig = configurations[i];
			if (myConfig == null) {
				break;
			}

			int[] eglRed   = new int[1];
			int[] eglGreen = new int[1];
			int[] eglBlue  = new int[1];
			int[] eglAlpha = new int[1];
			int[] eglDepth = new int[1];
			int[] eglStencil = new int[1];

			egl.eglGetConfigAttrib(dpy, myConfig, EGL10.EGL_RED_SIZE, eglRed);
			egl.eglGetConfigAttrib(dpy, myConfig, EGL10.EGL_GREEN_SIZE, eglGreen);
			egl.eglGetConfigAttrib(dpy, myConfig, EGL10.EGL_BLUE_SIZE, eglBlue);
			egl.eglGetConfigAttrib(dpy, myConfig, EGL10.EGL_ALPHA_SIZE, eglAlpha);
			egl.eglGetConfigAttrib(dpy, myConfig, EGL10.EGL_DEPTH_SIZE, eglDepth);
			egl.eglGetConfigAttrib(dpy, myConfig, EGL10.EGL_STENCIL_SIZE, eglStencil);

			// Four layouts qualify, all without alpha: 5-6-5 or 8-8-8 colour with a 16- or 24-bit
			// depth buffer. Depth wins first and red size breaks ties. So if 5-6-5/d24 and
			// 8-8-8/d16 are both offered, 5-6-5/d24 is kept, and 8-8-8/d24 would beat both.
			if ((eglRed[0] == 5) && (eglGreen[0] == 6) && (eglBlue[0] == 5) && (eglAlpha[0] == 0) && (eglDepth[0] == 16)) {
				Log.v("MyGLSurfaceView", String.format("Available: r %d, g %d, b %d, a %d, d %d, s %d", eglRed[0], eglGreen[0], eglBlue[0], eglAlpha[0], eglDepth[0], eglStencil[0]));
				if ((eglDepth[0] > bestDepth) || ((eglDepth[0] == bestDepth) && eglRed[0] > bestRed)) {
					bestRed = eglRed[0];
					bestGreen = eglGreen[0];
					bestBlue = eglBlue[0];
					bestAlpha = eglAlpha[0];
					bestDepth = eglDepth[0];
					bestStencil = eglStencil[0];
				}
			}
			else if ((eglRed[0] == 5) && (eglGreen[0] == 6) && (eglBlue[0] == 5) && (eglAlpha[0] == 0) && (eglDepth[0] == 24)) {
				Log.v("MyGLSurfaceView", String.format("Available: r %d, g %d, b %d, a %d, d %d, s %d", eglRed[0], eglGreen[0], eglBlue[0], eglAlpha[0], eglDepth[0], eglStencil[0]));
				if ((eglDepth[0] > bestDepth) || ((eglDepth[0] == bestDepth) && eglRed[0] > bestRed)) {
					bestRed = eglRed[0];
					bestGreen = eglGreen[0];
					bestBlue = eglBlue[0];
					bestAlpha = eglAlpha[0];
					bestDepth = eglDepth[0];
					bestStencil = eglStencil[0];
				}
			}
			else if ((eglRed[0] == 8) && (eglGreen[0] == 8) && (eglBlue[0] == 8) && (eglAlpha[0] == 0) && (eglDepth[0] == 16)) {
				Log.v("MyGLSurfaceView", String.format("Available: r %d, g %d, b %d, a %d, d %d, s %d", eglRed[0], eglGreen[0], eglBlue[0], eglAlpha[0], eglDepth[0], eglStencil[0]));
				if ((eglDepth[0] > bestDepth) || ((eglDepth[0] == bestDepth) && eglRed[0] > bestRed)) {
					bestRed = eglRed[0];
					bestGreen = eglGreen[0];
					bestBlue = eglBlue[0];
					bestAlpha = eglAlpha[0];
					bestDepth = eglDepth[0];
					bestStencil = eglStencil[0];
				}
			}
			else if ((eglRed[0] == 8) && (eglGreen[0] == 8) && (eglBlue[0] == 8) && (eglAlpha[0] == 0) && (eglDepth[0] == 24)) {
				Log.v("MyGLSurfaceView", String.format("Available: r %d, g %d, b %d, a %d, d %d, s %d", eglRed[0], eglGreen[0], eglBlue[0], eglAlpha[0], eglDepth[0], eglStencil[0]));
				if ((eglDepth[0] > bestDepth) || ((eglDepth[0] == bestDepth) && eglRed[0] > bestRed)) {
					bestRed = eglRed[0];
					bestGreen = eglGreen[0];
					bestBlue = eglBlue[0];
					bestAlpha = eglAlpha[0];
					bestDepth = eglDepth[0];
					bestStencil = eglStencil[0];
				}
			}
		}
		
		// The 32-bit chooser is used only when the option is on and the kept config has 8-bit red;
		// otherwise GLSurfaceView's default config choice stays. No qualifying config has depth 0,
		// so bestDepth > 0 only confirms that one was found.
		if (Options.getBooleanOption(context, "use_32bit", false) && bestRed == 8 && bestDepth > 0) {
            setEGLConfigChooser(bestRed, bestGreen, bestBlue, bestAlpha, bestDepth, bestStencil);
            getHolder().setFormat(PixelFormat.RGBA_8888);
		}

        mRenderer = new MyRenderer();
        // setRenderer has to come after any setEGLConfigChooser call, because GLSurfaceView
        // refuses config changes once a renderer is set. It also starts the GL thread that runs
        // the queued events.
        setRenderer(mRenderer);
        // Focus in touch mode lets the view receive the Back and Menu key events handled above.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setKeepScreenOn(true);
    }

	//
	// Actual callback for mActivity to set the activity
	//
	public void setActivity (KPutt activity) {
		mActivity = activity;
        //
        // maximize the screen brightness
        //
        WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        // The changed attributes must be passed back through setAttributes for the window to apply
        // the brightness.
        mActivity.getWindow().setAttributes(lp);
	}
}
