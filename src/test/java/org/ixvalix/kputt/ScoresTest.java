/*
 * Exercises Scoreboard's static store: adding rounds, the high-score and recent lists it sorts,
 * the gzip file it saves and reloads, and the list ScoreboardAct builds from it. Before each test
 * the private inited and needsLoad flags are reset through reflection, so Scoreboard behaves as it
 * would in a new process. Recent rounds are looked up by their time, so add sleeps 2 ms to give
 * each round its own millisecond.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** High scores and recent rounds, their file, and the scoreboard screen. */
@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
	/**
	 * The app's files folder as Robolectric lays it out, plus the class name and .gz. The corrupt
	 * cases write directly to this path.
	 */
	private static final File FILE = new File("/data/data/org.ixvalix.kputt/files/" + Scoreboard.class.getName() + ".gz");

	/** Scoreboard as a new process finds it: empty, and not yet loaded. */
	@Before
	public void newProcess() throws Exception {
		// inited is set to false and needsLoad to true.
		for (String flag : new String[] {"inited", "needsLoad"}) {
			Field field = Scoreboard.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.setBoolean(null, flag.equals("needsLoad"));
		}
	}

	private static void add(String phrase, long score) throws InterruptedException {
		Scoreboard.add(phrase, "blurb " + phrase, score);
		// Recent keys are times in milliseconds, so two adds in the same millisecond would share a
		// time.
		Thread.sleep(2);
	}

	private static List<String> highScores() {
		List<String> scores = new ArrayList<>();
		// High scores come best first. Each phrase holding a given score is listed as
		// phrase=score, so one score can give several entries.
		for (Iterator<Scoreboard.Key> i = Scoreboard.sort(Scoreboard.SORT_SCORE); i.hasNext();) {
			long score = i.next().v;
			for (Scoreboard.Phrase p : Scoreboard.getScorePhrases(score)) {
				scores.add(p.phrase + "=" + score);
			}
		}
		return scores;
	}

	private static List<String> recent() {
		List<String> rounds = new ArrayList<>();
		for (Iterator<Scoreboard.Key> i = Scoreboard.sort(Scoreboard.SORT_RECENT); i.hasNext();) {
			long time = i.next().v;
			// Each recent time gives one phrase, listed as the time and then the phrase.
			rounds.add(time + " " + Scoreboard.getRecentPhrase(time).phrase);
		}
		return rounds;
	}

	@Test
	public void scoreboardListsHighScoresAndRecentRoundsWithDates() throws Exception {
		add("Windmill", 40);
		add("Loop", 55);
		ScoreboardAct act = Robolectric.buildActivity(ScoreboardAct.class).setup().get();
		ListAdapter list = act.getListAdapter();
		// The first recent key is Loop's time, because Loop was added last.
		long loopTime = Scoreboard.sort(Scoreboard.SORT_RECENT).next().v;
		String loopDate = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault())
				.format(new Date(loopTime));
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			items.add(list.getItem(i));
		}
		// The adapter lists a title, the high scores best first, a second title, and then the
		// recent rounds newest first, each prefixed with a date in medium date and short time
		// format.
		assertEquals(act.getString(R.string.high_scores_title), items.get(0));
		assertEquals("Loop\nblurb Loop", items.get(1));
		assertEquals("Windmill\nblurb Windmill", items.get(2));
		assertEquals(act.getString(R.string.recent_scores_title), items.get(3));
		assertEquals(loopDate + " - Loop\nblurb Loop", items.get(4));
		assertTrue(((String) items.get(5)).endsWith(" - Windmill\nblurb Windmill"));
		assertEquals(6, items.size());

		act.findViewById(R.id.leaderboard_button).performClick();
		assertEquals(LeaderboardAct.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void tenBestAndTenRecentAreKeptAndSurviveARestart() throws Exception {
		// Holes 1 to 12 score 10 to 120. Then "hole 12" scores 5, Hole 3 scores 200 again, and
		// Höhle 13 scores 35.
		for (int i = 1; i <= 12; i++) {
			add("Hole " + i, i * 10);
		}
		add("hole 12", 5);
		add("Hole 3", 200);
		add("Höhle 13", 35);
		List<String> best = highScores();
		// The ten best are 200, then 120 down to 40, so 35, 30, 20, 10 and 5 are not kept.
		assertEquals("Hole 3=200", best.get(0));
		assertEquals("Hole 12=120", best.get(1));
		assertEquals(10, best.size());
		assertFalse(best.contains("hole 12=5"));
		assertFalse(best.contains("Höhle 13=35"));
		List<String> rounds = recent();
		// Of fifteen adds, the last ten are kept as recent rounds: the newest is Höhle 13, the
		// oldest Hole 6.
		assertEquals(10, rounds.size());
		assertTrue(rounds.get(0).endsWith(" Höhle 13"));
		assertTrue(rounds.get(9).endsWith(" Hole 6"));

		// Saving, resetting the flags as for a new process and loading again must give back
		// identical lists.
		Scoreboard.saveToFile();
		newProcess();
		Scoreboard.loadFromFile();
		assertEquals(best, highScores());
		assertEquals(rounds, recent());
	}

	@Test
	public void aCorruptScoreFileIsDropped() throws Exception {
		add("Castle", 77);
		Scoreboard.saveToFile();
		String fields;
		// The saved file is read back as decompressed text, which each case below alters.
		try (InputStream in = new GZIPInputStream(new FileInputStream(FILE))) {
			fields = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Wrong checksum, cut mid-field, cut after a phrase, a header and a score that are no numbers.
		for (String corrupt : new String[] {fields.replace("Castle", "Cattle"), fields.substring(0, fields.length() / 2),
				fields.substring(0, 10 + 512 * 3), "x" + fields.substring(1),
				fields.substring(0, 10 + 512) + "zz" + fields.substring(10 + 512 + 2)}) {
			// Each altered text is gzipped in place of the file and loaded into a fresh state.
			// Both lists must come back empty, so a bad file yields no scores at all, not some of
			// them.
			try (OutputStream out = new GZIPOutputStream(new FileOutputStream(FILE))) {
				out.write(corrupt.getBytes(StandardCharsets.UTF_8));
			}
			newProcess();
			Scoreboard.loadFromFile();
			assertEquals(new ArrayList<>(), highScores());
			assertEquals(new ArrayList<>(), recent());
		}
	}
}
