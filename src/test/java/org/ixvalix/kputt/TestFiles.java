package org.ixvalix.kputt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: files, stored acceptance, what a screen shows. */
final class TestFiles {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void acceptEula() {
		Context context = context();
		context.getSharedPreferences(context.getString(R.string.eula_prefs), 0).edit()
				.putBoolean(context.getString(R.string.eula_prefs_eula_accepted), true).commit();
	}

	/** Runs the main looper, as the app's main thread would, until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** The first TextView of the screen's content. */
	static TextView firstText(Activity activity) {
		return find(activity, TextView.class);
	}

	/** The first view of a kind in the screen's content. */
	static <T extends View> T find(Activity activity, Class<T> kind) {
		return find(activity.findViewById(android.R.id.content), kind);
	}

	static <T extends View> T find(View view, Class<T> kind) {
		if (kind.isInstance(view)) {
			return kind.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), kind);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
