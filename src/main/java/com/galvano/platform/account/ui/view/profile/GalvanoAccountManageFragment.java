/*
 * An Android fragment that shows which sign-in services the current user has linked and lets the
 * user link more. When the view is created it binds the views, shows progress and requests the
 * profile. A successful response stores the user and the service list, then setAccountsInfo
 * toggles, per service, a "connected" row or an "add" button. An add button records
 * connectAuthType and starts a third-party login in connect mode. Session states come back through
 * authorizationCallback into onConnect, and a successful connect re-requests the profile so the
 * rows refresh. A failed connect expires that provider's login and shows an error dialog.
 */
package com.galvano.platform.account.ui.view.profile;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.platform.account.api.JoypleEvent;
import com.galvano.platform.account.api.JoypleEventReceiver;
import com.galvano.platform.account.api.Profile;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleService;
import com.galvano.platform.account.model.JoypleUser;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import java.util.List;

import org.json.JSONObject;

public class GalvanoAccountManageFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Anchor for addConnectArea's BELOW rule; its padding is set by orientation in initialLayout.
     */
    private RelativeLayout topContentArea;
    /**
     * Rows shown when a service reports SERVICE_ON and hidden when it reports SERVICE_OFF. Only
     * the email row gets a click listener.
     */
    private RelativeLayout connectedEmailLayout, connectedGoogleLayout,
            connectedFacebookLayout, connectedTwitterLayout,
            connectedKakaoLayout, connectedNaverLayout;
    private RelativeLayout addConnectArea, addAccountExplainLayout;
    private LinearLayout connectedAccountLayout;
    /**
     * Buttons for linking a service. Twitter, Kakao and Naver start hidden, but the layout methods
     * make them visible again when that service reports SERVICE_OFF.
     */
    private RelativeLayout addGoogleBtn, addFacebookBtn, addTwitterBtn,
            addKakaoBtn, addNaverBtn, addEmailBtn;
    private TextView emailAccount, googleAccount, facebookAccount,
            twitterAccount, kakaoAccount, naverAccount, accountAddText;

    /**
     * Both stay null until the first getProfile success, and each later success replaces them.
     */
    private JoypleUser user;
    private List<JoypleService> services;

    /**
     * Holds the email service's ID, or "" when it is not connected. It stays null if the service
     * list has no entry for that type. onClick sends it on to the email setup screen.
     */
    private String emailValue;

    /**
     * Matched with equals against getServiceType(). Entries of any other type are skipped by
     * setAccountsInfo.
     */
    private static final String SERVICE_TYPE_EMAIL = "joyple";
    private static final String SERVICE_TYPE_GOOGLE = "google";
    private static final String SERVICE_TYPE_FACEBOOK = "facebook";
    private static final String SERVICE_TYPE_TWITTER = "twitter";
    private static final String SERVICE_TYPE_KAKAO = "kakao";
    private static final String SERVICE_TYPE_NAVER = "naver";

    /**
     * Sent as the last field of the data string handed to JoypleEmailSetupFragment.
     */
    private static final String PRE_FRAGMENT_NAME = "GalvanoAccountManageFragment";

    /**
     * Compared with isConnected(). For any other value the layout methods leave both views of that
     * service unchanged, and the service does not count as connected.
     */
    private static final int SERVICE_ON = 1;
    private static final int SERVICE_OFF = 0;

    /**
     * Set by callThirdPartyConnect before the login starts. The failure callback reads it to
     * expire that provider's login.
     */
    private AuthType connectAuthType;

    /**
     * Handed to thirdPartyLogin. Each session state change goes to onConnect first and is logged
     * after.
     */
    private JoypleSession.JoypleStatusCallback authorizationCallback = new JoypleSession.JoypleStatusCallback() {

        @Override
        public void callback(JoypleSession session, JoypleSession.State state,
                JoypleException exception) {
            onConnect(state, exception);
            Logger.d(
                    TAG
                            + "authorizationCallback, callback() , state:%s",
                    state.name());
        }
    };

    /**
     * Registered on the provider by callThirdPartyConnect. On success it reloads the profile so
     * the new link shows; the progress shown at click time is then hidden by getProfile's
     * receiver.
     */
    private final AuthClient.ThirdConnectServiceCallback thirdConnectServiceCallback = new AuthClient.ThirdConnectServiceCallback() {
        @Override
        public void success(JSONObject response) {
            getProfile();
        }

        @Override
        public void failed(int errCode, String errMSG) {
            hideProgress();
            // Expires the login of the provider type stored in connectAuthType before any dialog
            // is shown.
            AuthClient.do3rdPartyExpires(connectAuthType.getLoginType());
            // Codes -121 and -122 share one message; any other code gets the general server-status
            // message.
            if (errCode == -121 || errCode == -122) {
                AsyncErrorDialog pop = new AsyncErrorDialog(getActivity(),
                        JR.string("errorui_account_connected_label_title"));
                pop.show();
            } else {
                AsyncErrorDialog pop = new AsyncErrorDialog(getActivity(),
                        JR.string("joyple_alert_server_status"));
                pop.show();
            }
        }
    };

    /**
     * Sets the fragment type, layout resource and title resource fields held by the base class.
     * onCreateView expects rootView to contain every id that initialLayout looks up.
     */
    public GalvanoAccountManageFragment() {
        super();
        this.fragmentType = FragmentType.ACCOUNT_MANAGE_FRAGMENT;
        this.layoutId = JR.layout("galvano_account_manage");
        this.titleRes = JR.string("ui_setting_account_btn_title");
    }

    public static GalvanoAccountManageFragment newInstance() {
        GalvanoAccountManageFragment fragment = new GalvanoAccountManageFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The super call has to run first because rootView is used right after it. Views must be
        // bound before getProfile, since its receiver writes to them. The progress shown here is
        // hidden on both paths of the receiver.
        super.onCreateView(inflater, container, savedInstanceState);
        initialLayout(rootView);
        showProgress();
        getProfile();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == connectedEmailLayout.getId()) {
            String value = emailValue + "|" + user.isEmailCert()
                    + "|" + PRE_FRAGMENT_NAME;
            fragmentAware.fragmentDataMove(this,
                    new JoypleEmailSetupFragment(), value);
        } else if (v.getId() == addGoogleBtn.getId()) {
            // Each connect button shows progress before the login starts. It is hidden later by
            // onConnect, by the failure callback or by getProfile's receiver.
            showProgress();
            callThirdPartyConnect(AuthType.GOOGLE);
        } else if (v.getId() == addFacebookBtn.getId()) {
            showProgress();
            callThirdPartyConnect(AuthType.FACEBOOK);
        } else if (v.getId() == addTwitterBtn.getId()) {
            showProgress();
            callThirdPartyConnect(AuthType.TWITTER);
        } else if (v.getId() == addKakaoBtn.getId()) {
            // Kakao connect does nothing here
        } else if (v.getId() == addNaverBtn.getId()) {
            showProgress();
            callThirdPartyConnect(AuthType.NAVER);
        } else if (v.getId() == addEmailBtn.getId()) {
            // Starts email enrollment, passing the user's birthday as the data, or none while the
            // profile has not loaded, because user stays null until getProfile succeeds.
            fragmentAware.fragmentDataMove(this,
                    new JoypleEmailEnrollFragment(), user == null ? null : user.getBirthday());
        }
    }

    /**
     * Stores the type first, because the failure callback reads it. The connect callback is
     * registered on the provider instance before thirdPartyLogin, so the link result comes back to
     * this fragment.
     */
    private void callThirdPartyConnect(AuthType type) {
        connectAuthType = type;
        AuthClient thirdPartyLoginProvider = AuthClient
                .getInstance(connectAuthType.getLoginType());

        thirdPartyLoginProvider
                .setConnectServiceCallback(thirdConnectServiceCallback);

        // Session state changes come back through authorizationCallback into onConnect.
        thirdPartyLoginProvider.thirdPartyLogin(activity,
                Joyple.AUTH_CONNECT_TYPE, authorizationCallback);
    }

    /**
     * Maps session states to the progress indicator: ACCESS shows it; OPEN, JOIN and ACCESS_FAILED
     * hide it; ACCESS_FAILED also shows an error. Any other state is only logged.
     */
    private void onConnect(JoypleSession.State state, JoypleException exception) {
        if (state.equals(JoypleSession.State.ACCESS)) {
            showProgress();
        } else if (state.equals(JoypleSession.State.OPEN)) {
            hideProgress();
            // Marks the hosting activity's result as RESULT_FIRST_USER on a successful open.
            getActivity().setResult(Activity.RESULT_FIRST_USER);
        } else if (state.equals(JoypleSession.State.ACCESS_FAILED)) {
            hideProgress();
            finishLoginActivityByLoginError(exception);
        } else if (state.equals(JoypleSession.State.JOIN)) {
            hideProgress();
        }
        Logger.i(TAG + "onLogin STATE:%s", state);
    }

    /**
     * Reads the error code and type from the exception's API error. The dialog is chosen by code,
     * and both values are logged with the exception.
     */
    private void finishLoginActivityByLoginError(JoypleException exception) {
        int errorCode = exception.getAPIError().getErrorCode();
        String errorType = exception.getAPIError().getErrorType();
        AsyncErrorDialog pop = new AsyncErrorDialog(getActivity());
        pop.show(errorCode);
        Logger.e(exception, TAG + "ACCESS_FAILED: errorCode:%d, errorType:%s",
                errorCode, errorType);
    }

    /**
     * Binds every view by resource id, sets spacing by orientation, hides three of the add buttons
     * and wires clicks. It must run before setAccountsInfo, which uses these fields.
     */
    private void initialLayout(View v) {
        topContentArea = (RelativeLayout) v.findViewById(JR
                .id("account_manage_top_ly"));

        addConnectArea = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connect_ly"));

        // Places addConnectArea below topContentArea with a top margin. getDimension returns float
        // pixels and the int cast truncates them, so 15.75 becomes 15.
        RelativeLayout.LayoutParams relParam = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relParam.topMargin = (int) getResources().getDimension(
                JR.dimen("base_top_bottom_margin"));
        relParam.addRule(RelativeLayout.BELOW, topContentArea.getId());

        // Portrait uses the base side margin and landscape the land one. Any other orientation
        // value keeps the layout's own padding and gives zero side margins.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            topContentArea.setPadding(
                    (int) getResources().getDimension(
                            JR.dimen("base_left_right_margin")),
                    (int) getResources().getDimension(
                            JR.dimen("base_top_bottom_margin")),
                    (int) getResources().getDimension(
                            JR.dimen("base_left_right_margin")),
                    (int) getResources().getDimension(
                            JR.dimen("base_top_bottom_margin")));
            relParam.rightMargin = (int) getResources().getDimension(
                    JR.dimen("base_left_right_margin"));
            relParam.leftMargin = (int) getResources().getDimension(
                    JR.dimen("base_left_right_margin"));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topContentArea.setPadding(
                    (int) getResources().getDimension(
                            JR.dimen("land_left_right_margin")),
                    (int) getResources().getDimension(
                            JR.dimen("base_top_bottom_margin")),
                    (int) getResources().getDimension(
                            JR.dimen("land_left_right_margin")),
                    (int) getResources().getDimension(
                            JR.dimen("base_top_bottom_margin")));
            relParam.rightMargin = (int) getResources().getDimension(
                    JR.dimen("land_left_right_margin"));
            relParam.leftMargin = (int) getResources().getDimension(
                    JR.dimen("land_left_right_margin"));
        }
        // Applied after the margins are chosen, so both orientations share one params object.
        addConnectArea.setLayoutParams(relParam);

        addAccountExplainLayout = (RelativeLayout) v.findViewById(JR
                .id("account_manage_addexplain_ly"));
        connectedAccountLayout = (LinearLayout) v.findViewById(JR
                .id("account_manage_connected_ly"));

        connectedEmailLayout = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connected_email_btn"));
        connectedGoogleLayout = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connected_google_btn"));
        connectedFacebookLayout = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connected_facebook_btn"));
        connectedTwitterLayout = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connected_twitter_btn"));
        connectedKakaoLayout = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connected_kakao_btn"));
        connectedNaverLayout = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connected_naver_btn"));

        emailAccount = (TextView) v.findViewById(JR
                .id("account_manage_connected_email_value_tv"));
        googleAccount = (TextView) v.findViewById(JR
                .id("account_manage_connected_google_value_tv"));
        facebookAccount = (TextView) v.findViewById(JR
                .id("account_manage_connected_facebook_value_tv"));
        twitterAccount = (TextView) v.findViewById(JR
                .id("account_manage_connected_twitter_value_tv"));
        kakaoAccount = (TextView) v.findViewById(JR
                .id("account_manage_connected_kakao_value_tv"));
        naverAccount = (TextView) v.findViewById(JR
                .id("account_manage_connected_naver_value_tv"));
        accountAddText = (TextView) v.findViewById(JR
                .id("account_manage_connect_title_tv"));

        addGoogleBtn = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connect_google_ly"));
        addFacebookBtn = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connect_facebook_ly"));
        addTwitterBtn = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connect_twitter_ly"));
        addKakaoBtn = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connect_kakao_ly"));
        addNaverBtn = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connect_naver_ly"));
        addEmailBtn = (RelativeLayout) v.findViewById(JR
                .id("account_manage_connect_email_ly"));

        // Hidden at first; setAccountsInfo may show them again if the service list reports them
        // off.
        addTwitterBtn.setVisibility(View.GONE);
        addKakaoBtn.setVisibility(View.GONE);
        addNaverBtn.setVisibility(View.GONE);

        // The connected Google, Facebook, Twitter, Kakao and Naver rows get no listener, so
        // tapping them does nothing here.
        connectedEmailLayout.setOnClickListener(this);
        addGoogleBtn.setOnClickListener(this);
        addFacebookBtn.setOnClickListener(this);
        addTwitterBtn.setOnClickListener(this);
        addKakaoBtn.setOnClickListener(this);
        addNaverBtn.setOnClickListener(this);
        addEmailBtn.setOnClickListener(this);
    }

    /**
     * Requests the profile asynchronously. On success it stores the local user and the services,
     * then rebuilds the rows. On failure it only hides progress and logs, so the views keep their
     * last state.
     */
    private void getProfile() {
        Profile.requestProfileUserInfoServices(new JoypleEventReceiver() {
            @Override
            public void onSuccessEvent(JoypleEvent event, JSONObject result) {
                hideProgress();
                user = Profile.getLocalUser();
                services = Profile.getServices();
                setAccountsInfo();
            }

            @Override
            public void onFailedEvent(JoypleEvent event, int errorCode, String errorType,
                    int status) {
                hideProgress();
                Logger.d(TAG + "%s %d %s", event.name(), errorCode, status);
            }
        });
    }

    /**
     * Rebuilds visibility from services. Example: joyple ON "a@x" and google OFF. This shows the
     * email row with "a@x", hides add-email, hides the Google row, shows add-Google, and sets
     * checkConnect, which reveals accountAddText. An empty list leaves checkConnect false, so the
     * explanation is shown instead.
     */
    private void setAccountsInfo() {
        if (services != null) {
            addAccountExplainLayout.setVisibility(View.GONE);
            connectedAccountLayout.setVisibility(View.VISIBLE);
            String serviceType;
            String serviceID;
            int serviceStatus;
            // Becomes true as soon as any one service reports SERVICE_ON, whatever its type.
            boolean checkConnect = false;

            for (int i = 0; i < services.size(); i++) {
                serviceType = services.get(i).getServiceType();
                serviceStatus = services.get(i).isConnected();
                if (serviceStatus == SERVICE_ON) {
                    checkConnect = true;
                }
                // A service that is not connected gets "" so no old ID is shown or stored in
                // emailValue.
                if (serviceStatus == SERVICE_ON) {
                    serviceID = services.get(i).getServiceId();
                } else {
                    serviceID = "";
                }
                if (SERVICE_TYPE_EMAIL.equals(serviceType)) {
                    layoutEmailAccounts(serviceStatus, serviceID);
                } else if (SERVICE_TYPE_GOOGLE.equals(serviceType)) {
                    layoutGoogleAccounts(serviceStatus, serviceID);
                } else if (SERVICE_TYPE_FACEBOOK.equals(serviceType)) {
                    layoutFacebookAccounts(serviceStatus, serviceID);
                } else if (SERVICE_TYPE_TWITTER.equals(serviceType)) {
                    layoutTwitterAccounts(serviceStatus, serviceID);
                } else if (SERVICE_TYPE_KAKAO.equals(serviceType)) {
                    layoutKakaoAccounts(serviceStatus, serviceID);
                } else if (SERVICE_TYPE_NAVER.equals(serviceType)) {
                    layoutNaverAccounts(serviceStatus, serviceID);
                }
            }
            // When no service is connected the explanation replaces the whole list, even though
            // each entry was already dispatched above.
            if (!checkConnect) {
                addAccountExplainLayout.setVisibility(View.VISIBLE);
                connectedAccountLayout.setVisibility(View.GONE);
            } else {
                accountAddText.setVisibility(View.VISIBLE);
            }

        } else {
            addAccountExplainLayout.setVisibility(View.VISIBLE);
            connectedAccountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the ID in emailValue whatever the status, so a disconnected email leaves "".
     */
    private void layoutEmailAccounts(int status, String ID) {
        emailValue = ID;
        if (status == SERVICE_OFF) {
            connectedEmailLayout.setVisibility(View.GONE);
            addEmailBtn.setVisibility(View.VISIBLE);
        } else if (status == SERVICE_ON) {
            connectedEmailLayout.setVisibility(View.VISIBLE);
            emailAccount.setText(ID);
            addEmailBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as email: OFF shows the add button, ON shows the row with the ID. Any other
     * status leaves both views unchanged.
     */
    private void layoutGoogleAccounts(int status, String ID) {
        if (status == SERVICE_OFF) {
            connectedGoogleLayout.setVisibility(View.GONE);
            addGoogleBtn.setVisibility(View.VISIBLE);
        } else if (status == SERVICE_ON) {
            connectedGoogleLayout.setVisibility(View.VISIBLE);
            googleAccount.setText(ID);
            addGoogleBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle for Facebook; the ID text is only set when the status is SERVICE_ON.
     */
    private void layoutFacebookAccounts(int status, String ID) {
        if (status == SERVICE_OFF) {
            connectedFacebookLayout.setVisibility(View.GONE);
            addFacebookBtn.setVisibility(View.VISIBLE);
        } else if (status == SERVICE_ON) {
            connectedFacebookLayout.setVisibility(View.VISIBLE);
            facebookAccount.setText(ID);
            addFacebookBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle for Twitter. OFF can show addTwitterBtn even though initialLayout hid it.
     */
    private void layoutTwitterAccounts(int status, String ID) {
        if (status == SERVICE_OFF) {
            connectedTwitterLayout.setVisibility(View.GONE);
            addTwitterBtn.setVisibility(View.VISIBLE);
        } else if (status == SERVICE_ON) {
            connectedTwitterLayout.setVisibility(View.VISIBLE);
            twitterAccount.setText(ID);
            addTwitterBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle for Kakao. OFF shows addKakaoBtn, whose click branch in onClick does nothing.
     */
    private void layoutKakaoAccounts(int status, String ID) {
        if (status == SERVICE_OFF) {
            connectedKakaoLayout.setVisibility(View.GONE);
            addKakaoBtn.setVisibility(View.VISIBLE);
        } else if (status == SERVICE_ON) {
            connectedKakaoLayout.setVisibility(View.VISIBLE);
            kakaoAccount.setText(ID);
            addKakaoBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle for Naver. OFF shows addNaverBtn, which was hidden in initialLayout.
     */
    private void layoutNaverAccounts(int status, String ID) {
        if (status == SERVICE_OFF) {
            connectedNaverLayout.setVisibility(View.GONE);
            addNaverBtn.setVisibility(View.VISIBLE);
        } else if (status == SERVICE_ON) {
            connectedNaverLayout.setVisibility(View.VISIBLE);
            naverAccount.setText(ID);
            addNaverBtn.setVisibility(View.GONE);
        }
    }
}
