/*
 * Forwards GLSurfaceView's frame, resize and surface-creation callbacks, plus the input events
 * queued by MyGLSurfaceView, to static native methods. All rendering and game state therefore live
 * on the native side, and this object holds none. The GL callbacks and, through queueEvent, the
 * handle methods all run on the GL thread.
 */
package org.ixvalix.kputt;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class MyRenderer implements GLSurfaceView.Renderer
{
    public void onDrawFrame(GL10 gl) 
    {
        nativeRender(gl);
    }
    public void onSurfaceChanged(GL10 gl, int w, int h) 
    {
        nativeResize(gl, w, h);
    }
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        nativeInit(gl);
    }

    public void handleKeyEvent(int code) {	
    	nativeKeyEvent(code);
    }
    
    public void handleDoubleTapEvent() {
    	nativeDoubleTapEvent();
    }
    
    public void handleScaleEvent(float scale) {
    	nativeScaleEvent(scale);
    }
    
    public void handleScrollEvent(float x, float y, float dx, float dy) {
    	nativeScrollEvent(x,y,dx,dy);
    }

    public void handleTapDownEvent(float x, float y) {
    	nativeTapDownEvent(x,y);
    }
    
    public void handleTapUpEvent(float x, float y) {
    	nativeTapUpEvent(x,y);
    }

    /**
     * Being static, these native methods need no instance, and the GL10 handle is passed through
     * unchanged.
     */
    private static native void nativeInit(GL10 gl);
    private static native void nativeResize(GL10 gl, int w, int h);
    private static native void nativeRender(GL10 gl);
    private static native void nativeKeyEvent(int code);
    private static native void nativeDoubleTapEvent();
    private static native void nativeScaleEvent(float scale);
    private static native void nativeScrollEvent(float x, float y, float dx, float dy);
    private static native void nativeTapDownEvent(float x, float y);
    private static native void nativeTapUpEvent(float x, float y);

}
