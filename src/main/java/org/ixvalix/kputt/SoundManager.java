/*
 * Keeps one SoundPool, created on the first getInstance() call with up to four streams on the
 * music stream, and uses it to load sound resources and play them once or in a loop.
 */
package org.ixvalix.kputt;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

// Singleton
public class SoundManager {
	private static SoundManager instance = null;
	
	private SoundPool mSoundPool;
	private Context mContext;
	
	private SoundManager() {}
	
	/**
	 * The context from the first call is kept for loading sounds; later calls ignore their
	 * argument.
	 */
	public static SoundManager getInstance(Context appContext) {
		if (instance == null) {
			instance = new SoundManager();
			instance.init(appContext);
		}
		return instance;
	}
	
	private void init(Context appContext) {
		mContext = appContext;
		int maxStreams = 4;
		mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
	}

	public int add(int resId) {
		return mSoundPool.load(mContext, resId, 1);
	}
	
	public void play(int sound, float volume) {
		mSoundPool.play(sound, 4*volume, 4*volume, 1, 0, 1f);
	}
	
	public void playLooped(int sound, float volume) {
		mSoundPool.play(sound,  4*volume,  4*volume,  1,  -1, 1f);
	}
}
