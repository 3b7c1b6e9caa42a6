/*
 * Draws the main screen's bottom bar of five tabs and keeps the chosen one highlighted. onAttach
 * takes the host activity as the listener. onCreateView inflates the bar, loads the icon lists and
 * wires each tab row to selectTab with its fixed index. selectTab writes the index to the static
 * Settings.selectedTab, repaints every icon and label from the blue or plain set, and then calls
 * the host's onTabSelected. Because initViews ends by selecting the stored index, a recreated bar
 * comes back on the same tab.
 */
package com.cynora.beidouview.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynora.beidouview.R;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.config.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面底部标签栏：功能、位置、轨迹、报警、消息
 */
public class BottomTabFragment extends TemplateFragment {

    /**
     * The host activity, set in onAttach and cleared in onDetach; while it is null, selectTab
     * still repaints the bar but requests no content change.
     */
    private TabChangeListener listener;
    private View rootView;
    /**
     * tabButtons and tabLabels are parallel lists filled in initViews: entry i of each belongs to
     * the same tab.
     */
    private List<ImageButton> tabButtons;
    private List<TextView> tabLabels;
    /**
     * The five tab rows that take the clicks; each gets its listener in initViews.
     */
    private LinearLayout functionsTab;
    private LinearLayout locationTab;
    private LinearLayout trackTab;
    private LinearLayout alertsTab;
    private LinearLayout messagesTab;

    /**
     * pos must be 0 to 4: 0 functions, 1 location, 2 track, 3 alerts, 4 messages. It indexes
     * tabButtons, tabLabels and both MapResources function icon lists. The choice is stored in
     * Settings.selectedTab, which MainActivity.onTabSelected reads to add the tab's fragment.
     */
    private void selectTab(int pos) {
        Settings.selectedTab = pos;
        // Both lists are indexed below, so they are loaded here if either is missing.
        if (MapResources.functionIconsBlue == null || MapResources.functionIcons == null) {
            MapResources.initFunctionTabs(getContext());
        }
        // Every tab is repainted, not only the old and the new one, so no stale highlight can
        // remain. With pos 3, index 3 gets its blue icon and clickableBlue text, while 0, 1, 2 and
        // 4 get the plain icon and black text.
        for (int i = 0; i < tabButtons.size(); i++) {
            ImageButton imageButton = tabButtons.get(i);
            TextView textView = tabLabels.get(i);
            if (i == pos) {
                imageButton.setImageResource(MapResources.functionIconsBlue.get(i));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.clickableBlue));
            } else {
                imageButton.setImageResource(MapResources.functionIcons.get(i));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }
        }
        // Also called from initViews, so the host adds the first tab's fragment on creation.
        if (listener != null) {
            listener.onTabSelected();
        }
    }

    private void initViews() {
        // This order is the tab index order used by selectTab, the click handlers and the icon
        // lists.
        tabButtons = new ArrayList<>();
        tabButtons.add((ImageButton) rootView.findViewById(R.id.tab_functions_image));
        tabButtons.add((ImageButton) rootView.findViewById(R.id.tab_location_image));
        tabButtons.add((ImageButton) rootView.findViewById(R.id.tab_track_image));
        tabButtons.add((ImageButton) rootView.findViewById(R.id.tab_alerts_image));
        tabButtons.add((ImageButton) rootView.findViewById(R.id.tab_messages_image));
        tabLabels = new ArrayList<>();
        tabLabels.add((TextView) rootView.findViewById(R.id.tab_functions_label));
        tabLabels.add((TextView) rootView.findViewById(R.id.tab_location_label));
        tabLabels.add((TextView) rootView.findViewById(R.id.tab_track_label));
        tabLabels.add((TextView) rootView.findViewById(R.id.tab_alerts_label));
        tabLabels.add((TextView) rootView.findViewById(R.id.tab_messages_label));
        functionsTab = (LinearLayout) rootView.findViewById(R.id.tab_functions);
        functionsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        locationTab = (LinearLayout) rootView.findViewById(R.id.tab_location);
        locationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        trackTab = (LinearLayout) rootView.findViewById(R.id.tab_track);
        trackTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });
        alertsTab = (LinearLayout) rootView.findViewById(R.id.tab_alerts);
        alertsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(3);
            }
        });
        messagesTab = (LinearLayout) rootView.findViewById(R.id.tab_messages);
        messagesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(4);
            }
        });
        // Restores the previous selection (LoginActivity's local mode sets 2, the track tab).
        selectTab(Settings.selectedTab);
    }

    @Override
    public void onAttach(Context context) {
        Log.d("BottomTabFragment", "onAttach");
        super.onAttach(context);
        // The host must implement TabChangeListener; otherwise attaching throws a RuntimeException
        // naming the context.
        if (context instanceof TabChangeListener) {
            this.listener = (TabChangeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement TabChangeListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("BottomTabFragment", "onCreateView");
        this.rootView = inflater.inflate(R.layout.fragment_bottom_tab, container, false);
        // Icons are loaded before initViews, because its selectTab call reads them.
        MapResources.initFunctionTabs(getContext());
        initViews();
        return this.rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here stops a detached fragment from calling back into an activity that
        // is going away; selectTab checks for null.
        this.listener = null;
    }

    /**
     * The callback passes no index; the receiver reads Settings.selectedTab, which selectTab
     * writes just before calling it.
     */
    public interface TabChangeListener {
        void onTabSelected();
    }
}
