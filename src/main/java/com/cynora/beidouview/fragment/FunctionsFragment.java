/*
 * Builds the home screen grid of function buttons. Each button starts one activity, and in local
 * mode the first three rows of buttons are hidden. onCreateView marks tab 0 as selected, inflates
 * the layout into rootView and then calls setupViews. The order matters because every lookup in
 * setupViews goes through rootView. An upgrade entry appears only when Settings.latestVersion is
 * above 4. The logout button returns to the login screen and closes the host activity.
 */
package com.cynora.beidouview.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynora.beidouview.R;
import com.cynora.beidouview.activity.AboutActivity;
import com.cynora.beidouview.activity.AuthorizationActivity;
import com.cynora.beidouview.activity.FeedbackActivity;
import com.cynora.beidouview.activity.FenceActivity;
import com.cynora.beidouview.activity.LocatingActivity;
import com.cynora.beidouview.activity.LoginActivity;
import com.cynora.beidouview.activity.OfflineMapsActivity;
import com.cynora.beidouview.activity.PasswordActivity;
import com.cynora.beidouview.activity.SettingActivity;
import com.cynora.beidouview.activity.TerminalActivity;
import com.cynora.beidouview.config.Settings;
import com.cynora.beidouview.database.AppAttributeTable;
import com.cynora.beidouview.mate.activity.MateMainActivity;

/**
 * 一级页面
 */
public class FunctionsFragment extends TemplateFragment {
    /**
     * 页面视图
     */
    private View rootView;

    /**
     * 应用更新按钮
     */
    private ImageButton upgradeButton;

    /**
     * 应用更新按钮标题
     */
    private TextView upgradeLabel;

    /**
     * 默认标题颜色
     */
    private int defaultLabelColor;

    /**
     * 初始化页面视图组件
     */
    private void setupViews() {
        //根据配置隐藏部分功能按钮
        if (Settings.localMode) {
            // These rows are looked up only to hide them; the buttons inside are still found and
            // wired below, so those lookups must keep succeeding in local mode.
            LinearLayout firstRow = (LinearLayout) rootView.findViewById(R.id.functions_layout_1);
            LinearLayout secondRow = (LinearLayout) rootView.findViewById(R.id.functions_layout_2);
            LinearLayout thirdRow = (LinearLayout) rootView.findViewById(R.id.functions_layout_3);

            // GONE rather than INVISIBLE, so the hidden rows take no space and the remaining
            // buttons move up.
            firstRow.setVisibility(View.GONE);
            secondRow.setVisibility(View.GONE);
            thirdRow.setVisibility(View.GONE);
        }

        // This and the other plain navigation buttons below use the same pattern: an explicit
        // Intent for one activity, started on top of the host activity, which stays open.
        ImageButton terminalButton = (ImageButton) rootView.findViewById(R.id.button_home_terminal);
        terminalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), TerminalActivity.class);
                startActivity(intent);
            }
        });

        ImageButton fenceButton = (ImageButton) rootView.findViewById(R.id.button_home_fence);
        fenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FenceActivity.class);
                startActivity(intent);
            }
        });

        ImageButton mapManageButton = (ImageButton) rootView.findViewById(R.id.button_home_map);
        mapManageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), OfflineMapsActivity.class);
                startActivity(intent);
            }
        });

        ImageButton authorizationButton = (ImageButton) rootView.findViewById(R.id.button_home_authorization);
        authorizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AuthorizationActivity.class);
                startActivity(intent);
            }
        });

        ImageButton locatingButton = (ImageButton) rootView.findViewById(R.id.button_locating);
        locatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), LocatingActivity.class);
                startActivity(intent);
            }
        });


        ImageButton passwordButton = (ImageButton) rootView.findViewById(R.id.button_home_password);
        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password change is refused for the fixed trial account name and a toast is shown
                // instead; Settings.loginUserName must not be null here, or equals throws before
                // either branch runs.
                if (Settings.loginUserName.equals("试用账户")){
                    Toast.makeText(getContext(), R.string.message_password_taste, Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), PasswordActivity.class);
                    startActivity(intent);

                }
            }
        });

        ImageButton aboutButton = (ImageButton) rootView.findViewById(R.id.button_home_about);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
            }
        });

        ImageButton feedbackButton = (ImageButton) rootView.findViewById(R.id.button_home_feedback);
        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), FeedbackActivity.class);
                startActivity(intent);
            }
        });

        ImageButton logoutButton = (ImageButton) rootView.findViewById(R.id.button_home_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In local mode there is no stored server login to clear, so only the screen
                // switch happens.
                if (!Settings.localMode) {
                    AppAttributeTable.clearLogin(getContext());
                }

                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
                // Finishing the host activity after starting LoginActivity keeps the back button
                // from returning to this screen after logout.
                getActivity().finish();
            }
        });

        ImageButton settingButton = (ImageButton) rootView.findViewById(R.id.button_home_setting);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), SettingActivity.class);
                startActivity(intent);
            }
        });

        ImageButton mateButton = (ImageButton) rootView.findViewById(R.id.button_home_mate);
        mateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MateMainActivity.class);
                startActivity(intent);
            }
        });

        upgradeButton = (ImageButton) rootView.findViewById(R.id.button_home_upgrade);
        upgradeLabel = (TextView) rootView.findViewById(R.id.home_label_upgrade);
        // The label's inflated color is read here, before the red color below can replace it.
        defaultLabelColor = upgradeLabel.getCurrentTextColor();

        // Any latestVersion up to 4, negative values included, hides the upgrade entry; for
        // example 4 hides it and 5 shows it in red. INVISIBLE keeps the space so the grid layout
        // does not shift.
        if (Settings.latestVersion < 0 || Settings.latestVersion <= 4) {
            //不显示更新按钮
            upgradeButton.setVisibility(View.INVISIBLE);
            upgradeLabel.setVisibility(View.INVISIBLE);
        } else {
            upgradeButton.setVisibility(View.VISIBLE);
            upgradeLabel.setVisibility(View.VISIBLE);
            upgradeLabel.setTextColor(Color.RED);

            // The click listener is attached only in the visible branch, so a hidden upgrade
            // button has no action.
            upgradeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // An ACTION_VIEW intent for an http URL built from Settings.serverHost lets
                    // whichever app handles that link download the APK.
                    intent.setData(Uri.parse("http://" + Settings.serverHost + "/BeidouView-android.apk"));
                    startActivity(intent);
                }
            });
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Records this page as tab 0 in the shared Settings every time its view is created.
        Settings.selectedTab = 0;

        rootView = inflater.inflate(R.layout.fragment_functions, container, false);

        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        // onResume adds only a debug log; all setup already happened in onCreateView.
        Log.d("FunctionsFragment", "onResume");
        super.onResume();

    }
}
