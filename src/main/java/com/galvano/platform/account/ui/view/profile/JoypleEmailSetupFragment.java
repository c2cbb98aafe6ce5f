/*
 * Splits the DATA argument on "|", then shows its first part as the email and picks the certified
 * or not-certified text from its second.
 */
package com.galvano.platform.account.ui.view.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

/**
 * The connected email and whether it is certified, from the "DATA" argument
 * ("email|certified|caller").
 */
public class JoypleEmailSetupFragment extends BaseFragment {

    public JoypleEmailSetupFragment() {
        this.fragmentType = FragmentType.EMAIL_SETUP_FRAGMENT;
        this.layoutId = JR.layout("joyple_email_setup");
        this.titleRes = JR.string("joyple_email_setup_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The bar is escaped because split takes a regex, in which a bare | matches the empty
        // string and splits between every character. "name|true|caller" gives three parts; DATA
        // needs at least two. Boolean.parseBoolean gives true only for "true" in any case, so
        // anything else shows as not certified.
        String[] data = getArguments().getString("DATA").split("\\|");
        ((TextView) rootView.findViewById(JR.id("joyple_email_setup_email_tv"))).setText(data[0]);
        ((TextView) rootView.findViewById(JR.id("joyple_email_setup_cert_tv"))).setText(JR.string(
                Boolean.parseBoolean(data[1]) ? "joyple_email_setup_certified" : "joyple_email_setup_not_certified"));
        return rootView;
    }
}
