/*
 * Stand-in for the native game engine and renderer libtgolf2: the eleven JNI methods of
 * MyRenderer and TextureMgr, doing nothing but letting the Java side run. There is no engine
 * behind them, so nothing is drawn and no engine callback is made.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeInit(JNIEnv *env, jclass cls, jobject gl) {}
JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeResize(JNIEnv *env, jclass cls, jobject gl, jint w, jint h) {}
JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeRender(JNIEnv *env, jclass cls, jobject gl) {}
JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeKeyEvent(JNIEnv *env, jclass cls, jint code) {}
JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeDoubleTapEvent(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeScaleEvent(JNIEnv *env, jclass cls, jfloat scale) {}
JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeScrollEvent(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat dx, jfloat dy) {}
JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeTapDownEvent(JNIEnv *env, jclass cls, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_org_ixvalix_kputt_MyRenderer_nativeTapUpEvent(JNIEnv *env, jclass cls, jfloat x, jfloat y) {}

JNIEXPORT void JNICALL Java_org_ixvalix_kputt_TextureMgr_nativeGammaCorrect(JNIEnv *env, jclass cls, jobject bitmap, jint w, jint h) {}

/* 0: no gamma table, so TextureMgr does no gamma correction. */
JNIEXPORT jint JNICALL Java_org_ixvalix_kputt_TextureMgr_nativeBuildGammaTable(JNIEnv *env, jclass cls, jfloat gamma) {
	return 0;
}
