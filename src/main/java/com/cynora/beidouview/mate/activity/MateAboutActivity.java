/*
 * Screen that shows the companion device's product, hardware and firmware strings. When connected
 * and the cached product is empty, onResume registers AboutReceiver for SYSTEM_INFO and broadcasts
 * a system query on SEND_COMMAND_REQUEST_ACTION. The receiver then fills the views from
 * MateSettings. onPause unregisters the receiver, so a reply that arrives while the screen is
 * paused is not received here.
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

/**
 * Shows product, hardware and firmware from MateSettings, asking the device only when the cached
 * product is empty.
 */
public class MateAboutActivity extends TemplateActivity {
    private TextView productView;
    private TextView hardwareView;
    private TextView firmwareView;

    class AboutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MateAboutActivity", "DataReceiver:" + action);
            if (MateConstants.MateActions.SYSTEM_INFO.equals(action)) {
                // The values are read from MateSettings, not from the intent extras, so they must
                // be stored there before SYSTEM_INFO is sent.
                productView.setText(MateSettings.systemProduct);
                hardwareView.setText(MateSettings.systemHardware);
                firmwareView.setText(MateSettings.systemFirmware);
            }
        }
    }

    /**
     * Non-null only from a resume that sent a query until the next pause.
     */
    private AboutReceiver receiver = null;

    private void initViews() {
        productView = (TextView) findViewById(R.id.about_product);
        hardwareView = (TextView) findViewById(R.id.about_hardware);
        firmwareView = (TextView) findViewById(R.id.about_firmware);

        ((ImageButton) findViewById(R.id.about_back_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Result code 101 hands the launching intent back to the caller unchanged.
                setResult(101, getIntent());
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mate_about);

        initViews();
    }

    @Override
    public void onPause() {
        Log.d("MateAboutActivity", "onPause");
        super.onPause();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // Cleared so that a later resume that finds the cache filled does not unregister a
        // receiver a second time.
        receiver = null;
    }

    @Override
    public void onResume() {
        Log.d("MateAboutActivity", "onResume");
        super.onResume();
        if (MateSettings.connected) {
            // A null or empty product is the only trigger for asking the device; any other value
            // is shown at once with no query.
            if (MateSettings.systemProduct == null || MateSettings.systemProduct.isEmpty()) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(MateConstants.MateActions.SYSTEM_INFO);
                receiver = new AboutReceiver();
                registerReceiver(receiver, intentFilter);
                Intent sendCommand = new Intent();
                sendCommand.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
                sendCommand.putExtra("cmd", SystemCommands.buildSysQuery());
                sendBroadcast(sendCommand);
                Log.d("MateAboutActivity", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
            } else {
                productView.setText(MateSettings.systemProduct);
                hardwareView.setText(MateSettings.systemHardware);
                firmwareView.setText(MateSettings.systemFirmware);
            }
        } else {
            // Nothing is registered or sent while disconnected, and the views keep whatever they
            // held.
            Toast.makeText(getApplicationContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        }
    }
}
