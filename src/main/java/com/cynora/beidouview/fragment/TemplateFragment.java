/*
 * Base fragment that runs an HttpRequest off the main thread through two AsyncTask subclasses and
 * reports the outcome with a progress dialog and a toast. Each task shows the dialog and raises
 * its flag in onPreExecute, and calls runLoad or runCheck on a worker thread. In onPostExecute it
 * hides the dialog, toasts success or failure and lowers its flag. Subclasses must set connection
 * before a task is executed, and must keep the task in loadTask or checkTask so that onPause can
 * cancel it.
 */
package com.cynora.beidouview.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;

public class TemplateFragment extends Fragment {
    /**
     * The request the tasks run; its URL, params and mode must be set first. If it is null, the
     * exception is caught inside runLoad and runCheck and they return false.
     */
    protected HttpRequest connection = null;
    /**
     * Non-null only while the dialog is on screen; showProgress creates it and sets it back to
     * null when it dismisses it.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Kept so onPause can cancel it, which it does only while loading is true.
     */
    protected LoadTask loadTask = null;
    protected CheckTask checkTask = null;
    /**
     * Raised in onPreExecute and lowered in onPostExecute, both on the UI thread.
     */
    protected boolean loading = false;
    protected boolean checking = false;
    protected boolean busy = false;
    protected Handler handler = null;
    protected Runnable pendingTask = null;
    protected boolean loadInProgress = false;
    protected boolean initialized = false;

    /**
     * Runs runCheck off the main thread; progress and the checking flag are handled on the UI
     * thread before and after.
     */
    protected class CheckTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doCheck(Void... voids) {
            return runCheck();
        }

        protected void finishCheck(Boolean success) {
            showProgress(false);
            showCheckResult(success);
            checking = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Runs on a worker thread, so runCheck must not touch views.
            return doCheck(voids);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            finishCheck(success);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
            checking = true;
        }
    }

    /**
     * Same shape as CheckTask but calls runLoad and drives the loading flag.
     */
    protected class LoadTask extends AsyncTask<Void, Void, Boolean> {

        protected Boolean doLoad(Void... voids) {
            return runLoad();
        }

        protected void finishLoad(Boolean success) {
            showProgress(false);
            showLoadResult(success);
            loading = false;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return doLoad(voids);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            finishLoad(success);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
            loading = true;
        }


    }

    /**
     * The showProgress(false) here does nothing after finishLoad has already dismissed the dialog,
     * because the field is null by then.
     */
    protected void showLoadResult(Boolean success) {
        showProgress(false);
        Context context = getContext();
        if (success) {
            Toast.makeText(context, R.string.message_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
        }
    }

    // 已有对话框时再次调用 showProgress(true) 也会关闭对话框
    protected void showProgress(boolean active) {
        // With active false and no dialog, neither branch runs, so repeated hide calls have no
        // effect.
        if (active && progressDialog == null) {
            // The final true makes the dialog indeterminate, with no progress amount shown.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.message_handling), getString(R.string.message_please_wait), true);
        } else if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    protected boolean runLoad() {
        try {
            // All three must be set, with mode zero or more; otherwise nothing is sent and false
            // is returned.
            if (connection.getUrl() != null && connection.getParams() != null && connection.getMode() >= 0) {
                connection.setLoaded(false);
                connection.run();
                // True means only that run() returned without throwing; the response itself is not
                // examined here.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void showCheckResult(Boolean success) {
        showProgress(false);
        Context context = getContext();
        if (success) {
            Toast.makeText(context, R.string.message_success, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.message_failure, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same checks and result rule as runLoad.
     */
    protected boolean runCheck() {
        try {
            if (connection.getUrl() != null && connection.getParams() != null && connection.getMode() >= 0) {
                connection.setLoaded(false);
                connection.run();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    //隐藏输入框的软键盘
    protected void hideKeyboard() {
        // getContext and getActivity are non-null only while the fragment is attached, so this
        // must be called then.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (imm != null && imm.isActive() && getActivity().getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public class FragmentTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideKeyboard();
            // Returning false leaves the touch unconsumed, so the view still handles it after the
            // keyboard is hidden.
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel(true) may interrupt the worker mid-request. A cancelled AsyncTask runs
        // onCancelled instead of onPostExecute, so the dialog is dismissed directly below.
        if (loadTask != null && loading) {
            loadTask.cancel(true);
        }
        if (checkTask != null && checking) {
            checkTask.cancel(true);
        }
        showProgress(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
