/*
 * Creates a new account. The register listener validates the user name, password and confirmation,
 * then starts the inherited SubmitTask, whose background step runs the trySubmit override here to
 * send the register request. On a true result showResult stores the user name as the saved login,
 * opens LoginActivity and closes this screen; otherwise it shows a failure toast and stays open.
 * username and password are set by the listener and read by the later task steps.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.RequestBuilder;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;

import java.util.List;

public class RegisterActivity extends TemplateActivity {

    private EditText usernameEdit;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;

    private String username = null;
    private String password = null;

    /**
     * A name is valid only when it is non-empty and none of its chars, taken as int codes, is in
     * the banned list from MapResources. For example, if that list held 32, the name "a b" fails
     * at its second char and the loop stops there.
     */
    private boolean isValidUsername(String username) {
        boolean value = false;

        if ((username != null) && (username.length() != 0)) {
            value = true;
            List<Integer> bannedCodes = (new MapResources()).getBannedCodes();
            for (char c : username.toCharArray()) {
                if (bannedCodes.contains((int) c)) {
                    value = false;
                    break;
                }
            }
        }

        return value;
    }

    /**
     * 初始化所有控件
     */
    private void initViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.user_register_layout);
        layout.setOnTouchListener(new HideKeyboardTouchListener());

        usernameEdit = (EditText) findViewById(R.id.register_username);
        passwordEdit = (EditText) findViewById(R.id.register_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.register_password_again);

        TextView doneButton = (TextView) findViewById(R.id.register_button);
        doneButton.setOnClickListener(new RegisterSubmitListener());

        // Clears the global logged-in flag whenever this screen is set up.
        Settings.loginOK = false;

        ImageButton backButton = (ImageButton) findViewById(R.id.register_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(101, getIntent());
                RegisterActivity.this.finish();
            }
        });
    }

    @Override
    protected void showResult(Boolean result) {
        Context context = getApplicationContext();
        if (!result) {
            Toast.makeText(context, R.string.message_fail_register, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.message_registered, Toast.LENGTH_SHORT).show();

            // The password argument is null, so only the user name is passed to be stored.
            AppAttributeTable.saveLogin(context, username, null);

            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);

            RegisterActivity.this.finish();
        }
    }

    @Override
    protected boolean trySubmit() {
        boolean value = false;

        try {
            session = RequestBuilder.buildRegisterRequest(
                    new HttpRequest(), username, password, "RegisterActivity"
            );
            // This calls run() and uses its return value; a null or false value, or any exception,
            // gives false.
            Object result = session.run();
            if ((result != null) && (boolean) result) {
                value = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registers);

        initViews();
    }

    class RegisterSubmitListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            usernameEdit.setError(null);
            passwordEdit.setError(null);

            boolean cancel = false;
            View focusView = null;

            // Fields are read into the shared members before validation, so even a cancelled click
            // overwrites them.
            username = usernameEdit.getText().toString();
            password = passwordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();

            if (TextUtils.isEmpty(password)) {
                passwordEdit.setError(getString(R.string.message_field_required));
                focusView = passwordEdit;
                cancel = true;
            }

            // A mismatch is reported on the password field, not the confirmation, so it replaces
            // any "required" error set just above.
            if (!password.equals(confirmPassword)) {
                passwordEdit.setError(getString(R.string.message_password_different));
                focusView = passwordEdit;
                cancel = true;
            }

            // The user name check runs last, so when it fails, focus goes to the name field
            // whatever else failed.
            if (!isValidUsername(username)) {
                usernameEdit.setError(getString(R.string.message_field_required));
                focusView = usernameEdit;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                new SubmitTask().execute();
            }
        }
    }
}
