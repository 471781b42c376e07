/*
 * Starts a LeaderboardServer on port 80 with one known account before each test and stops it
 * afterwards. Leaderboard, Scoreboard, LeaderboardAct and LoginAct are then driven against that
 * server. Their reports arrive asynchronously, so received and TestFiles.await poll the server's
 * recorded messages until enough have come in. Each message is a map with fields such as action,
 * phrase, userid and score. Login state lives in the aagh preferences as a user name and a set
 * flag, written either by logInAs or by LoginAct after the server answers.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import leaderboard.LeaderboardServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Leaderboard, login and reports, against the stand-in of the game's server. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardTest {
	private LeaderboardServer server;

	@Before
	public void startServer() throws Exception {
		// A new server for each test keeps recorded messages from one test out of the next.
		server = new LeaderboardServer(80, Collections.singletonMap("alice", "secret"));
	}

	@After
	public void stopServer() {
		// Stopping the server lets the next test start its own on the same port.
		server.stop();
	}

	private static SharedPreferences login() {
		return TestFiles.context().getSharedPreferences(TestFiles.context().getString(R.string.aagh_prefs), 0);
	}

	/**
	 * Marks a user as logged in directly, without LoginAct or the server.
	 */
	private static void logInAs(String user) {
		login().edit().putString(TestFiles.context().getString(R.string.aagh_login_usr), user)
				.putBoolean(TestFiles.context().getString(R.string.aagh_login_set), true).commit();
	}

	/** The messages of one action that the server got for a phrase, waited for. */
	private List<Map<String, String>> received(String action, String phrase, int count) throws Exception {
		// Matches on action and phrase. phrase.equals allows messages that have no phrase field,
		// but every message must have an action.
		Supplier<List<Map<String, String>>> matching = () -> server.messages().stream()
				.filter(m -> m.get("action").equals(action) && phrase.equals(m.get("phrase")))
				.collect(Collectors.toList());
		// Waits until at least count messages match, then returns the whole matching list so
		// callers can pick one by index.
		TestFiles.await(() -> matching.get().size() >= count);
		return matching.get();
	}

	private static LoginAct tryLogin(String user, String password) {
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		((EditText) login.findViewById(R.id.login_usr)).setText(user);
		((EditText) login.findViewById(R.id.login_pwd)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		return login;
	}

	@Test
	public void leaderboardShowsTheServersRankingOfTheScoreboard() throws Exception {
		// The first Windmill score, 70, is sent as a logged-in user. The login is then cleared
		// before the second score, 50, so the two scores come from two different ids.
		logInAs("bob");
		Leaderboard.submitScore("Windmill", "", 70, 0);
		received("put", "Windmill", 1);
		login().edit().clear().commit();
		Scoreboard.add("Windmill", "3 under", 50);
		// Waiting for the second put ensures the leaderboard page loads only after both scores
		// reach the server.
		received("put", "Windmill", 2);

		LeaderboardAct act = Robolectric.buildActivity(LeaderboardAct.class).setup().get();
		WebView web = (WebView) act.findViewById(R.id.show_leaderboard);
		// The page is loaded into the WebView asynchronously. The row for the logged-out player
		// shows 50, ranked 2 of 2 behind the 70.
		TestFiles.await(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Windmill"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data
				.contains("<td>Windmill</td><td>50</td><td>2 of 2</td>"));

		// The submit button opens LoginAct.
		act.findViewById(R.id.leaderboard_submit_button).performClick();
		assertEquals(LoginAct.class.getName(),
				shadowOf(act).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginChecksItsFieldsAndStoresTheServersAnswer() throws Exception {
		// An empty user name, and then an empty password, are each refused with their own toast,
		// and the screen stays open.
		LoginAct login = tryLogin("", "secret");
		assertEquals("Please enter a user name", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		tryLogin("alice", "");
		assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());

		login = tryLogin("alice", "secret");
		// With both fields filled the screen finishes at once, and the server's answer arrives
		// later as the ok toast.
		assertTrue(login.isFinishing());
		String ok = login.getString(R.string.login_status_ok);
		TestFiles.await(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(login().getBoolean(login.getString(R.string.aagh_login_set), false));
		// A successful login is followed by a capture message for that user. Only one login
		// message may reach the server, so the two refused attempts sent nothing.
		TestFiles.await(() -> server.messages().stream()
				.anyMatch(m -> m.get("action").equals("capture") && m.get("userid").equals("alice")));
		assertEquals(1, server.messages().stream().filter(m -> m.get("action").equals("login")).count());

		// A new LoginAct shows the stored user and the last status: green text for ok, red for not
		// ok.
		login = Robolectric.buildActivity(LoginAct.class).setup().get();
		assertEquals("alice", ((EditText) login.findViewById(R.id.login_usr)).getText().toString());
		TextView status = (TextView) login.findViewById(R.id.login_status);
		assertEquals(ok, status.getText().toString());
		assertEquals(Color.GREEN, status.getCurrentTextColor());

		String nok = login.getString(R.string.login_status_nok);
		tryLogin("alice", "wrong");
		TestFiles.await(() -> nok.equals(ShadowToast.getTextOfLatestToast()));
		// The default here is true, so the set flag must actually be stored as false after the
		// refused password.
		assertFalse(login().getBoolean(login.getString(R.string.aagh_login_set), true));
		status = (TextView) Robolectric.buildActivity(LoginAct.class).setup().get().findViewById(R.id.login_status);
		assertEquals(nok, status.getText().toString());
		assertEquals(Color.RED, status.getCurrentTextColor());
	}

	@Test
	public void scoresAreReportedUnderTheUserOrTheInstallation() throws Exception {
		// With no one logged in, both the played report and the put carry the Installation id, and
		// the score is sent as the string 12.
		Scoreboard.add("Loop", "par", 12);
		String uuid = Installation.id(TestFiles.context());
		assertEquals(uuid, received("played", "Loop", 1).get(0).get("userid"));
		Map<String, String> put = received("put", "Loop", 1).get(0);
		assertEquals(uuid, put.get("userid"));
		assertEquals("12", put.get("score"));

		// After logging in with a non-ASCII name, the played, put and start reports carry that
		// name exactly.
		logInAs("Jörg");
		Scoreboard.add("Loop", "birdie", 15);
		assertEquals("Jörg", received("played", "Loop", 2).get(1).get("userid"));
		put = received("put", "Loop", 2).get(1);
		assertEquals("Jörg", put.get("userid"));
		assertEquals("15", put.get("score"));
		Leaderboard.submitStart("KPutt", 0);
		assertEquals("Jörg", received("start", "KPutt", 1).get(0).get("userid"));
	}
}
