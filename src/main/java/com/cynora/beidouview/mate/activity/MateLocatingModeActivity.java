/*
 * Lets the user choose GPS and/or BeiDou positioning and, on save, broadcasts two send-command
 * requests: a system config built from the two choices, then a save command. The checkbox
 * listeners keep the two flags in sync. onResume resets both choices to on each time and hides the
 * save button when MateSettings.connected is false.
 */
package com.cynora.beidouview.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TemplateActivity;
import com.cynora.beidouview.mate.command.MateCommands;
import com.cynora.beidouview.mate.command.SetCommands;
import com.cynora.beidouview.mate.config.MateConstants;
import com.cynora.beidouview.mate.config.MateSettings;

/**
 * 定位模式配置界面
 */
public class MateLocatingModeActivity extends TemplateActivity {
    /**
     * Mirror the two checkboxes through their listeners and are reset to true on every onResume.
     */
    private boolean gpsEnabled = false;
    private boolean beidouEnabled = false;

    private CheckBox gpsCheckBox, beidouCheckBox;
    private TextView saveButton;

    protected void initViews() {
        gpsCheckBox = (CheckBox) findViewById(R.id.mode_gps);
        gpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                gpsEnabled = isChecked;
            }
        });

        beidouCheckBox = (CheckBox) findViewById(R.id.mode_beidou);
        beidouCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                beidouEnabled = isChecked;
            }
        });

        saveButton = (TextView) findViewById(R.id.mode_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocatingMode();
            }
        });

        Button backButton = (Button) findViewById(R.id.mode_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(101, getIntent());
                finish();
            }
        });
    }

    /**
     * 保存定位模式
     */
    protected void saveLocatingMode() {
        Context applicationContext = getApplicationContext();
        // At least one system must be on. With both off, only an error toast shows and nothing is
        // broadcast.
        if(!gpsEnabled && !beidouEnabled) {
            Toast.makeText(applicationContext, R.string.locating_way_error, Toast.LENGTH_SHORT).show();
        }
        else {
            Intent intent = new Intent();
            intent.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
            // Two separate request broadcasts go out in this order: the config with BeiDou as the
            // first argument and GPS as the second, then the save command. The confirmation toast
            // follows at once, without waiting for any reply.
            intent.putExtra("cmd", SetCommands.buildSysConfig(beidouEnabled, gpsEnabled));
            sendBroadcast(intent);
            Log.d("MateLocatingMode", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);

            Intent intent2 = new Intent();
            intent2.setAction(MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);
            intent2.putExtra("cmd", MateCommands.buildSaveCommand());
            sendBroadcast(intent2);
            Log.d("MateLocatingMode", "sendBroadcast:" + MateConstants.MateActions.SEND_COMMAND_REQUEST_ACTION);

            Toast.makeText(applicationContext, R.string.message_saved, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mate_locating_mode);
        initViews();
    }

    @Override
    public void onPause() {
        Log.d("MateLocatingMode", "onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume starts with both systems on, so a box unchecked before leaving is not kept.
        // The fields are set directly as well, because setChecked fires the listeners only when
        // the state changes.
        gpsEnabled = true;
        beidouEnabled = true;
        gpsCheckBox.setChecked(true);
        beidouCheckBox.setChecked(true);
        // Without a connection the save button is gone, so no command can be broadcast, although
        // the checkboxes stay usable.
        if (MateSettings.connected) { //已经和北斗伴侣相连
            saveButton.setVisibility(View.VISIBLE);
        }
        else { //未连接
            saveButton.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), "还未通过蓝牙连接到北斗伴侣！", Toast.LENGTH_LONG).show();
        }
    }
}
