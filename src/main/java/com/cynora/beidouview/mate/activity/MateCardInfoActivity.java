/*
 * Screen that shows BeiDou card details held in MateSettings: number, serial, broadcast ID, user
 * type, frequency, level and encryption. On resume, when connected and the cached card number is
 * empty, it clears the fields, registers CardInfoReceiver for CARD_INFO and broadcasts a default
 * ICA query. When the reply broadcast arrives, the fields are filled from MateSettings. A cached
 * number is shown at once with no query, and a missing connection clears the fields and shows a
 * toast.
 */
package com.cynora.beidouview.mate.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TemplateActivity;
import com.cynora.beidouview.mate.command.SystemCommands;
import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;

public class MateCardInfoActivity extends TemplateActivity {

    private TextView numberView;
    private TextView serialView;
    private TextView broadcastView;
    private TextView typeView;
    private TextView frequencyView;
    private TextView levelView;
    private TextView encryptionView;

    class CardInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("TemplateActivity", "DataReceiver:" + action);
            if (MateConstants.MateActions.CARD_INFO.equals(action)) {
                // Reads MateSettings rather than the intent, so the card values must be stored
                // there before CARD_INFO is sent.
                showCardInfo();
            }
        }
    }

    /**
     * Set only when a query is sent, so onPause unregisters it only in that case.
     */
    private CardInfoReceiver receiver = null;

    private void initViews() {
        numberView = (TextView) findViewById(R.id.card_number);
        serialView = (TextView) findViewById(R.id.card_serial);
        broadcastView = (TextView) findViewById(R.id.card_broadcast);
        typeView = (TextView) findViewById(R.id.card_type);
        frequencyView = (TextView) findViewById(R.id.card_frequency);
        levelView = (TextView) findViewById(R.id.card_level);
        encryptionView = (TextView) findViewById(R.id.card_encryption);

        ((ImageButton) findViewById(R.id.card_back_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Result code 101 hands the launching intent back to the caller unchanged.
                setResult(101, getIntent());
                finish();
            }
        });
    }

    /**
     * Used while waiting for a reply and when disconnected, so values from an earlier card do not
     * stay on screen.
     */
    private void clearFields() {
        numberView.setText("");
        serialView.setText("");
        broadcastView.setText("");
        typeView.setText("");
        frequencyView.setText("");
        levelView.setText("");
        encryptionView.setText("");
    }

    /**
     * Each view takes the MateSettings field set here; cardFrequency and cardLevel are turned into
     * text, and the encrypted flag is shown as 是 or 否.
     */
    private void showCardInfo() {
        numberView.setText(MateSettings.cardNumber);
        serialView.setText(MateSettings.cardSerial);
        broadcastView.setText(MateSettings.cardBroadcastId);
        typeView.setText(MateSettings.cardUserType);
        frequencyView.setText(MateSettings.cardFrequency + "");
        levelView.setText(MateSettings.cardLevel + "");
        encryptionView.setText(MateSettings.cardEncrypted ? "是" : "否");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mate_card_info);

        initViews();
    }

    @Override
    public void onPause() {
        Log.d("TemplateActivity", "onPause");
        super.onPause();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onResume() {
        Log.d("TemplateActivity", "onResume");
        super.onResume();
        if (MateSettings.connected) {
            // Only the card number decides whether to query; empty values in other fields do not
            // trigger a request.
            if (MateSettings.cardNumber == null || MateSettings.cardNumber.isEmpty()) {
                clearFields();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MateConstants.MateActions.CARD_INFO);
                receiver = new CardInfoReceiver();
                registerReceiver(receiver, intentFilter);
                Intent sendCommand = new Intent();
                sendCommand.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                // Page 0 and key 0, giving "$CCICA,0,0*" followed by the checksum and CR LF.
                sendCommand.putExtra("cmd", SystemCommands.buildDefaultIcaCommand());
                sendBroadcast(sendCommand);
                Log.d("TemplateActivity", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
            } else {
                showCardInfo();
            }
        } else {
            clearFields();
            Toast.makeText(getApplicationContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        }
    }
}
