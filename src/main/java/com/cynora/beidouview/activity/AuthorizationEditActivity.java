/*
 * Form for creating or editing an authorization granted to another user: user name, operation,
 * terminal, validity flag, and start and end date-times. Initial values come from intent extras,
 * and when no user extra is present the form treats the entry as new and fills in defaults. The
 * terminal can be set only through TerminalSelectorActivity, and the operation radio group writes
 * the chosen button's text into operate. Saving validates every field and then starts SubmitTask;
 * trySubmit sends the save request, and showResult finishes with code 100 on success, both
 * overriding TemplateActivity methods.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.RequestBuilder;
import com.cynora.beidouview.util.DateUtils;

import java.util.Date;

public class AuthorizationEditActivity extends TemplateActivity {
    private String userName;
    private String operate;
    private String terminal;
    private String validStart;
    private String validEnd;
    private boolean valid;

    private EditText userInput;
    private RadioGroup operateSelector;
    private EditText terminalInput;
    private CheckBox validCheckBox;
    private EditText validStartInput;
    private EditText validEndInput;
    private TextView selectButton;

    /**
     * false is the default that onCreate passes to getBooleanExtra when no isValid extra exists.
     */
    public AuthorizationEditActivity() {
        valid = false;
    }

    private void initViews() {
        ((LinearLayout) findViewById(R.id.auth_edit_layout)).setOnTouchListener(new HideKeyboardTouchListener());
        userInput = (EditText) findViewById(R.id.auth_edit_user_input);
        // A user extra means an existing grant is being edited, so the name is shown but locked.
        if (userName != null) {
            userInput.setText(userName);
            userInput.setEnabled(false);
        }
        selectButton = (TextView) findViewById(R.id.auth_edit_select_button);
        terminalInput = (EditText) findViewById(R.id.auth_edit_terminal_input);
        if (terminal != null) {
            terminalInput.setText(terminal);
            // When editing, the selector is hidden so the terminal cannot be changed.
            selectButton.setVisibility(View.INVISIBLE);
        }
        // Typing is always disabled, so a new terminal can come only from the selector result in
        // onActivityResult.
        terminalInput.setEnabled(false);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Asks the selector for terminals under the manage operation, using request code
                // 703.
                intent.putExtra("operate", "manage");
                intent.setClass(AuthorizationEditActivity.this, TerminalSelectorActivity.class);
                startActivityForResult(intent, 703);
            }
        });
        validCheckBox = (CheckBox) findViewById(R.id.auth_edit_valid_check);
        validCheckBox.setChecked(valid);
        validStartInput = (EditText) findViewById(R.id.auth_edit_start_input);
        if (validStart != null) {
            validStartInput.setText(validStart);
        }
        validEndInput = (EditText) findViewById(R.id.auth_edit_end_input);
        if (validEnd != null) {
            validEndInput.setText(validEnd);
        }
        operateSelector = (RadioGroup) findViewById(R.id.auth_edit_operate_selector);
        if (operateSelector != null) {
            // The listener is attached before the preset button is checked below, so setChecked
            // fires it and reassigns operate to that button's text.
            operateSelector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    operate = "" + ((RadioButton) findViewById(checkedId)).getText();
                }

            });
        } else {
            // Without the radio group no operation can be chosen, and the save check then rejects
            // the form.
            operate = null;
        }
        if (operate != null) {
            // Matches the incoming operate string against six localized labels to pick a button;
            // an unmatched string stays in operate but leaves every button unchecked.
            if (getString(R.string.monitor).equals(operate)) {
                ((RadioButton) findViewById(R.id.auth_edit_operate_1)).setChecked(true);
            } else if (getString(R.string.monitor_fence).equals(operate)) {
                ((RadioButton) findViewById(R.id.auth_edit_operate_2)).setChecked(true);
            } else if (getString(R.string.monitor_communication).equals(operate)) {
                ((RadioButton) findViewById(R.id.auth_edit_operate_3)).setChecked(true);
            } else if (getString(R.string.monitor_communication_fence).equals(operate)) {
                ((RadioButton) findViewById(R.id.auth_edit_operate_4)).setChecked(true);
            } else if (getString(R.string.manage).equals(operate)) {
                ((RadioButton) findViewById(R.id.auth_edit_operate_5)).setChecked(true);
            } else if (getString(R.string.communication).equals(operate)) {
                ((RadioButton) findViewById(R.id.auth_edit_operate_6)).setChecked(true);
            }
        }

        ((ImageButton) findViewById(R.id.auth_edit_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(101, getIntent());
                finish();
            }
        });
        ((TextView) findViewById(R.id.auth_edit_save_button)).setOnClickListener(new SaveClickListener());
    }

    @Override
    protected void showResult(Boolean success) {
        Context context = getApplicationContext();
        if (success) {
            setResult(100, new Intent());
            finish();
            // The toast uses the application context, so it still shows after finish.
            Toast.makeText(context, R.string.message_success, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean trySubmit() {
        try {
            Log.d("validStart:", validStart);
            // Both dates are parsed again from the strings SaveClickListener checked; a null or
            // non-Boolean result, or any exception, counts as failure.
            session = RequestBuilder.buildSaveAuthRequest(new HttpRequest(), userName, operate, terminal, valid, DateUtils.parseDateTime(validStart), DateUtils.parseDateTime(validEnd), "AuthorizationEditActivity");
            Boolean success = (Boolean) session.getResult();
            return success != null && success;
        } catch (Exception e) {
            // treated as failure
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a 100 result that carries a terminal extra updates the field, so a cancelled
        // selection keeps the previous terminal.
        if (resultCode == 100) {
            if (data != null && data.getStringExtra("terminal") != null) {
                terminal = data.getStringExtra("terminal");
                terminalInput.setText(terminal);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_edit);
        Intent intent = getIntent();
        userName = intent.getStringExtra("user");
        operate = intent.getStringExtra("operate");
        terminal = intent.getStringExtra("terminal");
        validStart = intent.getStringExtra("validStart");
        validEnd = intent.getStringExtra("validEnd");
        valid = intent.getBooleanExtra("isValid", valid);
        // A missing user extra marks a new grant, which starts valid, begins now and ends at a
        // fixed far-future time.
        if (userName == null) {
            valid = true;
            validStart = DateUtils.formatDateTime(new Date());
            validEnd = "2080-06-12 23:59:59";
        }
        initViews();
    }

    /**
     * Checks each field in order, clearing earlier errors first, and every failure marks its
     * field, so focusView ends on the last invalid one. For example, an empty name plus an
     * unreadable end date leaves focus on the end-date field.
     */
    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            View focusView = null;
            boolean cancel = false;
            // Check for a valid user name.
            userInput.setError(null);
            userName = userInput.getText().toString().trim();
            if (userName.length() == 0) {
                userInput.setError(getString(R.string.message_invalid_data));
                focusView = userInput;
                cancel = true;
            }
            // The operation has no text field on which to show an error, so a toast reports it
            // instead.
            if (operate == null) {
                focusView = operateSelector;
                Toast.makeText(getApplicationContext(), R.string.message_invalid_data, Toast.LENGTH_SHORT).show();
                cancel = true;
            }
            terminalInput.setError(null);
            terminal = terminalInput.getText().toString().trim();
            if (terminal.length() == 0) {
                terminalInput.setError(getString(R.string.message_invalid_data));
                focusView = terminalInput;
                cancel = true;
            }
            validStartInput.setError(null);
            validStart = validStartInput.getText().toString().trim();
            // A non-empty value still fails if DateUtils.parseDateTime cannot read it.
            if (validStart.length() == 0 || DateUtils.parseDateTime(validStart) == null) {
                validStartInput.setError(getString(R.string.message_invalid_data));
                focusView = validStartInput;
                cancel = true;
            }
            validEndInput.setError(null);
            validEnd = validEndInput.getText().toString().trim();
            if (validEnd.length() == 0 || DateUtils.parseDateTime(validEnd) == null) {
                validEndInput.setError(getString(R.string.message_invalid_data));
                focusView = validEndInput;
                cancel = true;
            }
            if (cancel) {
                // There was an error; don't submit and focus the last
                // form field with an error.
                focusView.requestFocus();
            } else {
                // The checkbox is read only after every check passes, just before the submission
                // task starts.
                valid = validCheckBox.isChecked();
                new SubmitTask().execute();
            }
        }
    }
}
