/*
 * Shows the licence screen with accept and reject buttons. Accepting stores a true flag in shared
 * preferences, which Launcher and KPutt read before going on, and then opens the Launcher. Either
 * button closes this screen.
 */
package org.ixvalix.kputt;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class Eula extends Activity implements View.OnClickListener {
	private void setEulaAccepted() {
		SharedPreferences prefs = getSharedPreferences(
				getResources().getString(R.string.eula_prefs), 0);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(
				getResources().getString(R.string.eula_prefs_eula_accepted),
				true);

		// commit writes synchronously, so the flag is saved before the Launcher started next reads
		// it.
		editor.commit();
	}

	private void showLauncher() {
		Intent mainIntent = new Intent(this, Launcher.class);
		startActivity(mainIntent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.accept_eula:
			setEulaAccepted();
			showLauncher();
			break;

		case R.id.reject_eula:
			break;

		default:
			break;
		}

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula);

		View acceptButton = findViewById(R.id.accept_eula);
		acceptButton.setOnClickListener(this);

		View rejectButton = findViewById(R.id.reject_eula);
		rejectButton.setOnClickListener(this);
	}
}
