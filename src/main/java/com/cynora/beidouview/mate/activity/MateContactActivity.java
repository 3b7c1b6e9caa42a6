/*
 * Shows the saved contacts of one kind (card, account or phone) as rows built in code, and lets
 * the user add or delete one, or pick one when opened with the "select" extra. The radio handlers
 * set filterType and fetch that kind from ContactDao. loadContacts refetches by the stored
 * filterType after a delete or a successful add, so the list stays on the current tab. Adding goes
 * through MateContactAddActivity with request code 100, and only its result 100 triggers a reload.
 * The caller gets result 100 with a contactId extra for a pick, or 101 from the back button.
 */
package com.cynora.beidouview.mate.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TemplateActivity;
import com.cynora.beidouview.util.ViewUtils;
import com.cynora.beidouview.mate.table.ContactDao;

import java.util.List;

import org.json.JSONObject;

public class MateContactActivity extends TemplateActivity{

    private RadioButton cardRadio;
    /**
     * Current tab. loadContacts switches on it, so it must hold "card", "account" or "phone" for
     * the list to fill.
     */
    private String filterType = "card";
    /**
     * Request code for the add screen; onActivityResult matches on it.
     */
    private int requestCode = 100;
    private TextView addButton;
    private LinearLayout contactList;
    /**
     * Set from the "select" intent extra in onResume. When true, each row gets a select button.
     */
    private boolean selectMode = false;

    private void initViews(){
        this.contactList = (LinearLayout) findViewById(R.id.mate_contact_list);
        this.addButton = (TextView) findViewById(R.id.mate_contact_add);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MateContactActivity.this,MateContactAddActivity.class);
                // The result comes back in onActivityResult. A save on the add screen returns 100,
                // which triggers a reload.
                startActivityForResult(intent,requestCode);
            }
        });
        this.cardRadio = (RadioButton) findViewById(R.id.mate_contact_card);
        ((ImageButton) findViewById(R.id.mate_contact_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 101 tells the caller that nothing was picked; it passes back the intent this
                // screen was started with.
                setResult(101,getIntent());
                finish();
            }
        });
    }

    /**
     * Rebuilds the whole list: old rows are removed first, and null data leaves it empty. Each row
     * holds the display name, stretched by weight 1 to fill spare width, then an optional 60dp
     * select button and a delete button.
     */
    public void showContacts(List<JSONObject> data){
        contactList.removeAllViews();
        if (data != null){
            final Context context = getApplicationContext();
            for (final JSONObject contact : data){
                // A contact whose "id" cannot be read as an int throws inside this block. The
                // error is logged and that contact gets no row, while the other contacts are still
                // shown.
                try {
                    LinearLayout row = new LinearLayout(this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    row.setPadding(5,30,5,30);
                    TextView text = new TextView(this);
                    text.setText(ContactDao.getDisplayName(context,contact));
                    text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,1));
                    text.setGravity(Gravity.LEFT);
                    row.addView(text);
                    // In select mode each row offers to return its contact id to the caller
                    if(selectMode){
                        text = new TextView(this);
                        text.setText(getString(R.string.select));
                        text.setTag(contact.getInt("id"));
                        text.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
                        text.setTextSize(18);
                        text.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(getApplicationContext(),60),
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        text.setGravity(Gravity.LEFT);
                        text.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                // The id was stored as the tag above, so the handler reads it from
                                // the clicked view rather than from the loop variable.
                                intent.putExtra("contactId",(int) view.getTag());
                                // 100 with a contactId extra is the pick result for the caller.
                                setResult(100,intent);
                                finish();
                            }
                        });
                        row.addView(text);
                    }
                    text = new TextView(this);
                    text.setText(getString(R.string.delete));
                    text.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
                    text.setTextSize(18);
                    text.setTag(contact.getInt("id"));
                    text.setClickable(true);
                    // The delete handler reads the whole contact object back from this tag.
                    text.setTag(contact);
                    text.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                final JSONObject contact = (JSONObject) view.getTag();
                                if(contact != null){
                                    // Deletion happens only after the user confirms in this
                                    // dialog.
                                    new AlertDialog.Builder(MateContactActivity.this)
                                            .setTitle(getString(R.string.are_you_sure))
                                            .setMessage(String.format(getString(R.string.delete_contact),ContactDao.getDisplayName(getApplicationContext(),contact)))
                                            .setPositiveButton(getString(R.string.yes),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            try {
                                                                ContactDao.deleteById(context,contact.getInt("id"));
                                                                Toast.makeText(context,R.string.message_success,Toast.LENGTH_SHORT).show();
                                                                // Reloads by the current filterType, so the deleted
                                                                // row disappears from the tab in view.
                                                                loadContacts();
                                                            } catch (Exception e) {
                                                                Toast.makeText(context,R.string.message_failure,Toast.LENGTH_SHORT).show();
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton(getString(R.string.no),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                        }
                                                    })
                                            .show();
                                }
                            }catch (Exception e){

                            }
                        }
                    });
                    row.addView(text);
                    contactList.addView(row);
                }catch (Exception e){
                    Log.e("MateContactActivity",e.toString());
                }
            }
        }
    }

    /**
     * Fetches by the stored filterType. Any other value leaves data null, so showContacts just
     * clears the list.
     */
    public void loadContacts(){
        List<JSONObject> data = null;
        switch (this.filterType){
            case "card":
                data = ContactDao.queryDevices(getApplicationContext());
                break;
            case "account":
                data = ContactDao.queryAccounts(getApplicationContext());
                break;
            case "phone":
                data = ContactDao.queryPhones(getApplicationContext());
                break;
        }
        showContacts(data);
    }

    /**
     * Radio handlers: each records its type so later reloads use it, then shows that kind at once.
     */
    public void selectCards(View view){
        filterType = "card";
        showContacts(ContactDao.queryDevices(getApplicationContext()));
    }
    public void selectAccounts(View view){
        filterType = "account";
        showContacts(ContactDao.queryAccounts(getApplicationContext()));
    }
    public void selectPhones(View view){
        filterType = "phone";
        showContacts(ContactDao.queryPhones(getApplicationContext()));
    }


    @Override
    public void onActivityResult(int request, int result, Intent intent){
        // Back from the add screen returns 101 and leaves the list as it is; only a save (100)
        // refetches.
        if (request == requestCode && result == 100)
            this.loadContacts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mate_contact);
        initViews();
    }

    @Override
    public void onResume() {
        Log.d("MateContactActivity","onResume");
        super.onResume();
        // Read before the simulated tap below, because showContacts consults selectMode while
        // building rows.
        this.selectMode = getIntent().getBooleanExtra("select",false);
        // Fires the card radio button's click handling on every resume.
        cardRadio.performClick();
    }

    @Override
    public void onPause() {
        Log.d("MateContactActivity","onPause");
        super.onPause();
    }
}
