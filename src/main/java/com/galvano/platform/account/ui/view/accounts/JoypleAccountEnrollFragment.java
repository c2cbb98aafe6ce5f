/*
 * Validates both fields with the BaseFragment checks, then joins through Joyple.authorize, storing
 * the terms agreement first. Every outcome goes to the callback given to newInstance, after an
 * error dialog when it failed. That callback must therefore be set before the join button is
 * pressed.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins a new Joyple ID with an email and a password, checked as the login form checks them.
 */
public class JoypleAccountEnrollFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set by newInstance or setStatusCallback; onClick hands every authorize outcome to it.
     */
    private JoypleSession.JoypleStatusCallback authorizationCallback;
    private EditText emailText, passwordText;
    private TextView emailErrText, passwordErrText;

    public static JoypleAccountEnrollFragment newInstance(JoypleSession.JoypleStatusCallback authorizationCallback) {
        JoypleAccountEnrollFragment fragment = new JoypleAccountEnrollFragment();
        fragment.setStatusCallback(authorizationCallback);
        return fragment;
    }

    public void setStatusCallback(JoypleSession.JoypleStatusCallback authorizationCallback) {
        this.authorizationCallback = authorizationCallback;
    }

    public JoypleAccountEnrollFragment() {
        this.fragmentType = FragmentType.ACCOUNT_ENROLL_FRAGMENT;
        this.layoutId = JR.layout("joyple_account_enroll");
        this.titleRes = JR.string("joyple_account_enroll_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        emailText = (EditText) rootView.findViewById(JR.id("joyple_account_enroll_email_et"));
        emailErrText = (TextView) rootView.findViewById(JR.id("joyple_account_enroll_email_err_text"));
        passwordText = (EditText) rootView.findViewById(JR.id("joyple_account_enroll_password_et"));
        passwordErrText = (TextView) rootView.findViewById(JR.id("joyple_account_enroll_password_err_text"));
        rootView.findViewById(JR.id("joyple_account_enroll_join_btn")).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // && stops at the first failed check, so the password is checked only once the email
        // passes.
        if (checkEmail(emailText, emailErrText) && checkPassword(passwordText, passwordErrText)) {
            hideSoftKeyboard(v);
            // Joins through authorize, as the login form signs in, so the game's callback stays.
            Map<String, Object> accountInfo = new HashMap<String, Object>();
            // The map carries the join's inputs: the JOIN login type, the device's mcc, the typed
            // email and pw, and device_collect_state set to 1.
            accountInfo.put("login_type", AuthType.JOIN.getLoginType());
            accountInfo.put("mcc", DeviceUtilsManager.getInstance().getMcc());
            accountInfo.put("email", emailText.getText().toString());
            accountInfo.put("pw", passwordText.getText().toString());
            accountInfo.put("device_collect_state", 1);
            // The agreement is stored before the request is sent, whatever its outcome, so joining
            // counts as agreeing to the terms that JoypleClickWrapFragment otherwise records.
            JoypleSharedPreferenceManager.setAgreementStatus(activity.getApplicationContext(), true);
            Joyple.getInstance().authorize(accountInfo, new JoypleSession.JoypleStatusCallback() {
                @Override
                public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                    if (exception != null) {
                        // On failure the dialog shows the error code from the exception's API
                        // error; the callback below still runs with the same exception.
                        new AsyncErrorDialog(activity).show(exception.getAPIError().getErrorCode());
                    }
                    // Success and failure both reach the given callback unchanged, with session,
                    // state and exception as authorize passed them.
                    authorizationCallback.callback(session, state, exception);
                }
            });
        }
    }
}
