package org.ixvalix.kputt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tells the player that the game crashed, out of memory or otherwise; OK closes it.
 */
public class AppCrashed extends Activity implements View.OnClickListener {
	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.appcrashed_title);
		setContentView(R.layout.appcrashed);

		TextView text = (TextView) findViewById(R.id.appcrashed);
		if (getIntent().getBooleanExtra("outOfMemory", false)) {
			text.setText(R.string.appcrashed_nomem);
		} else {
			text.setText(R.string.appcrashed);
		}

		findViewById(R.id.appcrashed_ok).setOnClickListener(this);
	}
}
