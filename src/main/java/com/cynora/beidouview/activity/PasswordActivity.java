/*
 * Lets a signed-in user change their password. The submit listener reads the three fields and
 * checks them, and only when all pass does it start the inherited SubmitTask. That task runs the
 * trySubmit override here on a background thread, which sends the current and new password through
 * RequestBuilder, and then hands the boolean to showResult on the UI thread. currentPassword and
 * newPassword are the state shared by these steps, so the listener must set them before the task
 * starts.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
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
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.util.SecurityUtils;

/**
 * 密码修改
 */
public class PasswordActivity extends TemplateActivity {

    private EditText currentPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;

    /**
     * Filled by the submit listener on each click, then read by trySubmit on the worker thread;
     * showResult also reads the new one.
     */
    private String currentPassword = null;
    private String newPassword = null;

    /**
     * 初始化所有控件
     */
    private void initViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.password_layout);
        layout.setOnTouchListener(new HideKeyboardTouchListener());

        currentPasswordEdit = (EditText) findViewById(R.id.edit_change_password_current_password);
        newPasswordEdit = (EditText) findViewById(R.id.edit_change_password_new_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.edit_change_password_again);

        TextView doneButton = (TextView) findViewById(R.id.password_ok_button);
        doneButton.setOnClickListener(new PasswordSubmitListener());

        ImageButton backButton = (ImageButton) findViewById(R.id.password_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(101, getIntent());
                PasswordActivity.this.finish();
            }
        });
    }

    @Override
    protected void showResult(Boolean result) {
        Context context = getApplicationContext();
        if (result) {
            // On success the stored login is rewritten with the encrypted new password under the
            // current user name. The failure branch leaves the stored login untouched.
            AppAttributeTable.saveLogin(getApplicationContext(), Settings.loginUserName, SecurityUtils.encrypt(newPassword));
            PasswordActivity.this.finish();
            Toast.makeText(context, R.string.message_password_changed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, R.string.message_fail_change_password, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected boolean trySubmit() {
        boolean value = false;

        try {
            session = RequestBuilder.buildChangePasswordRequest(
                    new HttpRequest(), currentPassword, newPassword, "PasswordActivity");
            Object result = session.getResult();
            // A non-Boolean result makes the cast throw, and the catch below turns that into
            // false, as it does for null or false.
            if ((result != null) && (boolean) result) {
                value = true;
            }
        } catch (Exception exception) {
        }

        return value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);

        if (isInitRequired()) {
            initViews();
        }
    }

    class PasswordSubmitListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            currentPasswordEdit.setError(null);
            newPasswordEdit.setError(null);

            // Every check runs even after one fails, so all bad fields show errors at once.
            // focusView ends on the last failing field: an empty new password plus a mismatched
            // confirmation leaves focus on the confirmation field.
            boolean cancel = false;
            View focusView = null;

            currentPassword = currentPasswordEdit.getText().toString();
            newPassword = newPasswordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();

            if (TextUtils.isEmpty(currentPassword)) {
                currentPasswordEdit.setError(getString(R.string.message_field_required));
                focusView = currentPasswordEdit;
                cancel = true;
            }

            if (TextUtils.isEmpty(newPassword)) {
                newPasswordEdit.setError(getString(R.string.message_field_required));
                focusView = newPasswordEdit;
                cancel = true;
            }

            // An empty new password with an empty confirmation passes this test, but the emptiness
            // check above has already cancelled.
            if (!newPassword.equals(confirmPassword)) {
                confirmPasswordEdit.setError(getString(R.string.message_password_different));
                focusView = confirmPasswordEdit;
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
