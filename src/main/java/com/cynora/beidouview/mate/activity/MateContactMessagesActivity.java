/*
 * Shows the stored message thread for one contact, given by the "contactId" intent extra. It also
 * sends new text to that contact by broadcasting a send-command request, and keeps unsent input as
 * a draft row. onResume looks up the contact, loads the newest rows through MateMessageDao with a
 * growing LIMIT and marks them read. When MateSettings.connected is set, it also shows the send
 * controls and registers a receiver for status broadcasts; onPause unregisters it and stores
 * leftover input. A row's flag decides its side and controls: 1 or 2 means the user's own message,
 * and 2 means not yet sent.
 */
package com.cynora.beidouview.mate.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TemplateActivity;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.table.ContactDao;
import com.cynora.beidouview.mate.table.MateMessageDao;
import com.cynora.beidouview.mate.fragment.MateBottomTabFragment;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.ViewUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * 传送信息的Activity
 */
public class MateContactMessagesActivity extends TemplateActivity {
    /**
     * -1 means no contact yet. onResume reads the id from the "contactId" extra only while this or
     * contactName is unset, so the contact is looked up once per instance.
     */
    private int contactId = -1;
    private String contactName = null;
    /**
     * Contact row from ContactDao. sendMessage reads its "card", "type", "account" and "phone"
     * fields. While it is null, sendMessage does nothing and onPause stores no draft.
     */
    private JSONObject contact = null;
    private ScrollView scrollView;
    private LinearLayout messagesLayout, sendLayout;
    private TextView inputText;
    private ImageButton quickSendButton;
    private TextView topButton;
    private TextView bottomButton;
    private TextView mailButton;
    private CheckBox scrollCheckBox;
    private CheckBox operationCheckBox;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Row cap for the thread query. It starts at 50, grows by 50 on each pull-to-refresh and never
     * shrinks, so later reloads after sending, deleting or toggling keep the larger window.
     */
    private int messageLimit = 50;
    /**
     * Set by a successful sendMessage and cleared in each onResume. While it is true, onPause
     * stores no draft, so text typed after one send in the same visit is not kept.
     */
    private boolean messageSent = false;
    /**
     * When false, rows are built without the copy and delete controls. The operation checkbox
     * changes it and rebuilds the thread.
     */
    private boolean showOperations = true;
    /**
     * Non-null only between a connected onResume that registered it and the next onPause. onPause
     * unregisters it and sets it back to null, so it is never unregistered twice.
     */
    private MessageReceiver receiver = null;

    /**
     * Registered only while the screen is resumed and connected. It hands STATUS broadcasts to
     * MateBottomTabFragment.showCommandResult and only logs other actions.
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MateContactMessages", "DataReceiver:" + action);

            if (MateConstants.MateActions.STATUS.equals(action)) { //状态广播
                MateBottomTabFragment.showCommandResult(context, intent);
            }
        }
    }

    /**
     * Rebuilds the thread from a newest-first list. A null list returns early and keeps what is
     * already shown; an empty list clears the view.
     */
    private void showMessages(List<JSONObject> messageList) {
        if (messageList == null)
            return;
        messagesLayout.removeAllViews();
        if (messageList != null && !messageList.isEmpty()) {
            for (int i = 0; i < messageList.size(); i++) {
                LinearLayout messageView = createMessageView(messageList.get(i));
                // Each view is inserted at index 0, which reverses the newest-first order so the
                // oldest row is on top: rows t3, t2, t1 end up t1, t2, t3 from top to bottom. Rows
                // whose view could not be built are skipped.
                if (messageView != null)
                    messagesLayout.addView(messageView, 0);
            }
        }
    }

    /**
     * 初始化组件
     */
    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.mate_contact_messages_scroll); //获取滚动控件
        scrollView.setBackgroundResource(R.drawable.background_haitang);
        scrollView.setOnTouchListener(new HideKeyboardTouchListener());

        messagesLayout = (LinearLayout) findViewById(R.id.mate_messages_layout); //消息容器
        messagesLayout.setFocusable(false);

        sendLayout = (LinearLayout) findViewById(R.id.mate_contact_messages_send_layout); //发送信息
        inputText = (EditText) findViewById(R.id.mate_contact_messages_input); //输入框

        topButton = (TextView) findViewById(R.id.mate_messages_top);
        //滑到顶部
        topButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.scrollToTop(scrollView);
            }
        });

        bottomButton = (TextView) findViewById(R.id.mate_messages_bottom);
        //滑动到底部
        bottomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.scrollToBottom(scrollView);
            }
        });

        mailButton = (TextView) findViewById(R.id.mate_messages_mail);
        //短信发送按钮
        mailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The send screen gets the contact id under the same extra key this activity
                // reads.
                intent.putExtra("contactId", contactId);
                intent.setClass(MateContactMessagesActivity.this, MateMessageSendActivity.class);
                startActivity(intent);
            }
        });

        quickSendButton = (ImageButton) findViewById(R.id.mate_contact_messages_send_quick);
        //发送按钮
        quickSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(); //发送信息
            }
        });

        //清空按钮
        ImageButton clearButton = (ImageButton) findViewById(R.id.mate_contact_messages_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputText.setText("");
            }
        });

        scrollCheckBox = (CheckBox) findViewById(R.id.mate_contact_scroll_checkbox);
        // The box starts from the shared Settings flag. Each change is saved through
        // AppAttributeTable under "NewMessageScrollPage" and also set in
        // Settings.newMessageScrollPage.
        scrollCheckBox.setChecked(Settings.newMessageScrollPage);
        //显示信息滚动的选择框监听
        scrollCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            //设置是否滚动
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppAttributeTable.saveBoolean(getApplicationContext(), "NewMessageScrollPage", isChecked); //保存新信息滚动选项
                Settings.newMessageScrollPage = isChecked;
            }
        });

        operationCheckBox = (CheckBox) findViewById(R.id.mate_contact_operation_checkbox);
        //显示操作选择监听
        operationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showOperations = isChecked;
                // The reload rebuilds every row, so the copy and delete controls appear or vanish
                // for all messages at once; it also scrolls to the bottom.
                loadMessages();
            }
        });

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_light); //设置滑动刷新颜色
        swipeRefresh.setSize(SwipeRefreshLayout.DEFAULT);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { //刷新监听
            @Override
            public void onRefresh() {
                loadMoreMessages(); //加载更多消息
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.mate_contact_messages_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns result code 101, carrying the intent that started this screen, before
                // closing.
                setResult(101, getIntent());
                finish();
            }
        });
    }

    /**
     * 加载消息
     */
    private void loadMessages() {
        Context context = getApplicationContext();
        // Selects this contact's rows, newest first, capped at messageLimit. With the default of
        // 50 this loads the 50 latest messages. contactId is an int, so the clause holds only
        // digits.
        List<JSONObject> messageList = BaseTable.queryList(context, new MateMessageDao(), "WHERE contact=" + contactId + " ORDER BY send_time DESC LIMIT " + messageLimit);
        showMessages(messageList);
        // Scrolls after the rebuild so the newest message at the bottom is visible.
        // loadMoreMessages does not scroll.
        ViewUtils.scrollToBottom(scrollView);
    }

    /**
     * 加载更多消息，用于刷新
     */
    private void loadMoreMessages() {
        Context context = getApplicationContext();
        swipeRefresh.setRefreshing(true);
        // Widens the window by 50 and re-queries the whole set instead of appending: going from 50
        // to 100 loads the newest 100 and rebuilds every view. The refresh indicator is set and
        // cleared on this same thread around the synchronous query.
        messageLimit += 50;
        List<JSONObject> messageList = BaseTable.queryList(context, new MateMessageDao(), "WHERE contact=" + contactId + " ORDER BY send_time DESC LIMIT " + messageLimit);
        showMessages(messageList);
        swipeRefresh.setRefreshing(false);
    }

    /**
     * 创建信息视图
     *
     * @param messageObject 信息的JSON对象
     */
    protected LinearLayout createMessageView(JSONObject messageObject) {
        // A null row gives a null view, which showMessages skips.
        if (messageObject == null) {
            return null;
        }
        LinearLayout messageLayout = null; //信息视图
        try {
            // Flag 1 is stored by sendMessage after broadcasting and flag 2 by onPause for a
            // draft; both mark the user's own message and put it on the right. Any other flag is
            // the contact's. A missing flag, send_time, message or id key throws and is caught
            // below, so the whole row becomes null.
            boolean isYours = (messageObject.getInt("flag") == 1) || (messageObject.getInt("flag") == 2); //是否是'你'的信息
            messageLayout = new LinearLayout(this);
            messageLayout.setOrientation(LinearLayout.VERTICAL); //垂直摆放
            messageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); //占满可用空间
            messageLayout.setPadding(5, 20, 5, 20);
            if (isYours) {
                messageLayout.setGravity(Gravity.RIGHT);
            } else {
                messageLayout.setGravity(Gravity.LEFT);
            }

            String headText;
            // The header names the user first for own messages and the contact first otherwise.
            if (isYours) //生成输入框上面的头部信息
                headText = getString(R.string.you) + " @ " + contactName;
            else
                headText = contactName + " @ " + getString(R.string.you);
            TextView headTextView = new TextView(this);
            headTextView.setText(headText);
            headTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); //包裹内容
            headTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrey));
            headTextView.setTextSize(12);
            messageLayout.addView(headTextView);

            TextView timeTextView = new TextView(this);
            long time = messageObject.getLong("send_time");
            String timeText = DateUtils.formatTimestamp(time); //转换时间到可读形式
            String timeAgo = DateUtils.formatTimeAgo(time); //获取时间
            // formatTimeAgo may return null; then only the absolute time is shown.
            if (timeAgo != null)
                timeTextView.setText(timeText + "(" + timeAgo + ")"); //生成时间标签
            else
                timeTextView.setText(timeText);
            timeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textGrey));
            timeTextView.setTextSize(12);
            timeTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); //包裹内容
            timeTextView.setGravity(Gravity.RIGHT);
            messageLayout.addView(timeTextView);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.HORIZONTAL); //水平摆放
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); //包裹内容
            if (isYours)
                linearLayout.setGravity(Gravity.RIGHT);
            else
                linearLayout.setGravity(Gravity.LEFT);

            // Draft rows get a status label ahead of the other controls. When connected it is
            // clickable; otherwise it is only a label.
            if (messageObject.getInt("flag") == 2) { //未发送标注
                TextView notSentTextView = new TextView(this);
                if (MateSettings.connected) {
                    notSentTextView.setText(getString(R.string.resend));
                    // The tag carries the draft text. Tapping puts it in the input and runs
                    // sendMessage, which stores a new flag 1 row and reloads. Errors from the tap
                    // are swallowed.
                    notSentTextView.setTag(messageObject.getString("message"));
                    notSentTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                //resend
                                String message = (String) v.getTag();
                                inputText.setText(message);
                                sendMessage();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else
                    notSentTextView.setText(getString(R.string.not_sent));
                notSentTextView.setTextSize(14);
                notSentTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.brown));
                notSentTextView.setPadding(10, 15, 10, 15);
                linearLayout.addView(notSentTextView);
            }

            TextView copyTextView = new TextView(this);
            copyTextView.setText(getString(R.string.copy));
            copyTextView.setPadding(15, 15, 15, 15);
            copyTextView.setTextSize(14);
            // Copy puts the message text into the input box, replacing whatever was typed; it does
            // not use the clipboard.
            copyTextView.setTag(messageObject.getString("message"));
            copyTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
            copyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //copy
                        String message = (String) v.getTag();
                        inputText.setText(message);
                    } catch (Exception e) {
                    }
                }
            });

            TextView deleteTextView = new TextView(this);
            deleteTextView.setText(getString(R.string.delete));
            deleteTextView.setPadding(15, 15, 15, 15);
            deleteTextView.setTextSize(14);
            // Delete carries the row id as an Integer tag that the listener casts back. A failed
            // cast or delete is swallowed; on success the whole thread reloads.
            deleteTextView.setTag(messageObject.getInt("id"));
            deleteTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
            deleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        //delete
                        int id = (Integer) v.getTag();
                        MateMessageDao.deleteMessage(getApplicationContext(), id);
                        loadMessages();
                    } catch (Exception e) {
                    }
                }
            });

            TextView messageTextView = new TextView(this);
            messageTextView.setText(messageObject.getString("message"));
            messageTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)); //包裹内容
            if (isYours) {
                messageTextView.setBackgroundResource(R.drawable.border_message_you);
            } else {
                messageTextView.setBackgroundResource(R.drawable.border_data);
            }
            messageTextView.setPadding(15, 15, 15, 15);
            messageTextView.setTextSize(15);
            messageTextView.setMaxWidth(600);
            messageTextView.setTextColor(Color.BLACK);
            // Order inside the horizontal row: own messages show the status label, delete, copy,
            // then the bubble, so the controls sit to the left of the right-aligned bubble.
            // Contact messages show the bubble, copy, then delete. Copy needs a connection, and
            // both controls need showOperations.
            if (isYours) {
                if (showOperations) {
                    linearLayout.addView(deleteTextView);
                    if (MateSettings.connected)
                        linearLayout.addView(copyTextView);
                }
                linearLayout.addView(messageTextView);
            } else {
                linearLayout.addView(messageTextView);
                if (showOperations) {
                    if (MateSettings.connected)
                        linearLayout.addView(copyTextView);
                    linearLayout.addView(deleteTextView);
                }
            }
            messageLayout.addView(linearLayout);
        } catch (Exception e) {
            Log.d("error", e.toString());
            messageLayout = null;
        }
        return messageLayout;
    }

    /**
     * 发送信息
     */
    public void sendMessage() {
        // Without a connection the send area is hidden and nothing is stored; text left in the box
        // can still become a draft in onPause.
        if (!MateSettings.connected) {
            sendLayout.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
            return;
        }
        // With no contact loaded, sending silently does nothing.
        if (contact != null) {
            boolean cancel = false;
            View focusView = null;
            // reset errors
            inputText.setError(null);

            String message = inputText.getText().toString().trim();
            // The input is trimmed first, so whitespace-only text counts as empty and shows an
            // error on the field.
            if (message.isEmpty()) { //信息为空
                inputText.setError(getString(R.string.message_invalid_data));
                focusView = inputText;
                cancel = true;
            }

            if (cancel)
                focusView.requestFocus();
            else {
                try {
                    // The command goes to the contact's "card". CenterAccount and Phone contacts
                    // get their account or phone number joined to the text with SEPARATOR, e.g.
                    // phone P and "hi" give P + SEPARATOR + "hi". Other types send the text
                    // unchanged.
                    String destination = contact.getString("card"); //获取目标位置
                    String content = message;
                    if ("CenterAccount".equals(contact.getString("type"))) //CenterAccount用户，在信息前加上账户号码
                        content = contact.getString("account") + MateConstants.SEPARATOR + message;
                    else if ("Phone".equals(contact.getString("type"))) //Phone用户，在信息前加上电话号码
                        content = contact.getString("phone") + MateConstants.SEPARATOR + message;

                    Intent intent = new Intent();
                    intent.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                    intent.putExtra("cmd", MateCommands.buildTxaCommand(destination, false, content));
                    sendBroadcast(intent);
                    Log.d("MateContactMessages", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);

                    // The stored row keeps the unprefixed text with flag 1 and the current time,
                    // so the thread shows what the user typed rather than the sent content.
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("is_urgent", false);
                    messageObject.put("flag", 1);
                    messageObject.put("message", message);
                    messageObject.put("contact", contactId);
                    messageObject.put("send_time", new Date().getTime());
                    MateMessageDao.saveMessage(getApplicationContext(), messageObject);
                    Log.d("MateContactMessages", messageObject.toString());
                    messageSent = true;
                    inputText.setText("");
                    loadMessages();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 创建
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mate_contact_messages);
        initViews();
    }

    /**
     * 暂停
     */
    @Override
    public void onPause() {
        Log.d("MateContactMessages", "onPause");
        super.onPause();
        // Only a receiver registered by a connected onResume is unregistered here.
        if (receiver != null)
            unregisterReceiver(receiver);
        receiver = null;
        // Input left unsent when leaving is stored as a flag 2 row with the current time, and the
        // input is cleared so a later pause does not store it again. Next time it shows as not
        // sent, or resend when connected. This is skipped when something was sent since the last
        // onResume.
        if (!messageSent && (contact != null)) {
            try {
                //save message
                String message = inputText.getText().toString().trim();
                if (!message.isEmpty()) {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("is_urgent", false);
                    messageObject.put("flag", 2);
                    messageObject.put("message", message);
                    messageObject.put("contact", contactId);
                    messageObject.put("send_time", new Date().getTime());
                    MateMessageDao.saveMessage(getApplicationContext(), messageObject);
                    Log.d("MateContactMessages", messageObject.toString());
                    inputText.setText("");
                }
            } catch (Exception e) {
                Log.e("onPause", e.toString());
            }
        }
    }

    /**
     * 恢复
     */
    @Override
    public void onResume() {
        Log.d("MateContactMessages", "onResume");
        super.onResume();
        Context applicationContext = getApplicationContext();
        messageSent = false;
        // The contact is resolved only while unknown, so returning from another screen reuses it.
        if ((contactId < 0) || (contactName == null)) {
            contactId = getIntent().getIntExtra("contactId", -1);
            if (contactId < 0) {
                Toast.makeText(applicationContext, "未知联系人！", Toast.LENGTH_SHORT).show();
                // Without a valid id the method returns before loading, leaving the thread empty
                // and no receiver registered.
                return;
            }
            contact = ContactDao.queryById(applicationContext, contactId);
            contactName = ContactDao.getDisplayName(applicationContext, contact);
            if (contact == null) {
                Toast.makeText(applicationContext, "未知联系人！", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Messages are shown first and then marked read for this contact.
        loadMessages(); //显示信息
        MateMessageDao.markMessagesRead(applicationContext, contactId);
        // Connected screens show the controls and listen for status broadcasts. Otherwise the send
        // area turns INVISIBLE and keeps its space, while the scroll box and mail button are GONE.
        if (MateSettings.connected) { //已经和北斗伴侣相连
            scrollCheckBox.setVisibility(View.VISIBLE);
            sendLayout.setVisibility(View.VISIBLE); //显示发送按钮
            mailButton.setVisibility(View.VISIBLE);

            IntentFilter intentFilter = new IntentFilter(); //通讯过滤器
            intentFilter.addAction(MateConstants.MateActions.STATUS); //设置中的状态广播

            receiver = new MessageReceiver(); //广播接收器
            registerReceiver(receiver, intentFilter); //开始接收广播
        } else {
            scrollCheckBox.setVisibility(View.GONE);
            sendLayout.setVisibility(View.INVISIBLE); //隐藏发送按钮
            mailButton.setVisibility(View.GONE);
        }
    }
}
