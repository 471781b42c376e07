/*
 * A dialog preference that lets the user pick a whole number from 0 to 180 on a seek bar, with the
 * number shown in large text above the bar. onCreateDialogView builds the dialog's views in code
 * and reads the persisted string into mValue. The seek bar listener keeps mValue current while the
 * bar moves, and the value is written back only when the positive button is pressed. Values are
 * stored as 200 minus the shown number, and convertValue maps in both directions.
 */
package org.ixvalix.kputt;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class GammaSlider extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {
	/**
	 * XML namespace used by the constructor to read android:dialogMessage from the attributes.
	 */
	private static final String androidns = "http://schemas.android.com/apk/res/android";

	private SeekBar mSeekBar;
	private TextView mMessageText;
	private TextView mValueText;
	private Context mContext;
	/**
	 * Shown default 110, which is stored as 90 when nothing has been persisted yet.
	 */
	private int mDefault = 110;
	private int mMax = 180;

	private String mDialogMessage;

	private int mValue = 0;

	public GammaSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		mDialogMessage = attrs.getAttributeValue(androidns, "dialogMessage");
	}

	/* Persisted values are stored inverted */
	private int convertValue(int value) {
		// Its own inverse: a shown 110 is stored as 90, and 200 - 90 gives 110 back.
		return 200 - value;
	}

	private int getValue() {
		int defaultValue = convertValue(mDefault);
		// The persisted value is a String; if it does not parse, the inverted default is kept, so
		// getValue returns 110.
		String value = getPersistedString(String.valueOf(defaultValue));

		try {
			defaultValue = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			/* Default set above */
		}

		return convertValue(defaultValue);
	}

	private void putValue(int gamma) {
		int inverted = convertValue(gamma);
		persistString(String.valueOf(inverted));
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		mSeekBar.setMax(mMax);
		// Applies the max and the current value again each time the dialog is bound.
		mSeekBar.setProgress(mValue);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			// Cancelling leaves the stored value unchanged, although mValue still holds the moved
			// position.
			putValue(mValue);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout.LayoutParams params;

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6, 6, 6, 6);

		mMessageText = new TextView(mContext);

		if (mDialogMessage != null) {
			mMessageText.setText(mDialogMessage);
		}

		layout.addView(mMessageText);

		mValueText = new TextView(mContext);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(32);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(mValueText, params);

		mSeekBar = new SeekBar(mContext);
		mSeekBar.setOnSeekBarChangeListener(this);

		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(mSeekBar, params);

		// setMax reports the progress to the listener, so the stored value is read after it.
		mSeekBar.setMax(mMax);
		mValue = getValue();
		mSeekBar.setProgress(mValue);

		return layout;
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		mValue = value;
		mValueText.setText(String.valueOf(value));
		// Every move is reported to any preference change listener, not only confirmed ones; the
		// boolean result is ignored.
		callChangeListener(value);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore) {
			mValue = getValue();
		} else {
			// Without restore, the given default is taken as the shown value and is not inverted.
			mValue = (Integer) defaultValue;
		}
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}
}
