/*
 * Fills the version text from GalvanoConfig.JOYPLE_SDK_VERSION and wires the logout button. Its
 * click logs out through Joyple before finishing the host activity, which closes every screen that
 * activity holds, not just this tab.
 */
package com.galvano.platform.account.ui.view.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * The SDK's version, and logout: the session closes, then the main screen.
 */
public class GalvanoSettingFragment extends BaseFragment implements View.OnClickListener {

    public static GalvanoSettingFragment newInstance() {
        return new GalvanoSettingFragment();
    }

    public GalvanoSettingFragment() {
        this.fragmentType = FragmentType.SETTING_INFO_FRAGMENT;
        this.layoutId = JR.layout("galvano_setting");
        this.titleRes = JR.string("ui_main_setting_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ((TextView) rootView.findViewById(JR.id("galvano_setting_version_tv"))).setText(GalvanoConfig.JOYPLE_SDK_VERSION);
        rootView.findViewById(JR.id("galvano_setting_logout_btn")).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Logout comes first, so the session is already closed by the time the activity goes away.
        Joyple.getInstance().logout();
        activity.finish();
    }
}
