/*
 * Lets the user pick one terminal from a list fetched from the server and hands it back to the
 * caller as an activity result. onCreate reads the "operate" extra, wires the views and starts the
 * background load. trySubmitAlt fetches a comma-separated name string into terminals, and
 * showAltResult turns that list into radio buttons. Checking a button copies its label into
 * selectedTerminal. OK returns that label with result code 100 under the "terminal" extra, and
 * back returns 101.
 */
package com.cynora.beidouview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MonitorApi;
import com.cynora.beidouview.util.ParseUtils;

import java.util.List;

/**
 * 终端单选
 */
public class TerminalSelectorActivity extends TemplateActivity {
	private RadioGroup terminalGroup;
	private String selectedTerminal;
	private String operateType;
	
	private List<String> terminals = null;
	
	private void initViews() {
		terminalGroup = (RadioGroup) findViewById(R.id.terminal_selector_group);
		if (terminalGroup != null) {
			terminalGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Reads the label of the button whose id is now checked; those ids are the
					// ones assigned in showAltResult.
					RadioButton rb = (RadioButton) findViewById(group.getCheckedRadioButtonId());

					selectedTerminal = "" + rb.getText();
				}
			});
		}

		ImageButton backButton = (ImageButton) findViewById(R.id.terminal_selector_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back reports 101 with the incoming intent, so the caller receives no terminal.
				setResult(101, getIntent());
				finish();
			}
		});

		TextView okButton = (TextView) findViewById(R.id.terminal_selector_ok_button);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until a button is checked selectedTerminal stays null, so a toast is shown and
				// the screen stays open.
				if (selectedTerminal == null || selectedTerminal.length() == 0) {
					Toast.makeText(getApplicationContext(), R.string.message_invalid_data, Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.putExtra("terminal", selectedTerminal);

					setResult(100, intent);
					finish();
				}
			}
		});
	}

	private void startLoading() {
		new AltSubmitTask().execute();
	}

	@Override
	protected void showAltResult(Boolean result) {
		// If the fetch failed or found nothing, terminals is null or empty and no buttons are
		// added.
		if (terminals == null || terminals.size() == 0) {
			return;
		}
		
		for (int i = 0; i < terminals.size(); i++) {
			String terminal = terminals.get(i);
			RadioButton radioButton = new RadioButton(this);
			radioButton.setText(terminal);
			// Each id is 4000 plus the index, so three terminals get 4000, 4001 and 4002 and stay
			// distinct within the group.
			radioButton.setId(4000 + i);

			terminalGroup.addView(radioButton);
		}
	}

	@Override
	protected boolean trySubmitAlt() {
		try {
			// operateType is passed through to the terminal-name query, and the response is kept
			// in the inherited session field.
			this.session = MonitorApi.getTerminalNames(new HttpRequest(), operateType, "TerminalSelectorActivity");
			if (this.session == null || this.session.getResult() == null || !this.session.isSuccess()) {
				this.terminals = null;
				return false;
			}	
			
			String terminalString = (String) this.session.getResult();
			if (terminalString == null) {
				this.terminals = null;
				return true;
			} else {
				// The result is one comma-separated string, split here into the list that
				// showAltResult renders.
				this.terminals = ParseUtils.splitByComma(terminalString);
			}
			return true;
		} catch (Exception e) {
			// Any failure clears the list, so showAltResult adds nothing.
			this.terminals = null;
			return false;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminal_selector);

		this.operateType = getIntent().getStringExtra("operate");
		// Without an operate extra the layout is shown, but no listeners are set and nothing is
		// loaded.
		if (this.operateType == null || this.operateType.length() == 0) {
			return;
		}

		initViews();
		this.startLoading();
	}
}
