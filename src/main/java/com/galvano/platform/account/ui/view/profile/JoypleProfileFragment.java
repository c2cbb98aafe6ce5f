/*
 * Inflates the profile layout, then asks Profile.requestProfile for the user. On success it reads
 * the user from Profile.getLocalUser, not from the JSON passed in, and writes the three fields. On
 * failure it only logs, so the fields keep their layout text.
 */
package com.galvano.platform.account.ui.view.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import org.json.JSONObject;

/**
 * The signed-in user's profile: nickname, email and userkey, as the server answers them.
 */
public class JoypleProfileFragment extends BaseFragment {

    public static JoypleProfileFragment newInstance() {
        return new JoypleProfileFragment();
    }

    public JoypleProfileFragment() {
        this.fragmentType = FragmentType.PROFILE_INFO_FRAGMENT;
        this.layoutId = JR.layout("joyple_profile");
        this.titleRes = JR.string("ui_main_profile_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Captured as a final local so the callback, which runs after onCreateView returns, writes
        // into the view inflated here.
        final View view = rootView;
        Profile.requestProfile(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject json) {
                // The user comes from Profile's local copy rather than the json argument; below,
                // String.valueOf renders the userkey as text, since setText given a bare int would
                // look it up as a string resource id instead.
                JoypleUser user = Profile.getLocalUser();
                ((TextView) view.findViewById(JR.id("joyple_profile_nickname_tv"))).setText(user.getNickname());
                ((TextView) view.findViewById(JR.id("joyple_profile_email_tv"))).setText(user.getEmail());
                ((TextView) view.findViewById(JR.id("joyple_profile_userkey_tv"))).setText(String.valueOf(user.getUserkey()));
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorType, int status) {
                // Logs the event name, error code and error type; status is not logged.
                Logger.d(TAG + "%s %d %s", event.name(), errorCode, errorType);
            }
        });
        return rootView;
    }
}
