package com.galvano.platform.account.ui.view.profile;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import org.json.JSONObject;

/**
 * Adds a Joyple ID (email and password, checked as the login form checks them) to the signed-in
 * account, then goes back to the account screen, which shows it. The "DATA" argument is the
 * user's birthday, sent along.
 */
public class JoypleEmailEnrollFragment extends BaseFragment implements View.OnClickListener {

    private EditText emailText, passwordText;
    private TextView emailErrText, passwordErrText;

    /**
     * There is no newInstance; the caller sets the "DATA" argument itself, or leaves none.
     */
    public JoypleEmailEnrollFragment() {
        this.fragmentType = FragmentType.EMAIL_ENROLL_FRAGMENT;
        this.layoutId = JR.layout("joyple_email_enroll");
        this.titleRes = JR.string("joyple_email_enroll_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        emailText = (EditText) rootView.findViewById(JR.id("joyple_email_enroll_email_et"));
        emailErrText = (TextView) rootView.findViewById(JR.id("joyple_email_enroll_email_err_text"));
        passwordText = (EditText) rootView.findViewById(JR.id("joyple_email_enroll_password_et"));
        passwordErrText = (TextView) rootView.findViewById(JR.id("joyple_email_enroll_password_err_text"));
        rootView.findViewById(JR.id("joyple_email_enroll_confirm_btn")).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // || stops at the first bad field, so when both are wrong only the email error shows.
        if (!checkEmail(emailText, emailErrText) || !checkPassword(passwordText, passwordErrText)) {
            return;
        }
        hideSoftKeyboard(v);
        // The progress dialog can't be cancelled by the user; both answers below hide it.
        showProgress();
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.EMAIL_ENROLL_URI);
        request.addParameter("email", emailText.getText().toString());
        request.addParameter("pw", passwordText.getText().toString());
        // With no arguments, or no "DATA" key, birthday is null.
        request.addParameter("birthday", getArguments() == null ? null : getArguments().getString("DATA"));
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                // Hidden before moving on, so the dialog doesn't stay over the account tab.
                hideProgress();
                // The move rebuilds the account tab, which then shows the new ID; the form and the
                // move leave the back stack, so Back acts as from the account tab itself.
                switchFragment(JoypleEmailEnrollFragment.this, GalvanoAccountManageFragment.newInstance());
                // A null name with POP_BACK_STACK_INCLUSIVE empties the whole back stack, not only
                // this form's entry.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            @Override
            public void onError(Response response) {
                // Hidden before the error dialog, so the form is usable again once it is
                // dismissed.
                hideProgress();
                new AsyncErrorDialog(activity).show(response.getAPIError().getErrorCode());
            }
        });
    }
}
