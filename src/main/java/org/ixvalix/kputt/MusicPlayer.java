/*
 * Plays background music in two layers. The public methods track a mode (OFF, ON, MENU, GAME,
 * PAUSED) and uptime timestamps on the caller's thread and decide when to start, fade or switch
 * tracks. The private play, pause, resume, fade and stop methods turn those decisions into Command
 * objects in mCmdQueue. A PlayerThread, started on demand by enqueueCmd, drains that queue, owns
 * the MediaPlayer and exits when the queue is empty. mState records the last queued command so
 * redundant commands are skipped.
 */
package org.ixvalix.kputt;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.util.LinkedList;
import java.util.Random;

/**
 * 
 * A simple single thread music player
 *
 */
public class MusicPlayer {
	
	public  static final int OFF = 6;
	
	public  static final int ON = 7;
	
	public  static final int MENU = 8;
	
	public  static final int GAME = 9;
	
	public  static final int PAUSED = 10;
	
	public  static final int RELAXING = 11;
	
	public  static final int URGENT = 12;
	
	/**
	 * Menu tracks change after 80 s, and fading starts MENU_FADE_TIME earlier, at 75 s.
	 */
	public  static final long MENU_TRACK_TIME = 80000L;   // 80s
	
	public  static final long MENU_URGENT_TIME = 50000L;  // 50s when menu active
	
	/**
	 * If a track change falls due after more than this long in the menu, the non-looping urgent
	 * track plays instead of a relaxing one.
	 */
	public  static final long MENU_IDLE_TIME = 240000L;   // 4m menu idle
	
	public  static final long GAME_TRACK_TIME = 110000L;  // 1m 50s
	
	public  static final long MENU_FADE_TIME = 5000L;
	
	/**
	 * Command codes, also stored in mState; their values 1 to 5 stay apart from the mode and type
	 * values 6 to 12.
	 */
	private static final int START = 1;
	
	private static final int STOP  = 2;
	
	private static final int PAUSE = 3;
	
	private static final int RESUME = 4;
	
	private static final int FADE = 5;
	
	private static MusicPlayer instance = null;
	
	private PlayerThread mThread = null;
	
    private MediaPlayer mPlayer = null;
    
    private Random      rand    = null;

    /**
     * Last command queued, not necessarily executed yet; it is read and written under the
     * mCmdQueue lock.
     */
    private int         mState  = STOP;
	
	private int         mMode   = OFF;
	
	private int         mPauseMode   = OFF;
	
	/**
	 * pausePlaying decrements and resumePlaying increments this count, and a pause happens only
	 * when it drops to zero.
	 */
	private int         mResumeCount = 0;
	
	private int         mType   = OFF;
	
	private int         mTrackId = 0;
	
	/**
	 * Uptime when the current track began, moved forward by the length of each pause.
	 */
	private long        mTrackTime = 0L;
	
	/**
	 * Uptime when the current mode was entered; setMenuMode uses it to measure menu idle time.
	 */
	private long        mModeTime = 0L;
	
	private long        mPauseTime = 0L;
	
	/**
	 * Only some fields matter for each code: START uses context, uri, volume, looping and stream,
	 * and FADE uses volume, fade and interval.
	 */
	private static final class Command {
		int code;
		Uri uri;
		boolean looping;
		float volume;
		int stream;
		Context context;
		float fade;
		long interval;
	}
	
	private final class PlayerThread extends Thread {

		PlayerThread() {
			super("KPuttMusicPlayer");
		}
		
		@Override
		public void run() {
			
			Command cmd = null;
			Command nextCmd = null;
			
			// A FADE command stays in cmd across iterations; while it is active, the next queued
			// command is only peeked at, not removed.
			for (;;) {
	             if (cmd == null) {
				   synchronized (mCmdQueue) {
					 // The queue is non-empty here, because the thread is started only after an
					 // add and exits only when it finds the queue empty under the same lock.
					 cmd = mCmdQueue.removeFirst();
				   }
				   nextCmd = null;
			     } else {
			       synchronized (mCmdQueue) {
				     if (mCmdQueue.size() != 0) {
				       nextCmd = mCmdQueue.getFirst();
				     } else {
				       nextCmd = null;
				     }
				   }
			     }
				 switch (cmd.code) {
					case START:
					  startPlaying(cmd);
					  cmd = null;
					  break;
					case STOP:
					  stopPlaying(cmd);
					  cmd = null;
					  break;
					case PAUSE:
					  pausePlaying(cmd);
					  cmd = null;
					  break;
					case RESUME:
					  resumePlaying(cmd);
					  cmd = null;
					  break;
					case FADE:
					  cmd.volume = cmd.volume - cmd.fade;
					  // The fade ends at zero volume or as soon as any other command is waiting,
					  // and that command runs on the next pass. For example, fade(4.0, 0.4, 300)
					  // steps 3.6, 3.2, and so on, reaching about zero after roughly ten 300 ms
					  // steps.
					  if (cmd.volume <= 0 || nextCmd != null) {
					    stopPlaying(cmd);
					    cmd = null;
					  } else {
					    adjustVolume(cmd);
					  }
					  break;
					default:
					  break;
				}
			    // Only an unfinished fade sleeps between steps; an interrupt just starts the next
			    // step early.
			    if (cmd != null) {
			  	   try {
			         sleep(cmd.interval);
			         continue;
				   } catch (InterruptedException e) { 
					 continue;
				   }
				}
				
				// The empty check and clearing mThread share the lock that enqueueCmd's callers
				// hold, so a new command either finds this thread still looping or finds null and
				// starts a new one.
				synchronized (mCmdQueue) {
				  if (mCmdQueue.size() == 0) {
					mThread = null;  
					break;
				  }
				}	
			}
			
		}
		
	}
	
	private LinkedList<Command> mCmdQueue = new LinkedList<Command>();

	/**
	 * Created lazily; the check is not synchronized.
	 */
	public static MusicPlayer getInstance() {
		if (instance == null) {
			instance = new MusicPlayer();
		}
		return instance;
	}
	
	private MusicPlayer() {
        mType = OFF;
	    mTrackId = 0;
        mTrackTime = 0;
        mModeTime = 0;
        mPauseTime = 0;
        mState  = STOP;
	    mMode   = OFF;
	    mPauseMode = OFF;
	    mResumeCount = 0;
    }
		
	/**
	 * Callers must hold the mCmdQueue lock, and every caller shown does.
	 */
	private void enqueueCmd(Command cmd) {
		
		mCmdQueue.add(cmd);
 	  	  
		if (this.mThread == null) {
		  mThread = new PlayerThread();
          mThread.start();
		}
		
	}
    
	/**
	 * The new player is prepared and started before the old one is stopped, so a failed load
	 * leaves the current track playing. prepare() blocks, which is why this runs on the player
	 * thread.
	 */
	private void startPlaying(Command cmd) {
		try { 
		  MediaPlayer newPlayer = new MediaPlayer();
		  newPlayer.setAudioStreamType(cmd.stream);
		  newPlayer.setDataSource(cmd.context, cmd.uri);
		  newPlayer.setVolume(cmd.volume, cmd.volume);
		  newPlayer.setLooping(cmd.looping);
		  newPlayer.prepare();
		  newPlayer.start();
		  if (mPlayer != null) {
		  	 mPlayer.stop();
		     mPlayer.release();
		  }
		  mPlayer = newPlayer;
		} catch (Exception e) {
			Log.w("KPuttMusicPlayer", "error loading " + cmd.uri, e);
		}
	}

	private void pausePlaying(Command cmd) {
	   if (mPlayer != null) mPlayer.pause();
	}
	
	private void resumePlaying(Command cmd) {
	   if (mPlayer != null) mPlayer.start();
	}
	
	private void adjustVolume(Command cmd) {
	   if (mPlayer != null) mPlayer.setVolume(cmd.volume, cmd.volume);	
	}

	private void stopPlaying(Command cmd) {
		if (mPlayer != null) {
          mPlayer.stop();
          mPlayer.release();
          mPlayer = null;
		}
	}

	private void play(Context context, int resource, 
			          float volume, boolean looping, int stream) {
		
		Command cmd = new Command();
		cmd.code = START;
	    cmd.context = context;
		cmd.uri = Uri.parse("android.resource://org.ixvalix.kputt/" + resource);
		cmd.volume = volume;
		cmd.looping = looping;
		cmd.stream = stream;
		synchronized (mCmdQueue) {
           enqueueCmd(cmd);
           mState  = START;
		}

	}

	/**
	 * Ignored when stopped; otherwise a PAUSE is queued even if one is already pending.
	 */
	private void pause() {
		synchronized (mCmdQueue) {
		  if (mState != STOP) {
		  	Command cmd = new Command();
            cmd.code = PAUSE;
            enqueueCmd(cmd);
            mState  = PAUSE;
		  }
		}
	}
	
	private void resume() {
		synchronized (mCmdQueue) {
          if (mState == PAUSE) {
	        Command cmd = new Command();
		    cmd.code = RESUME;
		    enqueueCmd(cmd);
		    mState  = START;	  
          }
		}
	}
	
	/**
	 * Queued only while playing; a paused or already fading player ignores it. After it, mState is
	 * FADE, so a later stop() still queues STOP.
	 */
	private void fade(float amount, float fade, long interval) {
		synchronized (mCmdQueue) {
          if (mState == START) {
	  	    Command cmd = new Command();
		    cmd.code = FADE;
		    cmd.volume = amount;
		    cmd.fade = fade;
		    cmd.interval = interval;
		    enqueueCmd(cmd);
		    mState  = FADE;	  
          }
		}
	}
	
	private void stop() {
		synchronized (mCmdQueue) {
		  if (mState != STOP) {
		    Command cmd = new Command();
            cmd.code = STOP;
            enqueueCmd(cmd);
            mState  = STOP;
		  }
		}
	}
	
	private void fadeCurrentTrack(long trackTime) {
	  fade(4.0f, 0.4f, 300);
	}
	
	/**
	 * Picks one of three tracks, starting from a random offset r and skipping the track now
	 * playing. On the first call r is 0, because the generator is only created. For example, with
	 * r = 4 and the track at index 1 playing, index 1 is skipped and index 2 is chosen.
	 */
	private void startNextTrack(Context context, long trackTime) {

	    int selection = 0;
		int r = 0;
		
		if (rand == null) {
	    	rand = new Random();
	    } else {
	    	r = rand.nextInt(1000);
	    }
	    	
		for (int i = 0; i < 3; i++) {
		  selection = (i + r) % 3;
		  switch(selection) {
		  case 0:
		     selection = R.raw.winter_reflections;
			 break;
		  case 1:
		     selection = R.raw.beneath_the_boughs;
			 break;
		  default:
			 selection = R.raw.murienne;
		  }
		  if (selection != mTrackId) break;
		}

		play(context, selection, 4.0f, true, AudioManager.STREAM_MUSIC);
		mTrackId = selection;
		mTrackTime = trackTime;
		mType = RELAXING;
	}
	
	public void pausePlaying() {
		
	    mResumeCount--;
		// Only the count reaching zero pauses, and only from MENU or GAME, so nested resume and
		// pause calls pause just once.
		if (mResumeCount == 0 && ((mMode == MENU) || (mMode == GAME))) {
		  mPauseTime = SystemClock.uptimeMillis();
		  mPauseMode = mMode;
		  mMode = PAUSED;
		  pause();
		}
		 
	}
	
	public void resumePlaying() {

		mResumeCount++;
	    if (mMode == PAUSED) {
	      // Moves both timestamps forward by the paused span so the pause does not count toward
	      // track or idle limits. For example, a track started at 10 000 and paused for 30 000 ms
	      // now counts as started at 40 000.
	      long pauseTime = SystemClock.uptimeMillis() - mPauseTime;
	      mTrackTime += pauseTime;
	      mModeTime  += pauseTime;
	      mMode = mPauseMode;
	      mPauseMode = OFF;
	      resume();
	    }
	    
	}
	
	/**
	 * Starts a new track when just switched on, when leaving the urgent menu track, when a menu
	 * track is already past 75 s, or when any track is past 110 s. Otherwise the current track
	 * carries over into the game.
	 */
	public void setGameMode(Context context) {

		if (mMode != OFF) {

		  boolean start = false;
		  long now = SystemClock.uptimeMillis();
		
          if (mMode == ON) {
		    start = true;	
		  } else if ((mMode == MENU) && (mType == URGENT)) {
		    start = true;
          } else if ((mMode == MENU) && ((now - mTrackTime) > (MENU_TRACK_TIME-MENU_FADE_TIME))) {
            start = true;
		  } else if ((now - mTrackTime) > GAME_TRACK_TIME) {
		    start = true;	
		  }
		
		  if (mMode != GAME) mModeTime = now;
		  mMode = GAME;
		
		  if (start) {
			startNextTrack(context, now);
		  }
		  
		}
	}
	
	
	public void setMenuMode(Context context) {
		
        if (mMode != OFF) {

		  boolean fade = false;
	      boolean start = false;
	      long now = SystemClock.uptimeMillis();
		
          // A game track older than 75 s is set to exactly 75 s of age. That passes none of the
          // strict comparisons below, so the track keeps playing and the next setMenuMode call
          // fades it.
          if (mMode == GAME) {
	        if ((now - mTrackTime) > (MENU_TRACK_TIME-MENU_FADE_TIME)) {
              mTrackTime = now - (MENU_TRACK_TIME-MENU_FADE_TIME);
            }
          }
		
          // The urgent track changes after 50 s with a fade from 45 s, and relaxing tracks change
          // after 80 s with a fade from 75 s. A fade and a start are never chosen on the same
          // call.
          if (mMode == ON) {
		    start = true;	
          } else if (mType == URGENT && ((now - mTrackTime) > MENU_URGENT_TIME)) {
		    start = true;	
	      } else if (mType == URGENT && ((now - mTrackTime) > (MENU_URGENT_TIME-MENU_FADE_TIME))) {
            fade = true;
	      } else if ((now - mTrackTime) > MENU_TRACK_TIME) {
		    start = true;	
	      } else if ((now - mTrackTime) > (MENU_TRACK_TIME-MENU_FADE_TIME)) {
		    fade = true;
		  }
		
		  if (mMode != MENU) mModeTime = now;
		  mMode = MENU;
		
		  if (fade) {
		    fadeCurrentTrack(now);
		  } else if (start) {
            // On entry from another mode, mModeTime was just set to now, so menuTime is zero; only
            // a menu held past 4 minutes gets the urgent track.
            long menuTime = now - mModeTime;
            if (menuTime > MENU_IDLE_TIME) {
              mTrackId = R.raw.a_decisive_blow;
            	play(context, mTrackId, 4.0f, false, AudioManager.STREAM_MUSIC);
		      mTrackTime = now;
		      mModeTime = now;
              mType = URGENT;
            } else {	
		      startNextTrack(context, now);
            }
		  }
		  
		}
        
	}

	public void switchOff() {
		 mMode  = OFF;
		 mType  = OFF;
         stop();
	}
	
	/**
	 * Acts only when off. The ON mode forces a new track to start, in menu mode for MENU and in
	 * game mode for any other value.
	 */
	public void switchOn(Context context, int mode) {
		if (mMode == OFF) {
	      mMode = ON;
		  if (mode == MENU) {
		    setMenuMode(context);
		  } else {
		    setGameMode(context);
		  }
		}
	}
	
}
