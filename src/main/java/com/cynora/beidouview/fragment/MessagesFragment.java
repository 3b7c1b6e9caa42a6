/*
 * Shows the newest message for each monitored terminal with its unread count and keeps that list
 * current over a WebSocket. onResume calls refreshMessages, which starts a LoadTask. runLoad
 * checks the account, fetches the latest messages and unread counts, and opens the socket.
 * showLoadResult starts a five-minute heartbeat and calls renderMessages, which rebuilds the list
 * from terminalIds, latestMessages and unreadCounts. Pushed socket messages update those same
 * three collections on the UI thread and render again. onPause closes the socket and timer, and
 * onStop writes the latest messages to a local table that runLoad reads when the account call
 * fails.
 */
package com.cynora.beidouview.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.AccountApi;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MessageApi;
import com.cynora.beidouview.activity.MessageSendActivity;
import com.cynora.beidouview.activity.TerminalMessagesActivity;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.config.SocketUrls;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.database.LastBDMessageTable;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * 指令通讯页面
 */
public class MessagesFragment extends TemplateFragment {
    /**
     * 页面layout
     */
    private View rootView;

    /**
     * 发送消息按钮
     */
    private TextView sendButton;

    /**
     * 消息页面的layout
     */
    private LinearLayout messagesLayout;
    /**
     * 终端ID
     */
    private List<String> terminalIds = new ArrayList<>();

    /**
     * 终端ID对应的最新消息
     */
    private Map<String, JSONObject> latestMessages = new HashMap<>();

    /**
     * 未读消息
     */
    private Map<String, Integer> unreadCounts = new HashMap<>();

    /**
     * 上次Api调用结果
     */
    private HttpRequest lastResult;

    /**
     * 对应的消息表。用于缓存数据
     */
    private LastBDMessageTable messageTable = new LastBDMessageTable();

    /**
     * 使用WebSocket来推送远程消息
     */
    private WebSocket webSocket = null;

    /**
     * 初始化视图组件
     */
    private void setupViews() {
        // Every card built by renderMessages is added to this container, so it must be found
        // before any render.
        messagesLayout = (LinearLayout)rootView.findViewById(R.id.messages_layout);

        // 初始化发送消息按钮
        sendButton = (TextView) rootView.findViewById(R.id.messages_send_button);
        // Without a successful login the send button is removed from the layout and gets no
        // listener.
        if (!Settings.loginOK) {
            sendButton.setVisibility(View.GONE);
        } else {
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), MessageSendActivity.class);
                    // Request code 500 marks the send screen; onActivityResult ignores all
                    // results, and the list is reloaded through onResume when this page comes
                    // back.
                    startActivityForResult(intent, 500);
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records this page as tab 4 in the shared Settings each time the view is created.
        Settings.selectedTab = 4;

        rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        setupViews();
        return rootView;
    }

    /**
     * 刷新消息内容
     */
    private void refreshMessages(){
        // loadInProgress is set by runLoad and cleared by showLoadResult and onPause, so a resume
        // during a running load does not start a second task.
        if (!loadInProgress) {
            Context context = getContext();
            //提示没有选择监控终端
            if (Settings.selectedTerminalNames == null || Settings.selectedTerminalNames.size() == 0) {
                // With no selected terminals no load starts, so the list keeps whatever was
                // rendered before.
                Toast.makeText(context, R.string.message_no_terminal_selected_monitoring, Toast.LENGTH_LONG).show();
            } else {
                loadTask = new LoadTask();
                loadTask.execute();
            }
        }
    }

    /**
     * 加载消息内容，渲染到前台。
     */
    private void renderMessages() {
        // busy blocks re-entry while the list is being rebuilt; onPause also resets it so a render
        // cut short cannot block later ones.
        if (!busy) {
            showProgress(true);
            busy = true;

            // The whole list is rebuilt from scratch on each call, so order follows terminalIds
            // and every card reflects the current maps.
            messagesLayout.removeAllViews();
            if (terminalIds.isEmpty()) {
                //没有数据
                Toast.makeText(getContext(), R.string.no_data, Toast.LENGTH_LONG).show();
            } else {
                //遍历消息
                for (String terminalId : terminalIds) {
                    // Each terminal is built inside its own try, so one bad record is logged and
                    // skipped while the other terminals still render.
                    try {
                        JSONObject jsonObject = latestMessages.get(terminalId);
                        final String terminalIdValue = jsonObject.getString("terminal");

                        //最外面的布局
                        LinearLayout itemLayout = new LinearLayout(getActivity());
                        itemLayout.setOrientation(LinearLayout.VERTICAL);
                        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ViewUtils.setMargins(itemLayout, 5, 5, 5, 5);
                        itemLayout.setPadding(5, 30, 5, 30);
                        itemLayout.setClickable(true);
                        // The tag carries the terminal id to the click handler, which passes it on
                        // as the terminalName extra with request code 501.
                        itemLayout.setTag(terminalIdValue);
                        itemLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (view.getTag() != null) {
                                    Intent intent = new Intent();
                                    intent.putExtra("terminalName", view.getTag().toString());
                                    intent.setClass(getActivity(), TerminalMessagesActivity.class);
                                    startActivityForResult(intent, 501);
                                }
                            }
                        });

                        //标题所属布局
                        LinearLayout headerLayout = new LinearLayout(getActivity());
                        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
                        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                        //终端ID
                        TextView terminalIdTextView = new TextView(getActivity());
                        terminalIdTextView.setText(terminalIdValue);
                        terminalIdTextView.setTextSize(16);
                        terminalIdTextView.setTextColor(0xFF000000);
                        // Weight 1 lets the id take the free width, which pushes the date and any
                        // badge to the right.
                        terminalIdTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                        terminalIdTextView.setGravity(Gravity.LEFT);
                        headerLayout.addView(terminalIdTextView);

                        //时间
                        TextView dateTextView = new TextView(getActivity());
                        // Without record_time, recordTime stays null and is passed to
                        // formatTimeAgoFromString as null; if that returns null too, the date text
                        // is set to null.
                        String recordTime = null;
                        if (jsonObject.has("record_time")) {
                            recordTime = DateUtils.formatTimestamp(jsonObject.getLong("record_time"));
                        }

                        String timeAgo = DateUtils.formatTimeAgoFromString(recordTime);
                        if (timeAgo != null) {
                            dateTextView.setText(recordTime + "(" + timeAgo + ")");
                        } else {
                            dateTextView.setText(recordTime);
                        }

                        dateTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey));
                        dateTextView.setTextSize(14);
                        dateTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        dateTextView.setGravity(Gravity.RIGHT);
                        headerLayout.addView(dateTextView);

                        //此处显示未读标志
                        if (unreadCounts.get(terminalIdValue) != null) {
                            int unreadCount = unreadCounts.get(terminalIdValue);
                            if (unreadCount > 0) {
                                TextView unreadTextView = new TextView(getActivity());

                                if (unreadCount > 99) {
                                    unreadTextView.setText("99+");
                                } else {
                                    unreadTextView.setText("" + unreadCount);
                                }

                                unreadTextView.setTextSize(12);
                                unreadTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                                unreadTextView.setTextColor(Color.RED);
                                unreadTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                unreadTextView.setGravity(Gravity.LEFT);
                                headerLayout.addView(unreadTextView);
                            }
                        }

                        //此处显示标题布局
                        itemLayout.addView(headerLayout);

                        //此处显示最新消息内容
                        TextView messageTextView = new TextView(getActivity());
                        String message;
                        // Messages from a terminal get an "@" prefix and name their sender. If the
                        // sender is the logged-in user, "@<you>:" is used; for another user, the
                        // user label plus that name; failing that, the phone label plus the
                        // number; with neither, only "@" and the text.
                        if (jsonObject.has("from_terminal") && jsonObject.getBoolean("from_terminal")) {
                            message = "@" + jsonObject.getString("message");
                            if (jsonObject.has("user")) {
                                if (jsonObject.getString("user").equals(Settings.loginUserName)) {
                                    message = "@" + getString(R.string.you) + ":" + jsonObject.getString("message");
                                } else {
                                    message = "@" + getString(R.string.user) + jsonObject.getString("user") + ":" + jsonObject.getString("message");
                                }
                            } else if (jsonObject.has("phone")) {
                                message = "@" + getString(R.string.phone) + jsonObject.getString("phone") + ":" + jsonObject.getString("message");
                            }
                        } else if (jsonObject.has("user") && jsonObject.getString("user").equals(Settings.loginUserName)) {
                            // Outgoing messages by the logged-in user carry the user name plus one
                            // separator character at the start, and that prefix is cut off. For
                            // user "bob" and message "bob:hi", substring(4) leaves "hi". A message
                            // shorter than the prefix throws, and the item is skipped by the
                            // catch.
                            message = getString(R.string.you) + ": " + jsonObject.getString("message").substring(jsonObject.getString("user").length() + 1);
                        } else {
                            message = "" + jsonObject.getString("message");
                        }

                        messageTextView.setText(message);
                        messageTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        messageTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.textGrey));
                        messageTextView.setTextSize(14);
                        itemLayout.addView(messageTextView);

                        //此处添加最新消息内容
                        messagesLayout.addView(itemLayout);
                    } catch (Exception ex) {
                        Log.d("error", ex.toString());
                    }
                }
            }
            busy = false;
            showProgress(false);
        }
    }

    /**
     * 发送心跳消息，用于维持WebSocket连接
     */
    private void sendHeartbeat() {
        try {
            if (webSocket != null) {
                // Heartbeats are only sent while a socket is stored; a send error is printed and
                // never stops the timer chain.
                webSocket.send(SocketUrls.heartbeatMessage);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 停止心跳定时器并关闭WebSocket连接
     */
    private void disconnectSocket() {
        try {
            // The pending heartbeat is cancelled first, so the runnable cannot post itself again
            // onto the handler that is about to be dropped.
            if (pendingTask != null){
                handler.removeCallbacks(pendingTask);
            }

            pendingTask = null;
            // Nulling the handler makes the next successful showLoadResult create a fresh timer
            // for the new socket.
            handler = null;

            //关闭长连接
            if (webSocket != null){
                // Close code 1000 is a normal closure; the field is cleared right away, and the
                // listener's onClosed only clears the field if it still holds that same socket.
                webSocket.close(1000, null);
            }

            webSocket = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void showLoadResult(Boolean result) {
        // A false result can mean offline; the toast is shown, yet the list below is still
        // rendered from whatever runLoad gathered, such as cached rows.
        if (!result) {
            Toast.makeText(getContext(), R.string.network_unavaliable, Toast.LENGTH_SHORT).show();
        } else {
            // The timer is created only once per connection period, because disconnectSocket sets
            // handler back to null on pause.
            if (handler == null){
                //初始化定时器
                handler = new Handler();

                // The runnable reschedules itself every 5 × 60000 = 300000 ms, but only while a
                // socket is stored; once the socket is cleared the chain ends after its next run.
                pendingTask = new Runnable(){
                    @Override
                    public void run() {
                        //发送心跳消息
                        if (webSocket != null) {
                            sendHeartbeat();

                            //5分钟检测一次
                            handler.postDelayed(this, 5 * 60000);
                        }
                    }
                };

                handler.postDelayed(pendingTask, 5 * 60000);

            }
        }

        renderMessages();
        // Clearing the flag only after rendering lets refreshMessages start the next load once
        // this result is shown.
        loadInProgress = false;
    }

    @Override
    protected boolean runLoad() {
        boolean result = false;
        loadInProgress = true;

        try {
            //初始化消息数据
            latestMessages = new HashMap<>();
            terminalIds = new ArrayList<>();
            unreadCounts = new HashMap<>();

            lastResult = null;

            if (DeviceUtils.isNetworkAvailable(getContext())) {
                // The account call acts as a reachability and session check. If it fails or there
                // is no network, initialized stays false and the cache branch below is used.
                lastResult = AccountApi.getComments(new HttpRequest(),"MessagesFragment");
            }

            // With a null or failed result, initialized is false, so the server branch is skipped
            // and the method returns false.
            initialized = (lastResult != null) && lastResult.isSuccess();

            if (initialized) {
                //获取最新消息
                lastResult = MessageApi.listMessages(new HttpRequest(), ParseUtils.joinStrings(Settings.selectedTerminalNames), "MessagesFragment");

                // If the message list call fails, the lists stay empty, but the socket below is
                // still opened because it only depends on the first check.
                initialized = (lastResult != null) && lastResult.isSuccess();

                if (initialized && lastResult.getResult() != null) {
                    JSONArray jsonArray = (JSONArray)lastResult.getResult();
                    if (jsonArray != null) {
                        for (int i=0; i<jsonArray.length(); i++) {
                            // Terminal ids are added in server order, which becomes the display
                            // order; each terminal's object is keyed by its "terminal" value.
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String terminalId = jsonObject.getString("terminal");
                            terminalIds.add(terminalId);
                            latestMessages.put(terminalId, jsonObject);
                        }
                    }

                    // Unread counts are requested only for terminals that returned a message; they
                    // are keyed by "theKey" and parsed from the string in "theValue".
                    if (!terminalIds.isEmpty()) {
                        //设置未读消息数量
                        String terminalIdsJoined = ParseUtils.joinStrings(terminalIds);
                        lastResult = MessageApi.getUnreadCounts(new HttpRequest(), terminalIdsJoined, "MessagesFragment");

                        initialized = (lastResult != null) && lastResult.isSuccess();

                        if (initialized && lastResult.getResult() != null){
                            jsonArray = (JSONArray)lastResult.getResult();

                            if (jsonArray != null) {
                                for (int i=0; i<jsonArray.length(); i++) {
                                    try {
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                                        // An entry whose value does not parse as an integer is
                                        // silently skipped, and that terminal then shows no badge.
                                        this.unreadCounts.put(jsonObject.getString("theKey"), new Integer(jsonObject.getString("theValue")));
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    }
                }

                // A socket left open from an earlier load is reused; onPause normally clears it,
                // so after a resume a new one is built here.
                if (webSocket == null){
                    //启动MessageSocket来接收消息
                    Request request = new Request.Builder()
                            .url(SocketUrls.userBdMessageNewSocketUrl() + "&op=MessagesFragment")
                            .build();

                    OkHttpClient client = new OkHttpClient.Builder()
                            .retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS)
                            .build();

                    //立即保存，未连通前暂停也能关闭
                    webSocket = client.newWebSocket(request, new MessageSocketListener());
                    // Shutting down the dispatcher's executor after the socket call is queued lets
                    // that call finish while the client accepts no new calls, so its thread pool
                    // can end.
                    client.dispatcher().executorService().shutdown();
                }
            } else {
                //从缓存中获取最新消息
                List<JSONObject> jsonObjects = BaseTable.queryList(getContext(), messageTable, " WHERE terminal IN ( " + ParseUtils.joinQuoted(Settings.selectedTerminalNames) + " ) ");
                if (jsonObjects != null && !jsonObjects.isEmpty()) {
                    for (int i=0; i<jsonObjects.size(); i++) {
                        try {
                            JSONObject jsonObject = jsonObjects.get(i);
                            String terminalId = jsonObject.getString("terminal");
                            terminalIds.add(terminalId);
                            latestMessages.put(terminalId, jsonObject);
                        } catch (Exception ex) {
                            Log.d("requestDataActions", ex.toString());
                        }
                    }
                }
            }

            // The result is false on the cache path, so showLoadResult shows the network toast
            // while still rendering the cached list.
            result = initialized;
        } catch (Exception ex) {
        }
        return  result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closing the socket and timer on pause stops pushes and heartbeats while the page is
        // hidden; onResume starts a full reload.
        disconnectSocket();

        // Both flags are reset so that a load or render interrupted by the pause cannot block the
        // next refreshMessages.
        busy = false;
        loadInProgress = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        //缓存最新消息内容
        if (initialized) {
            BaseTable.clearTable(getContext(), messageTable);
            for (String terminalId : terminalIds){
                BaseTable.insert(getContext(), messageTable, latestMessages.get(terminalId));
            }
        }

        // After caching, the account call runs again in the background to update initialized
        // before the next stop or load.
        new RefreshStatusTask().execute();
    }

    /**
     * 后台重新调用账户接口并更新初始化状态
     */
    protected class RefreshStatusTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Repeats the account check and writes its outcome to both lastResult and initialized; any
         * exception leaves initialized unchanged and returns false.
         */
        protected Boolean refreshStatus(Void... params) {
            boolean success = false;

            try {
                lastResult = AccountApi.getComments(new HttpRequest(), "MessagesFragment");

                success = (lastResult != null) && lastResult.isSuccess();
                initialized = success;
            } catch (Exception ex) {

            }

            return success;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return refreshStatus(params);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshMessages();
    }

    /**
     * 异步消息监听器
     */
    private class MessageSocketListener extends WebSocketListener {
        /**
         * 最后一个接收到的消息
         */
        JSONObject lastMessage = null;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            //暂停时关闭的旧连接可能在新连接保存后才结束，只清除自己
            if (MessagesFragment.this.webSocket == webSocket) {
                MessagesFragment.this.webSocket = null;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // After a failure the socket is closed with code 1000 and cleared only if it is still
            // the fragment's current socket; nothing reconnects until runLoad runs again.
            webSocket.close(1000, null);
            if (MessagesFragment.this.webSocket == webSocket) {
                MessagesFragment.this.webSocket = null;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, final String message) {
            //在界面线程上更新数据并渲染，渲染时也在读这些数据
            if (getActivity() != null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            lastMessage = new JSONObject(message);

                            // A pushed message without a "terminal" key throws, is logged, and
                            // leaves the list unchanged.
                            String terminalId = lastMessage.getString("terminal");

                            //替换终端消息
                            latestMessages.put(terminalId, lastMessage);
                            //加载时还没有消息的终端也要列出
                            if (!terminalIds.contains(terminalId)) {
                                terminalIds.add(terminalId);
                            }

                            //未读消息数量+1
                            int unreadCount = 1;
                            if (unreadCounts.get(terminalId) == null) {
                                unreadCount = 1;
                            } else {
                                unreadCount = unreadCounts.get(terminalId) + 1;
                            }

                            unreadCounts.put(terminalId, unreadCount);

                            //在界面上渲染消息
                            renderMessages();
                        } catch (Exception ex) {
                            Log.d("MessageListener2", ex.toString());
                        }
                    }
                });
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {

            //发送初始化参数
            JSONObject initParams = new JSONObject();

            try {
                // The first frame tells the server the session language and which terminals to
                // push for, joined from the current selection.
                initParams.put("SessionLanguage", "zh_CN");
                initParams.put("MonitoringTerminals", ParseUtils.joinStrings(Settings.selectedTerminalNames));
                webSocket.send(initParams.toString());
            } catch (JSONException e) {
                Log.d("MessageListener", e.toString());
                // If the parameters cannot be built, the socket is closed with code 1003 and the
                // field is cleared without an ownership check.
                webSocket.close(1003, "初始化参数错误");

                MessagesFragment.this.webSocket = null;
            }
        }
    }
}
