/*
 * Form for a new contact: a card number is always needed, and the phone or account type adds one
 * more field. The radio handlers set contactType and show only the extra field that type uses.
 * saveContact checks the inputs, writes through the matching ContactDao save method, and finishes
 * with result 100 so the list screen reloads. The back button returns 101 instead, which leaves
 * that list unchanged.
 */
package com.cynora.beidouview.mate.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.TemplateActivity;
import com.cynora.beidouview.mate.table.ContactDao;

public class MateContactAddActivity extends TemplateActivity {

    private LinearLayout phoneLayout;
    private LinearLayout accountLayout;
    private EditText cardInput;
    private EditText phoneInput;
    private EditText accountInput;
    private String cardNumber;
    private String accountNumber;
    private String phoneNumber;
    /**
     * Chosen by the radio handlers; saveContact validates and saves according to it.
     */
    private String contactType = "card";
    private RadioButton cardRadio;

    private void initViews(){
        LinearLayout layout = (LinearLayout) findViewById(R.id.mate_contact_add_layout);
        layout.setOnTouchListener(new HideKeyboardTouchListener());
        this.phoneLayout = (LinearLayout) findViewById(R.id.mate_contact_phone_layout);
        this.accountLayout = (LinearLayout) findViewById(R.id.mate_contact_account_layout);
        this.cardInput = (EditText) findViewById(R.id.mate_contact_card_input);
        this.phoneInput = (EditText) findViewById(R.id.mate_contact_phone_input);
        this.accountInput = (EditText) findViewById(R.id.mate_contact_account_input);
        this.cardRadio = (RadioButton) findViewById(R.id.mate_contact_card);

        ((ImageButton) findViewById(R.id.mate_contact_add_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(101,getIntent());
                finish();
            }
        });
        ((TextView) findViewById(R.id.mate_contact_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveContact();
            }
        });
    }

    /**
     * Card contacts need only the card number, so both extra fields are hidden.
     */
    public void selectCards(View view){
        contactType = "card";
        phoneLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.GONE);
    }
    public void selectAccounts(View view){
        contactType = "account";
        phoneLayout.setVisibility(View.GONE);
        accountLayout.setVisibility(View.VISIBLE);
    }
    public void selectPhones(View view){
        contactType = "phone";
        phoneLayout.setVisibility(View.VISIBLE);
        accountLayout.setVisibility(View.GONE);
    }

    /**
     * Clears old errors, then marks every empty required field, and focusView ends on the last one
     * found. Example: with type phone and both the card and phone inputs empty, both show an error
     * and focus goes to the phone input.
     */
    public void saveContact(){
        View focusView = null;
        boolean cancel = false;
        cardInput.setError(null);
        cardNumber = cardInput.getText().toString().trim();
        if (this.cardNumber.length() == 0){
            this.cardInput.setError(getString(R.string.message_invalid_data));
            focusView = this.cardInput;
            cancel = true;
        }
        if (contactType.equals("phone")){
            phoneInput.setError(null);
            this.phoneNumber = this.phoneInput.getText().toString().trim();
            if (phoneNumber.length() == 0){
                this.phoneInput.setError(getString(R.string.message_invalid_data));
                focusView = this.phoneInput;
                cancel = true;
            }
        }
        if (contactType.equals("account")){
            accountInput.setError(null);
            this.accountNumber = this.accountInput.getText().toString().trim();
            if (this.accountNumber.length() == 0){
                this.accountInput.setError(getString(R.string.message_invalid_data));
                focusView = this.accountInput;
                cancel = true;
            }
        }

        // cancel is only set together with focusView, so focusView is non-null here.
        if (cancel) {
            focusView.requestFocus();
        }else{
            Context context = getApplicationContext();
            switch (contactType){
                case "card":
                    ContactDao.saveBeidouDevice(context,this.cardNumber);
                    break;
                case "phone":
                    // For the phone and account types, the card number is saved together with the
                    // second value.
                    ContactDao.savePhone(context,this.cardNumber,this.phoneNumber);
                    break;
                case "account":
                    ContactDao.saveCenterAccount(context,this.cardNumber,this.accountNumber);
                    break;
            }
            // 100 makes MateContactActivity reload its list.
            setResult(100,new Intent());
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mate_contact_add);
        this.initViews();
    }

    @Override
    public void onResume() {
        Log.d("MateContactAddActivity","onResume");
        super.onResume();
        // Fires the card radio button's click handling on every resume.
        this.cardRadio.performClick();
    }
}
