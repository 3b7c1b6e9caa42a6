/*
 * Base screen that runs a network submission off the UI thread. A subclass stores a request in
 * session or overrides trySubmit, then starts SubmitTask or AltSubmitTask. Each task shows a
 * progress dialog and calls trySubmit or trySubmitAlt on a background thread. Then, on the UI
 * thread, it hides the dialog and passes the boolean to showResult or showAltResult. Because the
 * tasks are inner classes, they dispatch to the subclass's overrides. The class also supplies a
 * touch listener that hides the soft keyboard.
 */
package com.cynora.beidouview.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;

/**
 * Activity模板
 */
public class TemplateActivity extends Activity {

    /**
     * Shared by the submit methods and the subclasses that build requests; it is read on the
     * task's background thread.
     */
    protected HttpRequest session = null;
    protected ProgressDialog progressDialog = null;

    protected boolean requestSucceeded = false;

    protected void showResult(Boolean result) {
        Context context = getApplicationContext();
        if (result) {
            Toast.makeText(context, R.string.message_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
        }
    }

    protected void setLoading(boolean state) {
        // Shows a dialog only when none is up. Any other call dismisses the current one, if
        // present, and clears the field.
        if (state && (progressDialog == null)) {
            progressDialog = ProgressDialog.show(
                    TemplateActivity.this,
                    getString(R.string.message_handling),
                    getString(R.string.message_please_wait),
                    true
            );
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected boolean trySubmit() {
        boolean value = false;

        try {
            // A request is sent only with a URL, params and a mode of at least 0. A null session
            // throws here and is caught, giving false.
            if (session.getUrl() != null && session.getParams() != null && session.getMode() >= 0) {
                session.setLoaded(false);
                session.run();
                // True means run() finished without throwing; its returned value is ignored here.
                value = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return value;
    }

    protected void showAltResult(Boolean result) {
        Context context = getApplicationContext();
        if (result) {
            Toast.makeText(context, R.string.message_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
        }
    }

    protected boolean trySubmitAlt() {
        boolean value = false;

        try {
            if (session.getUrl() != null && session.getParams() != null && session.getMode() >= 0) {
                session.setLoaded(false);
                session.run();
                value = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return value;
    }

    /**
     * Hook that lets subclasses such as PasswordActivity skip wiring their views; the base always
     * returns true.
     */
    protected boolean isInitRequired() {
        return true;
    }

    protected void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager)
                this.getSystemService(INPUT_METHOD_SERVICE);
        // Needs an active input manager and a focused view, because the window token comes from
        // that view.
        if (inputMethodManager != null && inputMethodManager.isActive()
                && (this.getCurrentFocus() != null)) {
            inputMethodManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismisses any progress dialog when the screen is paused, so it is not left showing. A
        // later onPostExecute finds the field null and skips the dismiss.
        setLoading(false);
    }

    protected class SubmitTask extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean submit(Void... voids) {
            return trySubmit();
        }

        protected void onResult(Boolean result) {
            setLoading(false);
            showResult(result);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return submit(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    protected class AltSubmitTask extends AsyncTask<Void, Integer, Boolean> {
        protected Boolean submit(Void... voids) {
            return trySubmitAlt();
        }

        protected void onResult(Boolean result) {
            setLoading(false);
            showAltResult(result);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return submit(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    public class HideKeyboardTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            hideKeyboard();
            // Returning false leaves the touch unconsumed, so the touched view still handles it.
            return false;
        }
    }
}
