/*
 * Runs a form for sending a text message to a terminal. The terminal id comes from the launching
 * intent's "terminal" extra or from a pick returned by TerminalSelectorActivity, and urgency comes
 * from a radio group. When send is clicked, SendButtonListener trims and checks both fields,
 * writes them into the terminal and message fields, and starts a SubmitTask. trySubmit calls
 * MessageApi.sendMessage, keeps the reply in the inherited session field, and reports whether any
 * result came back. showResult takes that flag and turns the numeric result code into a toast. On
 * code 0 it finishes with result code 100 and the sent text.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MessageApi;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.util.ParseUtils;

import java.util.List;

public class MessageSendActivity extends TemplateActivity {
    /**
     * Set by the radio-group listener. It stays false when the layout has no message_type group.
     */
    private boolean urgent = false;
    /**
     * First filled from the intent extra, which may be null. It is overwritten with the trimmed
     * input text each time send is clicked.
     */
    private String terminal;
    /**
     * Trimmed text captured at send time. It is read by trySubmit and returned in the result
     * intent on success.
     */
    private String message;
    private EditText terminalInput;
    /**
     * Request code used to start the terminal selector. onActivityResult does not compare it.
     */
    private int terminalRequestCode = 108;

    /**
     * A message text that is empty or contains a banned character is not accepted.
     */
    private boolean isValidText(String messageText) {
        // Starts false, so null, empty or whitespace-only text is rejected. Each allowed character
        // sets the flag to true, and the first banned one sets it to false and stops the loop.
        // Example: for "ab" with 'b' banned, the flag is true after 'a' and false at 'b'.
        boolean validText = false;
        if ((messageText != null) && (messageText.trim().length() != 0) ) {
            String textNow = messageText.trim();
            MapResources mapResources = new MapResources();
            // Characters are checked by their int code against the list. A new MapResources is
            // built on every call.
            List<Integer> bannedCodes= mapResources.getBannedCodes();
            for (char c : textNow.toCharArray()) {
                if ( bannedCodes.contains((int) c) ) {// a banned character makes the message invalid
                    validText = false;
                    break;
                } else {
                    validText = true;
                }
            }
        }
        return validText;
    }
    private void setupViews() {
        LinearLayout updateLayout = (LinearLayout) findViewById(R.id.send_message_layout);
        // Touching the form background goes to HideKeyboardTouchListener.
        updateLayout.setOnTouchListener(new HideKeyboardTouchListener());

        // terminal id
        terminalInput = (EditText) findViewById(R.id.message_terminal_input);
        if (terminal != null) {
            terminalInput.setText(terminal);
        }
        TextView buttonTerminalId = (TextView) findViewById(R.id.message_terminal_button);
        buttonTerminalId.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The selector's answer comes back through onActivityResult, which reads its
                // "terminal" extra.
                intent.putExtra("operate", "communicate");
                intent.setClass(MessageSendActivity.this, TerminalSelectorActivity.class);
                startActivityForResult(intent, terminalRequestCode);
            }
        });

        // message type
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.message_type);
        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    RadioButton radioButton = (RadioButton) findViewById(checkedId);
                    // Concatenating with "" turns the button's CharSequence label into a String
                    // for the equals test.
                    String radioText = "" + radioButton.getText();

                    // Urgency is decided by comparing the checked button's label with the urgent
                    // string resource. Changing either one changes which choice counts as urgent.
                    urgent = getString(R.string.urgent).equals(radioText);
                }
            });
        } else {
            urgent = false;
        }

        //go back
        ImageButton imageButton = (ImageButton) findViewById(R.id.send_message_back_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back returns result code 101 with the launching intent. Only a successful
                // send returns 100.
                setResult(101, getIntent());
                finish();
            }
        });
        // submit
        TextView submit = (TextView) findViewById(R.id.send_message_ok_button);
        // Add listener to button
        submit.setOnClickListener(new SendButtonListener());
    }

    @Override
    protected void showResult(Boolean result) {
        Context context = getApplicationContext();
        // false means trySubmit threw or got a null result.
        if (!result) {
            // failed in sending the message
            Toast toast = Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG);
            toast.show();
        } else {
            // request succeeded, check the returned code
            int resultInt = ParseUtils.parseInt(session.getResult().toString());
            switch (resultInt) {
                case -5: {
                    // Invalid message
                    Toast toast = Toast.makeText(context, R.string.message_invalid, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
                case -4: {
                    // Sender ID null
                    Toast toast = Toast.makeText(context, R.string.sender_null, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
                case -3: {
                    // Receiver ID null
                    Toast toast = Toast.makeText(context, R.string.receiver_null, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
                case -2: {
                    // Message content null
                    Toast toast = Toast.makeText(context, R.string.message_null, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
                case -1: {
                    // comm-port not ready
                    Toast toast = Toast.makeText(context, R.string.port_not_ready, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
                case 0: {
                    // send success
                    Intent data = new Intent();
                    data.putExtra("message", message);
                    setResult(100, data);
                    finish();
                    Toast toast = Toast.makeText(context, R.string.message_sent_ok, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
                default: {
                    Toast toast = Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                }
            }
        }
    }

    @Override
    protected boolean trySubmit() {
        try {
            // Stores the reply in the inherited session field that showResult reads. The last
            // argument is the literal "MessageSendActivity".
            session = MessageApi.sendMessage(new HttpRequest(), terminal, urgent, message, "MessageSendActivity");
            // Any non-null result counts as a completed request, even an error code. Exceptions
            // are swallowed and give false.
            if (session.getResult() != null) {
                return true;
            }
        } catch(Exception e) {
        }
        return false;
    }

    /**
     * get selected terminal ID
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only result code 100 with a non-null "terminal" extra is used. It only fills the input,
        // and the terminal field takes the text when send is clicked.
        if (resultCode == 100 && data != null
                && data.getStringExtra("terminal") != null ) {
            terminalInput.setText(data.getStringExtra("terminal"));
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_send);
        Intent intent = getIntent();
        // May be null, in which case setupViews leaves the input empty.
        terminal = intent.getStringExtra("terminal");

        setupViews();
    }

    /**
     * SendButtonListener: validate the message and send it
     */
    class SendButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //validate the receiver address

            View focusView = null;
            // Both fields are checked before returning, so both errors can show at once. When both
            // fail, focus goes to the message input, because it is checked last.
            boolean cancel = false;

            //clear the previous error of the receiver address
            terminalInput.setError(null);

            // Trimmed input replaces the terminal value from the intent, so the field always
            // matches what is sent.
            terminal = terminalInput.getText().toString().trim();
            if (terminal.length() == 0) {
                terminalInput.setError(getString(R.string.message_invalid_data));//not null
                focusView = terminalInput;
                cancel = true;
            }

            //validate the message
            EditText messageInput = (EditText) findViewById(R.id.message_input);

            messageInput.setError(null);

            // The message is trimmed here and again in isValidText. Only whitespace at the ends is
            // removed.
            message = messageInput.getText().toString().trim();
            if (!isValidText(message)) {
                messageInput.setError(getString(R.string.message_invalid_data));//not null
                focusView = messageInput;
                cancel = true;
            }

            // focusView is always non-null here, because every branch that sets cancel also sets
            // focusView.
            if (cancel) {
                // There was an error; don't send and focus the
                // form field with an error.
                focusView.requestFocus();
                return;
            }

            //send it
            new SubmitTask().execute();



        }

    }

}
