/*
 * Lets the user send feedback made of a problem type, a title and a description through
 * AccountApi.submitFeedback. problemType starts as the problem_report string and is replaced by
 * the checked radio button's label whenever the selection changes. FeedbackSubmitListener trims
 * and checks the title and description into fields, then starts SubmitTask. trySubmit sends those
 * three fields and stores the request in the inherited session, and showResult shows a toast,
 * closing the screen only on success.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.AccountApi;
import com.cynora.beidouview.api.HttpRequest;

/**
 * This activity is responsible for feedback.
 *
 */
public class FeedbackActivity extends TemplateActivity{
	
	// the main text fields
	private EditText titleInput;
	private EditText descriptionInput;
	
	// the strings that are typed into the field
	private String title;
	private String description;
	private String problemType;
	
	/**
	 * initialize the UI.
	 */
	private void initViews(){
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.feedback_layout);
		layout.setOnTouchListener(new HideKeyboardTouchListener());
		
		titleInput = (EditText) findViewById(R.id.feedback_title_input);
		descriptionInput = (EditText) findViewById(R.id.feedback_description_input);
		// This default is what gets sent when the user never touches the radio group, because the
		// change listener runs only on a new selection.
		problemType = getString(R.string.problem_report);
		
		RadioGroup selector = (RadioGroup) findViewById(R.id.feedback_type_selector);
		
		// If the layout has no radio group, the default problem type is the one sent.
		if (selector != null){
			selector.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// Get selected report type
					StringBuilder builder = new StringBuilder();
					builder.append("");
					RadioButton checkedButton = (RadioButton) findViewById(checkedId);
					builder.append(checkedButton.getText());
					problemType = builder.toString();
				}
			});
		}
		
		ImageButton backButton = (ImageButton) findViewById(R.id.feedback_back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(101,getIntent());
				finish();
			}
		});
		
		TextView submitButton = (TextView) findViewById(R.id.feedback_submit_button);
		submitButton.setOnClickListener(new FeedbackSubmitListener());				
	}

	@Override
	protected void showResult(Boolean success){
		Context context = getApplicationContext();
		if (success){
			// finish runs before the toast, which still appears because it is built from the
			// application context rather than this activity.
			FeedbackActivity.this.finish();
			Toast toast = Toast.makeText(context, R.string.feedback_success, Toast.LENGTH_SHORT);
			toast.show();
		}
		else{
			Toast toast = Toast.makeText(context, R.string.message_failure, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	@Override
	protected boolean trySubmit() {
		try{
			HttpRequest request = new HttpRequest();
			session = AccountApi.submitFeedback(request, problemType, title, description,"FeedbackActivity");
			Object result = session.getResult();
			// Success requires a non-null Boolean true. Any exception, including a
			// ClassCastException from a non-Boolean result, becomes false.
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
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initViews();
	}
	
	/**
	 * Checks the entered data and if valid proceeds to task submission
	 */
	class FeedbackSubmitListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			titleInput.setError(null);
			// Because the text is trimmed, input made only of spaces counts as empty, and the
			// trimmed text is what trySubmit sends.
			title = titleInput.getText().toString().trim();
			View focusView = null;
			boolean cancel = false;
			
			if (title.length() == 0){
				titleInput.setError(getString(R.string.message_invalid_data));
				focusView = titleInput;
				cancel = true;
			}
			
			descriptionInput.setError(null);
			description = descriptionInput.getText().toString().trim();
			
			
			// This is checked independently of the title, so both errors can show at once. With
			// both fields empty, focus goes to the description because it is assigned last.
			if (description.length() == 0){
				descriptionInput.setError(getString(R.string.message_invalid_data));
				focusView = descriptionInput;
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
