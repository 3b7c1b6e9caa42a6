/*
 * Shows the alerts of the terminals chosen in Settings as a list of cards and keeps that list
 * current while the fragment is visible. On resume, startMonitoring starts a background load.
 * runLoad checks the account status, then fetches the alerts and the managed terminal names
 * through the API classes, or reads the local table when the network is down, and opens a status
 * WebSocket. showLoadResult then takes the loaded list, replays socket messages that arrived
 * during the load, renders the cards and starts a heartbeat. Socket messages add, move or remove
 * alerts by dataid on the UI thread, a Clear link asks the server to clear one alert, pausing
 * closes the socket, and stopping saves the list as the offline cache.
 */
package com.cynora.beidouview.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TerminalActivity;
import com.cynora.beidouview.api.AccountApi;
import com.cynora.beidouview.api.DeviceApi;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MonitorApi;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.config.SocketUrls;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.TerminalStatusTable;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.TextFormatter;
import com.cynora.beidouview.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class AlertsFragment extends TemplateFragment {

    private View rootView;
    private LinearLayout alertsLayout;
    private ScrollView scrollView;
    private TextView alertTop;
    private TextView alertBottom;
    private ImageButton terminalButton;
    /**
     * Alert picked by a Clear link. runCheck reads its terminal and dataid from here.
     */
    private JSONObject selectedAlert;
    /**
     * List that is on screen. Socket updates put new and updated alerts at index 0, and Clear
     * links hold indexes into it, so it must stay in the rendered order.
     */
    private List<JSONObject> alerts = new ArrayList<>();
    /**
     * Built by runLoad off the UI thread and handed to alerts by showLoadResult. It is null when
     * an online load failed before the list was built.
     */
    private List<JSONObject> loadedAlerts = null;
    /**
     * Non-null only from startMonitoring until showLoadResult. While it is set, socket updates
     * queue here instead of editing alerts.
     */
    private List<Runnable> heldUpdates = null;
    /**
     * Terminals the account manages. Only their alerts get a Clear link. It is null after a failed
     * or offline load, which hides every Clear link.
     */
    private List<String> managedTerminals = new ArrayList<>();
    private CheckBox updateCheckBox;
    /**
     * Local alert table: onStop writes it after an online load, and runLoad reads it when no
     * network is available.
     */
    private TerminalStatusTable alertStore = new TerminalStatusTable();
    /**
     * Current status socket, or null when none is open. The socket callbacks clear it only while
     * it still points at their own socket.
     */
    private WebSocket webSocket = null;
    /**
     * Result of the latest API call. runLoad, runCheck and RefreshStatusTask share it, and each
     * call overwrites it.
     */
    private HttpRequest lastResult;
    /**
     * Mirrors the update checkbox. It starts true, so when the box is hidden for a logged-out user
     * every load still opens the socket.
     */
    private boolean updatesEnabled = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stores 3 as the selected tab in the shared Settings before the view is built.
        Settings.selectedTab = 3;
        rootView = inflater.inflate(R.layout.fragment_alerts, container, false);
        // initViews looks every view up in rootView, so it must run after the inflate above.
        initViews();
        return rootView;
    }

    private void initViews() {
        alertsLayout = (LinearLayout)rootView.findViewById(R.id.alerts_layout);
        scrollView = (ScrollView)rootView.findViewById(R.id.alerts_scrollView);
        terminalButton = (ImageButton)rootView.findViewById(R.id.alerts_terminal_button);
        // Opens TerminalActivity with request code 400. onActivityResult ignores the result, but
        // returning resumes this fragment, and onResume's load reads
        // Settings.selectedTerminalNames again.
        terminalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AlertsFragment.this.getActivity(), TerminalActivity.class);
                AlertsFragment.this.startActivityForResult(intent, 400);
            }
        });
        alertTop = (TextView)rootView.findViewById(R.id.alert_top);
        alertTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.scrollToTop(scrollView);
            }
        });
        alertBottom = (TextView)rootView.findViewById(R.id.alert_bottom);
        alertBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.scrollToBottom(scrollView);
            }
        });
        updateCheckBox = (CheckBox)rootView.findViewById(R.id.alerts_update_checkbox);
        // The checkbox handler is attached only after a login. Without one, updatesEnabled never
        // changes from true.
        if (!Settings.loginOK) {
            updateCheckBox.setVisibility(View.GONE);
        } else {
            updateCheckBox.setVisibility(View.VISIBLE);
            updateCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only while updatesEnabled is true are the socket and heartbeat created. A
                    // late connect can't reopen after unchecking, because runLoad checks this
                    // flag.
                    updatesEnabled = updateCheckBox.isChecked() ? true : false;
                    if (updateCheckBox.isChecked()) {
                        // Checking the box again while a socket exists does nothing. A null socket
                        // means a new load, and that load also reopens the socket.
                        if (webSocket == null) {
                            startMonitoring();
                        }
                    } else {
                        // Unchecking stops live changes but leaves the current list on screen.
                        stopMonitoring();
                    }
                }
            });
        }
    }

    /**
     * Results from TerminalActivity (request 400) are not handled here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void startMonitoring() {
        // runLoad sets loadInProgress, and showLoadResult and onPause clear it. A new load starts only
        // when none is in progress.
        if (!loadInProgress) {
            // With no terminals selected there is nothing to query, so a toast explains this and
            // no load starts.
            if (Settings.selectedTerminalNames!=null && Settings.selectedTerminalNames.size()!=0) {
                // Created before the task runs, so every socket message from now on queues until
                // showLoadResult replays it.
                heldUpdates = new ArrayList<>();
                loadTask = new LoadTask();
                loadTask.execute();
            } else {
                Toast.makeText(getContext(),R.string.message_no_terminal_selected_monitoring,Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends a fixed keep-alive message. A send error is only printed, and the heartbeat chain goes
     * on.
     */
    private void sendHeartbeat() {
        try {
            if (webSocket!=null) {
                webSocket.send(SocketUrls.heartbeatMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopMonitoring() {
        try {
            // Removes the queued heartbeat and drops the handler. The handler == null test in
            // showLoadResult then lets the next successful load start a new chain.
            if (pendingTask!=null) {handler.removeCallbacks(pendingTask);}
            pendingTask = null;
            handler = null;
            if (webSocket!=null) {
                // Code 1000 is a normal closure under the WebSocket protocol. The field is nulled
                // before onClosed arrives, and onClosed later leaves any newer socket alone.
                webSocket.close(1000,null);
            }
            webSocket = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void showLoadResult(Boolean success) {
        // A false result, as when runLoad found no network and read the stored table, shows this
        // toast, but the steps below still render whatever list was loaded.
        if (!success) {
            Toast.makeText(getContext(), R.string.network_unavaliable, Toast.LENGTH_SHORT).show();
        }
        else {
            // The handler == null check keeps a second heartbeat chain from stacking on the first.
            // updatesEnabled gates it, like the socket in runLoad.
            if (handler == null && updatesEnabled) {
                handler = new Handler();
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        if (webSocket != null) {
                            sendHeartbeat();
                            // Reschedules every 300000 ms (5 minutes), but only while a socket is
                            // held. Once webSocket is null the chain stops.
                            handler.postDelayed(this, 300000);
                        }
                    }
                };
                // The first beat comes 300000 ms after a successful load, not at once.
                handler.postDelayed(pendingTask, 300000);
            }
        }
        // The loaded list is taken on the UI thread, then the socket's updates held during the load
        // are applied to it in their order.
        alerts = loadedAlerts;
        List<Runnable> updates = heldUpdates;
        heldUpdates = null;
        // Each held runnable is the same object that onMessage posted. Now that heldUpdates is
        // null, running it applies the change instead of queuing it again.
        for (Runnable update : updates) {
            update.run();
        }
        renderAlerts();
        // Cleared only after rendering, so a startMonitoring call from a socket-driven flow cannot
        // begin a second load mid-render.
        loadInProgress = false;
    }

    @Override
    protected boolean runLoad() {

        //returns true when alerts are successfully acquired

        loadInProgress = true;
        boolean alertsAcquired = false;

        try {
            // These are reset first, so a failed call leaves the loaded list or managedTerminals null.
            // The list is built apart from alerts, which showLoadResult sets to it; renderAlerts
            // treats a null list as no data.
            loadedAlerts = null;
            managedTerminals = null;
            lastResult = null;

            if (DeviceUtils.isNetworkAvailable(getContext())//网络可用
                    ) {
                HttpRequest request = new HttpRequest();
                // The status check comes first. Only if it succeeds are alerts fetched, and the
                // initialized flag it sets also gates runCheck and onStop's table write.
                this.lastResult = AccountApi.getCustomerStatus(request,"AlertsFragment");
            }
            if (lastResult == null || !lastResult.isSuccess()) {
                this.initialized = false;
            } else {
                this.initialized = true;
            }
            if (this.initialized && this.lastResult!=null) {
                // Alerts for all selected terminals are requested in one call, with the names
                // joined by ParseUtils.joinStrings.
                lastResult = DeviceApi.getAlerts(new HttpRequest(),ParseUtils.joinStrings(Settings.selectedTerminalNames),"AlertsFragment");
                if (lastResult == null || !lastResult.isSuccess()) {
                    this.initialized = false;
                } else {
                    this.initialized = true;
                }
                if (this.initialized && this.lastResult.getResult()!=null) {
                    loadedAlerts = ParseUtils.toJsonObjectList((JSONArray)lastResult.getResult());
                    // Each alert gets a precomputed "info" text, which renderAlerts shows and
                    // onStop stores with the alert.
                    for(int i=0;i<loadedAlerts.size();i++) {
                        JSONObject alert = loadedAlerts.get(i);
                        alert.put("info",TextFormatter.getRecordInformation(getContext(),alert));
                        loadedAlerts.set(i,alert);
                    }
                    // The terminals this account may manage come back as one comma-separated
                    // string.
                    lastResult = MonitorApi.getTerminalNames(new HttpRequest(), "manage", "AlertsFragment");
                    if (lastResult == null || !lastResult.isSuccess()) {
                        this.initialized = false;
                    } else {
                        this.initialized = true;
                    }
                    if (this.initialized && lastResult.getResult()!=null) {
                        managedTerminals = ParseUtils.splitByComma((String)lastResult.getResult());
                    }
                }
                // This is reached whenever the status check passed, so the socket opens even if
                // the alert or terminal-name call failed.
                if (webSocket==null && updatesEnabled) {
                    // The op parameter names this screen, like the tag passed to each API call
                    // here.
                    Request webSocketRequest = new Request.Builder().url(SocketUrls.terminalStatusSocketUrl() + "&op=AlertsFragment").build();
                    OkHttpClient client = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS)
                            .build();
                    // Stored at once, so a pause or an unchecked box before onOpen closes it.
                    webSocket = client.newWebSocket(webSocketRequest, new SocketListener());
                    // ExecutorService.shutdown lets work already submitted finish and refuses new
                    // tasks, so each client serves only this one socket.
                    client.dispatcher().executorService().shutdown();
                }

            } else {
                // Offline case: cached alerts of the selected terminals come from the table.
                // initialized stays false, so the load reports failure, yet this list is still
                // shown without Clear links.
                loadedAlerts = BaseTable.queryList(getContext(),alertStore," WHERE terminal IN ( " + ParseUtils.joinQuoted(Settings.selectedTerminalNames) +  " ) ");
            }
            // The outcome follows the last call made, so a failed terminal-name call reports
            // failure even when the alerts loaded. Exceptions are swallowed and also give false.
            alertsAcquired = this.initialized;
        } catch (Exception ex) {
        }

        return alertsAcquired;
    }

    protected void renderAlerts() {
        // busy keeps a nested call from rebuilding the list mid-render. A call that arrives then
        // is dropped, not deferred.
        if (!this.busy) {
            showProgress(true);
            this.busy = true;
            alertsLayout.removeAllViews();
            // A null list, as after a failed online load, and an empty list both show the no-data
            // toast instead of cards.
            if (this.alerts != null && !this.alerts.isEmpty()) {
                JSONObject alertJson = null;
                for (int i = 0; i < this.alerts.size(); i++) {
                    try {
                        alertJson = this.alerts.get(i);
                        // Each alert becomes a vertical card: a header row with the title and an
                        // optional Clear link, then a bordered info box.
                        LinearLayout alert = new LinearLayout(getActivity());
                        alert.setOrientation(LinearLayout.VERTICAL);
                        alert.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        alert.setPadding(0, 0, 0, 25);

                        LinearLayout alertHeader = new LinearLayout(getActivity());
                        alertHeader.setOrientation(LinearLayout.HORIZONTAL);
                        alertHeader.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        TextView alertMessage = new TextView(getActivity());
                        String statusType = alertJson.getString("status_type");
                        alertMessage.setText(TextFormatter.getAlertTitle(getContext(), statusType));
                        // A status_type containing "Alert" is drawn red, and any other type is
                        // drawn brown.
                        if (statusType.contains("Alert")) {
                            alertMessage.setTextColor(0xFFFF0000);
                        } else {
                            alertMessage.setTextColor(ContextCompat.getColor(getContext(),R.color.brown));
                        }
                        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        messageParams.weight = 1.0f;
                        alertMessage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        alertMessage.setGravity(Gravity.LEFT);
                        alertHeader.addView(alertMessage);

                        // Clear appears only for terminals the account manages, and never for
                        // statuses containing "Fence".
                        if (managedTerminals != null && managedTerminals.contains(alertJson.getString("terminal")) && !statusType.contains("Fence")) {
                            TextView alertClear = new TextView(getActivity());
                            alertClear.setText(getString(R.string.clear));
                            alertClear.setTextColor(ContextCompat.getColor(getContext(), R.color.clickableBlue));
                            alertClear.setTextSize(16);
                            alertClear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 65));
                            alertClear.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                            alertClear.setClickable(true);
                            // The tag holds the list index, and the click reads alerts at that
                            // index when it happens. Each list change re-renders the cards, which
                            // keeps the tags in step with the list.
                            alertClear.setTag("" + i);
                            alertClear.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // A bad index or parse error is caught below, and the
                                        // click then does nothing.
                                        AlertsFragment.this.selectedAlert = AlertsFragment.this.alerts.get(ParseUtils.parseInt(v.getTag().toString()));
                                        if (AlertsFragment.this.selectedAlert != null) {
                                            new AlertDialog.Builder(getActivity())
                                                    .setTitle("")
                                                    .setMessage(getActivity().getString(R.string.are_you_sure))
                                                    .setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            dialogInterface.dismiss();
                                                            // The clear request runs in CheckTask, and its
                                                            // outcome arrives in showCheckResult.
                                                            checkTask = new CheckTask();
                                                            checkTask.execute();

                                                        }
                                                    }).setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    dialogInterface.dismiss();
                                                }
                                            }).show();
                                        }
                                    } catch (Exception ex) {

                                    }
                                }
                            });
                            alertHeader.addView(alertClear);
                        }

                        alert.addView(alertHeader);
                        TextView alertInfo = new TextView(getActivity());
                        // The info text is added by runLoad or onMessage. If an alert lacks it,
                        // getString throws and the catch below skips that card.
                        alertInfo.setText(alertJson.getString("info"));
                        alertInfo.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        alertInfo.setBackgroundResource(R.drawable.border_alert);
                        alertInfo.setPadding(10, 10, 10, 10);
                        alertInfo.setTextColor(0xFF000000);
                        alertInfo.setTextSize(12);
                        alert.addView(alertInfo);

                        alertsLayout.addView(alert);

                    } catch (Exception ex) {
                        // A bad alert drops only its own card, and the loop goes on with the next
                        // one.
                        Log.d("error", ex.toString());
                    }
                }
            } else {
                Toast.makeText(getContext(), R.string.no_data, Toast.LENGTH_LONG).show();
            }
            this.busy = false;
            showProgress(false);
        }
    }

    @Override
    protected void showCheckResult(Boolean success) {
        Context context = getContext();
        if (success) {
            Toast.makeText(context, R.string.message_success, Toast.LENGTH_LONG).show();
            // After a successful clear the whole list is reloaded. startMonitoring skips this
            // while a load is still running.
            startMonitoring();
        } else {
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected boolean runCheck() {

        //asks the server to clear the selected alert
        //returns true on success

        boolean cleared = false;
        // Without a picked alert there is nothing to send, so the check fails at once.
        if (this.selectedAlert == null) {
            return false;
        }
        try {
            this.lastResult = null;
            if (DeviceUtils.isNetworkAvailable(this.getContext())//网络可用
                    ) {
                HttpRequest request = new HttpRequest();
                // The server identifies the alert by its terminal name plus its numeric dataid.
                this.lastResult = DeviceApi.clearAlert(request, this.selectedAlert.getString("terminal"), this.selectedAlert.getInt("dataid"),"AlertsFragment");
            }
            // initialized comes from the last status check by runLoad or RefreshStatusTask. When
            // it is false, nothing counts as cleared, even if the server answered.
            if (!this.initialized || this.lastResult == null || this.lastResult.getResult() == null) {
                cleared = false;
            } else {
                // The result is cast to boolean. A result of another type throws, the exception is
                // caught, and false is returned.
                cleared = (boolean) this.lastResult.getResult();
            }
        } catch (Exception ex) {
        }
        return cleared;

    }

    @Override
    public void onStop() {
        super.onStop();
        // The stored table is replaced only after an online load. This makes it the cache read by
        // the offline branch of runLoad.
        if (this.initialized) {
            // Clearing the table and then inserting the list replaces the whole cache with what is
            // on screen, socket changes since the load included.
            BaseTable.clearTable(getContext(), this.alertStore);
            BaseTable.insertList(getContext(), this.alertStore, this.alerts);
        }
        // Refreshes initialized in the background, so the next onStop and runCheck rely on a
        // current status check. The result itself is not used here.
        new RefreshStatusTask().execute();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the socket and stops the heartbeat. Clearing loadInProgress lets onResume's
        // startMonitoring start a fresh load.
        stopMonitoring();
        loadInProgress = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        startMonitoring();
    }

    /**
     * Repeats only runLoad's status step, setting lastResult and initialized from a background
     * thread. onStop ignores the returned value.
     */
    protected class RefreshStatusTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = null;
            try {
                AlertsFragment.this.lastResult = AccountApi.getCustomerStatus(new HttpRequest(),"AlertsFragment");
                if (AlertsFragment.this.lastResult == null || !AlertsFragment.this.lastResult.isSuccess()) {
                    AlertsFragment.this.initialized = false;
                } else {
                    AlertsFragment.this.initialized = true;
                }
                // An exception in the call also leaves the result false, though initialized then
                // keeps its earlier value.
                result = AlertsFragment.this.initialized;
            } catch (Exception ex) {
                result = false;
            }
            return result;
        }
    }

    /**
     * OkHttp calls these methods on its own threads, so every change to the alert list is posted
     * to the UI thread.
     */
    private class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            JSONObject message = new JSONObject();
            try {
                // The first message after opening sends the session language and the terminals to
                // report. The names are joined the same way as for the alert request.
                message.put("SessionLanguage","zh_CN");
                message.put("MonitoringTerminals", ParseUtils.joinStrings(Settings.selectedTerminalNames));
                webSocket.send(message.toString());
            } catch (JSONException e) {
                Log.d("StatusListener",e.toString());
                // Code 1003 is the protocol's close code for data that can't be accepted. The
                // field is nulled so the next load can open a new socket.
                webSocket.close(1003,"初始化参数错误");
                AlertsFragment.this.webSocket = null;
            }

        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            // The list is changed on the UI thread, where renderAlerts reads it and the Clear
            // buttons index it. getActivity is null once the fragment is detached, so the update
            // is skipped.
            if (AlertsFragment.this.getActivity() != null) {
                AlertsFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While a load runs, the update waits for the list it brings.
                        if (heldUpdates != null) {
                            // The runnable queues itself whole, so showLoadResult can rerun it
                            // unchanged against the freshly loaded list.
                            heldUpdates.add(this);
                            return;
                        }
                        try {
                            JSONObject message = new JSONObject(text);
                            // Messages without updateType, and any type not handled below, leave
                            // the list and the screen untouched.
                            if (message.has("updateType")) {
                                String updateType = message.getString("updateType");
                                // Cleared and deleted alerts are removed by dataid. An unknown
                                // dataid changes nothing, but the list is still re-rendered.
                                if (updateType.equals("cleared") || updateType.equals("deleted")) {
                                    for(int i=0;i<alerts.size();i++) {
                                        if (alerts.get(i).getInt("dataid") == message.getInt("dataid")) {
                                            alerts.remove(i);
                                            break;
                                        }
                                    }
                                } else if (updateType.equals("updated")) {
                                    message.put("info",TextFormatter.getRecordInformation(getContext(),message));
                                    for(int i=0;i<alerts.size();i++) {
                                        if (alerts.get(i).getInt("dataid") == message.getInt("dataid")) {
                                            alerts.remove(i);
                                            alerts.add(0, message);
                                            break;
                                        }
                                    }
                                } else if (updateType.equals("new")) {
                                    message.put("info",TextFormatter.getRecordInformation(getContext(),message));
                                    // An update held during a load may already be in the list it brought.
                                    for(int i=0;i<alerts.size();i++) {
                                        if (alerts.get(i).getInt("dataid") == message.getInt("dataid")) {
                                            alerts.remove(i);
                                            break;
                                        }
                                    }
                                    // For example, list [7, 5] plus a new alert with dataid 5
                                    // gives [5, 7], with no duplicate.
                                    alerts.add(0, message);
                                } else {
                                    return;
                                }

                                // Re-rendering also rebuilds the Clear tags, since indexes shift
                                // after an insert or a removal.
                                renderAlerts();
                            }
                        } catch (Exception e) {
                            Log.d("StatusListener",e.toString());
                        }
                    }
                });
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Clearing the field lets the next runLoad open a new socket. A socket closed on
            // pause may end after the next one is stored, so only its own field is cleared.
            webSocket.close(1000,null);
            if (AlertsFragment.this.webSocket == webSocket) {
                AlertsFragment.this.webSocket = null;
            }
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // A close code or reason from the server is not used. Clearing the field only lets the
            // next load reconnect.
            if (AlertsFragment.this.webSocket == webSocket) {
                AlertsFragment.this.webSocket = null;
            }
        }
    }

}
