/*
 * Keeps two in-memory score tables in static state: recent phrases keyed by the time they were
 * added, and high scores keyed by score, where each score holds a list of phrases. add() updates
 * both tables, prunes them, reports to Leaderboard and marks the data changed. saveToFile() and
 * loadFromFile() write and read one record layout through Writer and Reader. Callers walk either
 * table with sort(), in descending key order, and fetch entries with getRecentPhrase() or
 * getScorePhrases().
 */
package org.ixvalix.kputt;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class Scoreboard {

	private static final int MAX_PHRASES = 10;
	
	public static final int SORT_NONE = 0;
	public static final int SORT_RECENT = 1;
	public static final int SORT_SCORE = 2;
	
	/**
	 * Phrases are equal when their text matches ignoring case, and the blurb plays no part, so
	 * List.contains and List.remove in add() find an earlier "Foo" when "foo" is added.
	 */
	public static class Phrase {
		String phrase;
		String blurb;
		Phrase(String s, String t) {
			phrase = s;
			blurb = t;
		}
		public boolean equals(Object other) {
			boolean same = false;
			if (this == other) {
				same = true;
			} else if (other instanceof Phrase) {
				Phrase otherPhrase = (Phrase) other;
				if (this.phrase.equalsIgnoreCase(otherPhrase.phrase)) {
					same = true;
				}
			}
			return same;
		}
	}
	/**
	 * Stores each entry under a Key wrapping the long; containsKey, get and remove accept only a
	 * Long and answer false or null for any other type, so an Integer argument finds nothing.
	 */
	public static class ScoreMap<T> extends HashMap<Key, T> {
		private static final long serialVersionUID = 1L;
		public boolean containsKey(Object key) {
			if (key instanceof Long) {
				Long n = (Long) key;
				Key k = new Key(n.longValue());
				return super.containsKey(k);
			}
			return false;
		}
		public T get(Object key) {
			if (key instanceof Long) {
				Key k = new Key((Long) key);
				return super.get(k);
			}
			return null;
		}
		public T put(Long key, T value) {
			Key k = new Key(key);
			return super.put(k, value);
		}
		public T put(Key key, T value) {
			return null;
		}
		public T remove(Object key) {
			if (key instanceof Long) {
				Long n = (Long) key;
				Key k = new Key(n.longValue());
				return super.remove(k);
			}
			return null;
		}
	};
	/**
	 * Wraps a long with value equality and a reversed order: compareTo puts larger values first,
	 * so a TreeSet holding 5, 9 and 7 iterates 9, 7, 5.
	 */
	public static class Key implements Comparable<Key> {
		public long v;
		Key(long n) {
			v = n;
		}
		// Descending order
		public int compareTo(Key that) {
			return (that.v > this.v) ? 1 : ((that.v < this.v) ? -1 : 0);
		}
		public boolean equals(Object that) {
			boolean same = false;
			if (this == that) {
				same = true;
			} else if (that instanceof Key) {
				if (this.v == ((Key) that).v) {
					same = true;
				}
			}
			return same;
		}
		public int hashCode() {
			return new Long(v).hashCode();
		}
	};
	
	private static ScoreMap<Phrase> mRecent;
	// Allow multiple entries for each high score
	private static ScoreMap<List<Phrase>> mHighScore;
	private static SortedSet<Key> sortedSet;
	
	/**
	 * needsLoad starts true so the first loadFromFile() reads the file; needsSave is set only by
	 * add(), so saveToFile() writes nothing until something has changed.
	 */
	private static boolean inited = false;
	private static boolean needsSave = false;
	private static boolean needsLoad = true;
	
	private static void init() {
		mRecent = new ScoreMap<Phrase>();
		mHighScore = new ScoreMap<List<Phrase>>();
		inited = true;
	}
	
	public static void add(String phrase, String blurb, long score) {
		if (!inited) {
			init();
		}
		
		Phrase p = new Phrase(phrase, blurb);
		// Recent phrases are keyed by the current time
		long now = System.currentTimeMillis();
		mRecent.put(now, p);
		
		// Prune
		if (mRecent.size() > MAX_PHRASES) {
			// Starting from now, the scan finds the oldest timestamp; with eleven entries the
			// oldest is dropped, leaving ten.
			long min = now;
			for (Key k : mRecent.keySet()) {
				long t = k.v;
				if (t < min) {
					min = t;
				}
			}
			mRecent.remove(min);
		}
		
		// High score
		boolean insert = true;
		List<Phrase> existingList;
		// The same phrase under a lower score is removed from that list. Under an equal or higher
		// score, the new entry is dropped. An emptied list leaves the map, as pruning below would
		// otherwise take it for the lowest score and keep one phrase too many.
		Iterator<Key> keyItr = mHighScore.keySet().iterator();
		while (keyItr.hasNext()) {
			long existingScore = keyItr.next().v;
			existingList = mHighScore.get(existingScore);
			if (existingList.contains(p)) {
				// For example, "foo" held under 40 and added again with 55 moves to 55; added with
				// 30 instead, insert becomes false and the entry under 40 stays.
				if (existingScore < score) {
					// Remove existing phrase from a lower high score
					existingList.remove(p);
					if (existingList.isEmpty()) {
						// Removing through the iterator rather than through the map keeps the
						// HashMap iteration from throwing ConcurrentModificationException.
						keyItr.remove();
					}
				} else {
					// Don't insert, since it already has an equal or higher score
					insert = false;
				}
			}
		}
		if (insert) {
			List<Phrase> scorePhrases;
			if (mHighScore.containsKey(score)) {
				scorePhrases = mHighScore.get(score);
			} else {
				scorePhrases = new ArrayList<Phrase>();
				mHighScore.put(score, scorePhrases);
			}
			scorePhrases.add(p);
		}
		
		// The count spans every list, but the removal below drops the whole list at the lowest
		// score, however many phrases it holds.
		int numberOfPhrases = 0;
		// Get lowest score
		long minScore = score;
		keyItr = mHighScore.keySet().iterator();
		while (keyItr.hasNext()) {
			long existingScore = keyItr.next().v;
			if (existingScore < minScore) {
				minScore = existingScore;
			}
			numberOfPhrases += mHighScore.get(existingScore).size();
		}
		if (numberOfPhrases > MAX_PHRASES) {
			mHighScore.remove(minScore);
		}
		
		// Submit score to leaderboard
		Leaderboard.submitPlayed(phrase, now);
		Leaderboard.submitScore(phrase, blurb, score, now);
		
		needsSave = true;
	}
	
	/**
	 * Maps each phrase text to its score as a decimal string, highest scores first; a
	 * JSONException gives null, not a partial object.
	 */
	public static JSONObject getAsJSON() {
		if (!inited) {
			init();
		}
		
		JSONObject scores = new JSONObject();
		Iterator<Key> i = sort(SORT_SCORE);
		
		while (i.hasNext()) {
			long score = i.next().v;
			List<Phrase> list = getScorePhrases(score);
			for (Phrase p : list) {
				try {
					scores.put(p.phrase, Long.toString(score));
				} catch (JSONException e) {
					Log.e("KPutt Scoreboard", e.getMessage());
					return null;
				}
			}
		}
		
		return scores;
	}
	
	public static Phrase getRecentPhrase(long key) {
		return mRecent.get(key);
	}
		
	public static List<Phrase> getScorePhrases(long key) {
		return mHighScore.get(key);
	}
	
	public static void loadFromFile() {
		if (!inited) {
			init();
		}
		
		if (!needsLoad) {
			return;
		}
		// Cleared before reading, so a missing, unreadable or damaged file is not tried again
		// during this run.
		needsLoad = false;
		
		// Is there a history to load?
		if (!Reader.exists(Scoreboard.class.getName())) {
			return;
		}

		// The file is named after this class, as in saveToFile(), and holds section markers
		// followed by records of three fields: hex score or timestamp, phrase, blurb.
		Reader reader = new Reader(Scoreboard.class.getName());
		String phrase = "";
		String blurb = "";
		long score = 0;
		// 0: read score 1: read phrase 2: read blurb
		int state = 0;
		String line = reader.read();
		boolean highIdx = false;
		boolean recentIdx = false;
		// Reader.read() returns null on a read failure and an empty string at end of file; either
		// one ends the loop.
		while (line != null && line != "") {
			if (line.equals("!!HIGH SCORES!!")) {
				highIdx = true;
				recentIdx = false;
				state = 0;
			} else if (line.equals("!!RECENT PHRASES!!")) {
				highIdx = false;
				recentIdx = true;
				state = 0;
			} else {
				Phrase p;
				// Read
				switch (state) {
					case 0: // Score
						try {
							score = Long.parseLong(line, 16);
						} catch (NumberFormatException e) {
							// Not a score: the file is damaged. A null line ends the loop and drops it.
							line = null;
							continue;
						}
						break;
					case 1: // Phrase
						phrase = line;
						break;
					case 2: // Blurb
						blurb = line;
						p = new Phrase(phrase, blurb);
						if (recentIdx) {
							mRecent.put(score, p);
						} else if (highIdx) {
							List<Phrase> scoreList;
							if (mHighScore.containsKey(score)) {
								scoreList = mHighScore.get(score);
							} else {
								scoreList = new ArrayList<Phrase>();
								mHighScore.put(score, scoreList);
							}
							scoreList.add(p);
						}
						break;
				}
				// Section markers reset state to 0 and are not counted, so each section starts
				// again at a score field.
				state = (state + 1) % 3;
			}
			line = reader.read();
		}
		// validate() compares only values the reader already holds, so it still works after
		// close(); on a null line or a checksum mismatch, init() below discards every entry loaded
		// so far.
		reader.close();
		
		// Verify checksum
		if (line != null && reader.validate()) {
			// Checksum good!
		} else {
			// Checksum file is corrupt.
			init();
		}
	}
	
	public static void saveToFile() {
		if (!inited) {
			init();
		}
		
		if (!needsSave) {
			return;
		}
		// Cleared up front, so a save that fails partway is not repeated until add() marks the
		// data changed again.
		needsSave = false;
		
		Writer writer = new Writer(Scoreboard.class.getName(), 512);
		// Each later write runs only while all earlier ones succeeded; after the first failure the
		// rest are skipped, and the writer is still closed.
		boolean success = writer.write("!!HIGH SCORES!!");
		
		// High scores
		Iterator<Key> i = sort(SORT_SCORE);
		while (i.hasNext()) {
			Key scoreKey = i.next();
			long score = scoreKey.v;
			List<Phrase> list = getScorePhrases(score);
			for (Phrase p : list) {
				if (success) {
					// Scores and timestamps are written in lowercase hex, which loadFromFile()
					// parses with radix 16; 255 becomes "ff".
					success = writer.write(Long.toString(score, 16));
				}
				if (success) {
					success = writer.write(p.phrase);
				}
				if (success) {
					success = writer.write(p.blurb);
				}
			}
		}
		
		// Recent phrases
		if (success) {
			success = writer.write("!!RECENT PHRASES!!");
		}
		i = sort(SORT_RECENT);
		while (i.hasNext()) {
			long ts = i.next().v;
			Phrase p = getRecentPhrase(ts);
			if (success) {
				success = writer.write(Long.toString(ts, 16));
			}
			if (success) {
				success = writer.write(p.phrase);
			}
			if (success) {
				success = writer.write(p.blurb);
			}
		}
		
		writer.close();
	}
	
	/**
	 * Copies the chosen key set into a TreeSet, so the returned iterator walks a snapshot from the
	 * largest score or newest time down and is unaffected by later changes to the map.
	 */
	public static Iterator<Key> sort(int sortType) {
		if (!inited) {
			init();
		}
		
		switch (sortType) {
		case SORT_NONE:
			sortedSet = null;
			break;
		case SORT_RECENT:
			sortedSet = new TreeSet<Key>(mRecent.keySet());
			break;
		case SORT_SCORE:
			sortedSet = new TreeSet<Key>(mHighScore.keySet());
			break;
		}

		return sortedSet.iterator();
	}
	
	public static void submitToLeaderBoard() {
		if (!inited) {
			init();
		}
		
		long now = System.currentTimeMillis();
		Iterator<Key> i = sort(SORT_SCORE);
		while (i.hasNext()) {
			long score = i.next().v;
			List<Phrase> list = getScorePhrases(score);
			for (Phrase p : list) {
				Leaderboard.submitScore(p.phrase, p.blurb, score, now);
			}
		}
	}
}
