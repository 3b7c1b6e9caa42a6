/*
 * Edits the track query conditions: the maximum number of track points, a time filter ("NoLimit",
 * "Last" N minutes, or "After" a date-time) and, outside local mode, the chosen terminals.
 * initViews fills the form from the static Settings values. The time-type radio group keeps
 * timeType in step with which of the two detail rows is visible. ConditionsSaveListener validates
 * the inputs, writes every value back into Settings and persists it through AppAttributeTable,
 * then finishes with result 100. Terminal choice is handed to TerminalActivity; when it returns
 * 100 the shown names are refreshed, and settingsChanged makes the back button report 100 instead
 * of 101.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.ParseUtils;

public class TrackSettingActivity extends TemplateActivity {
	private RadioGroup timeTypeGroup;
	private TextView terminalsInput;
	private TextView maxInput;
	private TextView minutesInput;
	private TextView afterInput;
	private LinearLayout lastLayout;
	private LinearLayout afterLayout;

	/**
	 * Holds the type chosen in the radio group, which decides which inputs are validated on save.
	 */
	private String timeType;
	private String afterValue;
	private int minutes;
	private int maxValue;
	/**
	 * Set only when the terminal picker returns 100, so that back still reports a change after a
	 * new selection.
	 */
	private boolean settingsChanged = false;

	private void initViews() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.track_conditions_layout);
		layout.setOnTouchListener(new TemplateActivity.HideKeyboardTouchListener());

		LinearLayout terminalsLayout = (LinearLayout) findViewById(R.id.track_settings_layout1);
		if (Settings.localMode) {
			terminalsLayout.setVisibility(View.GONE);
		}

		TextView maxLabel = (TextView) findViewById(R.id.track_max_comments);
		// The label shows the same 100000 ceiling that ConditionsSaveListener enforces.
		String labelString = String.format(getString(R.string.max_tracks), 100000);
		maxLabel.setText(labelString);

		lastLayout = (LinearLayout) findViewById(R.id.track_layout_last);
		afterLayout = (LinearLayout) findViewById(R.id.track_layout_after);

		terminalsInput = (TextView) findViewById(R.id.track_terminals_input);
		maxInput = (TextView) findViewById(R.id.track_max_input);
		minutesInput = (TextView) findViewById(R.id.track_minutes_input);
		afterInput = (TextView) findViewById(R.id.track_after_input);

		lastLayout.setVisibility(View.INVISIBLE);
		afterLayout.setVisibility(View.INVISIBLE);

		timeTypeGroup = (RadioGroup) findViewById(R.id.track_time_type);
		timeTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Shows only the row the chosen type needs; an unknown id leaves timeType as it
				// was.
				switch (timeTypeGroup.getCheckedRadioButtonId()) {
					case R.id.track_time_type_nolimit:
						timeType = "NoLimit";
						lastLayout.setVisibility(View.INVISIBLE);
						afterLayout.setVisibility(View.INVISIBLE);
						break;

					case R.id.track_time_type_last:
						timeType = "Last";
						lastLayout.setVisibility(View.VISIBLE);
						afterLayout.setVisibility(View.INVISIBLE);
						break;

					case R.id.track_time_type_after:
						timeType = "After";
						lastLayout.setVisibility(View.INVISIBLE);
						afterLayout.setVisibility(View.VISIBLE);
						break;

					default:
						break;
				}
				Log.d("changed", timeType);
			}		
		});

		// Restores the saved type. setChecked also fires the listener above, and the explicit
		// assignments set the same state. Any unrecognised value falls back to Last.
		switch (Settings.trackTimeType) {
			case "NoLimit":
				RadioButton nolimitButton = (RadioButton) findViewById(R.id.track_time_type_nolimit);
				nolimitButton.setChecked(true);

				timeType = "NoLimit";
				lastLayout.setVisibility(View.INVISIBLE);
				afterLayout.setVisibility(View.INVISIBLE);
				break;

			case "Last":
				RadioButton lastButton = (RadioButton) findViewById(R.id.track_time_type_last);
				lastButton.setChecked(true);

				timeType = "Last";
				lastLayout.setVisibility(View.VISIBLE);
				afterLayout.setVisibility(View.INVISIBLE);
				break;

			case "After":
				RadioButton afterButton = (RadioButton) findViewById(R.id.track_time_type_after);
				afterButton.setChecked(true);

				timeType = "After";
				lastLayout.setVisibility(View.INVISIBLE);
				afterLayout.setVisibility(View.VISIBLE);
				break;

			default:
				RadioButton defaultButton = (RadioButton) findViewById(R.id.track_time_type_last);
				defaultButton.setChecked(true);

				timeType = "Last";
				lastLayout.setVisibility(View.VISIBLE);
				afterLayout.setVisibility(View.INVISIBLE);
				break;
		}

		TextView selectTerminals = (TextView) findViewById(R.id.track_select_terminals);
		selectTerminals.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(TrackSettingActivity.this, TerminalActivity.class);
				// Uses request code 301, but onActivityResult ignores it and checks only the
				// result code.
				startActivityForResult(intent, 301);
			}
		});

		String terminalNames = ParseUtils.joinStrings(Settings.selectedTerminalNames);
		terminalsInput.setText(terminalNames);
		// The terminal list is display-only and changes only through the picker.
		terminalsInput.setEnabled(false);

		// Non-positive stored values are shown as defaults: 50 for the maximum and 30 minutes for
		// Last.
		if (Settings.trackMax > 0) {
			maxInput.setText("" + Settings.trackMax);
		} else {
			maxInput.setText("50");
		}

		if (Settings.trackLast > 0) {
			minutesInput.setText("" + Settings.trackLast);
		} else {
			minutesInput.setText("30");
		}
		afterInput.setText(Settings.trackAfter);

		ImageButton backButton = (ImageButton) findViewById(R.id.track_conditions_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Save already finishes with 100, so this path reports a change only when one was
				// made through the terminal picker.
				if (settingsChanged) {
					setResult(100, getIntent());
				} else {
					setResult(101, getIntent());
				}
				finish();
			}
		});

		TextView okButton = (TextView) findViewById(R.id.track_conditions_ok_button);
		okButton.setOnClickListener(new ConditionsSaveListener());
	}

	
	/**
	 * Validates the form and then saves; on an error it marks the fields and stays on the screen.
	 */
	class ConditionsSaveListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Clears errors from an earlier attempt so that only current problems are marked.
			afterInput.setError(null);					
			minutesInput.setError(null);
			maxInput.setError(null);

			boolean cancel = false;
			View focusView = null;

			afterValue = afterInput.getText().toString().trim();
			minutes = ParseUtils.parseInt(minutesInput.getText().toString().trim());
			maxValue = ParseUtils.parseInt(maxInput.getText().toString().trim());

			String maxString = maxInput.getText().toString().trim();
			// A blank maximum is allowed; otherwise it must be 1 to 100000, so "0" or "100001" is
			// rejected.
			if (!TextUtils.isEmpty(maxString)) {
				if (maxValue <= 0 || maxValue > 100000) {
					maxInput.setError(getString(R.string.message_invalid_data));
					focusView = maxInput;
					cancel = true;
				}
			}

			// The date-time is checked only for After; for the other types the text is saved
			// unchecked.
			if ("After".equals(timeType)) {
				if (DateUtils.parseDateTime(afterValue) == null) {
					afterInput.setError(getString(R.string.message_invalid_data));
					focusView = afterInput;
					cancel = true;
				}
			}

			// Last needs a minute count that is non-empty and positive.
			if ("Last".equals(timeType)) {
				if (TextUtils.isEmpty(minutesInput.getText().toString().trim())) {
					minutesInput.setError(getString(R.string.message_invalid_data));
					focusView = minutesInput;
					cancel = true;
				} else if (minutes <= 0) {
					minutesInput.setError(getString(R.string.message_invalid_data));
					focusView = minutesInput;
					cancel = true;
				}
			}

			if (cancel) {
				// Each failing check overwrites focusView, so focus goes to the last failure in
				// the order max, after, minutes; for example, a bad maximum with blank minutes
				// under Last focuses the minutes field.
				focusView.requestFocus();
			} else {
				Context context = getApplicationContext();
				// A blank maximum is stored as 100, not the 50 shown on screen as the default.
				if (TextUtils.isEmpty(maxString)) {
					Settings.trackMax = 100;
				} else {
					Settings.trackMax = maxValue;
				}
				AppAttributeTable.saveInt(context, "TrackMax", Settings.trackMax);

				// All four values are saved whatever the type, so the unused after text and
				// minutes are kept for the next visit.
				Settings.trackTimeType = timeType;
				AppAttributeTable.saveString(context, "TrackTimeType", Settings.trackTimeType);

				Settings.trackAfter = afterValue;
				AppAttributeTable.saveString(context, "TrackAfter", Settings.trackAfter);

				Settings.trackLast = minutes;
				AppAttributeTable.saveInt(context, "TrackLast", Settings.trackLast);

				setResult(100, getIntent());
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 100) {
			// Re-reads Settings.selectedTerminalNames rather than reading the returned intent.
			String terminalNames = ParseUtils.joinStrings(Settings.selectedTerminalNames);
			terminalsInput.setText(terminalNames);
			settingsChanged = true;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_track_setting);

		initViews();
	}
}
