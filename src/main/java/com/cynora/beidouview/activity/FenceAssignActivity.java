/*
 * Shows every terminal assignment of one fence, whose name arrives in the intent extra "fence",
 * and lets the user add or remove assignments. reload clears the list and starts AltSubmitTask.
 * trySubmitAlt fetches FenceApi.getFenceAssignments into assignments, and showAltResult draws one
 * block per entry with a delete label above the terminal and fence names. Confirming a deletion
 * stores the entry in selectedAssignment and starts SubmitTask, whose trySubmit removes that
 * terminal-fence pair; showResult then clears the selection and reloads on success. The add label
 * opens FenceAssignAddActivity, and a result of 100 from it reloads the list.
 */
package com.cynora.beidouview.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.api.FenceApi;
import com.cynora.beidouview.api.HttpRequest;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This activity is used to assign, check or delete assigned fences.
 *
 */
public class FenceAssignActivity extends TemplateActivity{
	
	// the fence name, the array of its assignments and the one selected for deletion
	private String fenceName;
	private JSONArray assignments;
	private JSONObject selectedAssignment;
	
	// main UI element that shows assignment details
	private LinearLayout assignList;
		
	/**
	 * Initialize the UI
	 */
	private void initViews(){
		// get the main layout element
		assignList = (LinearLayout) findViewById(R.id.fence_assign_layout);
		
		// add a listener to the back button
		ImageButton backButton = (ImageButton) findViewById(R.id.fence_assign_back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(101,getIntent());
				finish();
			}
		});
		
		// add a listener to the add button
		TextView addButton = (TextView) findViewById(R.id.fence_assign_add_button);
		addButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// Passes the fence name received in onCreate under the same "fence" key.
				intent.putExtra("fence", fenceName);
				intent.setClass(FenceAssignActivity.this, FenceAssignAddActivity.class);
				FenceAssignActivity.this.startActivityForResult(intent, 604);
			}
		});
	}
	
	private void reload(){
		// The selection and old views are dropped first because showAltResult appends to
		// assignList and never removes anything.
		selectedAssignment = null;
		assignList.removeAllViews();
		new AltSubmitTask().execute(new Void[0]);
	}
	
	/**
	 * Called when task is complete. Called by AsyncTask.
	 * (non-Javadoc)
	 * @see com.cynora.beidouview.activity.TemplateActivity#showResult(java.lang.Boolean)
	 */
	@Override
	protected void showResult(Boolean success) {
		selectedAssignment = null;
		Context context = getApplicationContext();
		
		if (success){
			reload();
			Toast toast = Toast.makeText(context, R.string.message_success, Toast.LENGTH_SHORT);
			toast.show();
		}
		else{
			Toast toast = Toast.makeText(context, R.string.message_failure, Toast.LENGTH_SHORT);
			toast.show();
		}		
	}
	
	@Override
	protected boolean trySubmit(){
		// Without a confirmed selection, no request is sent and the attempt counts as a failure.
		if (selectedAssignment == null){
			return false;
		}
		try{
			HttpRequest request = new HttpRequest();
			// The pair to remove comes from the selected entry itself, so its fence_name is used
			// rather than the fenceName field.
			session = FenceApi.removeFenceAssignment(request, selectedAssignment.getString("terminal_name"),
					selectedAssignment.getString("fence_name"), "FenceAssignActivity");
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
	
	/**
	 * Builds the list of all assignments. Called by AsyncTask
	 * (non-Javadoc)
	 * @see com.cynora.beidouview.activity.TemplateActivity#showAltResult(java.lang.Boolean)
	 */
	@Override
	protected void showAltResult(Boolean success) {
		// success stays true when the fetch returned nothing usable. In that case assignments is
		// null and the list is left empty.
		if (success && assignments != null){
			for(int i =0; i < assignments.length(); i++){
				// Each entry is built in its own try. A missing key logs the error and skips to
				// the next entry, leaving any views already added for this one in place.
				try{
					final JSONObject assignment = assignments.getJSONObject(i);
					// create the linear layout for the information
					final LinearLayout layout = new LinearLayout(this);
					layout.setOrientation(LinearLayout.VERTICAL);
					layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					ViewUtils.setMargins(layout, 0, 10, 0, 10);
					assignList.addView(layout);
					
					// add a textview for the delete button
					final TextView deleteButton = new TextView(this);
					deleteButton.setText(getString(R.string.delete));
					deleteButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
					deleteButton.setTextSize(18);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.RIGHT;
					deleteButton.setLayoutParams(params);
					deleteButton.setClickable(true);
					// The row index is stored as text, for example "0" for the first entry, and
					// parsed back on click to look up the entry in the current assignments array.
					deleteButton.setTag(""+i);
					deleteButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							try{
								int position = ParseUtils.parseInt(v.getTag().toString());
								// Negative positions from parsing are skipped, so no dialog
								// appears for them.
								if (position >= 0){
									// This lookup shadows the loop's assignment variable and reads
									// the entry at click time. The dialog title shows its terminal
									// and fence names joined by a space.
									final JSONObject assignment = assignments.getJSONObject(position);									
									new AlertDialog.Builder(FenceAssignActivity.this)
									.setTitle(String.format(getString(R.string.delete_object), 
											assignment.getString("terminal_name")+" "+
													 assignment.getString("fence_name")))
									.setMessage(getString(R.string.are_you_sure))																					
								    .setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// selectedAssignment is set only on Yes, just before
											// SubmitTask starts, so choosing No leaves nothing new
											// selected for trySubmit.
											selectedAssignment = assignment;
											new SubmitTask().execute(new Void[0]);
											return;
										}
								    })
								    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
								    })
								    .show();	
								}								 
							}
							catch(Exception e){
							}
						}
					});
					layout.addView(deleteButton);
					// add a view to show fence and terminal name
					final TextView info = new TextView(this);
					StringBuilder infoBuilder = new StringBuilder();
					infoBuilder.append(getString(R.string.terminal));
					infoBuilder.append(": ");
					
					String terminalName = assignment.getString("terminal_name");
										
					infoBuilder.append(terminalName);
					infoBuilder.append("\n");					
					infoBuilder.append(getString(R.string.fence));
					infoBuilder.append(": ");
					
					// This is a local copy of the entry's fence name; the fenceName field that
					// drives the fetch is not changed.
					String fenceName = assignment.getString("fence_name");					
					infoBuilder.append(fenceName);					
					
					info.setText(infoBuilder.toString());					
					info.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					info.setTextColor(Color.BLACK);
					info.setTextSize(14);
					info.setBackgroundResource(R.drawable.border_data);
					info.setPadding(10, 10, 10, 10);					
					layout.addView(info);					
				}				
				catch(Exception e){
					Log.d("error", e.toString());
				}																																																																										
			}
		}
	}
		
	@Override
	/**
	 * Called by AsyncTask. Proceeds to fence assignment list extraction
	 * (non-Javadoc)
	 * @see com.cynora.beidouview.activity.TemplateActivity#trySubmitAlt()
	 */
	protected boolean trySubmitAlt(){
		try{
			HttpRequest request = new HttpRequest();
			session = FenceApi.getFenceAssignments(request, fenceName, "FenceAssignActivity");
			// Only a successful session with a non-null result is cast to JSONArray. Otherwise
			// assignments becomes null but true is still returned, so only an exception returns
			// false.
			if (session != null && session.getResult() != null && session.isSuccess()){
				assignments = (JSONArray) session.getResult();
			}
			else{
				assignments = null;
			}
			return true;
		}
		catch(Exception e){
			assignments = null;
			return false;
		}
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Context context = getApplicationContext();
		// The request code is not checked, so any child returning 100 causes a toast and a full
		// reload.
		if (resultCode == 100){
			Toast toast = Toast.makeText(context, R.string.message_success, Toast.LENGTH_SHORT);
			toast.show();
			reload();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.activity_fence_assign);
		// The name is read before initViews and reload because both the add button and the fetch
		// use it. If the extra is missing, it stays null and null is passed to FenceApi.
		fenceName = this.getIntent().getStringExtra("fence");
		initViews();
		reload();
	}

}
