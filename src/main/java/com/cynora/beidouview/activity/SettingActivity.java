/*
 * Edits the network timeouts, message limits, new-message scroll flag and default city, then saves
 * them in two steps. saveSettings parses and range-checks every field into the member copies. When
 * all pass, it asks the Baidu GeoCoder to locate the default city; nothing is stored yet. The
 * geocoder calls back onGetGeoCodeResult, which writes all values plus the city's longitude and
 * latitude to AppAttributeTable and to the static Settings, returns code 100 and closes. A failed
 * lookup only marks the city field, so the member copies must stay as parsed until that callback
 * arrives.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.cynora.beidouview.R;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.util.ParseUtils;

public class SettingActivity
        extends TemplateActivity
        implements OnGetGeoCoderResultListener {

    // 网络设定参数
    private EditText connectTimeoutEdit;
    private EditText readTimeoutEdit;
    private EditText writeTimeoutEdit;
    private EditText defaultCityEdit;

    private ScrollView scrollView;

    private CheckBox newMessageScrollCheck;

    private EditText maxMessagesSavedEdit;
    private EditText maxMessagesReadEdit;
    private EditText messagesPageSizeEdit;

    /**
     * Parsed copies of the form, filled by saveSettings and read by the geocode callback. A second
     * save before the callback arrives overwrites them.
     */
    private int connectTimeout = 0;
    private int readTimeout = 0;
    private int writeTimeout = 0;

    private int maxMessagesSaved;
    private int maxMessagesRead;
    private int messagesPageSize;

    private String defaultCity = "";

    /**
     * Follows the checkbox live through its listener, unlike the text fields, which are read only
     * on save.
     */
    private boolean newMessageScroll = true;

    private GeoCoder geoCoder = null;

    private void initViews() {
        scrollView = (ScrollView) findViewById(R.id.setting_scroll_view);
        scrollView.setOnTouchListener(new HideKeyboardTouchListener());

        // 连接有效时间
        connectTimeoutEdit = (EditText) findViewById(R.id.setting_connect_timeout);
        // Each field starts from the current static Settings value, so reopening the screen shows
        // what was last saved.
        connectTimeoutEdit.setText("" + Settings.connectTimeout);

        // 读取有效时间
        readTimeoutEdit = (EditText) findViewById(R.id.setting_read_timeout);
        readTimeoutEdit.setText("" + Settings.readTimeout);

        // 写入有效时间
        writeTimeoutEdit = (EditText) findViewById(R.id.setting_write_timeout);
        writeTimeoutEdit.setText("" + Settings.writeTimeout);

        // 默认城市
        defaultCityEdit = (EditText) findViewById(R.id.setting_default_city);
        defaultCityEdit.setText(Settings.defaultCity);

        // 消息最大保存数
        maxMessagesSavedEdit = (EditText) findViewById(R.id.setting_MaxMessagesSaved);
        maxMessagesSavedEdit.setText("" + Settings.maxMessagesSaved);

        // 记录最大读取数
        maxMessagesReadEdit = (EditText) findViewById(R.id.setting_MaxMessagesRead);
        maxMessagesReadEdit.setText("" + Settings.maxMessagesRead);

        // 每页最大记录数
        messagesPageSizeEdit = (EditText) findViewById(R.id.setting_MessagesPageSize);
        messagesPageSizeEdit.setText("" + Settings.messagesPageSize);

        // 直接显示最新页
        newMessageScrollCheck = (CheckBox) findViewById(R.id.setting_new_message_scroll);
        newMessageScroll = Settings.newMessageScrollPage;
        newMessageScrollCheck.setChecked(newMessageScroll);
        newMessageScrollCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                newMessageScroll = isChecked;
            }
        });

        ImageButton backButton = (ImageButton) findViewById(R.id.setting_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reports 101, while a completed save reports 100 in the geocode callback, so
                // the caller can tell the two apart.
                setResult(101, getIntent());
                SettingActivity.this.finish();
            }
        });

        TextView saveButton = (TextView) findViewById(R.id.setting_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });

        TextView resetButton = (TextView) findViewById(R.id.setting_default_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset only refills the form with fixed values. Nothing is stored until Save is
                // pressed and the geocode succeeds.
                connectTimeoutEdit.setText("10");
                readTimeoutEdit.setText("15");
                writeTimeoutEdit.setText("15");
                defaultCityEdit.setText("示例市示例区示例大厦");
                newMessageScrollCheck.setChecked(true);
                maxMessagesSavedEdit.setText("100000");
                maxMessagesReadEdit.setText("2000");
                messagesPageSizeEdit.setText("50");
            }
        });
    }

    private void saveSettings() {
        // Old errors are cleared first, so only this pass's failures show.
        connectTimeoutEdit.setError(null);
        readTimeoutEdit.setError(null);
        writeTimeoutEdit.setError(null);
        defaultCityEdit.setError(null);
        maxMessagesSavedEdit.setError(null);
        maxMessagesReadEdit.setError(null);
        messagesPageSizeEdit.setError(null);

        // All fields are checked without stopping, so each bad one gets its own error. focusView
        // ends on the last failing field in this order, and the city is checked last.
        boolean cancel = false;
        View focusView = null;

        // Text is trimmed before parsing, so surrounding spaces do not by themselves cause a
        // rejection.
        connectTimeout = ParseUtils.parseInt(connectTimeoutEdit.getText().toString().trim());
        // A negative parse result is the only rejection here, so 0 passes for every timeout and
        // count.
        if (connectTimeout < 0) {
            connectTimeoutEdit.setError(getString(R.string.message_invalid_data));
            focusView = connectTimeoutEdit;
            cancel = true;
        }

        readTimeout = ParseUtils.parseInt(readTimeoutEdit.getText().toString().trim());
        if (readTimeout < 0) {
            readTimeoutEdit.setError(getString(R.string.message_invalid_data));
            focusView = readTimeoutEdit;
            cancel = true;
        }

        writeTimeout = ParseUtils.parseInt(writeTimeoutEdit.getText().toString().trim());
        if (writeTimeout < 0) {
            writeTimeoutEdit.setError(getString(R.string.message_invalid_data));
            focusView = writeTimeoutEdit;
            cancel = true;
        }

        maxMessagesSaved = ParseUtils.parseInt(maxMessagesSavedEdit.getText().toString().trim());
        if (maxMessagesSaved < 0) {
            maxMessagesSavedEdit.setError(getString(R.string.message_invalid_data));
            focusView = maxMessagesSavedEdit;
            cancel = true;
        }

        maxMessagesRead = ParseUtils.parseInt(maxMessagesReadEdit.getText().toString().trim());
        if (maxMessagesRead < 0) {
            maxMessagesReadEdit.setError(getString(R.string.message_invalid_data));
            focusView = maxMessagesReadEdit;
            cancel = true;
        }

        messagesPageSize = ParseUtils.parseInt(messagesPageSizeEdit.getText().toString().trim());
        // Page size must lie in 0 to 200 inclusive: 200 passes and 201 fails. It is the only field
        // that also shows a toast.
        if ((messagesPageSize < 0) || (messagesPageSize > 200)) {
            messagesPageSizeEdit.setError(getString(R.string.message_invalid_data));
            focusView = messagesPageSizeEdit;
            Toast.makeText(getApplicationContext(), R.string.message_invalid_data, Toast.LENGTH_SHORT).show();
            cancel = true;
        }

        // Trimmed before the emptiness check, so a value of only spaces counts as empty.
        defaultCity = defaultCityEdit.getText().toString().trim();
        if (defaultCity.length() == 0) {
            defaultCityEdit.setError(getString(R.string.message_invalid_data));
            focusView = defaultCityEdit;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The same text is given as both city and address. The outcome arrives asynchronously
            // in onGetGeoCodeResult, which does the actual saving.
            geoCoder.geocode(new GeoCodeOption().city(defaultCity).address(defaultCity));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The geocoder below is created and given its listener before the views are wired, so
        // saveSettings never finds it null.
        setContentView(R.layout.activity_setting);

        // 获取地理编码检索实例
        geoCoder = GeoCoder.newInstance();
        // 设置地理编码检索监听者
        geoCoder.setOnGetGeoCodeResultListener(this);
        // 初始化控件
        initViews();
    }

    @Override
    protected void onDestroy() {
        // 释放资源
        geoCoder.destroy();
        super.onDestroy();
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
        // A null result or any error code rejects the city and stores nothing, leaving the screen
        // open for another try.
        if ((geoCodeResult == null) || (geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR)) {
            defaultCityEdit.setError(getString(R.string.message_invalid_data));
            defaultCityEdit.requestFocus();
        } else {
            LatLng locationPoint = geoCodeResult.getLocation();
            Context context = getApplicationContext();

            // Values go to persistent storage first, then to the static Settings fields.
            AppAttributeTable.saveInt(context, "SettingConnectTimeout", connectTimeout);
            AppAttributeTable.saveInt(context, "SettingReadTimeout", readTimeout);
            AppAttributeTable.saveInt(context, "SettingWriteTimeout", writeTimeout);
            AppAttributeTable.saveString(context, "SettingDefaultCity", defaultCity);
            // Coordinates are stored as strings, X as longitude and Y as latitude.
            AppAttributeTable.saveString(context, "SettingCityX", "" + locationPoint.longitude);
            AppAttributeTable.saveString(context, "SettingCityY", "" + locationPoint.latitude);
            AppAttributeTable.saveBoolean(context, "NewMessageScrollPage", newMessageScroll);
            AppAttributeTable.saveInt(context, "MaxMessagesSaved", maxMessagesSaved);
            AppAttributeTable.saveInt(context, "MaxMessagesRead", maxMessagesRead);
            AppAttributeTable.saveInt(context, "MessagesPageSize", messagesPageSize);

            Settings.connectTimeout = connectTimeout;
            Settings.readTimeout = readTimeout;
            Settings.writeTimeout = writeTimeout;
            Settings.defaultCity = defaultCity;
            Settings.defaultCityX = locationPoint.longitude;
            Settings.defaultCityY = locationPoint.latitude;
            Settings.newMessageScrollPage = newMessageScroll;
            Settings.maxMessagesSaved = maxMessagesSaved;
            Settings.maxMessagesRead = maxMessagesRead;
            Settings.messagesPageSize = messagesPageSize;

            // Code 100 tells the caller that settings changed. The toast uses the application
            // context, so it can still show after finish.
            setResult(100, getIntent());
            SettingActivity.this.finish();
            Toast.makeText(context, R.string.message_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only forward geocoding is requested here, so this reverse callback has nothing to do.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
    }
}
