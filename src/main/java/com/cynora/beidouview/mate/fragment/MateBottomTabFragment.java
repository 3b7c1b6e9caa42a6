/*
 * Shows a five-tab bottom bar for the mate screens, with status badges beside the tabs.
 * onCreateView calls initViews, which wires each tab layout to selectTab with a fixed index and
 * restores the tab saved in MateSettings.currentTab. selectTab recolours the icons and labels and
 * notifies the host activity, which onAttach requires to implement OnTabInteractionListener. While
 * the fragment is resumed, a DataReceiver registered on the activity redraws the Bluetooth,
 * location and SOS badges from MateSettings on service and mode broadcasts. For STATUS broadcasts
 * it shows a toast through showCommandResult.
 */
package com.cynora.beidouview.mate.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.fragment.TemplateFragment;
import com.cynora.beidouview.mate.config.MateConstants.MateActions;
import com.cynora.beidouview.mate.config.MateSettings;
import com.cynora.beidouview.config.MapResources;
import com.cynora.beidouview.util.ServiceHelper;

import java.util.ArrayList;
import java.util.List;

public class MateBottomTabFragment extends TemplateFragment {

    /**
     * The host activity, set in onAttach and cleared in onDetach. selectTab skips the callback
     * while this is null.
     */
    private OnTabInteractionListener listener;
    private View rootView;
    /**
     * Filled in initViews in the order functions, bluetooth, location, SOS, messages. tabLabels
     * uses the same order, and both match the indexes the click listeners pass to selectTab.
     */
    private List<ImageButton> tabButtons;
    private List<TextView> tabLabels;
    private LinearLayout functionsTab;
    private LinearLayout bluetoothTab;
    private LinearLayout locationTab;
    private LinearLayout sosTab;
    private LinearLayout messagesTab;
    /**
     * Only reset to 0 in onCreateView. The selection that is actually shown is kept in
     * MateSettings.currentTab.
     */
    private int selectedTab = 0;

    private ImageView bluetoothStatus;
    private ImageView locationStatus;
    private ImageView sosStatus;
    private TextView messagesNumber;
    /**
     * Non-null only between onResume and onPause, so onPause unregisters it at most once.
     */
    private DataReceiver receiver = null;

    /**
     * pos must be 0 to 4. It indexes tabButtons, tabLabels and both MapResources icon lists, so
     * all four lists must share one order. The choice is stored in MateSettings.currentTab,
     * which initViews reads back when the view is rebuilt.
     */
    private void selectTab(int pos) {
        MateSettings.currentTab = pos;
        // The static icon lists are filled on demand here, so the get(i) calls below never read a
        // null list.
        if (MapResources.mateIconsBlue == null || MapResources.mateIcons == null) {
            MapResources.initMateTabs(getContext());
        }
        // Example: pos 2 gives the location tab its blue icon and a clickableBlue label, while the
        // other four tabs get the plain icon and a black label.
        for (int i = 0; i < tabButtons.size(); i++) {
            ImageButton imageButton = tabButtons.get(i);
            TextView textView = tabLabels.get(i);
            if (i == pos) {
                imageButton.setImageResource(MapResources.mateIconsBlue.get(i));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.clickableBlue));
            } else {
                imageButton.setImageResource(MapResources.mateIcons.get(i));
                textView.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
            }
        }
        // After onDetach the listener is null, so a click then only changes how the tabs look.
        if (listener != null) {
            listener.onTabInteraction();
        }
        onTabSelectionChanged();
    }

    private void onTabSelectionChanged() {

    }

    /**
     * Must run after rootView is inflated. selectTab(MateSettings.currentTab) runs before the
     * status views are looked up, which works because selectTab touches only tabButtons and
     * tabLabels.
     */
    private void initViews() {
        tabButtons = new ArrayList<>();
        tabButtons.add((ImageButton) rootView.findViewById(R.id.mate_tab_functions_image));
        tabButtons.add((ImageButton) rootView.findViewById(R.id.mate_tab_bluetooth_image));
        tabButtons.add((ImageButton) rootView.findViewById(R.id.mate_tab_location_image));
        tabButtons.add((ImageButton) rootView.findViewById(R.id.mate_tab_sos_image));
        tabButtons.add((ImageButton) rootView.findViewById(R.id.mate_tab_messages_image));
        tabLabels = new ArrayList<>();
        tabLabels.add((TextView) rootView.findViewById(R.id.mate_tab_functions_label));
        tabLabels.add((TextView) rootView.findViewById(R.id.mate_tab_bluetooth_label));
        tabLabels.add((TextView) rootView.findViewById(R.id.mate_tab_location_label));
        tabLabels.add((TextView) rootView.findViewById(R.id.mate_tab_sos_label));
        tabLabels.add((TextView) rootView.findViewById(R.id.mate_tab_messages_label));
        functionsTab = (LinearLayout) rootView.findViewById(R.id.mate_tab_functions);
        functionsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(0);
            }
        });
        bluetoothTab = (LinearLayout) rootView.findViewById(R.id.mate_tab_bluetooth);
        bluetoothTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(1);
            }
        });
        locationTab = (LinearLayout) rootView.findViewById(R.id.mate_tab_location);
        locationTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(2);
            }
        });
        sosTab = (LinearLayout) rootView.findViewById(R.id.mate_tab_sos);
        sosTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(3);
            }
        });
        messagesTab = (LinearLayout) rootView.findViewById(R.id.mate_tab_messages);
        messagesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(4);
                // messagesNumber is assigned later in initViews, but a click can only arrive after
                // initViews returns, so it is set by then. Opening the messages tab hides the
                // count badge.
                messagesNumber.setVisibility(View.INVISIBLE);
            }
        });
        selectTab(MateSettings.currentTab);

        bluetoothStatus = (ImageView) rootView.findViewById(R.id.mate_tab_bluetooth_status);
        locationStatus = (ImageView) rootView.findViewById(R.id.mate_tab_location_status);
        sosStatus = (ImageView) rootView.findViewById(R.id.mate_tab_sos_status);
        messagesNumber = (TextView) rootView.findViewById(R.id.mate_tab_messages_number);
        // The count badge starts hidden, and nothing in this class makes it visible.
        messagesNumber.setVisibility(View.INVISIBLE);
    }

    // Update status icon
    private void updateStatusIcons() {
        // Reads only the static MateSettings values. The location and SOS badges exclude each
        // other: MODE_LOCATING lights location green, MODE_SOS lights SOS red, and any other mode,
        // including null, leaves both grey.
        if (MateSettings.connected) {
            bluetoothStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_blue));
        } else {
            bluetoothStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_grey));
        }

        if (MateSettings.MateMode.MODE_LOCATING.equals(MateSettings.mode)) {
            locationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_green));
            sosStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_grey));
        } else if (MateSettings.MateMode.MODE_SOS.equals(MateSettings.mode)) {
            sosStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_red));
            locationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_grey));
        } else {
            sosStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_grey));
            locationStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_grey));
        }
    }

    /**
     * Builds one toast from a STATUS broadcast. The extras are tested in the order ok,
     * wrongFrequency, overtime, sendPrompt, and the first one that applies wins. Example: ok
     * false, wrongFrequency false and overtime 12 show the overtime text with 12, even if
     * sendPrompt is also set. Any exception, such as a missing cmd extra leaving cmdName null, is
     * logged under the tag BDFKI and no toast is shown.
     */
    public static void showCommandResult(Context context, Intent intent) {
        try {
            String cmdName = intent.getStringExtra("cmd");
            // TXA is shown under the localised send-message name. Other command names are shown as
            // received.
            if (cmdName.equals("TXA")) {
                cmdName = context.getString(R.string.send_message);
            }
            boolean ok = intent.getBooleanExtra("ok", false);
            boolean wrongFrequency = intent.getBooleanExtra("wrongFrequency", false);
            // The -1 defaults mark an extra as absent, so only values of 0 or more select these
            // branches.
            int overtime = intent.getIntExtra("overtime", -1);
            int sendPrompt = intent.getIntExtra("sendPrompt", -1);
            if (ok) {
                Toast.makeText(context, String.format(context.getString(R.string.cmdStatus), cmdName,
                        context.getString(R.string.successful)), Toast.LENGTH_SHORT).show();
            } else if (wrongFrequency) {
                Toast.makeText(context, cmdName + " 错误的频率", Toast.LENGTH_LONG).show();
            } else if (overtime > -1) {
                Toast.makeText(context, String.format(context.getString(R.string.overtime), cmdName, overtime), Toast.LENGTH_LONG).show();
            } else if (sendPrompt > -1 && sendPrompt < 4) {
                switch (sendPrompt) {
                    case 0:
                        Toast.makeText(context, cmdName + " 发射抑制解除", Toast.LENGTH_LONG).show();
                        break;
                    case 1:
                        Toast.makeText(context, cmdName + " 接收到系统的抑制指令，发射被抑制", Toast.LENGTH_LONG).show();
                        break;
                    case 2:
                        Toast.makeText(context, cmdName + " 电量不足，发射被抑制", Toast.LENGTH_LONG).show();
                        break;
                    case 3:
                        Toast.makeText(context, cmdName + " 设置为无线电静默，发射被抑制", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
            } else {
                Toast.makeText(context, String.format(context.getString(R.string.cmdStatus), cmdName,
                        context.getString(R.string.failed)), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("BDFKI", e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.d("MateBottomTabFragment", "onAttach");
        super.onAttach(context);
        // The host must implement the listener. Otherwise attaching throws, and the fragment
        // cannot be added.
        if (context instanceof OnTabInteractionListener) {
            this.listener = (OnTabInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MateBottomTabFragment", "onCreateView");
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        this.rootView = inflater.inflate(R.layout.fragment_mate_bottom_tab, container, false);
        this.selectedTab = 0;
        // The icon lists are rebuilt on every view creation, before initViews calls selectTab.
        MapResources.initMateTabs(getContext());
        initViews();
        return this.rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onPause() {
        Log.d("MateBottomTabFragment", "onPause");
        super.onPause();
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        receiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This badge comes from whether the service is running. The updateStatusIcons call at the
        // end redraws it from MateSettings.connected, so that value decides the Bluetooth icon
        // that stays on screen.
        if (ServiceHelper.isMateBluetoothServiceRunning(getContext())) {
            bluetoothStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_green));
        } else {
            bluetoothStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_status_grey));
        }
        // Two service lifecycle actions and MODE_TYPE redraw the badges. STATUS shows a command
        // result toast.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MateActions.SERVICE_STOPPED_ACTION);
        intentFilter.addAction(MateActions.SERVICE_STARTED_ACTION);
        intentFilter.addAction(MateActions.MODE_TYPE);
        intentFilter.addAction(MateActions.STATUS);
        receiver = new DataReceiver();
        getActivity().registerReceiver(receiver, intentFilter);
        updateStatusIcons();
    }

    public interface OnTabInteractionListener {
        void onTabInteraction();
    }

    /**
     * An inner class so that it can reach this fragment's status views. It is registered without a
     * handler, so onReceive runs on the main thread.
     */
    class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("MateBottomTabFragment", "DataReceiver:" + action);
            if (MateActions.SERVICE_STARTED_ACTION.equals(action) || MateActions.SERVICE_STOPPED_ACTION.equals(action) || MateActions.MODE_TYPE.equals(action)) {
                updateStatusIcons();
            } else if (MateActions.STATUS.equals(action)) {
                MateBottomTabFragment.showCommandResult(context, intent);
            }
        }
    }
}
