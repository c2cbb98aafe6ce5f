/*
 * Validates one email field with BaseFragment.checkEmail, then posts it to PASSWORD_FIND_URI
 * through JoypleAppRequest. The JoypleAppResponse reply either reveals the sent text or opens an
 * AsyncErrorDialog for the answer's API error code. No progress dialog is shown while the request
 * runs.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import org.json.JSONObject;

/**
 * Asks the server to mail a password reset to a Joyple ID's email; the screen says that the mail
 * was sent, or shows the error of the server's code.
 */
public class JoyplePasswordFindFragment extends BaseFragment implements View.OnClickListener {

    private JoypleSession.JoypleStatusCallback authorizationCallback;
    private EditText emailText;
    private TextView emailErrText;
    private TextView resultText;

    public static JoyplePasswordFindFragment newInstance(JoypleSession.JoypleStatusCallback authorizationCallback) {
        JoyplePasswordFindFragment fragment = new JoyplePasswordFindFragment();
        fragment.authorizationCallback = authorizationCallback;
        return fragment;
    }

    public JoyplePasswordFindFragment() {
        this.fragmentType = FragmentType.PASSWORD_FIND_FRAGMENT;
        this.layoutId = JR.layout("joyple_password_find");
        this.titleRes = JR.string("joyple_password_find_title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        emailText = (EditText) rootView.findViewById(JR.id("joyple_password_find_email_et"));
        emailErrText = (TextView) rootView.findViewById(JR.id("joyple_password_find_email_err_text"));
        resultText = (TextView) rootView.findViewById(JR.id("joyple_password_find_result_tv"));
        rootView.findViewById(JR.id("joyple_password_find_send_btn")).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // An empty or malformed email stops here, with its error already shown by checkEmail, so
        // no request is sent.
        if (!checkEmail(emailText, emailErrText)) {
            return;
        }
        hideSoftKeyboard(v);
        // Only the typed email is sent as a parameter; onComplete ignores the returned JSON and
        // shows a fixed message.
        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.PASSWORD_FIND_URI);
        request.addParameter("email", emailText.getText().toString());
        request.post(new JoypleAppResponse() {
            @Override
            public void onComplete(JSONObject json, Response response) {
                // The result text becomes visible only on success and stays visible afterwards;
                // the email error was already hidden when checkEmail passed.
                resultText.setText(JR.string("joyple_password_find_sent"));
                resultText.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Response response) {
                // The error dialog is chosen by the numeric code of the answer's API error; the
                // entered email stays in the field for another try.
                new AsyncErrorDialog(activity).show(response.getAPIError().getErrorCode());
            }
        });
    }
}
