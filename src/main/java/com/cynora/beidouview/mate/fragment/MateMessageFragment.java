/*
 * Shows stored messages as a list, one row per message returned by
 * MateMessageDao.queryLatestMessages, and each row opens that contact's message screen. It also
 * lets the user open the send screen or switch a fixed set of sample contacts and messages on and
 * off. While the app is connected, a receiver registered in onResume and removed in onPause drives
 * a step-by-step read of messages cached on the device. A count broadcast prompts the user, each
 * arriving message broadcast triggers the request for the next index, and after the last one a
 * delete command is sent. The fragment fields readIndex and totalCount hold the position of that
 * read and are shared by the receiver and its dialog callbacks; commands go out as broadcasts
 * carrying a "cmd" extra built by MateCommands.
 */
package com.cynora.beidouview.mate.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.database.BaseTable;
import com.cynora.beidouview.fragment.TemplateFragment;
import com.cynora.beidouview.mate.activity.MateContactMessagesActivity;
import com.cynora.beidouview.mate.activity.MateMessageSendActivity;
import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.table.CachePrefs;
import com.cynora.beidouview.mate.table.ContactDao;
import com.cynora.beidouview.mate.table.MateMessageDao;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.ServiceHelper;
import com.cynora.beidouview.util.ViewUtils;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class MateMessageFragment  extends TemplateFragment {
    private View rootView;
    private LinearLayout messagesLayout;
    private TextView sendButton;
    private TextView dummyButton;
    /**
     * Non-null only between an onResume that found the app connected and the next onPause; onPause
     * checks it to know whether there is a registration to undo.
     */
    private DataReceiver receiver = null;
    /**
     * Index of the next cached message to request: each read command is built with the current
     * value, which is then incremented, so after n requests it equals n.
     */
    private int readIndex = 0;
    /**
     * Number of cached messages announced by the last SMS_CACHE broadcast; the read loop stops
     * asking once readIndex reaches it.
     */
    private int totalCount = 0;
    /**
     * An inner, non-static receiver, so it reads and writes the fragment's readIndex and
     * totalCount and calls getActivity and refreshMessageList on it. The dialog and the cancel
     * flag belong to the receiver instance, and onResume builds a new instance each time. A read
     * still running when the fragment pauses is therefore not continued: the new receiver's
     * progressDialog is null, so SMS broadcasts then only refresh the list.
     */
    class DataReceiver extends BroadcastReceiver {
        /**
         * Non-null while a cached-message read is running; its presence is what routes an SMS
         * broadcast to the read loop instead of a list refresh.
         */
        private ProgressDialog progressDialog = null;
        private AlertDialog.Builder dialogBuilder;
        /**
         * Set when the progress dialog is cancelled and checked on the next SMS broadcast, which
         * then ends the loop without requesting more.
         */
        private boolean cancelled = false;

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();


            Log.d( "MateMessageFragment", "DataReceiver:" + action);
            // The device reports how many messages it holds. The cache-read marker is stored both
            // in preferences and in the shared setting even when the total is zero. The read
            // position and cancel flag are reset here, before the prompt, so a new read starts
            // from index 0.
            if (MateConstants.MateActions.SMS_CACHE.equals(action)) {
                    CachePrefs.saveInt(context, "CacheRead", 1);
                    MateSettings.cacheRead = 1;
                readIndex = 0;
                cancelled = false;
                totalCount = intent.getIntExtra("total", 0);
                    int unread = intent.getIntExtra("unread", 0);
                    Log.d("MateMessageFragment", "total:" + totalCount + "  unread:" + unread);
                    // With a total of zero no prompt is shown and nothing is requested.
                    if (totalCount > 0) {
                        dialogBuilder = new AlertDialog.Builder(getContext());
                        dialogBuilder.setMessage("当前设备中缓存北斗短信" + totalCount + "条，是否要读取？");
                        dialogBuilder.setCancelable(true);
                        dialogBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Confirming starts the loop: the progress bar spans totalCount
                                // steps and the read command for index 0 is sent at once, leaving
                                // readIndex at 1. Each later request is sent from the SMS branch
                                // when the previously requested message arrives.
                                progressDialog = new ProgressDialog( getContext());
                                progressDialog.setProgress( 0);
                                progressDialog.setTitle("正在读取第1条北斗短信。。。");
                                progressDialog.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setMax(totalCount);
                                progressDialog.setCancelable(true);
                                // Cancelling only raises the flag; a request already sent still
                                // produces an SMS broadcast, and that broadcast closes the loop.
                                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        cancelled = true;
                                    }
                                });
                                progressDialog.show();
                                Intent intent = new Intent();
                                intent.setAction( MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                                intent.putExtra( "cmd", MateCommands.buildSmsRedCommand(readIndex++));
                                getActivity().sendBroadcast(intent);
                                Log.d("MateMessageFragment", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                            }
                        });
                        dialogBuilder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        dialogBuilder.show();
                    }
            } else if ( MateConstants.MateActions.SMS.equals(action)) {
                if( progressDialog != null) {
                    if( totalCount > readIndex && ! cancelled) {
                        // Progress shows readIndex, the count of requests already sent, before
                        // that value is used for the next command.
                        progressDialog.setMessage("正在读取第" + readIndex + "条北斗短信。。。");
                        progressDialog.setTitle("点击屏幕任意处取消。");
                        progressDialog.setProgress( readIndex);
                        Intent commandIntent = new Intent();
                        commandIntent.setAction( MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                        commandIntent.putExtra( "cmd", MateCommands.buildSmsRedCommand(readIndex++));
                        getActivity().sendBroadcast(commandIntent);
                        Log.d("MateMessageFragment", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                    }  else {
                        // Reached when every index up to totalCount - 1 has been requested or the
                        // user cancelled. The delete command is sent only when every cached message
                        // has been read, so a cancelled read leaves the rest in the device.
                        if( totalCount <= readIndex) {
                            Intent commandIntent = new Intent();
                            commandIntent.setAction( MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                            commandIntent.putExtra( "cmd", MateCommands.buildSmsDelCommand());
                            getActivity().sendBroadcast(commandIntent);
                            Log.d("MateMessageFragment", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                        }
                        // cancel() also runs the cancel listener, so cancelled becomes true here
                        // as well until the next SMS_CACHE broadcast resets it. Clearing
                        // progressDialog sends later SMS broadcasts to the list refresh.
                        progressDialog.cancel();
                        progressDialog = null;
                        // The count shown is readIndex, the number of read requests sent, which
                        // after a cancel can be less than totalCount.
                        Toast.makeText(context, "读取到" + readIndex + "个北斗消息", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Outside a cache read, a new message is shown by rebuilding the whole list.
                    refreshMessageList();
                }
                // The notification is posted for every SMS broadcast, including each step of a
                // cache read.
                ServiceHelper.showNotification( getContext(), null, getString(R.string.message_arrived), "");
            } else if ( MateConstants.MateActions.SMS_CACHE_DELETE.equals(action)) {
                boolean ok = intent.getBooleanExtra("ok", false);
                if( ok ) {
                    Toast.makeText(context, "已清除缓存中的北斗消息", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "清除缓存中的北斗消息失败！", Toast.LENGTH_SHORT).show();
                }
                refreshMessageList();
            }
        }
    }


    /**
     * Must run after rootView is inflated, since every view is looked up in it. The sample-data
     * button label reflects whether the sample marker contact exists, and each click toggles the
     * data, flips the label and rebuilds the list.
     */
    private void initViews() {
        messagesLayout = (LinearLayout) rootView.findViewById(R.id.mate_messages_layout);
        sendButton = (TextView) rootView.findViewById(R.id.mate_messages_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the send screen; onResume shows this button only when connected.
                intent.setClass(getActivity(), MateMessageSendActivity.class);
                startActivity( intent);
            }
        });
        dummyButton =  (TextView) rootView.findViewById(R.id.mate_messages_dummy);
        if( hasDummyData()) {
            dummyButton.setText(R.string.clear_dummy);
        } else {
            dummyButton.setText(R.string.dummy_data);
        }
        dummyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( hasDummyData()) {
                    clearDummyData();
                    dummyButton.setText(R.string.dummy_data);
                } else {
                    generateDummyData();
                    dummyButton.setText(R.string.clear_dummy);
                }
                refreshMessageList();
            }
        });
    }

    /**
     * One sample contact, the phone entry, serves as the marker for the whole sample set:
     * generateDummyData creates it and clearDummyData removes it, and the button label follows it.
     */
    private boolean hasDummyData() {
        JSONObject contact = ContactDao.queryPhone( getContext(), "0100001", "18100000000");
        return contact != null;
    }

    /**
     * Builds six sample contacts and twelve messages. Each contact is looked up, saved only if
     * absent, then looked up again to get its row with the id, so a second run reuses the same
     * contacts. Any exception is logged and stops the remaining inserts, while rows already saved
     * stay.
     */
    private void generateDummyData() {
        try {
            Context context = getContext();
            JSONObject contact1 = ContactDao.queryBeidouDevice(context, "0100001");
            if( contact1 == null) {
                ContactDao.saveBeidouDevice(context, "0100001");
                contact1 = ContactDao.queryBeidouDevice(context, "0100001");
            }
            JSONObject contact2 = ContactDao.queryBeidouDevice(context, "0100002");
            if( contact2 == null) {
                ContactDao.saveBeidouDevice(context, "0100002");
                contact2 = ContactDao.queryBeidouDevice(context, "0100002");
            }
            JSONObject contact3 = ContactDao.queryCenterAccount(context, "0100001", "噜噜");
            if( contact3 == null) {
                ContactDao.saveCenterAccount(context, "0100001", "噜噜");
                contact3 = ContactDao.queryCenterAccount(context, "0100001", "噜噜");
            }
            JSONObject contact4 = ContactDao.queryCenterAccount(context, "0100001", "猫仔");
            if( contact4 == null) {
                ContactDao.saveCenterAccount(context, "0100001", "猫仔");
                contact4 = ContactDao.queryCenterAccount(context, "0100001", "猫仔");
            }
            JSONObject contact5 = ContactDao.queryCenterAccount(context, "0100001", "乖乖");
            if( contact5 == null) {
                ContactDao.saveCenterAccount(context, "0100001", "乖乖");
                contact5 = ContactDao.queryCenterAccount(context, "0100001", "乖乖");
            }
            JSONObject contact6 = ContactDao.queryPhone(context, "0100001", "18100000000");
            if( contact6 == null) {
                ContactDao.savePhone(context, "0100001", "18100000000");
                contact6 = ContactDao.queryPhone(context, "0100001", "18100000000");
            }
            // Remove earlier sample messages of these contacts before inserting them again
            BaseTable.deleteWhere( context, "MateMessage",
                    " WHERE contact in (" + contact1.getInt("id") + ","
                    + contact2.getInt("id") + ","
                    + contact3.getInt("id") + ","
                    + contact4.getInt("id") + ","
                    + contact5.getInt("id") + ","
                    + contact6.getInt("id") + ")");
            // Each send_time is now minus a number of seconds times 1000. For example, 1000 * 7000
            // puts msg1 7,000,000 ms, or 1 hour 56 minutes 40 seconds, in the past. The largest
            // product, 1000 * 1354230 = 1,354,230,000, still fits in an int before it is
            // subtracted from the long timestamp.
            JSONObject msg1 = new JSONObject();
            msg1.put( "is_urgent", false);
            // Across the twelve messages the flags cover every value from 0 to 5 that
            // refreshMessageList gives a label.
            msg1.put( "flag", 3);
            msg1.put( "message", "当春乃发生");
            msg1.put( "contact", contact1.getInt("id"));
            msg1.put( "send_time", new Date().getTime() - 1000 * 7000);
            MateMessageDao.saveMessage( context, msg1);

            JSONObject msg2 = new JSONObject();
            msg2.put( "is_urgent", false);
            msg2.put( "flag", 1);
            msg2.put( "message", "好雨知时节");
            msg2.put( "contact", contact1.getInt("id"));
            msg2.put( "send_time", new Date().getTime() - 1000 * 7200);
            MateMessageDao.saveMessage( context, msg2);

            JSONObject msg3 = new JSONObject();
            msg3.put( "is_urgent", false);
            msg3.put( "flag", 0);
            msg3.put( "message", "俺很不喜欢背东西！记不住！");
            msg3.put( "contact", contact2.getInt("id"));
            msg3.put( "send_time", new Date().getTime() - 1000 * 42014);
            MateMessageDao.saveMessage( context, msg3);

            JSONObject msg4 = new JSONObject();
            msg4.put( "is_urgent", false);
            msg4.put( "flag", 1);
            msg4.put( "message", "有很多算法要记住，这太没意思了！");
            msg4.put( "contact", contact2.getInt("id"));
            msg4.put( "send_time", new Date().getTime() - 1000 * 43414);
            MateMessageDao.saveMessage( context, msg4);

            JSONObject msg5 = new JSONObject();
            msg5.put( "is_urgent", false);
            msg5.put( "flag", 1);
            msg5.put( "message", "春天来了！花儿开得好热闹");
            msg5.put( "contact", contact3.getInt("id"));
            msg5.put( "send_time", new Date().getTime() - 1000 * 685228);
            MateMessageDao.saveMessage( context, msg5);

            JSONObject msg6 = new JSONObject();
            msg6.put( "is_urgent", false);
            msg6.put( "flag", 0);
            msg6.put( "message", "绿萝生命力很强的~");
            msg6.put( "contact", contact3.getInt("id"));
            msg6.put( "send_time", new Date().getTime() - 1000 * 706628);
            MateMessageDao.saveMessage( context, msg6);

            JSONObject msg7 = new JSONObject();
            msg7.put( "is_urgent", false);
            msg7.put( "flag", 1);
            msg7.put( "message", "有的花真难养");
            msg7.put( "contact", contact3.getInt("id"));
            msg7.put( "send_time", new Date().getTime() - 1000 * 749214);
            MateMessageDao.saveMessage( context, msg7);

            JSONObject msg8 = new JSONObject();
            msg8.put( "is_urgent", false);
            msg8.put( "flag", 5);
            msg8.put( "message", "测试一下哈~");
            msg8.put( "contact", contact4.getInt("id"));
            msg8.put( "send_time", new Date().getTime() - 1000 * 1354230);
            MateMessageDao.saveMessage( context, msg8);

            JSONObject msg9 = new JSONObject();
            msg9.put( "is_urgent", false);
            msg9.put( "flag", 1);
            msg9.put( "message", "离离原上草");
            msg9.put( "contact", contact5.getInt("id"));
            msg9.put( "send_time", new Date().getTime() - 1000 * 18180);
            MateMessageDao.saveMessage( context, msg9);

            JSONObject msg10 = new JSONObject();
            msg10.put( "is_urgent", false);
            msg10.put( "flag", 0);
            msg10.put( "message", "一岁一枯荣~");
            msg10.put( "contact", contact5.getInt("id"));
            msg10.put( "send_time", new Date().getTime() - 1000 * 18090);
            MateMessageDao.saveMessage( context, msg10);

            JSONObject msg13 = new JSONObject();
            msg13.put( "is_urgent", false);
            msg13.put( "flag", 2);
            msg13.put( "message", "远芳侵古道");
            msg13.put( "contact", contact5.getInt("id"));
            msg13.put( "send_time", new Date().getTime() - 1000 * 18030);
            MateMessageDao.saveMessage( context, msg13);

            JSONObject msg14 = new JSONObject();
            msg14.put( "is_urgent", false);
            msg14.put( "flag", 4);
            msg14.put( "message", "又要降温了啊！");
            msg14.put( "contact", contact6.getInt("id"));
            msg14.put( "send_time", new Date().getTime() - 1000 * 138230);
            MateMessageDao.saveMessage( context, msg14);

            BaseTable.queryAsJsonArray( context, new MateMessageDao(), "");

        } catch ( Exception ex) {
            Log.d("generateDummyData", ex.toString());
        }
    }


    /**
     * Reverses generateDummyData contact by contact: for each sample contact that still exists,
     * its messages are deleted before the contact row itself, and contacts already gone are
     * skipped. An exception is logged and stops the remaining deletions.
     */
    private void clearDummyData() {
        try {
            Context context = getContext();
            JSONObject contact1 = ContactDao.queryBeidouDevice(context, "0100001");
            if( contact1 != null) {
                BaseTable.deleteWhere(context, "MateMessage", " WHERE contact=" + contact1.getInt("id"));
                BaseTable.deleteWhere( context, "MateContact", " WHERE id=" + contact1.getInt("id"));
            }
            JSONObject contact2 = ContactDao.queryBeidouDevice(context, "0100002");
            if( contact2 != null) {
                BaseTable.deleteWhere(context, "MateMessage", " WHERE contact=" + contact2.getInt("id"));
                BaseTable.deleteWhere( context, "MateContact", " WHERE id=" + contact2.getInt("id"));
            }
            JSONObject contact3 = ContactDao.queryCenterAccount(context, "0100001", "噜噜");
            if( contact3 != null) {
                BaseTable.deleteWhere(context, "MateMessage", " WHERE contact=" + contact3.getInt("id"));
                BaseTable.deleteWhere( context, "MateContact", " WHERE id=" + contact3.getInt("id"));
            }
            JSONObject contact4 = ContactDao.queryCenterAccount(context, "0100001", "猫仔");
            if( contact4 != null) {
                BaseTable.deleteWhere(context, "MateMessage", " WHERE contact=" + contact4.getInt("id"));
                BaseTable.deleteWhere( context, "MateContact", " WHERE id=" + contact4.getInt("id"));
            }
            JSONObject contact5 = ContactDao.queryCenterAccount(context, "0100001", "乖乖");
            if( contact5 != null) {
                BaseTable.deleteWhere(context, "MateMessage", " WHERE contact=" + contact5.getInt("id"));
                BaseTable.deleteWhere( context, "MateContact", " WHERE id=" + contact5.getInt("id"));
            }
            JSONObject contact6 = ContactDao.queryPhone(context, "0100001", "18100000000");
            if( contact6 != null) {
                BaseTable.deleteWhere(context, "MateMessage", " WHERE contact=" + contact6.getInt("id"));
                BaseTable.deleteWhere( context, "MateContact", " WHERE id=" + contact6.getInt("id"));
            }
        } catch ( Exception ex) {
            Log.d("clearDummyData", ex.toString());
        }
    }

    /**
     * Rebuilds the list from scratch: all rows are removed first, so repeated calls do not stack
     * duplicates. With no messages a toast is shown and the list stays empty. Each row is built in
     * code from a message and its contact. A message whose contact no longer exists, or any
     * exception while reading its fields, skips only that row.
     */
    private void refreshMessageList() {
        messagesLayout.removeAllViews();
        List<JSONObject> messages = MateMessageDao.queryLatestMessages( getContext());
        if (messages == null || messages.size() < 1) {
            Toast.makeText(getContext(), R.string.no_data, Toast.LENGTH_SHORT).show();
        } else {
            // showProgress brackets the whole loop, which runs inside this call.
            showProgress(true);
            Context context = getContext();
            for( JSONObject message : messages) {
                try {
                    int contactId = message.getInt("contact");
                    JSONObject contact = ContactDao.queryById(context, contactId);
                    if( contact != null) {
                        LinearLayout linearLayout = new LinearLayout( getActivity());
                        linearLayout.setOrientation( LinearLayout.VERTICAL);
                        linearLayout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ViewUtils.setMargins( linearLayout, 5, 5, 5, 5);
                        linearLayout.setPadding(5, 30, 5, 30);
                        linearLayout.setClickable(true);
                        // The contact id stored as the tag is what the click handler passes as the
                        // contactId extra to open that contact's message screen.
                        linearLayout.setTag(contactId);
                        linearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if( v.getTag() != null) {
                                    Intent intent = new Intent();
                                    intent.putExtra("contactId", (int) v.getTag());
                                    intent.setClass(getActivity(), MateContactMessagesActivity.class);
                                    startActivity( intent);
                                }
                            }
                        });


                        LinearLayout linearLayout2 = new LinearLayout( getActivity());
                        linearLayout2.setOrientation( LinearLayout.HORIZONTAL);
                        linearLayout2.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        TextView contactNameView = new TextView( getActivity());
                        contactNameView.setText( ContactDao.getDisplayName(context, contact));
                        contactNameView.setTextSize( 14);
                        contactNameView.setTextColor( Color.BLACK);
                        // Weight 1 lets the name take the free width, pushing the time to the
                        // right edge.
                        contactNameView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        contactNameView.setGravity( Gravity.LEFT);
                        linearLayout2.addView( contactNameView);
                        TextView timeView = new TextView( getActivity());
                        // Without send_time the string stays null and is still passed to
                        // formatTimeAgoFromString. When a relative description comes back, the
                        // text reads as timestamp(description); otherwise it is the timestamp
                        // alone.
                        String timeString = null;
                        if( message.has( "send_time")) {
                            timeString = DateUtils.formatTimestamp( message.getLong( "send_time"));
                        }
                        String timeDesc = DateUtils.formatTimeAgoFromString( timeString);
                        if( timeDesc != null) {
                            timeView.setText( timeString + "(" + timeDesc + ")");
                        } else {
                            timeView.setText( timeString);
                        }
                        timeView.setTextColor( ContextCompat.getColor(getContext(), R.color.textGrey));
                        timeView.setTextSize( 10);
                        timeView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        timeView.setGravity( Gravity.RIGHT);
                        linearLayout2.addView( timeView);
                        linearLayout.addView( linearLayout2);
                        LinearLayout linearLayout3 = new LinearLayout( getActivity());
                        linearLayout3.setOrientation( LinearLayout.HORIZONTAL);
                        linearLayout3.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Flag values 0 to 5 each select a label and a color resource; any other
                        // value keeps an empty label in black.
                        String flagString = "";
                        int flagColor = R.color.black;
                        switch (message.getInt( "flag")) {
                            case 0:
                                flagString = "[收件]";
                                flagColor = R.color.mapColor9;
                                break;
                            case 1:
                                flagString = "[发件]";
                                flagColor = R.color.mapColor4;
                                break;
                            case 2:
                                flagString = "[草稿]";
                                flagColor = R.color.brown;
                                break;
                            case 3:
                                flagString = "[未读]";
                                flagColor = R.color.mapColor3;
                                break;
                            case 4:
                                flagString = "[救援]";
                                flagColor = R.color.mapColor1;
                                break;
                            case 5:
                                flagString = "[位置]";
                                flagColor = R.color.darkBlue;
                                break;
                        }
                        TextView flagView = new TextView( getActivity());
                        flagView.setText( flagString);
                        flagView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        flagView.setTextColor( ContextCompat.getColor(getContext(), flagColor));
                        flagView.setTextSize( 12);
                        linearLayout3.addView( flagView);

                        TextView messageView = new TextView( getActivity());
                        messageView.setText( message.getString( "message"));
                        messageView.setLayoutParams( new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        messageView.setTextColor( ContextCompat.getColor(getContext(), R.color.textGrey));
                        messageView.setTextSize( 12);
                        linearLayout3.addView( messageView);
                        linearLayout.addView( linearLayout3);
                        // The row is attached only after all its parts are built, so an exception
                        // earlier in the row leaves nothing half-built in the list.
                        messagesLayout.addView(linearLayout);
                    }
                } catch ( Exception ex) {
                    Log.d("error", ex.toString());
                }
            }
            showProgress(false);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores 4 as the current tab in the shared settings each time the view is created.
        MateSettings.currentTab = 4;
        rootView = inflater.inflate(R.layout.fragment_mate_message, container, false);
        // initViews needs rootView, so it runs after inflation.
        initViews();
        return rootView;
    }

    @Override
    public void onPause() {
        Log.d( "MateMessageFragment", "onPause");
        super.onPause();
        // receiver is null when the last resume found no connection, so there is then nothing to
        // unregister.
        if( receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        receiver = null;
    }


    @Override
    public void onResume() {
        Log.d( "MateMessageFragment", "onResume");
        super.onResume();
        // The send button is shown only while connected.
        if( MateSettings.connected) {
            // A fresh receiver is registered for the three message actions on every connected
            // resume; onPause undoes it.
            receiver = new DataReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction( MateConstants.MateActions.SMS);
            intentFilter.addAction( MateConstants.MateActions.SMS_CACHE);
            intentFilter.addAction( MateConstants.MateActions.SMS_CACHE_DELETE);
            getActivity().registerReceiver(receiver, intentFilter);
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
            Toast.makeText( getContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        }
        // The list is rebuilt on every resume, connected or not, so stored messages show even
        // without a connection.
        refreshMessageList();
    }
}
