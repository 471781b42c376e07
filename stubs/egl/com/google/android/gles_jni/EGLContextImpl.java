/*
 * Stand-in for the device's EGL context (see EGLImpl beside it): the real one makes a native GL
 * binding, which a plain JVM lacks. A device without a display has no GL to give.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
	long mEGLContext;

	public EGLContextImpl(long ctx) {
		mEGLContext = ctx;
	}

	public GL getGL() {
		return null;
	}
}
