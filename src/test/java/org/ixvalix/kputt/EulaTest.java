/*
 * Builds the licence screen and presses each of its two buttons. Reject must finish without
 * starting anything and without storing acceptance. Accept must store the flag in the Eula
 * preferences, finish, and start Launcher again. accepted reads that flag with false as its
 * default, so an absent key counts as not accepted.
 */
package org.ixvalix.kputt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The licence screen. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {
	private static boolean accepted(Eula eula) {
		SharedPreferences prefs = eula.getSharedPreferences(eula.getString(R.string.eula_prefs), 0);
		return prefs.getBoolean(eula.getString(R.string.eula_prefs_eula_accepted), false);
	}

	@Test
	public void rejectLeavesWithoutStartingTheGame() {
		Eula eula = Robolectric.buildActivity(Eula.class).setup().get();
		// The licence text is the first TextView on the screen.
		assertEquals(eula.getString(R.string.eula), TestFiles.firstText(eula).getText().toString());
		eula.findViewById(R.id.reject_eula).performClick();
		assertTrue(eula.isFinishing());
		// Null means reject started no other screen.
		assertNull(shadowOf(eula).getNextStartedActivity());
		assertFalse(accepted(eula));
	}

	@Test
	public void acceptStoresAcceptanceAndReopensTheLauncher() {
		Eula eula = Robolectric.buildActivity(Eula.class).setup().get();
		eula.findViewById(R.id.accept_eula).performClick();
		assertTrue(accepted(eula));
		assertTrue(eula.isFinishing());
		assertEquals(Launcher.class.getName(),
				shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
	}
}
