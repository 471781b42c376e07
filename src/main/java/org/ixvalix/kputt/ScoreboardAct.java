/*
 * Shows the scoreboard as one list: a heading, up to ten high-score phrases from the highest score
 * down, a second heading, then recent phrases newest first, each with its date and time. Tapping
 * the leaderboard button opens LeaderboardAct. Background music resumes while this screen is
 * visible and pauses when it stops.
 */
package org.ixvalix.kputt;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ScoreboardAct extends ListActivity implements View.OnClickListener {

	private static final int MAX_PHRASES = 10;
	
	private void pauseMusic(boolean pause) {
		if (pause) {
			MusicPlayer.getInstance().pausePlaying();
			Log.v("ScoreboardAct", "Play music paused");
		} else {
			MusicPlayer.getInstance().resumePlaying();
			Log.v("ScoreboardAct", "Play music resumed");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leaderboard_button:
			Intent leaderboard = new Intent(this, LeaderboardAct.class);
			startActivity(leaderboard);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// pick a theme based on screen size
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		// Tests the longer side in pixels, so a 480x800 screen counts as large in either
		// orientation.
		if (Math.max(width, height) >= 600) {
			// Large screens - show black border
			setTheme(android.R.style.Theme_Black);
		} else {
			// Small screens - no border
			setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		}

		// setTheme() has to run before super.onCreate() and setContentView() for the theme to
		// reach the window.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scoreboard);
		
		findViewById(R.id.leaderboard_button).setOnClickListener(this);
		
		String phrase;
		long time;
		
		// date formatters
		DateFormat df = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT, Locale.getDefault());
		
		// list adapter
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		String heading = getResources().getString(R.string.high_scores_title);
		arrayAdapter.add(heading);
		
		// high score
		int cntr = 1;
		// cntr starts at 1, so the nested loops add at most ten phrase rows, counted across all
		// score lists; a score holding three phrases uses three of the ten.
		Iterator<Scoreboard.Key> i = Scoreboard.sort(Scoreboard.SORT_SCORE);
		while (i.hasNext() && cntr < MAX_PHRASES+1) {
			Scoreboard.Key scoreKey = i.next();
			long score = scoreKey.v;
			List<Scoreboard.Phrase> list = Scoreboard.getScorePhrases(score);
			Iterator<Scoreboard.Phrase> j = list.iterator();
			while (j.hasNext() && cntr < MAX_PHRASES+1) {
				Scoreboard.Phrase p = j.next();
				arrayAdapter.add(p.phrase+"\n"+p.blurb); 
				cntr++;
			}
		}
		
		// recent scores
		heading = getResources().getString(R.string.recent_scores_title);
		arrayAdapter.add(heading);
		cntr++;
		
		int maxLimit = cntr + MAX_PHRASES;
		i = Scoreboard.sort(Scoreboard.SORT_RECENT);
		while (i.hasNext() && cntr < maxLimit) {
			time = i.next().v;
			// Recent keys are millisecond timestamps, so the same value both looks up the phrase
			// and builds the Date shown in front of it.
			Scoreboard.Phrase p = Scoreboard.getRecentPhrase(time);
			Date date = new Date(time);
			phrase = df.format(date) + " - " + p.phrase+ "\n" + p.blurb;
			arrayAdapter.add(phrase);
		}
		
		setListAdapter(arrayAdapter);
		}
	
	protected void onStart() {
		Log.d("ScoreboardAct", "ScoreboardAct onStart");
		super.onStart();
		pauseMusic(false);
	}
	
	protected void onStop() {
		Log.d("ScoreboardAct", "ScoreboardAct onStop");
		super.onStop();
		pauseMusic(true);
	}
}
