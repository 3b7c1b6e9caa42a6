/*
 * Signs the user in, either automatically from stored credentials or from the form, and routes to
 * the main screen, the mate screen or registration. The name and password are held in username and
 * passwordHash, and the password is kept only in encrypted form. startLoginTask runs a SubmitTask;
 * trySubmit performs the login and version requests and sets loginSuccess and requestSucceeded,
 * which showResult reads to choose where to go. Settings.loadSettings in onCreate must run before
 * initViews and the auto-login, because both read the stored name and password.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.AccountApi;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.RequestBuilder;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.util.DeviceUtils;
import com.cynora.beidouview.util.SecurityUtils;
import com.cynora.beidouview.mate.activity.MateMainActivity;

public class LoginActivity extends TemplateActivity {
    private EditText usernameEdit;
    private EditText passwordEdit;

    private String username = null;
    private String passwordHash = null;

    private int registerRequestCode = 103;

    private boolean loginSuccess = false;

    /**
     * Finishing after the launch removes the login screen from the back stack; the ctx argument is
     * not used.
     */
    private void navigateToMain(Context ctx) {
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void initPlaceholder(){
    }

    private void initViews() {
        LinearLayout loginForm = (LinearLayout) findViewById(R.id.user_login_form);
        loginForm.setOnTouchListener(new HideKeyboardTouchListener());

        usernameEdit = (EditText) findViewById(R.id.login_username);
        passwordEdit = (EditText) findViewById(R.id.login_password);

        if (Settings.loginUserName != null ) {
            usernameEdit.setText(Settings.loginUserName);
        }

        TextView loginButton = (TextView) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new LoginButtonListener());

        TextView btnTaste = (TextView) findViewById(R.id.login_taste_button);
        btnTaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 尝试用试用账号进行登录
                username = "试用账户";
                // The trial login uses the same literal for the name and, encrypted, for the
                // password.
                passwordHash = SecurityUtils.encrypt("试用账户");

                startLoginTask();
            }
        });

        TextView btnRegister = (TextView) findViewById(R.id.login_register_button);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivityForResult(intent, registerRequestCode);

            }
        });

        TextView btnLocal = (TextView) findViewById(R.id.login_local_button);
        btnLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local mode skips login entirely and forces monitoring on; LocatingActivity later
                // locks that box while localMode is set.
                Settings.localMode = true;
                Settings.monitorLocalLocation = true;
                Settings.selectedTab = 2;

                navigateToMain(getApplicationContext());
            }
        });

        TextView btnMate = (TextView) findViewById(R.id.login_mate_button);
        btnMate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, MateMainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void startLoginTask() {
        TemplateActivity.SubmitTask submitTask = new TemplateActivity.SubmitTask();
        submitTask.execute(new Void[0]);
    }

    @Override
    protected void showResult(Boolean success){
        Context ctx = getApplicationContext();
        if (loginSuccess) {
            Toast.makeText(ctx, R.string.message_login_ok, Toast.LENGTH_SHORT).show();

            navigateToMain(ctx);
        } else {
            Toast.makeText(ctx, R.string.message_fail_login, Toast.LENGTH_SHORT).show();

            boolean networkAvailable = DeviceUtils.isNetworkAvailable(ctx);

            if (!networkAvailable) {
                Toast.makeText(ctx, R.string.network_unavaliable, Toast.LENGTH_LONG).show();
            } else {
                if (!requestSucceeded) {
                    Toast.makeText(ctx, R.string.server_unavalibale, Toast.LENGTH_LONG).show();
                }
            }

            // Offline fallback: when the network is down or the request failed, a user whose
            // earlier login succeeded is still let in.
            if (( !networkAvailable || !requestSucceeded) && Settings.loginOK) {
                navigateToMain(ctx);
            }
        }
    }

    @Override
    protected boolean trySubmit() {
        boolean success = false;
        try {
            // Reset first so a failed attempt leaves no stale version, verdict or session from a
            // previous one.
            Settings.latestVersion = -1.0;

            loginSuccess = false;
            session = null;

            if (DeviceUtils.isNetworkAvailable(getApplicationContext())) {
                session = RequestBuilder.buildLoginRequest(new HttpRequest()
                        , username
                        , passwordHash
                        , "LoginActivity");
            }

            // requestSucceeded holds whether the login request succeeded, for showResult to use;
            // with no network it is false.
            requestSucceeded = (null != session) ? session.isSuccess() : false;

            // success becomes true whenever the server answers with a result, even one that
            // rejects the credentials; loginSuccess carries the actual verdict. A result that is
            // not a Boolean throws and is caught, which leaves success false.
            if ( (null != session) && (null != session.getResult()) && session.isSuccess()) {
                loginSuccess = (Boolean) session.getResult();
                if (loginSuccess) {
                    // Only accepted credentials are saved, and the password goes in its encrypted
                    // form.
                    AppAttributeTable.saveLogin(getApplicationContext(), username, passwordHash);
                    // 获取最新版本信息
                    session = AccountApi.getLatestVersion(new HttpRequest(), "LoginActivity");
                    if ( (null != session) && (null != session.getResult()) && session.isSuccess()) {
                        Settings.latestVersion = (Double) session.getResult();
                    } else {
                        // Returns false while loginSuccess stays true.
                        return false;
                    }
                }
                Log.d("LoginActivity", "" + Settings.latestVersion);
                success = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        initPlaceholder();

        Context ctx = getApplicationContext();
        Settings.loadSettings(ctx);
        initViews();

        boolean networkAvailable = DeviceUtils.isNetworkAvailable(ctx);
        if (!networkAvailable) {
            Toast.makeText(ctx, R.string.network_unavaliable, Toast.LENGTH_LONG).show();
        }

        // Auto-login needs both a stored name and a stored encrypted password; a stored name alone
        // only prefills the field.
        if (Settings.loginUserName != null && Settings.loginUserPassword != null) {
            this.username = Settings.loginUserName;
            this.passwordHash = Settings.loginUserPassword;

            if (networkAvailable ) {
                startLoginTask();
            } else {
                // 网络不可用，但是本地曾经登录成功了
                boolean loggedInBefore = Settings.loginOK;
                if (loggedInBefore) {
                    navigateToMain(ctx);
                }
            }
        }
    }

    class LoginButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            View focusView = null;
            boolean cancel = false;

            usernameEdit.setError(null);
            passwordEdit.setError(null);

            String username = usernameEdit.getText().toString();
            String password = passwordEdit.getText().toString();

            // The password is checked before the username, so when both are empty the username
            // field ends up with the focus.
            if (TextUtils.isEmpty(password)) {
                passwordEdit.setError(getString(R.string.message_field_required));
                focusView = passwordEdit;
                cancel = true;
            }

            if (TextUtils.isEmpty(username)) {
                usernameEdit.setError(getString(R.string.message_field_required));
                focusView = usernameEdit;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                // The local variables shadow the fields, hence the qualified assignment; only the
                // encrypted password is kept.
                LoginActivity.this.username = username;
                LoginActivity.this.passwordHash = SecurityUtils.encrypt(password);

                startLoginTask();
            }
        }
    }
}
