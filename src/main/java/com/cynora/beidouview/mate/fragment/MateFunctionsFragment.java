/*
 * Builds the companion functions page. onCreateView marks tab 0 in MateSettings.currentTab,
 * inflates the layout and lets setupViews give six image buttons their click handlers. Each
 * handler builds an explicit intent with setClass and starts one companion activity from the host.
 * The page holds no state beyond its root view.
 */
package com.cynora.beidouview.mate.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.cynora.beidouview.R;
import com.cynora.beidouview.fragment.TemplateFragment;
import com.cynora.beidouview.mate.activity.MateAboutActivity;
import com.cynora.beidouview.mate.activity.MateBatteryActivity;
import com.cynora.beidouview.mate.activity.MateCardInfoActivity;
import com.cynora.beidouview.mate.activity.MateContactActivity;
import com.cynora.beidouview.mate.activity.MateLocatingModeActivity;
import com.cynora.beidouview.mate.activity.MateRDSSActivity;
import com.cynora.beidouview.mate.config.MateSettings;

/**
 * 北斗伴侣功能页面
 */
public class MateFunctionsFragment extends TemplateFragment {
    /**
     * 页面视图
     */
    private View rootView;

    /**
     * 初始化页面视图组件
     */
    private void setupViews() {
        // Each id must exist in fragment_mate_functions; otherwise findViewById returns null and
        // the setOnClickListener call throws while the view is being created.
        ImageButton cardInfoButton = (ImageButton) rootView.findViewById(R.id.button_mate_card_info);
        cardInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent names its target class directly, so no action or intent filter is
                // involved in reaching the screen.
                Intent intent = new Intent();
                intent.setClass(getActivity(), MateCardInfoActivity.class);
                startActivity(intent);
            }
        });

        ImageButton batteryButton = (ImageButton) rootView.findViewById(R.id.button_mate_battery);
        batteryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MateBatteryActivity.class);
                startActivity(intent);
            }
        });

        ImageButton rdssButton = (ImageButton) rootView.findViewById(R.id.button_mate_rdss);
        rdssButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MateRDSSActivity.class);
                startActivity(intent);
            }
        });

        ImageButton locatingModeButton = (ImageButton) rootView.findViewById(R.id.button_mate_locating_mode);
        locatingModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MateLocatingModeActivity.class);
                startActivity(intent);
            }
        });

        ImageButton contactButton = (ImageButton) rootView.findViewById(R.id.button_mate_contact);
        contactButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 管理模式：不带选择操作
                Intent intent = new Intent();
                // The contact screen is the only target given an extra, the boolean "select"; the
                // other five buttons send intents that carry only the class.
                intent.putExtra("select", false);
                intent.setClass(getActivity(), MateContactActivity.class);
                startActivity(intent);
            }
        });

        ImageButton aboutButton = (ImageButton) rootView.findViewById(R.id.button_mate_about);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), MateAboutActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set each time the view is created, before inflation, so the shared
        // MateSettings.currentTab reads 0 whenever this page is the one being built.
        MateSettings.currentTab = 0;

        rootView = inflater.inflate(R.layout.fragment_mate_functions, container, false);

        // setupViews searches rootView, so it must run after the inflate above has assigned it.
        setupViews();
        return rootView;
    }

    @Override
    public void onResume() {
        // Only logs the resume; nothing is refreshed here.
        Log.d("MateFunctionsFragment", "onResume");
        super.onResume();
    }
}
