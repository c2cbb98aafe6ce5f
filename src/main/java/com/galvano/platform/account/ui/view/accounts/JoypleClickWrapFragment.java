/*
 * Wires only the agree button. Its click writes the agreement flag through
 * JoypleSharedPreferenceManager, then calls finish, which asks the FragmentAware host to close
 * this layer.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * The terms layer: agreeing stores the agreement and closes the layer.
 */
public class JoypleClickWrapFragment extends BaseFragment implements View.OnClickListener {

    public static JoypleClickWrapFragment newInstance() {
        return new JoypleClickWrapFragment();
    }

    public JoypleClickWrapFragment() {
        this.fragmentType = FragmentType.CLICK_WRAP_FRAGMENT;
        this.layoutId = JR.layout("joyple_click_wrap");
        this.titleRes = JR.string("joyple_click_wrap_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView.findViewById(JR.id("joyple_click_wrap_agree_btn")).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Written before finish, so the flag is set by the time the host handles the close; the
        // application context is passed, not the activity.
        JoypleSharedPreferenceManager.setAgreementStatus(activity.getApplicationContext(), true);
        finish();
    }
}
