/*
 * Lists the user's fences and lets each one be deleted, edited or assigned. reload clears the list
 * and starts AltSubmitTask. trySubmitAlt fetches the fences with FenceApi.getUserFences into the
 * fences array, and showAltResult builds one row per entry with delete, edit and assign labels
 * above a details box. Deleting stores the fence name in fenceName, confirms in a dialog and
 * starts SubmitTask, whose trySubmit calls FenceApi.deleteFence for that name; showResult then
 * clears the name and reloads on success. Add and edit open FenceEditActivity, assign opens
 * FenceAssignActivity, and any child returning result 100 causes a toast and a reload.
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
import android.widget.ScrollView;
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
 * Activity to show to user his fences with some details
 * and ways to manage it - for example edit or delete.
 *
 */
public class FenceActivity extends TemplateActivity{	
	
	// the fence structure returned at results
	private JSONArray fences;
	
	// the main elements of the layout
	private ScrollView fenceScroll;
	private LinearLayout fenceList;
	
	// name of the fence selected for deletion
	private String fenceName = null;
	
	/**
	 * Initialize the UI
	 */
	private void initViews(){		
		
		fenceScroll = (ScrollView) findViewById(R.id.scrollViewForFences);
		fenceList = (LinearLayout) findViewById(R.id.fences_list_layout);
		
		ImageButton backButton = (ImageButton) findViewById(R.id.fence_back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(101,getIntent());
				finish();
			}
		});
		
		TextView addButton = (TextView) findViewById(R.id.fence_add_button);
		addButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(FenceActivity.this, FenceEditActivity.class);
				startActivityForResult(intent, 600);
			}
		});
	}
	
	private void reload(){
		// The pending name and the old rows are cleared before the fetch because showAltResult
		// only appends rows and would otherwise double them.
		fenceName = null;
		fenceList.removeAllViews();
		new AltSubmitTask().execute(new Void[0]);
	}
	
	/**
	 * Called when task is complete. Called by AsyncTask.
	 * (non-Javadoc)
	 * @see com.cynora.beidouview.activity.TemplateActivity#showResult(java.lang.Boolean)
	 */
	@Override
	protected void showResult(Boolean success) {
		// The name is cleared on both outcomes, so a later submit starts without a selected fence.
		fenceName = null;
		Context context = getApplicationContext();
		
		if (success){
			// On success the list is rebuilt from a fresh fetch, so the deleted fence disappears.
			// On failure the current rows stay as they are.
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
		try{
			HttpRequest request = new HttpRequest();
			// fenceName was set by the delete label's click handler before the confirmation dialog
			// started this submit.
			session = FenceApi.deleteFence(request, fenceName, "FenceActivity");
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
	 * Builds the GUI to show fence details and relevant buttons.
	 * Called by AsyncTask
	 * (non-Javadoc)
	 * @see com.cynora.beidouview.activity.TemplateActivity#showAltResult(java.lang.Boolean)
	 */
	@Override
	protected void showAltResult(Boolean success) {
		// When the fetch returned nothing usable, fences is null while success is still true, so
		// nothing is drawn and the list stays empty after reload cleared it.
		if (success && fences!= null){
			for (int i = 0; i < fences.length(); i++){
				// Each fence is built in its own try. A missing key such as fence_name throws
				// JSONException, which is logged, and the loop moves to the next fence; any views
				// already added for this fence stay in the list.
				try{
					final JSONObject fence = fences.getJSONObject(i);									
					
					// creating layout for the fence, its details and buttons
					final LinearLayout vertical = new LinearLayout(this);
					vertical.setOrientation(LinearLayout.VERTICAL);
					vertical.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					fenceList.addView(vertical);
					final LinearLayout horizontal = new LinearLayout(this);
					horizontal.setOrientation(LinearLayout.HORIZONTAL);
					horizontal.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					ViewUtils.setMargins(horizontal, 0, 10, 0, 10);
					vertical.addView(horizontal);
					
					// add a textview for delete button
					final TextView deleteButton = new TextView(this);
					deleteButton.setText(getString(R.string.delete));
					deleteButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
					deleteButton.setTextSize(18);
					// Width 0 with weight 1 makes the delete label take all the space the edit and
					// assign labels leave free. Right gravity then puts its text next to them at
					// the row's right end.
					deleteButton.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
					deleteButton.setGravity(Gravity.RIGHT);
					deleteButton.setClickable(true);
					// The tag carries the fence name, so the click handler knows which fence was
					// tapped without capturing loop state.
					deleteButton.setTag(fence.getString("fence_name"));
					deleteButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							try{
								// This assigns the activity field, not the local declared further
								// down the loop body, because that local is not yet in scope here.
								fenceName = v.getTag().toString();
								if (fenceName != null){
									new AlertDialog.Builder(FenceActivity.this)
									.setTitle(String.format(getString(R.string.delete_object), fenceName))
									.setMessage(getString(R.string.are_you_sure))
									.setPositiveButton( getString(R.string.yes), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Only Yes starts the deletion. No just closes the
											// dialog and leaves fenceName set until the next
											// reload or result.
											new SubmitTask().execute(new Void[0]);
											return;
										}
									})
									.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											return;
										}
									})
									.show();
								}
							}
							catch(Exception e){
								return;
							}							
						}						
					});
					horizontal.addView(deleteButton);
					
					// add a textview for edit button
					final TextView editButton = new TextView(this);					
					editButton.setText(getString(R.string.edit));
					editButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
					editButton.setTextSize(18);
					editButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					ViewUtils.setMargins(editButton, 20, 0, 0, 0);
					editButton.setClickable(true);
					// The tag holds the row index as text, for example "2" for the third fence,
					// and is parsed back on click to fetch the entry from the current fences
					// array.
					editButton.setTag(""+i);
					editButton.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							try{
								JSONObject edit = fences.getJSONObject(ParseUtils.parseInt(v.getTag().toString()));
								Intent intent = new Intent();
								// save the information about the fence in intent
								intent.putExtra("fence", edit.getString("fence_name"));
								// getDouble accepts numbers or numeric strings. A missing key or a
								// non-numeric value throws, and the empty catch below drops the
								// click without any message.
								intent.putExtra("x", edit.getDouble("fence_X"));
								intent.putExtra("y", edit.getDouble("fence_Y"));
								intent.putExtra("radius", edit.getDouble("fence_size"));
								intent.putExtra("type", edit.getString("fence_type"));
								// go to edit activity
								intent.setClass(FenceActivity.this, FenceEditActivity.class);
								startActivityForResult(intent, 600);
							}
							catch(Exception e){
							}
						}
					});
					horizontal.addView(editButton);
					
					// add a view for the assign button
					final TextView assignButton = new TextView(this);
					assignButton.setText(getString(R.string.assign));
					assignButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
					assignButton.setTextSize(18);
					assignButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
					ViewUtils.setMargins(assignButton, 20, 0, 0, 0);
					assignButton.setClickable(true);
					assignButton.setTag(fence.getString("fence_name"));
					assignButton.setOnClickListener(new View.OnClickListener() {						
						@Override
						public void onClick(View v) {
							try{
								// A local name is used here, so opening the assignment screen
								// leaves the deletion field fenceName untouched.
								String fenceName = v.getTag().toString();		
								Intent intent = new Intent();
								intent.putExtra("fence", fenceName);
								intent.setClass(FenceActivity.this, FenceAssignActivity.class);
								// The screen is started for a result, so a return of 100 from
								// FenceAssignActivity reloads this list too.
								FenceActivity.this.startActivityForResult(intent, 603);
							}
							catch(Exception e){
							}												
						}
					});
					horizontal.addView(assignButton);		
					
					// add a view to show fence information
					final TextView info = new TextView(this);
					StringBuilder infoBuilder = new StringBuilder();
					infoBuilder.append(getString(R.string.fence));
					infoBuilder.append(": ");
					
					String fenceName = fence.getString("fence_name");
					
					infoBuilder.append(fenceName);
					infoBuilder.append("\n");
					infoBuilder.append(getString(R.string.type));
					infoBuilder.append(": ");
					
					String fenceType = fence.getString("fence_type");
					
					infoBuilder.append(fenceType);
					infoBuilder.append("\n");
					infoBuilder.append(getString(R.string.circle_center));
					infoBuilder.append(": ");
					
					// getString turns numeric JSON values into text. For x 116.3 and y 39.9, this
					// line shows the center label followed by "116.3, 39.9".
					String x = fence.getString("fence_X");
					String y = fence.getString("fence_Y");
					
					infoBuilder.append(x);
					infoBuilder.append(", ");
					infoBuilder.append(y);
					infoBuilder.append("\n");
					infoBuilder.append(getString(R.string.radius));
					infoBuilder.append(": ");
					
					String radius = fence.getString("fence_size");
					
					infoBuilder.append(radius);
					
					// The definer line is added only when the key is present, so entries without
					// it show four lines of details.
					if (fence.has("definer")){
						infoBuilder.append("\n");
						infoBuilder.append(getString(R.string.definer));
						infoBuilder.append(": ");
						String definerName = fence.getString("definer");
						infoBuilder.append(definerName);
					}
					
					info.setText(infoBuilder.toString());					
					info.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					info.setTextColor(Color.BLACK);
					info.setTextSize(14);
					info.setBackgroundResource(R.drawable.border_data);
					info.setPadding(10, 10, 10, 10);					
					vertical.addView(info);					
				}				
				catch(Exception e){
					Log.d("error", e.toString());
				}																																																																										
			}
			ViewUtils.scrollToTop(fenceScroll);
		}
	}
		
	@Override
	/**
	 * Called by AsyncTask. Proceeds to fence extraction
	 * (non-Javadoc)
	 * @see com.cynora.beidouview.activity.TemplateActivity#trySubmitAlt()
	 */
	protected boolean trySubmitAlt(){
		try{
			HttpRequest request = new HttpRequest();
			session = FenceApi.getUserFences(request, "FenceActivity");
			// Only a successful session with a non-null result is used. The result is cast to
			// JSONArray, and a different type throws, which the catch turns into false with fences
			// cleared.
			if (session != null && session.getResult() != null && session.isSuccess()){
				fences = (JSONArray) session.getResult();
			}
			else{
				fences = null;
			}
			// True is returned even when fences ended up null, so only an exception makes this
			// method return false.
			return true;
		}
		catch(Exception e){
			fences = null;
			return false;
		}
	}
		
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Context context = getApplicationContext();
		// requestCode is not checked, so a 100 from the edit screen (600) or the assignment screen
		// (603) triggers the same toast and reload.
		if (resultCode == 100){
			Toast toast = Toast.makeText(context, R.string.message_success, Toast.LENGTH_SHORT);
			toast.show();
			reload();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.activity_fence);
		// initViews and the first load run only when the inherited isInitRequired returns true.
		// Otherwise the layout is set but no listeners or rows are created.
		if (isInitRequired()){
			initViews();
			reload();
		}
	}

}
