/*
 * Shows the message conversation of one terminal, named by the intent extra terminalName, and lets
 * the user send text to it. On each resume, startInitialLoad runs the template's AltSubmitTask.
 * trySubmitAlt checks the subscription, pulls new messages from the server, saves them locally,
 * opens a WebSocket for live messages and fills one page from the local table; showAltResult then
 * draws the page and starts a five-minute heartbeat. cachedMessages holds the shown messages
 * newest first and is shared by the first load, pull-to-refresh older pages and live socket
 * messages, so refreshMessageList can rebuild the view from it. onPause closes the socket and
 * stops the heartbeat, so the next resume reconnects, and the isLoading flag keeps the first load
 * and older-page loads from overlapping.
 */
package com.cynora.beidouview.activity;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.MessageApi;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.config.SocketUrls;
import com.cynora.beidouview.database.BDMessageTable;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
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
 * 终端消息界面
 */
public class TerminalMessagesActivity extends TemplateActivity {

    /**
     * Set from the intent in onCreate and used as the message owner in every server call, in the
     * socket subscription, in the local table queries and in the per-terminal last-read key.
     */
    private String terminalName;
    private ScrollView scrollView;
    private LinearLayout messagesLayout;
    /**
     * Reposts itself every 300000 ms while socket is set; closeSocket removes it and clears it.
     */
    protected Runnable heartbeatTask;
    /**
     * Messages on screen, newest first, so index 0 is the most recent. trySubmitAlt replaces it,
     * loadOlderMessages appends to it and live messages are inserted at the front.
     */
    private List<JSONObject> cachedMessages;

    private TextView topButton;
    private TextView bottomButton;
    private TextView mailButton;

    private CheckBox scrollCheckBox;
    private CheckBox operateCheckBox;

    private TextView inputField;
    private String inputText;

    private ImageButton sendQuickButton;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Row template passed to BaseTable.queryList when reading this terminal's stored messages.
     */
    private BDMessageTable messageStore = new BDMessageTable();
    /**
     * record_time of the oldest message shown, in the same unit as the stored record_time;
     * older-page loads query below it. 0 means no bound is known yet, and loadOlderMessages then
     * starts from the current time.
     */
    private long lastRecordTime = 0;

    /**
     * Request code for MessageSendActivity; onActivityResult reads nothing, and the list is
     * reloaded by onResume when this screen comes back.
     */
    private int sendRequestCode = 109;

    /**
     * Current live connection, or null once closed or failed; the listener clears it only if the
     * closing socket is still this one.
     */
    private WebSocket socket = null;

    //  心跳包定时器
    protected Handler handler = null;

    //  关闭Socket连接
    private void closeSocket() {
        // The pending heartbeat is removed before handler is cleared, because the callback can
        // only be removed through the handler that holds it.
        try {
            if(heartbeatTask != null){
                handler.removeCallbacks(heartbeatTask);
            }
            heartbeatTask = null;
            // Clearing handler makes the next showAltResult build a new handler and start a fresh
            // heartbeat chain.
            handler = null;
            if(socket != null) {
                // 1000 is the WebSocket normal-closure status code.
                socket.close(1000, null);
            }
            socket = null;
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    //  是否正在读消息 for pull refresh
    protected boolean isLoading = false;

    //  是否显示复制按钮
    protected boolean showOperations = true;

    /**
     * The result of MessageSendActivity is not read; returning to this screen runs onResume, which
     * reloads the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * 查询终端状态
     */
    protected class StatusLoadTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs off the UI thread and repeats the subscription query, but only when the network is
         * up, storing the outcome in session and requestSucceeded; any exception leaves the result
         * false.
         */
        protected Boolean doInBackground(Void... params) {
            Boolean result = false;

            try {
                session = null;
                if(DeviceUtils.isNetworkAvailable(getApplicationContext())) {
                    session = MessageApi.getSubscriptionLevel(
                            new HttpRequest(), terminalName, "TerminalMessagesActivity");
                }
                // session is cleared first, so a skipped or failed call leaves it null and
                // requestSucceeded false.
                requestSucceeded = session != null && session.isSuccess();
                result = requestSucceeded;
            } catch (Exception ignored){}

            return result;
        }
    }

    //  生成一条消息的视图
    protected LinearLayout buildMessageView(JSONObject message) {
        // Builds a vertical block: a sender label, an optional time line and a horizontal row
        // holding the bubble and the copy button. Any exception, such as a missing from_terminal
        // or message key, makes it return null, and every caller here skips null views.
        LinearLayout result = null;
        if(message == null) {
            return null;
        }
        try {
            result = new LinearLayout(this);
            result.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bodyParams =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            result.setLayoutParams(bodyParams);
            result.setPadding(5, 20, 5, 20);

            // Messages from the terminal align left and messages sent to the terminal align right.
            if(message.getBoolean("from_terminal")){
                result.setGravity(Gravity.LEFT);
            } else {
                result.setGravity(Gravity.RIGHT);
            }

            // 是否为你发送的消息
            Boolean fromYou = false;

            // For a message from terminal T1 to user bob, the label is the terminal text plus T1,
            // then @, then the user text plus bob. If bob is the logged-in user, the you text
            // replaces the user part.
            String fromLabel;
            if (message.getBoolean("from_terminal")) {
                fromLabel = getString(R.string.terminal) + terminalName;
                if (message.has("user")) {
                    // 消息接收者
                    if (message.getString("user").equals(Settings.loginUserName)) {
                        fromLabel += "@" + getString(R.string.you);
                    } else {
                        fromLabel += "@" + getString(R.string.user) + message.getString("user");
                    }
                } else if (message.has("phone")) {
                    fromLabel += "@" + getString(R.string.phone) + message.getString("phone");
                }
            } else {
                // For a message to the terminal the sender comes first: bob writing to T1 gives
                // the user text plus bob, then @, then the terminal text plus T1. fromYou is set
                // only when the sender is the logged-in user; it moves the bubble right, swaps its
                // background and puts the copy button before it.
                fromLabel = "@" + getString(R.string.terminal) + terminalName;
                if (message.has("user")) {
                    // 消息发送者
                    if (message.getString("user").equals(Settings.loginUserName)) {
                        fromLabel = getString(R.string.you) + fromLabel;
                        fromYou = true; // 消息由你发
                    } else {
                        fromLabel = getString(R.string.user) + message.getString("user") + fromLabel;
                    }
                } else if (message.has("phone")) {
                    fromLabel = getString(R.string.phone) + message.getString("phone") + fromLabel;
                }
            }

            //  消息来源标记
            if (fromLabel.length() > 0) {
                TextView from = new TextView(this);
                from.setText(fromLabel);
                from.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                from.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrey));
                from.setTextSize(12);
                result.addView(from);
            }

            //  时间戳
            if (message.has("record_time")) {

                TextView time = new TextView(this);
                // The time line shows the formatted timestamp and, when formatTimeAgo gives a
                // value, the relative age in parentheses; a null age shows the timestamp alone.
                long recordTime = message.getLong("record_time");
                String formattedTime = DateUtils.formatTimestamp(recordTime);
                String timeAgo = DateUtils.formatTimeAgo(recordTime);
                if(timeAgo != null) {
                    time.setText(formattedTime + "(" + timeAgo + ")");
                } else {
                    time.setText(formattedTime);
                }
                time.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrey));
                time.setTextSize(12);
                time.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                time.setGravity(Gravity.RIGHT);
                result.addView(time);
            }

            LinearLayout lineLayout = new LinearLayout(this);
            lineLayout.setOrientation(LinearLayout.HORIZONTAL);
            lineLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            if(fromYou){
                lineLayout.setGravity(Gravity.RIGHT);
            } else {
                lineLayout.setGravity(Gravity.LEFT);
            }

            //  服务器返回的消息，去掉开头的用户名或电话号码
            String showMessage = message.getString("message");
            // Example: user bob with text "bob:hello" shows "hello", because the +1 also drops the
            // one character after the name. A phone prefix is only stripped when there is no user
            // key or the user prefix does not match.
            if(message.has("user") && showMessage.startsWith(message.getString("user"))){
                showMessage = showMessage.substring(message.getString("user").length() + 1);
            } else if(message.has("phone") && showMessage.startsWith(message.getString("phone"))) {
                showMessage = showMessage.substring(message.getString("phone").length() + 1);
            }

            // 复制按钮
            TextView copyButton = new TextView(this);
            copyButton.setText(getString(R.string.copy));
            copyButton.setPadding(15, 15, 15, 15);
            copyButton.setTextSize(14);
            // The shown text rides on the tag. A click puts it into the input field so it can be
            // sent again; it does not reach the clipboard, which only the long-press popup fills.
            copyButton.setTag(showMessage);
            copyButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String message = (String)v.getTag();
                        inputField.setText(message);
                    } catch(Exception ignored){}
                }
            });

            //  消息文本
            final TextView messageText = new TextView(this);

            messageText.setText(showMessage);
            messageText.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            if(fromYou) {
                messageText.setBackgroundResource(R.drawable.border_message_you);
            } else {
                messageText.setBackgroundResource(R.drawable.border_data);
            }
            messageText.setPadding(15, 15, 15, 15);
            messageText.setTextSize(15);
            // Bubble width is capped at 600 pixels, so long messages wrap.
            messageText.setMaxWidth(600);
            messageText.setTextColor(Color.BLACK);
            messageText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCopyPopup(messageText);
                    return true;
                }
            });

            // 布局: 消息气泡 + 复制按钮（你发送的消息，则是复制按钮 + 消息气泡）
            if(fromYou) {
                // showOperations is read when the view is built, so toggling it only takes effect
                // once the list is rebuilt.
                if(showOperations){
                    lineLayout.addView(copyButton);
                }
                lineLayout.addView(messageText);
            } else {
                lineLayout.addView(messageText);
                if(showOperations){
                    lineLayout.addView(copyButton);
                }
            }

            result.addView(lineLayout);

        } catch (Exception ex) {
            Log.d("error", ex.toString());
            result = null;
        }

        return result;
    }

    //  显示发送结果
    @Override
    protected void showResult(Boolean success) {

        // success only says the request went through; the numeric code in the session result picks
        // the toast. Example: a result of -3 shows receiver_null, and only 0 clears the input and
        // reports the message as sent.
        Context context = getApplicationContext();
        if (!success) {
            // 网络连接错误或其他未知错误
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
        }else {
            int code = ParseUtils.parseInt(session.getResult().toString());
            switch (code) {
                case -5:
                    Toast.makeText(context, R.string.message_invalid, Toast.LENGTH_LONG).show();
                    break;
                case -4:
                    Toast.makeText(context, R.string.sender_null, Toast.LENGTH_LONG).show();
                    break;
                case -3:
                    Toast.makeText(context, R.string.receiver_null, Toast.LENGTH_LONG).show();
                    break;
                case -2:
                    Toast.makeText(context, R.string.message_null, Toast.LENGTH_LONG).show();
                    break;
                case -1:
                    Toast.makeText(context, R.string.port_not_ready, Toast.LENGTH_LONG).show();
                    break;
                case 0:
                    inputField.setText("");
                    Toast.makeText(context, R.string.message_sent_ok, Toast.LENGTH_LONG).show();
                    break;
                // Any code outside -5 to 0 is shown as a general failure.
                default:
                    Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    //  显示或关闭等待对话框
    @Override
    protected void setLoading(boolean show) {
        // A dialog is only created when none is up; otherwise, whenever a dialog exists it is
        // dismissed and cleared.
        if (show && progressDialog == null) {
            progressDialog = ProgressDialog.show(this, getString(R.string.messages_reading),
                    getString(R.string.message_please_wait), true);
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    //  发送输入框中的消息
    @Override
    protected boolean trySubmit() {
        // Runs off the UI thread and reads inputText, which the send button captured, instead of
        // the view. Any exception returns false, which showResult reports as a failure.
        boolean result = false;
        try {
            session = MessageApi.sendMessage(
                    new HttpRequest(), terminalName, false, inputText, "TerminalMessagesActivity");
            session.getResult();
            requestSucceeded = session != null && session.isSuccess();
            result = requestSucceeded;
        } catch (Exception ignored){}
        return result;
    }

    //  显示消息列表并启动心跳包
    @Override
    protected void showAltResult(Boolean success) {
        // Even a failed load falls through to refreshMessageList, so messages that trySubmitAlt
        // read from the local table are still shown when the network check failed.
        if (!success) {
            Toast.makeText(getApplicationContext(), R.string.network_unavaliable, Toast.LENGTH_SHORT).show();
        } else if (handler == null) {
            handler = new Handler();
            heartbeatTask = new Runnable() {
                @Override
                public void run() {
                    if (socket != null) {
                        sendHeartbeat();
                        // 300000 ms is five minutes. The chain ends on the first run that finds
                        // socket null, because nothing is reposted then.
                        handler.postDelayed(this, 300000L);
                    }
                }
            };
            handler.postDelayed(heartbeatTask, 300000L);
        }
        refreshMessageList();
        ViewUtils.scrollToBottom(scrollView);
        // Clearing the flag here lets the next onResume or pull-to-refresh start a load.
        isLoading = false;
    }

    //  读取服务器上的新消息和本地保存的消息，并连接Socket
    @Override
    protected boolean trySubmitAlt() {
        boolean success;
        try {
            Context context = getApplicationContext();
            // State is reset first, so an offline or failed load does not mix with the previous
            // page.
            cachedMessages = new ArrayList<>();
            lastRecordTime = 0L;
            session = null;
            if (DeviceUtils.isNetworkAvailable(context)) {
                // The subscription check gates all network work: without success there is no
                // fetch, no new read time and no socket.
                session = MessageApi.getSubscriptionLevel(new HttpRequest(), terminalName, "TerminalMessagesActivity");
            }
            requestSucceeded = session != null && session.isSuccess();
            if (requestSucceeded) {
                long lastReadTime;
                try {
                    // The last read time is stored per terminal. If it is missing or not a number,
                    // -1 is passed to the fetch.
                    lastReadTime = new Long(AppAttributeTable.getString(context, "LastMessageReadTime_" + terminalName));
                } catch (Exception ex) {
                    lastReadTime = -1L;
                }
                session = null;
                // Fetches at most Settings.maxMessagesRead messages for this terminal, passing the
                // last saved read time.
                session = MessageApi.fetchMessages(new HttpRequest(), terminalName, Settings.maxMessagesRead,
                        lastReadTime, "TerminalMessagesActivity");
                requestSucceeded = session != null && session.isSuccess();
                if (requestSucceeded && session.getResult() != null) {
                    JSONArray array = (JSONArray) session.getResult();
                    List<JSONObject> received = new ArrayList<>();
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            received.add(array.getJSONObject(i));
                        }
                        // Only one page goes on screen, but every received message is saved.
                        // Example: with a page size of 20 and 35 received, the first 20 in
                        // received order are shown and all 35 are stored.
                        if (received.size() >= Settings.messagesPageSize) {
                            cachedMessages = received.subList(0, Settings.messagesPageSize);
                        } else {
                            cachedMessages.addAll(received);
                        }
                        BDMessageTable.saveMessages(context, terminalName, received);
                        // The new read time is the device clock in milliseconds and is saved only
                        // after an array came back, so a failed fetch keeps the old time.
                        AppAttributeTable.saveString(context, "LastMessageReadTime_" + terminalName,
                                "" + new Date().getTime());
                    }
                }
                if (socket == null) {
                    // A socket is opened only when none is live; the op name is appended to the
                    // URL as an extra query parameter.
                    Request request = new Request.Builder()
                            .url(SocketUrls.userBdMessageNewForNumberSocketUrl() + "&op=TerminalMessagesActivity").build();
                    OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(true)
                            .connectTimeout(Settings.connectTimeout, TimeUnit.SECONDS)
                            .readTimeout(Settings.readTimeout, TimeUnit.SECONDS)
                            .writeTimeout(Settings.writeTimeout, TimeUnit.SECONDS).build();
                    // Kept at once, so a pause while it still connects closes it.
                    socket = client.newWebSocket(request, new MessageSocketListener());
                    // The connect call is already queued, so shutting down the dispatcher's
                    // executor lets its threads end when idle without stopping this connection.
                    client.dispatcher().executorService().shutdown();
                }
            }
            //  用本地保存的消息补足一页
            List<JSONObject> stored = BaseTable.queryList(getApplicationContext(), messageStore,
                    " WHERE terminal = '" + String.valueOf(terminalName).replace("'", "''")
                    + "' ORDER BY record_time DESC LIMIT "
                    + (Settings.messagesPageSize - cachedMessages.size()) + " OFFSET " + cachedMessages.size());
            // The query above fills the page from the local table, newest first, skipping as many
            // newest rows as the fetch already supplied, since those were just saved. Example:
            // page size 20 with 5 fetched gives LIMIT 15 OFFSET 5; with nothing fetched it is
            // LIMIT 20 OFFSET 0. Single quotes in the terminal name are doubled for the SQL
            // literal.
            if (stored != null && !stored.isEmpty()) {
                cachedMessages.addAll(stored);
            }
            if (cachedMessages != null && !cachedMessages.isEmpty()) {
                // The last entry is the oldest, so its record_time becomes the lower bound for
                // loadOlderMessages.
                lastRecordTime = cachedMessages.get(cachedMessages.size() - 1).getLong("record_time");
            }
            // The outcome follows the network result only; local messages can still be in
            // cachedMessages when it is false.
            success = requestSucceeded;
        } catch (Exception ex) {
            // Any exception drops the cache, so showAltResult renders an empty list.
            cachedMessages = null;
            success = false;
        }
        return success;
    }

    //  重新显示所有缓存的消息
    protected void refreshMessageList() {
        // cachedMessages is newest first and each view is inserted at the top, so the oldest ends
        // up on top. Example: [c, b, a] with c newest is laid out a, b, c from top to bottom.
        messagesLayout.removeAllViews();
        if (cachedMessages != null && !cachedMessages.isEmpty()) {
            for (int i = 0; i < cachedMessages.size(); i++) {
                LinearLayout messageView = buildMessageView(cachedMessages.get(i));
                if (messageView != null) {
                    messagesLayout.addView(messageView, 0);
                }
            }
            ViewUtils.scrollToBottom(scrollView);
        }
    }

    private TemplateActivity.AltSubmitTask initTask;

    /**
     * 显示复制popup
     */
    private void showCopyPopup(TextView messageText)
    {
        // The popup is focusable and gets a background, so a touch outside closes it; its copy
        // button puts the trimmed bubble text on the clipboard, then dismisses it and shows a
        // toast.
        if(messageText != null) {
            final String text = messageText.getText().toString().trim();
            final Context context = getApplicationContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.popupwindow_copy, null);
            final PopupWindow popup = new PopupWindow(view, RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT, true);

            TextView copyButton = (TextView) view.findViewById(R.id.operation_copy);
            copyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard;
                    clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(text);

                    if (popup.isShowing()) popup.dismiss();

                    Toast.makeText(context, getString(R.string.message_copy_to_clipboard), Toast.LENGTH_SHORT).show();
                }
            });

            popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.divider_line));
            popup.showAsDropDown(messageText);
        }
    }

    /**
     * 检查发送的消息是否被允许
     *
     * @param message string
     * @return boolean
     */
    private boolean isTextAllowed(String message) {
        // Text that is empty or only whitespace is refused, as is text holding any character whose
        // code is in the banned list. The check runs on the trimmed text, so characters that trim
        // removes from the ends are never checked.
        boolean result = false;
        if (message == null || message.trim().length() == 0) {
            result = false;
        }else {
            message = message.trim();
            List<Integer> bannedCodes = new MapResources().getBannedCodes();
            for (char ch : message.toCharArray()) {
                if(bannedCodes.contains((int)ch)){
                    result = false;
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    /**
     * 初始化视图元素
     */
    private void initViews() {

        //  消息的ScrollView
        scrollView = (ScrollView)findViewById(R.id.terminal_messages_scroll);
        scrollView.setBackgroundResource(R.drawable.background_haitang);
        scrollView.setOnTouchListener(new HideKeyboardTouchListener());

        messagesLayout = (LinearLayout)findViewById(R.id.messages_layout);
        messagesLayout.setFocusable(false);

        ImageButton backButton = (ImageButton) findViewById(R.id.terminal_messages_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns result code 101 with the launching intent before closing.
                setResult(101, getIntent());
                finish();
            }
        });

        topButton = (TextView) findViewById(R.id.messages_top);
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.scrollToTop(scrollView);
            }
        });

        bottomButton = (TextView) findViewById(R.id.messages_bottom);
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.scrollToBottom(scrollView);

            }
        });

        mailButton = (TextView) findViewById(R.id.messages_mail);
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("terminal", terminalName);
                intent.setClass(TerminalMessagesActivity.this, MessageSendActivity.class);
                // Opens the full send screen for this terminal with request code 109.
                startActivityForResult(intent, sendRequestCode);
            }
        });

        //  自动滚动到末尾
        scrollCheckBox = (CheckBox) findViewById(R.id.terminal_messages_scroll_checkbox);
        // The box starts from the shared setting; a change is both saved under
        // NewMessageScrollPage and applied at once, and live messages read it as they arrive.
        scrollCheckBox.setChecked(Settings.newMessageScrollPage);
        scrollCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                //  保存用户的选择
                AppAttributeTable.saveBoolean(getApplicationContext(), "NewMessageScrollPage", isChecked);

                //  设置当前的做法
                Settings.newMessageScrollPage = isChecked;
            }
        });

        //  显示操作
        operateCheckBox = (CheckBox) findViewById(R.id.terminal_messages_operate_checkbox);
        operateCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showOperations = isChecked;
                // The list is rebuilt from cachedMessages, which also holds the pulled pages and
                // the live messages.
                refreshMessageList();
            }
        });

        // 下拉刷新
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light);
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        // Pull-to-refresh reads older pages from the local table only, not from the server.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //  加载更多消息
                loadOlderMessages();
            }
        });

        //  消息输入框
        inputField = (EditText)findViewById((R.id.terminal_messages_input));
        // Returning false lets the touch go on, so the field still takes focus and opens the
        // keyboard after the list is scrolled to the latest message.
        inputField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ViewUtils.scrollToBottom(scrollView);
                return false;
            }
        });
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.scrollToBottom(scrollView);
            }
        });

        //  清除输入框按钮
        ImageButton clearButton = (ImageButton) findViewById(R.id.terminal_messages_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputField.setText("");
            }
        });

        //  发送消息按钮
        sendQuickButton = (ImageButton) findViewById(R.id.terminal_messages_send_quick);
        sendQuickButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                inputField.setError(null);

                // inputText is captured here for trySubmit, which reads the field instead of the
                // view.
                inputText = inputField.getText().toString().trim();

                // There is one check: on failure the field shows an error and takes focus, and
                // nothing is sent.
                boolean cancel = false;
                View focusView = null;

                //  检查消息的有效性
                if (!isTextAllowed(inputText)) {
                    inputField.setError(getString(R.string.message_invalid_data));
                    focusView = inputField;
                    cancel = true;
                    Toast.makeText(getApplicationContext(), R.string.invalid_chars, Toast.LENGTH_LONG).show();
                }

                // Otherwise the template's SubmitTask starts; trySubmit sends inputText and
                // showResult reports the server code.
                if (cancel) {
                    // 有错误，则不允许发送消息
                    focusView.requestFocus();
                } else {
                    //  等待发送条令返回
                    new SubmitTask().execute();
                }
            }
        });
    }

    //  开始获得所受的消息
    private void startInitialLoad(){
        // isLoading is shared with loadOlderMessages and cleared in showAltResult, so a resume
        // during a running load starts nothing new.
        if(!isLoading){
            isLoading = true;
            initTask = new TemplateActivity.AltSubmitTask();
            initTask.execute();
        }
    }

    /**
     * 发送心跳包
     */
    private void sendHeartbeat(){
        try {
            if (socket != null) {
                // Sent only while a socket exists; SocketUrls provides the fixed payload.
                socket.send(SocketUrls.heartbeatMessage);
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    //  加载更早的消息
    private void loadOlderMessages(){
        // Runs on the UI thread and reads only the local table.
        if(!isLoading){
            isLoading = true;
            refreshLayout.setRefreshing(true);

            try {
                // With no known bound the current time is used, so the newest stored page is read.
                if(lastRecordTime == 0){
                    lastRecordTime = (new Date()).getTime();
                }
                // Example: if the oldest shown message has record_time 1000, this terminal's rows
                // below 1000 are read newest first, at most one page. Each one is inserted at the
                // top, so the oldest lands on top.
                String clause = " WHERE terminal = '" + String.valueOf(terminalName).replace("'", "''") + "' AND record_time < " + lastRecordTime + " ORDER BY record_time DESC LIMIT " +  Settings.messagesPageSize;
                List<JSONObject> messages = BaseTable.queryList(getApplicationContext(), messageStore, clause);

                //  显示消息
                if(messages != null && !messages.isEmpty()) {
                    for (int i = 0; i < messages.size(); i++) {
                        LinearLayout messageView = buildMessageView(messages.get(i));
                        if (messageView != null) {
                            messagesLayout.addView(messageView, 0);
                        }
                    }
                    // The new bound is the oldest row just read, so the next pull continues below
                    // it.
                    lastRecordTime = messages.get(messages.size() - 1).getLong("record_time");
                    // Older than every listed message, so they go at the end of the list.
                    cachedMessages.addAll(messages);
                } else {
                    Toast.makeText(getApplicationContext(), R.string.no_more_data, Toast.LENGTH_SHORT).show();
                }
            } catch(Exception ex){
                Log.d("refreshData", ex.toString());
            }

            // Cleared after the catch too, so a failed query does not block later loads.
            isLoading = false;
        }
        // The pull gesture has already turned the indicator on, also when a load is running.
        refreshLayout.setRefreshing(false);
    }

    /**
     * 初始化
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN shifts the window instead of resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_terminal_messages);

        //  终端名称
        terminalName = getIntent().getStringExtra( "terminalName");

        // 初始化UI
        if(terminalName != null) {
            // Views and their listeners are set up only when a terminal name was passed.
            initViews();
        }
    }

    /**
     * 暂停处理
     */
    @Override
    public void onPause(){
        super.onPause();
        // Closing here stops live updates and the heartbeat while the screen is hidden; the next
        // load reopens the socket.
        closeSocket();
    }

    /**
     * 继续处理
     */
    @Override
    public void onResume(){
        super.onResume();
        // Each resume reloads the page and reconnects, including the first one after onCreate.
        startInitialLoad();
    }

    /**
     * 关闭处理
     */
    @Override
    public void onStop() {
        // Once the screen is hidden, the subscription query runs once more in the background.
        super.onStop();
        (new StatusLoadTask()).execute();
    }

    //  自定义Socket Listener
    private class MessageSocketListener extends WebSocketListener {

        /**
         * Most recent message parsed by onMessage.
         */
        JSONObject lastMessage;

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            // Clearing socket stops heartbeats and lets the next load open a new connection. A
            // socket closed on pause leaves the one opened on resume in place.
            if (socket == webSocket) {
                socket = null;
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // On failure the socket is closed with the normal code, and the field is cleared only
            // if it still holds this socket, which also ends the heartbeat chain.
            webSocket.close(1000, null);
            if (socket == webSocket) {
                socket = null;
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {

            try{
                // Runs on the socket's thread, where the message is parsed and stored; only the
                // view work is posted to the UI thread. Text that is not valid JSON is logged and
                // dropped.
                lastMessage = new JSONObject(text);
                // Each runnable shows its own message, even when the next one arrives first.
                final JSONObject message = lastMessage;
                //  保存新的消息
                BDMessageTable.saveMessage(getApplicationContext(), terminalName, message);

                //  回到前端界面显示消息
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LinearLayout messageBlock = buildMessageView(message);
                            if (messageBlock != null) {
                                // Index -1 appends at the bottom, where the newest message
                                // belongs.
                                messagesLayout.addView(messageBlock, -1);
                                if (Settings.newMessageScrollPage) {
                                    ViewUtils.scrollToBottom(scrollView);
                                }
                                // Newest first, as the list keeps them, so a rebuild shows it too.
                                cachedMessages.add(0, message);
                            }
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex){
                Log.d("MessageListener", ex.toString());
            }
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            //  连接后向服务端发送要监听的终端
            JSONObject initJSON = new JSONObject();
            try {
                // Right after connecting, one JSON object names the session language and the
                // terminal to monitor, with keys SessionLanguage and MonitoringTerminals.
                initJSON.put("SessionLanguage", "zh_CN");
                initJSON.put("MonitoringTerminals", terminalName);

                // A socket closed while it connected sends nothing here.
                webSocket.send(initJSON.toString());
            } catch(JSONException e){
                Log.d("StatusListener", e.toString());
                //  关闭Socket
                webSocket.close(1003, "初始化参数错误");
                socket = null;
            }
        }
    }
}
