/*
 * Lets the user choose which monitored terminals are selected, and persists that choice. onCreate
 * builds the views. loadSelectedNames then copies the stored selection into a working list and
 * starts the inherited AltSubmitTask. The overridden trySubmitAlt fetches monitored names from
 * MonitorApi or falls back to the copy cached in AppAttributeTable, and showAltResult draws one
 * checkbox row per name. Row checkboxes and the select-all box edit only the working list, which
 * reaches Settings and storage when Ok is pressed, so Back discards changes; each row also opens
 * TerminalDetailActivity for its terminal.
 */
package com.cynora.beidouview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MonitorApi;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for managing monitored terminals
 *
 * Ok button ends this Activity and saves changes of selected Terminals
 *
 */
public class TerminalActivity extends TemplateActivity {
    private LinearLayout namesLayout;
    private CheckBox selectAllBox;
    private TextView commentsView;

    /**
     * Null until trySubmitAlt loads it, and it stays null when the server reports that nothing is
     * monitored.
     */
    private List<String> monitoredNames = null;
    /**
     * Working copy edited by the checkboxes; names are appended in the order they are checked, and
     * that is the order Ok saves.
     */
    private List<String> selectedNames = null;
    /**
     * Request code passed when a row's detail link opens TerminalDetailActivity.
     */
    private int detailRequestCode = 102;

    /**
     * Initializes views and event listeners
     */
    private void initViews() {
        namesLayout = (LinearLayout) findViewById(R.id.terminal_names);
        selectAllBox = (CheckBox) findViewById(R.id.terminal_select_all);
        commentsView = (TextView) findViewById(R.id.terminal_comments);

        Button toBack = (Button) findViewById(R.id.terminal_back_button);
        toBack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Result 101 leaves Settings and storage untouched, so any checkbox changes made
                // here are dropped.
                setResult(101, getIntent());
                finish();
            }
        });

        TextView sure = (TextView) findViewById(R.id.terminal_ok_button);
        sure.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // to keep selected order
                Settings.selectedTerminalNames = new ArrayList<String>();
                // Iterating selectedNames rather than monitoredNames keeps the order in which
                // names were checked, while the contains test drops names that are no longer
                // monitored; if monitoredNames is null, nothing is kept and an empty joined string
                // is saved.
                for(String name : selectedNames) {
                    if(monitoredNames != null && monitoredNames.contains(name)) {
                        Settings.selectedTerminalNames.add(name);
                    }
                }
                AppAttributeTable.saveString(getApplicationContext(), "SelectedTerminalNames",
                    ParseUtils.joinStrings(Settings.selectedTerminalNames));

                // Result 100 tells the caller that the selection was saved.
                setResult(100, getIntent());
                finish();
            }
        });
    }

    /**
     * Copies the selected terminal names and starts loading the monitored ones
     */
    private void loadSelectedNames() {
        // A fresh copy, so edits made on this screen do not touch Settings.selectedTerminalNames
        // until Ok is pressed.
        selectedNames = new ArrayList<String>();
        selectedNames.addAll(Settings.selectedTerminalNames);

        new AltSubmitTask().execute();
    }

    /**
     * Adds a row of terminal on the list
     *
     * composed of a checkbox showing the name for selecting and a text for the detail link
     *
     * @param name name of terminal
     * @param i index
     */
    protected void addTerminalRow(String name, int i) {
        // No views are added for a null name, so that index has no row.
        if(name == null) return;

        LinearLayout rowLayout = new LinearLayout(this);
        // Ids are offset by the row index: row 3 gets 1003 for the row, 2003 for its checkbox and
        // 3003 for its detail link. The select-all handler finds checkboxes by index + 2000.
        rowLayout.setId(i + 1000);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        CheckBox nameBox = new CheckBox(this);
        nameBox.setId(i + 2000);
        nameBox.setText(name);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.weight = 1;
        nameParams.gravity = Gravity.LEFT;
        nameBox.setLayoutParams(nameParams);
        // keeps selected
        if(selectedNames != null && selectedNames.contains(name)) {
            nameBox.setChecked(true);
        }
        else {
            nameBox.setChecked(false);
            selectAllBox.setChecked(false);     // should not be checked
        }
        nameBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
           public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               // The name is read back from the checkbox text, which was set to the terminal name.
               String text = buttonView.getText() + "";

               if(isChecked) {
                   // The contains check prevents duplicates when an already selected box is
                   // checked again, for example by select-all.
                   if(!selectedNames.contains(text)) {
                      selectedNames.add(text);
                   }
               }
               else {
                   if(selectedNames.contains(text)) {
                       selectedNames.remove(text);
                   }
                   // Unchecking one row means not every terminal is selected. setChecked does not
                   // fire the select-all click listener, so the other rows keep their state.
                   if(selectAllBox.isChecked()) {
                       selectAllBox.setChecked(false);
                   }
               }
           }
        });

        rowLayout.addView(nameBox);

        TextView detail = new TextView(this);
        detail.setId(i + 3000);
        detail.setText(getString(R.string.detail));
        detail.setTextColor(ContextCompat.getColor(getApplicationContext(),
            R.color.clickableBlue));
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        detailParams.weight = 0;
        detail.setLayoutParams(detailParams);
        detail.setGravity(Gravity.CENTER);
        detail.setClickable(true);
        // The tag carries the terminal name to the click handler below.
        detail.setTag(name);

        detail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String name = v.getTag().toString();
                if(name == null || name.length() == 0) return;
                Intent intent = new Intent();
                intent.putExtra("terminal", name);
                intent.setClass(TerminalActivity.this, TerminalDetailActivity.class);
                startActivityForResult(intent, detailRequestCode);
            }
        });
        rowLayout.addView(detail);

        namesLayout.addView(rowLayout);
    }

    /**
     * Displays the result of getting list of monitored terminal names
     */
    @Override
    protected void showAltResult(Boolean result) {
        // On failure the list is still drawn, using whatever trySubmitAlt read from local storage.
        if(!result) {
            Toast.makeText(getApplicationContext(), R.string.network_unavaliable, Toast.LENGTH_SHORT).show();
        }
        showTerminalList();
    }

    /**
     * Tries to get the list of monitored terminal
     *
     * @return whether the request is successful
     */
    @Override
    protected boolean trySubmitAlt() {
        boolean result = false;

        try {
            // Reset first, so a failed or throwing request never leaves names from an earlier run.
            monitoredNames = null;
            session = null;

            if(DeviceUtils.isNetworkAvailable(getApplicationContext())) {
                session = MonitorApi.getMonitorTerminals(new HttpRequest(), "TerminalActivity");
            }

            // Without a network connection, session stays null and the request counts as failed.
            requestSucceeded = session != null && session.isSuccess();

            if(requestSucceeded) {
                // A successful reply with no result means nothing is monitored: the cache entry is
                // removed and monitoredNames stays null.
                if(session.getResult() != null) {
                    String terminals = (String)session.getResult();
                    // The raw comma-joined string is cached so that a later run without a
                    // successful request can read it back in the else branch.
                    monitoredNames = ParseUtils.splitByComma(terminals);

                    // refreshes the local database
                    AppAttributeTable.saveString(getApplicationContext(), "MonitoredTerminalNames", terminals);

                }
                else {
                    // cleans the no-longer-monitored names
                    AppAttributeTable.remove(getApplicationContext(), "MonitoredTerminalNames");
                }
            }
            else {
                // reads from local database
                monitoredNames = ParseUtils.splitByComma(AppAttributeTable.getString(
                    getApplicationContext(), "MonitoredTerminalNames"));
            }

            // Only the live request decides the result; names read from the cache still report
            // false, so showAltResult shows the network toast.
            result = requestSucceeded;
        }
        catch(Exception e) {
            // Any exception leaves result false.
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Displays the list of monitored terminal names
     *
     * or displays that there's nothing monitored, if that's the case
     */
    protected void showTerminalList() {
        // With nothing monitored, the saved selection is cleared both in Settings and in storage,
        // since no selected name can still be valid.
        if(monitoredNames == null || monitoredNames.size() == 0) {
            selectAllBox.setVisibility(View.INVISIBLE);
            commentsView.setText(getString(R.string.message_nothing_Monitored));

            Settings.selectedTerminalNames = new ArrayList<String>();
            AppAttributeTable.saveString(getApplicationContext(), "SelectedTerminalNames", "");
        }
        else {
            commentsView.setText(getString(R.string.label_terminals_comments));

            for (int i = 0; i < monitoredNames.size(); i++) {
                addTerminalRow(monitoredNames.get(i), i);
            }

            // select all box
            selectAllBox.setVisibility(View.VISIBLE);
            // A click listener is used rather than a checked-change one, so a row unchecking the
            // box programmatically does not cascade to every other row.
            selectAllBox.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    CheckBox selectAllBox = (CheckBox) v;
                    boolean isChecked = selectAllBox.isChecked();
                    int index = 0;
                    for (String name : monitoredNames) {
                        // Each setChecked fires that row's listener, which adds or removes the
                        // name in selectedNames, so checking select-all appends the new names in
                        // list order.
                        CheckBox nameBox = (CheckBox) findViewById(index + 2000);
                        nameBox.setChecked(isChecked);
                        index++;
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);

        // Views must exist before loadSelectedNames starts the request, because showAltResult and
        // showTerminalList write into them.
        initViews();
        loadSelectedNames();
    }
}
