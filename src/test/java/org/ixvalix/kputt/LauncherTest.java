/*
 * Starts Launcher in three situations and checks where it sends the player. With no stored
 * acceptance it goes to Eula. When the game folder cannot be unpacked it shows an error dialog and
 * the problem text. Once the folder is unpacked it goes to KPutt. The a_, b_ and c_ prefixes with
 * the fixed name order make these run in sequence over shared static state and files.
 * awaitStartedActivity polls up to a limit and idles the main looper each round, so results from
 * the unpacking work get delivered.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start from the launcher. The methods share Launcher's static state, so they run in name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest {
	/**
	 * The tests delete this folder, block it with a plain file, or look for files unpacked into
	 * it.
	 */
	private static final File GAME_FOLDER = new File(AssetTools.GAME_FOLDER);

	/** Lets the install tasks finish and delivers their results, as the main thread would. */
	static Intent awaitStartedActivity(Launcher launcher, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		Intent started = null;
		// Returns null if nothing was started before the limit. The sleep before each idle gives
		// the unpacking work time to post its result.
		while (started == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(launcher).getNextStartedActivity();
		}
		return started;
	}

	@Test
	public void a_newUserIsSentToTheLicenceFirst() {
		// No acceptance is stored yet, so the first screen started is the licence.
		Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
		assertEquals(Eula.class.getName(),
				shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void b_unpackFailureShowsTheErrorAndTheProblemScreen() throws Exception {
		// A plain file where the folder should be makes unpacking fail. The finally block deletes
		// it so the next test can unpack.
		TestFiles.delete(GAME_FOLDER);
		assertTrue(GAME_FOLDER.createNewFile());
		try {
			TestFiles.acceptEula();
			Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
			// Nothing may start within eight seconds, because the failed unpack keeps the game
			// from starting.
			assertEquals(null, awaitStartedActivity(launcher, 8000));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("ERROR unpacking", shadowOf(dialog).getTitle().toString());
			assertTrue(shadowOf(dialog).getMessage().toString().contains("Invalid Unzip destination"));
			assertEquals(launcher.getString(R.string.oops), TestFiles.firstText(launcher).getText().toString());
		} finally {
			GAME_FOLDER.delete();
		}
	}

	@Test
	public void c_acceptedUserGetsTheGameUnpackedAndStarted() throws Exception {
		TestFiles.acceptEula();
		ActivityController<Launcher> controller = Robolectric.buildActivity(Launcher.class).setup();
		Intent started = awaitStartedActivity(controller.get(), 8000);
		assertEquals(KPutt.class.getName(), started.getComponent().getClassName());
		// data/version.txt existing shows the assets were unpacked into the folder.
		assertTrue(new File(GAME_FOLDER, "data/version.txt").isFile());

		// Back from the game to this Launcher does not start the game again.
		controller.pause().resume();
		// Half a second is enough here, because no start at all is expected.
		assertEquals(null, awaitStartedActivity(controller.get(), 500));
		// The app opened again later, in the same process, starts the game again.
		started = awaitStartedActivity(Robolectric.buildActivity(Launcher.class).setup().get(), 8000);
		assertEquals(KPutt.class.getName(), started.getComponent().getClassName());
	}
}
