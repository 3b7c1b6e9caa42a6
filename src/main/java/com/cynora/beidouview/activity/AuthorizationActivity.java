/*
 * Lists authorizations in two switchable panels: the user's own grants and the grants the user has
 * given others. Each panel is filled by an AsyncTask that fetches a JSON array in doInBackground
 * and then builds one bordered text row per entry on the UI thread. The tasks keep their results
 * in myAuths and othersAuths and share the template's session field and loading indicator. Rows in
 * the others panel carry delete and edit actions. Delete confirms in a dialog, stores the entry in
 * pendingAuth and runs DeleteAuthTask, while edit opens AuthorizationEditActivity; child screens
 * that finish with code 100 reload the matching panel.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.api.RequestBuilder;
import com.cynora.beidouview.util.DateUtils;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuthorizationActivity extends TemplateActivity {
    /**
     * Reset to true at the start of each own-list load; only a successful status request returning
     * false clears it, which swaps the own panel for the admin notice.
     */
    private boolean myAuthEnabled = true;
    /**
     * The outer layouts are shown or hidden to switch panels, while the data layouts hold the
     * generated rows and are emptied before each reload.
     */
    private LinearLayout myLayout, myDataLayout, othersLayout, othersDataLayout;
    private TextView commentsView;
    private JSONArray myAuths;
    private JSONArray othersAuths;

    /**
     * Set by the delete dialog just before DeleteAuthTask starts and read on the background
     * thread; if it is null, the delete fails without sending a request.
     */
    private JSONObject pendingAuth;

    /**
     * Deletes one grant to another user, identified by its user and terminal, and reloads the
     * others panel when the delete succeeds.
     */
    protected class DeleteAuthTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean deleteAuth(Void... params) {
            try {
                if (pendingAuth == null) {
                    return false;
                }
                session = RequestBuilder.buildDeleteAuthRequest(new HttpRequest(), pendingAuth.getString("user"), pendingAuth.getString("terminal"), "AuthorizationActivity");
                // The session result is cast to Boolean, so a null result counts as failure and a
                // non-Boolean one throws and is caught as failure.
                Boolean success = (Boolean) session.getResult();
                return success != null && success;
            } catch (Exception e) {
                // treated as failure
            }
            return false;
        }

        protected void onDeleteResult(Boolean success) {
            setLoading(false);
            Context context = getApplicationContext();
            // success cannot be null here because deleteAuth returns only true or false.
            if (success) {
                // The list is rebuilt from the server rather than by removing one row, so the
                // indices stored in the row tags stay aligned with othersAuths.
                loadOthersAuth(null);
                Toast.makeText(context, R.string.message_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, R.string.message_failure, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return deleteAuth(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDeleteResult(result);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Fetches the grants this user has given to others and appends an editable row for each one to
     * othersDataLayout.
     */
    protected class LoadOthersAuthTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean loadOthersAuthData(Void... params) {
            try {
                session = RequestBuilder.buildGetOthersAuthRequest(new HttpRequest(), "AuthorizationActivity");
                if (session != null && session.getResult() != null && session.isSuccess()) {
                    othersAuths = (JSONArray) session.getResult();
                } else {
                    othersAuths = null;
                }
                // Returns true even when the request did not succeed, leaving othersAuths null so
                // that nothing is drawn; false comes only from an exception.
                return true;
            } catch (Exception e) {
                othersAuths = null;
            }
            return false;
        }

        protected void showOthersAuth(Boolean success) {
            setLoading(false);
            // For each entry it builds a vertical container holding an action row and a bordered
            // details text; delete takes weight 1 and is right-aligned, which pushes edit to the
            // far right.
            if (success && othersAuths != null) {
                for (int i = 0; i < othersAuths.length(); i++) {
                    try {
                        final JSONObject auth = othersAuths.getJSONObject(i);
                        LinearLayout data = new LinearLayout(AuthorizationActivity.this);
                        data.setOrientation(LinearLayout.VERTICAL);
                        data.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ViewUtils.setMargins(data, 0, 10, 0, 10);

                        LinearLayout action = new LinearLayout(AuthorizationActivity.this);
                        action.setOrientation(LinearLayout.HORIZONTAL);
                        action.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ViewUtils.setMargins(action, 0, 10, 0, 10);
                        data.addView(action);
                        TextView delete = new TextView(AuthorizationActivity.this);
                        delete.setText(getString(R.string.delete));
                        delete.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
                        delete.setTextSize(18);
                        delete.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        delete.setGravity(Gravity.RIGHT);
                        delete.setClickable(true);
                        // The row index is kept as a string tag and parsed back on click, so the
                        // entry is looked up in othersAuths as that field stands when the click
                        // happens.
                        delete.setTag("" + i);
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                try {
                                    int index = ParseUtils.parseInt(view.getTag().toString());
                                    final JSONObject auth = othersAuths.getJSONObject(index);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(AuthorizationActivity.this);
                                    builder.setTitle(String.format(getString(R.string.delete_object), auth.getString("user") + " " + auth.getString("operate") + " " + auth.getString("terminal")))
                                            .setMessage(getString(R.string.are_you_sure))
                                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // pendingAuth has to be assigned before execute so
                                                    // the background thread deletes the confirmed entry.
                                                    pendingAuth = auth;
                                                    new DeleteAuthTask().execute();
                                                }

                                            })
                                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            })
                                            .show();
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        });
                        action.addView(delete);
                        TextView modify = new TextView(AuthorizationActivity.this);
                        modify.setText(getString(R.string.edit));
                        modify.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
                        modify.setTextSize(18);
                        modify.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ViewUtils.setMargins(modify, 20, 0, 0, 0);
                        modify.setClickable(true);
                        modify.setTag("" + i);
                        modify.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    int index = ParseUtils.parseInt(view.getTag().toString());
                                    JSONObject auth = othersAuths.getJSONObject(index);
                                    Intent intent = new Intent();
                                    intent.putExtra("user", auth.getString("user"));
                                    intent.putExtra("operate", auth.getString("operate"));
                                    intent.putExtra("terminal", auth.getString("terminal"));
                                    intent.putExtra("isValid", auth.getBoolean("is_valid"));
                                    // Timestamps are passed to the editor as formatted strings,
                                    // and AuthorizationEditActivity parses them back with
                                    // DateUtils.parseDateTime before saving.
                                    intent.putExtra("validStart", DateUtils.formatTimestamp(auth.getLong("valid_start")));
                                    intent.putExtra("validEnd", DateUtils.formatTimestamp(auth.getLong("valid_end")));
                                    intent.setClass(AuthorizationActivity.this, AuthorizationEditActivity.class);
                                    // Request code 702 falls to the else branch of
                                    // onActivityResult, so a result of 100 reloads the others
                                    // panel.
                                    AuthorizationActivity.this.startActivityForResult(intent, 702);
                                } catch (Exception e) {
                                    // do nothing
                                }
                            }
                        });
                        action.addView(modify);
                        String authStr;
                        TextView tv = new TextView(AuthorizationActivity.this);
                        authStr = getString(R.string.user) + ": " + auth.getString("user");
                        authStr += "\n" + getString(R.string.operate) + ": " + auth.getString("operate");
                        authStr += "\n" + getString(R.string.terminal) + ": " + auth.getString("terminal");
                        tv.setText(authStr);
                        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        tv.setTextColor(Color.BLACK);
                        tv.setTextSize(14);
                        tv.setBackgroundResource(R.drawable.border_data);
                        tv.setPadding(10, 10, 10, 10);
                        data.addView(tv);
                        othersDataLayout.addView(data);
                    } catch (Exception e) {
                        // A malformed entry is logged and skipped, so the remaining rows still
                        // appear.
                        Log.d("error", e.toString());
                    }
                }
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadOthersAuthData(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showOthersAuth(result);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Asks the status endpoint whether the user has an own list, and fetches that list only when
     * the answer allows it.
     */
    protected class LoadMyAuthTask extends AsyncTask<Void, Void, Boolean> {
        protected Boolean loadMyAuthData(Void... params) {
            // Resetting first means a failed or empty status result defaults to showing the own
            // list.
            myAuthEnabled = true;
            try {
                session = RequestBuilder.buildStatusRequest(new HttpRequest(), "AuthorizationActivity");
                // requestSucceeded holds whether the status request succeeded; only then is its
                // result applied. A non-Boolean result throws and is caught as failure.
                requestSucceeded = session != null && session.isSuccess();
                if (requestSucceeded && session.getResult() != null) {
                    myAuthEnabled = (Boolean) session.getResult();
                }
                if (myAuthEnabled) {
                    session = RequestBuilder.buildGetMyAuthRequest(new HttpRequest(), "AuthorizationActivity");
                    if (session != null && session.getResult() != null && session.isSuccess()) {
                        myAuths = (JSONArray) session.getResult();
                    } else {
                        myAuths = null;
                    }
                } else {
                    // When the own list is disabled, the list is not fetched at all.
                    myAuths = null;
                }
                return true;
            } catch (Exception e) {
                myAuths = null;
            }
            return false;
        }

        protected void showMyAuth(Boolean success) {
            setLoading(false);
            // A disabled own list replaces the panel with the admin notice, whatever the success
            // flag is.
            if (!myAuthEnabled) {
                myLayout.setVisibility(View.INVISIBLE);
                commentsView.setVisibility(View.VISIBLE);
                commentsView.setText(getString(R.string.admin_can_manage_all));
            } else if (success && myAuths != null) {
                for (int i = 0; i < myAuths.length(); i++) {
                    try {
                        JSONObject auth = myAuths.getJSONObject(i);
                        LinearLayout data = new LinearLayout(AuthorizationActivity.this);
                        data.setOrientation(LinearLayout.VERTICAL);
                        data.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        ViewUtils.setMargins(data, 0, 10, 0, 10);
                        // These rows are read-only; unlike the others panel, no action row with
                        // delete or edit is added.
                        myDataLayout.addView(data);
                        String authStr;
                        TextView tv = new TextView(AuthorizationActivity.this);
                        authStr = getString(R.string.user) + ": " + auth.getString("user");
                        authStr += "\n" + getString(R.string.operate) + ": " + auth.getString("operate");
                        authStr += "\n" + getString(R.string.terminal) + ": " + auth.getString("terminal");
                        tv.setText(authStr);
                        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        tv.setTextColor(Color.BLACK);
                        tv.setTextSize(14);
                        tv.setBackgroundResource(R.drawable.border_data);
                        tv.setPadding(10, 10, 10, 10);
                        data.addView(tv);
                    } catch (Exception e) {
                        Log.d("error", e.toString());
                    }
                }
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadMyAuthData(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showMyAuth(result);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * Shows the own panel, hides the others panel and the notice, and clears old rows before the
     * task appends new ones. The view argument is not read, and callers here pass null.
     */
    public void loadMyAuth(View view) {
        myLayout.setVisibility(View.VISIBLE);
        commentsView.setVisibility(View.INVISIBLE);
        othersLayout.setVisibility(View.INVISIBLE);
        myDataLayout.removeAllViews();
        new LoadMyAuthTask().execute();
    }

    /**
     * Mirror of loadMyAuth for the others panel; clearing first keeps repeated reloads from
     * duplicating rows.
     */
    public void loadOthersAuth(View view) {
        myLayout.setVisibility(View.INVISIBLE);
        othersLayout.setVisibility(View.VISIBLE);
        commentsView.setVisibility(View.INVISIBLE);
        othersDataLayout.removeAllViews();
        new LoadOthersAuthTask().execute();
    }

    private void initViews() {
        myLayout = (LinearLayout) findViewById(R.id.auth_my_layout);
        myDataLayout = (LinearLayout) findViewById(R.id.auth_my_data_layout);
        othersLayout = (LinearLayout) findViewById(R.id.auth_others_layout);
        othersDataLayout = (LinearLayout) findViewById(R.id.auth_others_data_layout);
        commentsView = (TextView) findViewById(R.id.auth_comments);
        ((ImageButton) findViewById(R.id.auth_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(101, getIntent());
                finish();
            }
        });
        ((TextView) findViewById(R.id.auth_add_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AuthorizationActivity.this, AuthorizationEditActivity.class);
                // Request 700 opens the editor with no extras, which it treats as a new grant.
                startActivityForResult(intent, 700);
            }
        });
        ((TextView) findViewById(R.id.auth_self_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(AuthorizationActivity.this, AuthorizationSelfActivity.class);
                // Request 701 is the one code whose success reloads the own list instead of the
                // others list.
                startActivityForResult(intent, 701);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only code 100 triggers a reload, so a 101 back press leaves both panels as they are.
        // Request 701 refreshes the own list, while 700 and 702 refresh the others list.
        if (resultCode == 100) {
            if (requestCode == 701) {
                loadMyAuth(null);
            } else {
                loadOthersAuth(null);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);
        // initViews has to run before loadMyAuth, because the load uses the layout fields it
        // assigns.
        initViews();
        loadMyAuth(null);
    }

}
