/*
 * Shows the bottom-tab screen: each time a tab change is reported, onTabSelected reads the shared
 * Settings.selectedTab and adds the matching fragment into fragment_container. A tab is skipped if
 * that same tab added a fragment less than one second before. The last-accepted times are static,
 * so every instance of this activity in the process shares them. onCreate only sets the layout, so
 * no fragment is shown until a tab is selected.
 */
package com.cynora.beidouview.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cynora.beidouview.R;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.fragment.AlertsFragment;
import com.cynora.beidouview.fragment.BottomTabFragment;
import com.cynora.beidouview.fragment.FunctionsFragment;
import com.cynora.beidouview.fragment.LocationFragment;
import com.cynora.beidouview.fragment.MessagesFragment;
import com.cynora.beidouview.fragment.TrackFragment;

public class MainActivity extends FragmentActivity  implements BottomTabFragment.TabChangeListener{
    /**
     * Time in milliseconds when each tab's selection was last accepted. These start at 0, so the
     * first selection of every tab passes the one-second test.
     */
    private static long lastFunctionsClickTime = 0;
    private static long lastLocationClickTime = 0;
    private static long lastTrackClickTime = 0;
    private static long lastAlertsClickTime = 0;
    private static long lastMessagesClickTime = 0;

    /**
     * Holds the time of the current call. It is set once at the top of onTabSelected and compared
     * with each tab's last time.
     */
    private static long nowTime = 0;

    protected ProgressDialog progressDialog = null;

    @Override
    public void onTabSelected() {
        nowTime = System.currentTimeMillis();
        // ignore repeated selections of the same tab within one second
        switch (Settings.selectedTab) {
            // Settings.selectedTab picks the fragment: 0 functions, 1 location, 2 track, 3 alerts,
            // 4 messages. Any other value adds nothing.
            case 0: {
                // Example: with lastFunctionsClickTime at 5000, a call at 5800 gives 800 and is
                // ignored. A call at 6000 gives 1000 and passes. The timestamp only moves when a
                // selection is accepted, so quick repeated taps do not push the window forward.
                if ((nowTime - lastFunctionsClickTime) >= 1000) {
                    lastFunctionsClickTime = nowTime;

                    // add() puts a new fragment on the container without removing the ones added
                    // before. commit() schedules the transaction rather than running it at once.
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new FunctionsFragment()).commit();
                }
                break;
            }
            case 1: {
                if ((nowTime - lastLocationClickTime) >= 1000) {
                    lastLocationClickTime = nowTime;

                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new LocationFragment()).commit();
                }
                break;
            }
            case 2: {
                if ((nowTime - lastTrackClickTime) >= 1000) {
                    lastTrackClickTime = nowTime;

                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new TrackFragment()).commit();
                }
                break;
            }
            case 3: {
                if ((nowTime - lastAlertsClickTime) >= 1000) {
                    lastAlertsClickTime = nowTime;

                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new AlertsFragment()).commit();
                }
                break;
            }
            case 4: {
                if ((nowTime - lastMessagesClickTime) >= 1000) {
                    lastMessagesClickTime = nowTime;

                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, new MessagesFragment()).commit();
                }
            }
            // Case 4 has no break of its own and falls into this default, which only breaks.
            default:break;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the fragment transactions target
        // R.id.fragment_container inside it.
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            if (findViewById(R.id.fragment_container) == null) {
            }
        }
    }
}
