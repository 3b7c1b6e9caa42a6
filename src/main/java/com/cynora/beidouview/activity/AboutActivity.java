/*
 * Shows the about screen with the logged-in user name and a version label. It also wires three
 * buttons: back returns result code 101 with the launching intent, and the other two open the
 * configured server's home page and its Android guide PDF through a view intent.
 */
package com.cynora.beidouview.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.config.Settings;

public class AboutActivity extends TemplateActivity {
    private void initViews() {
        ((TextView) findViewById(R.id.about_current_user)).setText(String.format(getString(R.string.label_current_user), Settings.loginUserName));
        ((TextView) findViewById(R.id.about_info)).setText(String.format(getString(R.string.qxsk_about), "4.0"));
        ((ImageButton) findViewById(R.id.about_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 101 is the back-press code used by each screen in this document; the callers
                // shown here act only on code 100.
                setResult(101, getIntent());
                finish();
            }
        });
        ((TextView) findViewById(R.id.about_center_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Settings.serverHost is read when the button is clicked, so a host changed after
                // the screen opened is still used.
                String url = "http://" + Settings.serverHost;
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                startActivity(intent);
            }
        });
        ((TextView) findViewById(R.id.about_guide_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String url = "http://" + Settings.serverHost + "/BeidouView-android.pdf";
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        // Buttons and labels are set only when the template's isInitRequired() returns true;
        // otherwise the layout is shown without handlers.
        if (isInitRequired()) {
            initViews();
        }
    }

}
