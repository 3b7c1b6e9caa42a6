/*
 * Manages offline map downloads through the Baidu MKOfflineMap SDK. onCreate creates and
 * initialises the SDK object with this activity as its listener, then builds two panels that
 * clickCityListButton and clickLocalMapListButton switch between. One panel has checkbox lists of
 * hot and all cities to choose from. The other lists local maps, each row with start, pause and
 * delete actions. The actions and the progress callback share selectedCityIds (checked boxes),
 * downingCityIds (downloads started here and not yet paused, deleted or finished), currentCityId
 * (the download being reported) and downElements (the rows' data). After each change,
 * refreshDownloadList and populateCityLists rebuild the views from the SDK. onPause pauses the
 * current download and onDestroy releases the SDK.
 */
package com.cynora.beidouview.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.cynora.beidouview.R;
import com.cynora.beidouview.util.ParseUtils;
import com.cynora.beidouview.util.ViewUtils;

import java.util.ArrayList;

/**
 * Implementing the listener supplies onGetOfflineMapState, which init(this) in onCreate registers
 * for callbacks.
 */
public class OfflineMapsActivity extends Activity implements MKOfflineMapListener{
    /**
     * citiesLayout and localsLayout are the two panels that are switched. hotLayout and allLayout
     * hold city checkboxes, and localListLayout holds one row per local map.
     */
    private LinearLayout citiesLayout, localsLayout, hotLayout, allLayout, localListLayout;
    private TextView offlineStatus;
    /**
     * Created in onCreate before initViews runs. Every list-building and click path calls it
     * without a null check.
     */
    private MKOfflineMap offlineMap = null;

    //store the current map is downloading
    private int currentCityId = -1;
    
    // store the city id's exists in the offline map
    private ArrayList<Integer> existingCityIds = new ArrayList<>();
    
    //store the local offline maps and the city id's that are on going
    private ArrayList<MKOLUpdateElement> downElements = null;
    /**
     * A row only gets a start button when its city is missing here. Clicking download only starts
     * cities missing here, so starts are not repeated.
     */
    private ArrayList<Integer> downingCityIds = new ArrayList<>();
    /**
     * Reset on every populateCityLists call, because the checkboxes are rebuilt unchecked.
     */
    private ArrayList<Integer> selectedCityIds = new ArrayList<>();

    private void initViews() {
        // local offline maps
        citiesLayout = (LinearLayout) findViewById(R.id.offline_cities_layout);
        localsLayout = (LinearLayout) findViewById(R.id.offline_locals_layout);
        hotLayout = (LinearLayout) findViewById(R.id.offline_hot_layout);
        allLayout = (LinearLayout) findViewById(R.id.offline_all_layout);
        localListLayout = (LinearLayout) findViewById(R.id.offline_localList_layout);

        // The local-map panel is shown first, and the city lists stay hidden until
        // clickCityListButton.
        citiesLayout.setVisibility(View.INVISIBLE);
        localsLayout.setVisibility(View.VISIBLE);

        // status
        offlineStatus = (TextView) findViewById(R.id.offline_status);
        offlineStatus.setText("");
        // Cleared only when the views are first built. Later rebuilds keep the in-progress ids.
        downingCityIds = new ArrayList<>();

        // Display the cities that offline can be downloaded
        populateCityLists();

        // refresh offline list
        refreshDownloadList();

        //go back
        ImageButton imageButton = (ImageButton) findViewById(R.id.offline_back_button);
        imageButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Going back returns result code 101 with the launching intent.
                setResult(101, getIntent());
                finish();
            }
        });
    }

    /**
     * Fill the hot city and all city lists
     */
    private void populateCityLists(){
        // Both lists come from the SDK and are kept final so the checkbox listeners can read them.
        // A null list leaves its panel unchanged.
        final ArrayList<MKOLSearchRecord> hotCityList = offlineMap.getHotCityList();
        final ArrayList<MKOLSearchRecord> offlineCityList = offlineMap.getOfflineCityList();
        // Also replaces the shared downElements that the row buttons index into.
        downElements = offlineMap.getAllUpdateInfo();
        existingCityIds = new ArrayList<>();

        // Every city with any update info, finished or partial, counts as existing, and its
        // checkbox is disabled.
        if (downElements != null) {
            for (MKOLUpdateElement mkolUpdateElement : downElements) {
                existingCityIds.add(mkolUpdateElement.cityID);
            }
        }

        // clear list
        selectedCityIds = new ArrayList<>();

        // hot cities
        if (hotLayout != null && hotCityList != null) {
            hotLayout.removeAllViews();
            for (int i = 0; i < hotCityList.size(); i ++ ) {
                MKOLSearchRecord city = hotCityList.get(i);

                // Label example: a record with id 131 and size 2,097,152 reads "name(131)  2.0M".
                String cityName = city.cityName + "(" + city.cityID + ")" + "  " + formatSize(city.size);

                // Add the city some info into the checkbox
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(cityName);
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // The tag is the record's position in hotCityList as a string. The listener parses
                // it back to find the record in the same captured list.
                checkBox.setTag(i + "");

                if (existingCityIds.contains(city.cityID)) {
                    // disable existing city to be checked
                    checkBox.setEnabled(false);
                } else {
                    // add listener for city checked
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                int index = ParseUtils.parseInt(buttonView.getTag().toString());

                                MKOLSearchRecord city = hotCityList.get(index);
                                if (isChecked) {
                                    // The contains check keeps ids unique.
                                    // remove(Integer.valueOf(...)) removes by value; a bare int
                                    // would be taken as a list position.
                                    if (!selectedCityIds.contains(city.cityID)) {
                                        selectedCityIds.add(city.cityID);
                                    }
                                } else {
                                    if (selectedCityIds.contains(city.cityID)) {
                                        selectedCityIds.remove(Integer.valueOf(city.cityID));
                                    }
                                }
                            } catch (Exception e) {
                                // do nothing
                            }

                        }
                    });
                }

                hotLayout.addView(checkBox);
            }
        }

        // Same as the hot list, but built from the full offline city list, with tags that index
        // offlineCityList.
        if (allLayout != null && offlineCityList != null) {
            allLayout.removeAllViews();
            for (int i = 0; i < offlineCityList.size(); i ++ ) {
                MKOLSearchRecord city = offlineCityList.get(i);

                String cityName = city.cityName + "(" + city.cityID + ")" + "  " + formatSize(city.size);

                // Add the city some info into the checkbox
                CheckBox checkBox = new CheckBox(this);
                checkBox.setText(cityName);
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                checkBox.setTag(i + "");

                if (existingCityIds.contains(city.cityID)) {
                    // disable existing city to be checked
                    checkBox.setEnabled(false);
                } else {
                    // add listener for city checked
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            try {
                                int index = ParseUtils.parseInt(buttonView.getTag().toString());

                                MKOLSearchRecord city = offlineCityList.get(index);
                                if (isChecked) {
                                    if (!selectedCityIds.contains(city.cityID)) {
                                        selectedCityIds.add(city.cityID);
                                    }
                                } else {
                                    if (selectedCityIds.contains(city.cityID)) {
                                        selectedCityIds.remove(Integer.valueOf(city.cityID));
                                    }
                                }
                            } catch (Exception e) {
                                // do nothing
                            }
                        }
                    });
                }
                allLayout.addView(checkBox);
            }
        }


        // start download offline map
        TextView downloadButton = (TextView) findViewById(R.id.offline_down_button);
        // populateCityLists runs many times. setOnClickListener replaces the earlier listener, so
        // the button only ever has one.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With nothing checked, the download button shows only a toast.
                if (selectedCityIds == null || selectedCityIds.size() == 0) {
                    Toast.makeText(getApplicationContext(), R.string.message_invalid_data, Toast.LENGTH_LONG).show();
                } else {
                    // Only cities not already in progress are started. Example: with 131 and 289
                    // checked and 131 already downloading, only 289 is started, but the toast
                    // still reports 2, because it counts every selected id.
                    for (int cityId : selectedCityIds) {
                        if (!downingCityIds.contains(cityId)) {
                            offlineMap.start(cityId);
                            downingCityIds.add(cityId);
                        }
                    }

                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.map_start), selectedCityIds.size()), Toast.LENGTH_LONG).show();

                    // The rows are redrawn to show the new downloads. populateCityLists then
                    // clears the selection and disables the started cities, since they now have
                    // update info.
                    refreshDownloadList();

                    populateCityLists();
                }
            }
        });
    }

    /**
     * Refresh download list
     */
    private void refreshDownloadList() {
        // Read again from the SDK so the rows show current ratios. The row tags built below are
        // indexes into this new list.
        downElements = offlineMap.getAllUpdateInfo(); //get update info

        // if there is no update info, initialize the list
        if(downElements == null)
            downElements = new ArrayList<>();

        // All rows are rebuilt from scratch on every call, including every progress callback.
        localListLayout.removeAllViews();// clear the list

        for (int i = 0; i < downElements.size(); i ++) {
            MKOLUpdateElement downElement = downElements.get(i);

            LinearLayout downLayout = new LinearLayout(this);
            downLayout.setOrientation(LinearLayout.HORIZONTAL);
            downLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            // A 10-pixel bottom margin separates the rows.
            ViewUtils.setMargins(downLayout, 0, 0, 0, 10);

            localListLayout.addView(downLayout);

            // Add info on cities
            TextView cityName = new TextView(this);
            String statusText;
            // An unfinished map shows downloaded size, server size and percent. Example: size
            // 5,242,880, serversize 10,485,760 and ratio 50 give "(5.0M/10.0M)  50%". A finished
            // map shows only its size.
            if (downElement.ratio < 100) {
                statusText = downElement.cityName + "("
                        + formatSize(downElement.size) + "/"
                        + formatSize(downElement.serversize) + ")"
                        + "  " + downElement.ratio + "%";
            } else {
                statusText = downElement.cityName + "(" + formatSize(downElement.size) + ")";
            }
            cityName.setText(statusText);

            // Zero width with weight 1 makes the name fill the space the wrap-content buttons
            // leave.
            cityName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT,
                    1.0f));

            downLayout.addView(cityName);


            // An unfinished row gets pause if it is the current download. Otherwise it gets start
            // only if it is not in progress, so an in-progress but non-current row shows neither.
            // Finished rows get only delete.
            if (downElement.ratio < 100) {
                if (currentCityId == downElement.cityID) {
                    TextView pauseButton = new TextView(this);
                    pauseButton.setText(getString(R.string.pause));
                    pauseButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
                    pauseButton.setTextSize(18.0f);
                    pauseButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.MATCH_PARENT));
                    pauseButton.setGravity(Gravity.CENTER);
                    pauseButton.setClickable(true);
                    ViewUtils.setMargins(pauseButton, 20, 0, 0, 0);
                    // The tag holds the row's Integer index into downElements. The listener turns
                    // it into a string and parses it back.
                    pauseButton.setTag(i);
                    pauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                int index = ParseUtils.parseInt(v.getTag().toString());
                                if (index >= 0) {
                                    MKOLUpdateElement updateInfo = downElements.get(index);
                                    // Pauses the download, drops it from the in-progress ids and
                                    // clears the current id, so the redraw shows start on this
                                    // row.
                                    offlineMap.pause(updateInfo.cityID);

                                    if (downingCityIds.contains(updateInfo.cityID)) {
                                        // remove(indexOf(...)) removes by position, because remove
                                        // with an int is taken as an index, not a value.
                                        downingCityIds.remove(downingCityIds.indexOf(updateInfo.cityID));
                                    }

                                    currentCityId = -1;

                                    refreshDownloadList();
                                }
                            } catch (Exception e) {

                            }

                        }
                    });
                    downLayout.addView(pauseButton);
                } else {
                    if (!downingCityIds.contains(downElement.cityID)) {
                        TextView startButton = new TextView(this);
                        startButton.setText(getString(R.string.start));
                        startButton.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.clickableBlue));
                        startButton.setTextSize(18.0f);
                        startButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT));
                        startButton.setGravity(Gravity.CENTER);
                        startButton.setClickable(true);
                        ViewUtils.setMargins(startButton, 20, 0, 0, 0);
                        startButton.setTag(i);
                        startButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    int index = ParseUtils.parseInt(v.getTag().toString());
                                    if (index >= 0) {
                                        MKOLUpdateElement updateInfo = downElements.get(index);
                                        // Starts the download and marks it in progress. It becomes
                                        // current only when no other download is current, and the
                                        // redraw then shows pause for it.
                                        offlineMap.start(updateInfo.cityID);

                                        // No duplicate check is needed here, because the start
                                        // button only exists when the id is not already in the
                                        // list.
                                        downingCityIds.add(updateInfo.cityID);

                                        if (currentCityId == -1) {
                                            currentCityId = updateInfo.cityID;
                                        }

                                        refreshDownloadList();
                                    }

                                } catch (Exception e) {

                                }

                            }
                        });
                        downLayout.addView(startButton);
                    }
                }
            }

            TextView deleteButton = new TextView(this);
            deleteButton.setText(getString(R.string.delete));
            deleteButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.clickableBlue));
            deleteButton.setTextSize(18.0f);
            deleteButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            deleteButton.setGravity(Gravity.CENTER);
            deleteButton.setClickable(true);
            ViewUtils.setMargins(deleteButton, 20, 0, 0, 0);
            deleteButton.setTag(i);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int index = ParseUtils.parseInt(v.getTag().toString());
                        if (index >= 0) {
                            MKOLUpdateElement updateInfo = downElements.get(index);
                            // Deletes the local map and clears its current and in-progress state.
                            // Both views are then rebuilt, so the city's checkbox becomes
                            // selectable again.
                            offlineMap.remove(updateInfo.cityID);

                            if (updateInfo.cityID == currentCityId) {
                                currentCityId = -1;
                            }

                            if (downingCityIds.contains(updateInfo.cityID)) {
                                downingCityIds.remove(downingCityIds.indexOf(updateInfo.cityID));
                            }

                            refreshDownloadList();
                            populateCityLists();//refresh select list
                        }

                    } catch (Exception e) {

                    }

                }
            });
            downLayout.addView(deleteButton);

        }
    }

    /**
     * Sizes under 1,048,576 bytes show as whole kilobytes, cut down by integer division. Larger
     * sizes show as megabytes with one decimal. Example: 500,000 gives "488K" and 2,097,152 gives
     * "2.0M". String.format uses the default locale, so the decimal separator can differ.
     */
    public String formatSize(long size) {
        String sizeByKb = String.format("%dK", size/1024);
        String sizeByMb = String.format("%.1fM", size/((double)1024 * 1024));

        if (size < 1024 * 1024) {
            return sizeByKb;
        }

        return sizeByMb;

    }
    /**
     * Show the lists of cities that can be downloaded
     */
    public void clickCityListButton(View view) {
        // The two panels are switched by visibility. Both stay in the layout, so their contents
        // survive each switch.
        citiesLayout.setVisibility(View.VISIBLE);
        localsLayout.setVisibility(View.INVISIBLE);
    }

    public void clickLocalMapListButton(View view) {
        citiesLayout.setVisibility(View.INVISIBLE);
        localsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_maps);

        // Must be created and initialised before initViews, which reads city lists and update info
        // from it at once.
        offlineMap = new MKOfflineMap();
        offlineMap.init(this);

        initViews();
    }

    @Override
    protected void onDestroy() {
        // The SDK object is released before the activity is torn down.
        if(offlineMap != null){
            offlineMap.destroy();
        }
        super.onDestroy();
    }

    /**
     * Handle offline map states
     */
    @Override
    public void onGetOfflineMapState(int type, int state) {
        // The meaning of state depends on type. Types with no case here are ignored.
        switch(type){
            // For TYPE_DOWNLOAD_UPDATE, state holds a city id. Below 100% that city becomes
            // current; at 100% both the current id and its in-progress entry are cleared.
            case MKOfflineMap.TYPE_DOWNLOAD_UPDATE:{
                // download progress update
                MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(state);
                if(updateInfo != null){
                    if (updateInfo.ratio < 100){
                        currentCityId = updateInfo.cityID;
                    } else {
                        currentCityId = -1;

                        downingCityIds.indexOf(updateInfo.cityID);
                        if (downingCityIds.contains(updateInfo.cityID)) {
                            downingCityIds.remove(downingCityIds.indexOf(updateInfo.cityID));
                        }
                    }
                    // Example status text: "name(131) : 45%". The doubled %% prints a literal
                    // percent sign.
                    offlineStatus.setText(String.format("%s(%d) : %d%%", updateInfo.cityName,
                            updateInfo.cityID, updateInfo.ratio));

                    // Every progress event redraws the rows, so percentages and buttons follow the
                    // current id.
                    refreshDownloadList(); // Refresh downloading list
                }
                break;
            }
            case 6:
                // Add a new offline map.
                Log.d("OfflineDemo", String.format("add offlinemap num:%d", state));
                // The state value is logged and also shown in the status line.
                offlineStatus.setText(String.format("add offlinemap num:%d", state));
                break;
        }
    }

    @Override
    protected void onPause() {
        if (offlineMap != null) {
            // Only the download this screen is tracking is paused, and only while it downloads.
            // Dropping it from the in-progress list lets a start button appear later.
            if (currentCityId >= 0) {
                MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(currentCityId);
                // The SDK status is checked, so a finished or already-paused map is left alone.
                if (updateInfo != null && updateInfo.status == MKOLUpdateElement.DOWNLOADING) {
                    offlineMap.pause(currentCityId);

                    if (downingCityIds.contains(currentCityId)) {
                        downingCityIds.remove(downingCityIds.indexOf(currentCityId));
                    }

                    // As the pause button does: no download is current, so its row shows start.
                    currentCityId = -1;
                    refreshDownloadList();
                }
            }

        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // Nothing is restarted here. A download paused in onPause waits for its start button.
        super.onResume();
    }

}
