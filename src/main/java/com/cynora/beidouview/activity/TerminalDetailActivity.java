/*
 * Shows a terminal's details and, when the server allows management, lets the user edit its
 * contact phones and emails. onCreate reads the terminal id from the "terminal" extra, and
 * showTitle starts the inherited AltSubmitTask. trySubmitAlt first asks MonitorApi for the
 * "manage" view, then falls back to the "monitor" view, and reads the local TerminalTable when the
 * requests fail. showAltResult then fills the views and shows the edit area only for manageable
 * data. The Ok button starts SubmitTask: trySubmit sends the edited contacts, and showResult
 * reports the outcome in a toast.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MonitorApi;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.TerminalTable;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.TextFormatter;

import org.json.JSONObject;

/**
 * Activity for showing information of a terminal
 *
 * shows the monitored information of the terminal, and lets users
 * modify its contact phones or emails when the terminal can be managed
 *
 */
public class TerminalDetailActivity extends TemplateActivity {
    private TextView infoView;
    private ScrollView infoScroll;
    private LinearLayout editLayout;
    private TextView phonesView;
    private TextView emailsView;
    private TextView okButton;

    /**
     * Register number from the launching intent, used as the title, in requests and as the cache
     * lookup key.
     */
    private String terminalId;
    /**
     * When loaded from the server, it also gains the keys "info" and "terminal_status".
     */
    private JSONObject terminalInfo;
    /**
     * True only when the "manage" request returned data; it decides whether the contact fields and
     * Ok button are shown.
     */
    private boolean hasInfo = false;
    /**
     * True when the data came from the "monitor" request.
     */
    private boolean monitorMode = false;

    private TerminalTable terminalDao = new TerminalTable();

    /**
     * Initializes views and buttons
     */
    private void initViews() {
        phonesView = (TextView) findViewById(R.id.input_terminal_phones);
        emailsView = (TextView) findViewById(R.id.input_terminal_emails);
        editLayout = (LinearLayout) findViewById(R.id.terminal_detail_edit_layout);
        infoScroll = (ScrollView) findViewById(R.id.terminal_detail_info_view);
        okButton = (TextView) findViewById(R.id.terminal_detail_ok_button);
        infoView = (TextView) findViewById(R.id.label_terminal_information);

        infoScroll.setOnTouchListener(new HideKeyboardTouchListener());

        ImageButton toHome = (ImageButton) findViewById(R.id.terminal_detail_back_button);
        toHome.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Result 101 is the same code TerminalActivity uses for its own back button.
                setResult(101, getIntent());
                finish();
            }
        });

        TextView submit = (TextView) findViewById(R.id.terminal_detail_ok_button);
        submit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                new SubmitTask().execute();
            }
        });
    }

    /**
     * Sets the title to show the terminal id and starts loading its information
     */
    private void showTitle() {
        TextView titleView = (TextView) findViewById(R.id.terminal_detail_title);
        titleView.setText(terminalId);

        new AltSubmitTask().execute();
    }

    @Override
    protected void showResult(Boolean result) {
        Context context = getApplicationContext();

        if(result) {
            Toast.makeText(context, R.string.message_success, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean trySubmit() {
        boolean result = false;

        try {
            String phones = phonesView.getText().toString();
            String emails = emailsView.getText().toString();

            // saves change of monitor settings
            session = MonitorApi.saveTerminalContacts(new HttpRequest(), terminalId,
                phones, emails, "TerminalDetailActivity");

            // Success requires the result to be a Boolean true. A null session or a non-Boolean
            // result throws, and the exception is swallowed, so the method returns false.
            Object success = session.getResult();

            if(success != null && (Boolean) success) {
                result = true;
            }
        }
        catch(Exception e) {

        }

        return result;
    }

    @Override
    protected void showAltResult(Boolean result) {
        try {
            // Data from the cache or from the "monitor" request leaves hasInfo false, so it is
            // shown read-only.
            if(hasInfo) {
                // displays the contacts
                if(terminalInfo.has("contact_phones")) {
                    phonesView.setText(terminalInfo.get("contact_phones").toString());
                }
                if(terminalInfo.has("contact_mails")) {
                    emailsView.setText(terminalInfo.get("contact_mails").toString());
                }

                editLayout.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.VISIBLE);
            }
            else {
                editLayout.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
            }

            // displays the information
            infoView.setText(terminalInfo.getString("info"));
        }
        catch(Exception e) {
            Log.d("requestDataResult", e.toString());
        }
    }

    /**
     * Sends request and resolves the result
     *
     * @return is request success or not
     */
    @Override
    protected boolean trySubmitAlt() {
        boolean result = false;

        try {
            // Reset so that a thrown exception or a failed request cannot leave data from an
            // earlier load.
            session = null;
            requestSucceeded = false;
            terminalInfo = null;
            hasInfo = false;
            monitorMode = false;

            if(DeviceUtils.isNetworkAvailable(getApplicationContext())) {
                session = MonitorApi.getTerminalInfo(new HttpRequest(), terminalId, "manage",
                    "TerminalDetailActivity");
            }

            requestSucceeded = session != null && session.isSuccess();

            if(requestSucceeded) {
                // A successful "manage" reply with no result falls through to a read-only
                // "monitor" request.
                if(session.getResult() != null) {
                    // terminal information that can be edited
                    terminalInfo = (JSONObject)session.getResult();
                    hasInfo = true;
                }
                else {
                    // shows only the terminal information
                    session = MonitorApi.getTerminalInfo(new HttpRequest(), terminalId, "monitor",
                        "TerminalDetailActivity");
                    // If this second request fails, requestSucceeded turns false and the cached
                    // copy is read below.
                    requestSucceeded = (session == null || !session.isSuccess())? false : true;
                    if(requestSucceeded && session.getResult() != null) {
                        terminalInfo = (JSONObject)session.getResult();
                        monitorMode = true;
                    }
                }

                if(terminalInfo != null) {
                    // handles the info first if exists
                    String info = TextFormatter.getTerminalInformation(getApplicationContext(), terminalInfo);
                    // showAltResult reads the formatted text from this key rather than formatting
                    // it itself.
                    terminalInfo.put("info", info);

                    // maps the status key
                    if(terminalInfo.has("last_status")) {
                        // For example, {"last_status": {"status_type": "X"}} gains
                        // "terminal_status": "X" before being cached.
                        String finalStatus = terminalInfo.getJSONObject("last_status").getString("status_type");
                        terminalInfo.put("terminal_status", finalStatus);
                    }

                    // inserts to local database
                    BaseTable.insert(getApplicationContext(), terminalDao, terminalInfo);
                }
            }
            // Also reached when the "manage" request succeeded but the "monitor" fallback failed.
            if(!requestSucceeded) {
                // reads from local database if a request is unsuccessful
                terminalInfo = BaseTable.queryOne(getApplicationContext(),
                    terminalDao, "register_number = '" + String.valueOf(terminalId).replace("'", "''") + "' ");
            }

            // Cached data still returns false.
            result = requestSucceeded;
        }
        catch(Exception e) {
            Log.d("requestData", e.toString());
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_detail);

        Intent intent = getIntent();
        // Must be set before showTitle, which both displays the id and starts the request that
        // uses it.
        terminalId = intent.getStringExtra("terminal");

        initViews();
        showTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
