/*
 * Collects a terminal identifier and a code, checks that neither is empty, and submits them
 * through RequestBuilder.buildAuthRequest. AuthorizeClickListener copies the field text into
 * terminalValue and codeValue and starts SubmitTask, so those values are in place before trySubmit
 * reads them and stores the request in the inherited session. showResult turns the Boolean outcome
 * into a toast and, on success, sets result code 100 and finishes. The back button instead returns
 * result 101.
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

/**
 * This activity is responsible for authorizing a device. 
 *
 */
public class AuthorizationSelfActivity extends TemplateActivity{
	
	// text fields
	private EditText terminalInput;
	private EditText codeInput;
	
	// the strings that are entered in the fields
	private String terminalValue = null;
	private String codeValue = null;
	
	/**
	 * Initialize the UI
	 */
	private void initViews(){
		LinearLayout layout = (LinearLayout) findViewById(R.id.auth_self_layout);
		layout.setOnTouchListener(new HideKeyboardTouchListener());
		
		terminalInput = (EditText) findViewById(R.id.auth_self_terminal_input);
		codeInput = (EditText) findViewById(R.id.auth_self_code_input);
		
		TextView okButton = (TextView) findViewById(R.id.auth_self_ok_button);
		okButton.setOnClickListener(new AuthorizeClickListener());
		
		ImageButton backButton = (ImageButton) findViewById(R.id.auth_self_back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Hands back result 101 with the intent that started this screen, which keeps a
				// plain back press apart from the success code 100 set in showResult.
				setResult(101,getIntent());
				finish();
			}
		});
	}

	@Override
	protected boolean trySubmit() {
		try{
			HttpRequest request = new HttpRequest();
			session = RequestBuilder.buildAuthRequest(request, terminalValue, codeValue,"AuthorizationSelfActivity");
			// Success needs a Boolean true here. Null counts as failure, and a non-Boolean value
			// throws ClassCastException, which the catch below also turns into false.
			Object result = session.getResult();
			if (result != null && (Boolean) result){
				return true;
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			return false;
		}
	}

	@Override
	protected void showResult(Boolean success) {
		Context context = getApplicationContext();
		if (success){
			Toast toast = Toast.makeText(context, R.string.message_terminal_authorized, Toast.LENGTH_SHORT);
			toast.show();
			// Finishes only on success, so after a failure the entries stay on screen for
			// correction. Result 100 makes the list screen reload "my" tab.
			setResult(100, new Intent());
			AuthorizationSelfActivity.this.finish();
		}
		else{
			Toast toast = Toast.makeText(context, R.string.message_fail_authorize, Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_authorization_self);
		initViews();
	}
	
	/**
	 *  Checks the entered data then submits task for authorization
	 */
	class AuthorizeClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Errors from the previous attempt are cleared first, so only problems in the current
			// input stay marked.
			terminalInput.setError(null);
			codeInput.setError(null);
			
			terminalValue = terminalInput.getText().toString();
			codeValue = codeInput.getText().toString();
			
			boolean cancel = false;
			View focusView = null;
			
			if (TextUtils.isEmpty(terminalValue)){
				terminalInput.setError(getString(R.string.message_field_required));
				focusView = terminalInput;
				cancel = true;
			}
			
			// Both checks run even when the first one fails, so both fields can show errors.
			// focusView ends on the last failing field: with both fields empty, codeInput gets the
			// focus.
			if (TextUtils.isEmpty(codeValue)){
				codeInput.setError(getString(R.string.message_field_required));
				focusView = codeInput;
				cancel = true;
			}

			if (cancel){
				focusView.requestFocus();
			}
			else{
				new SubmitTask().execute(new Void[0]);
			}			
		}
	}

}
