/*
 * Composes a text message to one contact and sends it through the mate, and keeps unsent text as a
 * draft. The contact comes either from a "contactId" intent extra read on resume or from
 * MateContactActivity opened for a result, and ContactDao loads it as a JSON row in both cases.
 * Sending builds a TXA command and broadcasts it under SEND_COMMAND_REQUEST_ACTION for another
 * component to deliver. It then stores the message with flag 1, sets sent, and finishes with
 * result 100. If the activity pauses before a send, non-empty text for a chosen contact is stored
 * with flag 2.
 */
package com.cynora.beidouview.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TemplateActivity;
import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.command.PacketUtils;
import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.mate.table.ContactDao;
import com.cynora.beidouview.mate.table.MateMessageDao;

import java.util.Date;

import org.json.JSONObject;

public class MateMessageSendActivity extends TemplateActivity {
    private EditText contentInput;
    private EditText contactInput;
    private TextView contactButton;
    private TextView sendButton;
    /**
     * Priority passed to buildTxaCommand and stored as is_urgent. The radio handlers set it, and
     * onResume reads it again from the urgent radio button.
     */
    private boolean urgent = false;
    private String messageText;
    /**
     * Text of the last saved draft. It is null until the first draft save, so the first non-empty
     * text always differs from it and gets saved.
     */
    private String draftText = null;
    private String contactText;
    /**
     * Contact row from ContactDao, which must be non-null before a draft is saved or a message is
     * sent. Once it is set, onResume no longer reads the contact from the intent.
     */
    private JSONObject contact = null;

    private int contactId = -1;
    /**
     * onActivityResult accepts a picker result only with this request code and result code 100.
     */
    private int contactRequestCode = 100;
    /**
     * Set only after a successful send, so the onPause that follows finish() skips the draft save.
     */
    private boolean sent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 根据布局文件activity_mate_message_send.xml生成视图
        setContentView(R.layout.activity_mate_message_send);

        initViews();
    }

    @Override
    public void onPause() {
        Log.d("TemplateActivity", "onPause");
        super.onPause();

        // Example: typing "hi" and pausing saves a draft and sets draftText to "hi". Pausing again
        // unchanged saves nothing. Editing to "hi there" calls saveMessage again.
        if (!sent) {//if message has not been sent, then save as a draft
            try {
                messageText = this.contentInput.getText().toString().trim();
                //if contact has been selected and text typed that is not saved yet, save as draft
                if (contact != null && !messageText.isEmpty() && !messageText.equals(draftText)) {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("is_urgent", this.urgent);
                    messageObject.put("flag", 2);
                    messageObject.put("message", messageText);
                    // A contact without an int "id" throws here; the catch only logs it, and no
                    // draft is stored.
                    messageObject.put("contact", contact.getInt("id"));
                    messageObject.put("send_time", new Date().getTime());
                    MateMessageDao.saveMessage(getApplicationContext(), messageObject);
                    draftText = messageText;

                    Log.d("TemplateActivity", messageObject.toString());
                }

            } catch (Exception e) {
                Log.e("onPause", e.toString());
            }
        }
    }

    @Override
    public void onResume() {
        Log.d("TemplateActivity", "onResume");
        super.onResume();

        Context ctx = this.getApplicationContext();
        Intent intent = getIntent();
        //if no contact has been selected yet, check if one was passed with the intent
        if (this.contact == null) {
            // -1 is the default when no contact was passed. If queryById finds nothing, contact
            // stays null and the next resume tries again.
            this.contactId = intent.getIntExtra("contactId", -1);
            if (this.contactId >= 0) {
                contact = ContactDao.queryById(ctx, contactId);
            }
        }
        //if contact has been selected
        if (this.contact != null) {
            //show in contact text box
            this.contactInput.setText(ContactDao.getDisplayName(getApplicationContext(), this.contact));
        }
        // sent is reset on every resume; urgent follows the radio button still checked.
        sent = false;
        urgent = ((RadioButton) findViewById(R.id.mate_message_urgent)).isChecked();

        //determine whether mate is connected
        if (!MateSettings.connected) {
            // The send button is hidden while the mate is not connected. sendMessage checks the
            // same flag again.
            this.sendButton.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        } else {
            this.sendButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == contactRequestCode && resultCode == 100 && data != null) {
            int id = data.getIntExtra("contactId", -1);
            if (id >= 0) {
                // Replaces any earlier selection. If the lookup returns null, the previous contact
                // is cleared and the text box keeps its old name.
                contact = ContactDao.queryById(getApplicationContext(), id);
                if (contact != null) {
                    //show in contact text box
                    this.contactInput.setText(ContactDao.getDisplayName(getApplicationContext(), this.contact));
                }
            }
        }
    }

    /**
     * 控件及事件初始化
     */
    private void initViews() {
        //发送按钮
        this.sendButton = (TextView) findViewById(R.id.mate_message_send_button);
        this.sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        //联系人按钮
        this.contactButton = (TextView) findViewById(R.id.mate_message_contact_button);
        this.contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // "select" asks the contact screen for a pick, which should come back through
                // onActivityResult with a "contactId" extra.
                intent.putExtra("select", true);
                intent.setClass(MateMessageSendActivity.this, MateContactActivity.class);
                startActivityForResult(intent, contactRequestCode);
            }
        });
        //联系人输入框
        this.contactInput = (EditText) findViewById(R.id.mate_message_contact_input);
        this.contentInput = (EditText) findViewById(R.id.mate_message_content);

        //返回按钮
        ImageButton backButton = (ImageButton) findViewById(R.id.mate_send_message_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 101 returns the launching intent unchanged and marks a close without
                // sending.
                setResult(101, getIntent());

                finish();
            }

        });
    }

    /**
     * This and selectUrgent take a View so they can act as click handlers; each one only sets
     * urgent.
     */
    public void selectCommon(View view) {
        this.urgent = false;
    }

    public void selectUrgent(View view) {
        this.urgent = true;
    }

    /**
     * 发送消息
     */
    public void sendMessage() {
        // The connection is checked again because it can drop after onResume has shown the button.
        if (!MateSettings.connected) {
            this.sendButton.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
            return;
        }

        // Reset errors.
        View focusView = null;
        boolean cancel = false;

        // Both fields are validated before anything returns, so both errors can show at once.
        // Focus goes to the last invalid field, which is the content field when both fail.
        this.contactInput.setError(null);
        this.contactText = this.contactInput.getText().toString().trim();
        // An empty contact box blocks the send even when a contact object is still held.
        if (this.contact == null || this.contactText.isEmpty()) {
            this.contactInput.setError(getString(R.string.message_invalid_data));
            focusView = this.contactInput;
            cancel = true;
        }
        this.contentInput.setError(null);
        this.messageText = this.contentInput.getText().toString().trim();
        if (!PacketUtils.isValidText(this.messageText)) {
            this.contentInput.setError(getString(R.string.message_invalid_data));
            focusView = this.contentInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt message submission and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            try {
                // The "card" value is the destination given to the TXA command, whatever the
                // contact type.
                String to = this.contact.getString("card");
                String message = this.messageText;
                String type = this.contact.getString("type");
                // For CenterAccount and Phone contacts the sent text gets a prefix. Example:
                // account "A1" and text "hello" give "A1" + SEPARATOR + "hello". Any other type
                // sends the text unchanged.
                if ("CenterAccount".equals(type)) {//中心账户，添加标记
                    String tag = this.contact.getString("account");
                    message = tag + MateConstants.SEPARATOR + this.messageText;
                } else if ("Phone".equals(type)) {//手机号，添加标记
                    String tag = this.contact.getString("phone");
                    message = tag + MateConstants.SEPARATOR + this.messageText;
                }
                //send the command intent
                Intent cmdIntent = new Intent();
                cmdIntent.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                cmdIntent.putExtra("cmd", MateCommands.buildTxaCommand(to, urgent, message));
                // The broadcast does not wait for delivery. The record is stored and the activity
                // closes right after it.
                sendBroadcast(cmdIntent);
                Log.d("TemplateActivity", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);

                //save as text log
                JSONObject messageObject = new JSONObject();
                messageObject.put("is_urgent", this.urgent);
                messageObject.put("flag", 1);
                // The stored text is the user's text without the account or phone prefix.
                messageObject.put("message", this.messageText);
                messageObject.put("contact", this.contact.getInt("id"));
                messageObject.put("send_time", new Date().getTime());
                MateMessageDao.saveMessage(getApplicationContext(), messageObject);

                Log.d("TemplateActivity", messageObject.toString());
                this.sent = true;
            } catch (Exception e) {
                // An exception leaves the activity open with sent still false, so the next onPause
                // may save the text as a draft.
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent();

            // Result 100 tells the caller that a message was sent.
            setResult(100, intent);

            finish();
        }
    }
}
