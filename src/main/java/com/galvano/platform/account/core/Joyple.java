package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.Galvano;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.GalvanoLogger;
import com.galvano.platform.LogLevel;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.internal.JoypleLogger;
import com.galvano.platform.account.internal.JoypleSharedPreferenceManager;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.internal.ObjectUtils;
import com.galvano.platform.account.model.JoypleFriends;
import com.galvano.platform.account.model.JoypleProfile;
import com.galvano.platform.account.model.JoypleUsers;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.RequestAsyncTask;
import com.galvano.platform.account.net.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class represents the Joyple SDK.<br />
 * This class is a singleton.
 * Joyple SDK is initialized in here and serves various APIS which support initializing,
 * authorizing, server API calls(withdraw/getProfile/...) and UI views(login/logout/joypleMain/...).
 *
 */
public class Joyple {
    private static volatile Context sContext;

    private final String TAG = "[Joyple]";

    /**
     * A key for email which is used for registering JoypleID(account) with email
     */
    private static final String JOIN_EMAIL_PARAM_KEY = "email";
    /**
     * A key for MCC which is used for country code
     */
    private static final String MCC_PARAM_KEY = "mcc";
    /**
     * A key for JoypleID which is used for account.
     */
    private static final String LOGIN_ID_PARAM_KEY ="uid";
    /**
     * A key for PW which is password of JoypleID.
     */
    private static final String PW_PARAM_KEY = "pw";
    /**
     * A key for device collect state.
     */
    private static final String JOIN_DEVICE_COLLECT_STATE = "device_collect_state";
    /**
     * A key for login type which is SNS type of joyple.
     */
    private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
    /**
     * A key for SNS key which is used for only twitter.
     */
    private static final String LOGIN_SNS_KEY = "sns_key";
    /**
     * A key for SNS's accessToken which is used for login type other than joyple.<br />
     * It can be used as authorizing credentials of joyple account.
     */
    private static final String LOGIN_SNS_ACCESS_TOKEN = "sns_access_token";
    /**
     * A key value for UI delay which have effect of initializing UI data.
     */
    private static final int UI_DELAYTIME = 500;
    /**
     * A key value for connection type which is used to connect joyple account to other accounts.
     */
    public static final int AUTH_CONNECT_TYPE = 2;
    /**
     * A key value for login type which is used to login as galvano accounts.
     */
    public static final int AUTH_LOGIN_TYPE = 1;
    /**
     * The activity given at login, used for showing error dialogs.
     */
    private Activity mActivity;
    /**
     * A object which extends user web authorization functionality.
     */
    private AuthClient authClient;
    /**
     * A set of default status callback interface for joyple sdk.
     */
    private JoypleSession.JoypleStatusCallback externalStatusCallback;
    /**
     * A set of joyple account credentials.
     */
    private Map<String, Object> loginAccount;
    /**
     * A type of galvano authorization which used when authorize API is called.
     */
    private AuthType noGUIAuthType;

    @Deprecated
    public static final String APP_LEFT_MENU = "leftMenu";
    @Deprecated
    public static final String APP_MENU = "menu";

    /**
     * A delay status of welcome UI which happens in app-background launching scenario.
     */
    private boolean isWelcomeUI = false;
    /**
     * A delay status of third party UI which happens in resume/launching scenario.
     */
    private boolean is3rdPartyPause = false;
    /**
     * A status of NO_GUI initializing process which has been invoke as logins function.
     */
    private boolean isNOGUI = false;

    /**
     * Getting singleton object of Joyple instance.
     *
     * @return Joyple  : Joyple instance
     */
    public static Joyple getInstance() {
        return JoypleHolder.instance;
    }

    /**
     * A method that initialize Joyple SDK with context, SERVER_INFO is SERVICE.
     * @param context
     * A Context used for the initializing of Joyple SDK.
     */
    public void initialize(Context context) {
        initialize(context, Galvano.getClientSecret(), GalvanoConfig.ServerInfo.SERVICE);
        //set log level same as galvano log level.
        JoypleLogger.setLogLevel(GalvanoLogger.getLogLevel());
    }

    /**
     * A method that initialize Joyple SDK with token listener, SERVER_INFO is SERVICE.
     *
     * @param context
     * A Context used for the initializing of Joyple SDK.
     * @param clientSecret
     * A clientSecret given by GALVANO. This is used for requesting token to authorization server.
     */
    public void initialize(Context context, String clientSecret) {
        initialize(context, clientSecret, GalvanoConfig.ServerInfo.SERVICE);
    }

    /**
     * A method that initialize Joyple SDK with token listener and SERVER_TYPE.
     *
     * @param context
     * A Context used for the initializing of Joyple SDK.
     * @param clientSecret
     * A clientSecret given by GALVANO.
     * @param serverType
     * A serverType of Joyple.
     * {@link GalvanoConfig.ServerInfo}
     */
    public void initialize(Context context, final String clientSecret, GalvanoConfig.ServerInfo serverType) {
        initializeStaticContext(context);
        //설정된 clientSecret 을 사용한다.
        setClientSecret(clientSecret);

        //clientSecret check
        if (ObjectUtils.isEmpty(getClientSecret())) {
            throw new JoypleRuntimeException("Joyple clientSecret is NULL.");
        }
        //setTokenListener is in TokenManager.
        setTokenListener(new TokenManager.TokenListener() {
            @Override
            public synchronized void onToken(String accessToken, String refreshToken) {
                //tokens will be restored in Joyple Session.
                JoypleSession.restoreSessionByTokenInfo(accessToken, refreshToken);
            }
        });
        Logger.i("[Joyple]Joyple instance has been initialized, SERVER-INFO:%s, LogLevel:%s",
                GalvanoConfig.getServerInfo(), JoypleLogger.getLogLevel());
    }

    /**
     * A method that initialize Joyple SDK with static context.<br />
     * If the object of static context is already exist, it won't replace to new context.
     *
     * @param context
     * A Context used for the initializing of Joyple SDK.
     */
    private void initializeStaticContext(Context context) {
        // Only the first non-null context is kept, so later initialize calls with another context
        // keep the first one.
        if (context != null && sContext == null) {
            //get application context. just in case.
            Context applicationContext = context.getApplicationContext();
            if (applicationContext == null) {
                applicationContext = context;
            }

            sContext = applicationContext;
        }
    }

    /**
     * A method that execute authorize the joyple account of facebook login.<br />
     * If the facebook session is valid, it authorizes with its token,
     * otherwise it starts the facebook login.
     */
    private void doFacebookLogin(Activity activity) {
        AuthClient authClientFacebook = AuthClient.getInstance(AuthType.FACEBOOK.getLoginType());

        if (authClientFacebook.isLogin()) {
            //with token refreshing if session is vailed.
            String facebookToken = authClientFacebook.getToken();
            authorize(getAuthType(),facebookToken, null, null);
            Logger.i("[Joyple]Authorization by facebook accessToken");
        } else {
            //session has expired.
            authClientFacebook.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
            Logger.i("[Joyple]Facebook session has been expires. Call AuthClientFacebook.getInstance().facebookLogin()");
        }
    }

    /**
     * @hide
     * A method that execute authorize the joyple account of google login.<br />
     * If the google session is valid, it authorizes with its token,
     * otherwise it starts the google login.
     */
    private void doGoogleLogin(Activity activity) {
        AuthClient authClientGoogle = AuthClient.getInstance(AuthType.GOOGLE.getLoginType());

        if (authClientGoogle.isLogin()) {
            //with token refreshing if session is vailed.
            String googleToken = authClientGoogle.getToken();
            authorize(getAuthType(), googleToken, null, null);
            Logger.i("[Joyple]Authorization by google accessToken");
        } else {
            //session has expired.
            authClientGoogle.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
            Logger.i("[Joyple]google session has been expires. Call AuthClientGoogle.getInstance().googleLogin()");
        }
    }

    /**
     * @hide
     * A method that execute authorize the joyple account of Naver login.<br />
     * If the Naver session is valid, it authorizes with its token,
     * otherwise it starts the Naver login.
     */
    private void doNaverLogin(Activity activity) {
        AuthClient authClientNaver = AuthClient.getInstance(AuthType.NAVER.getLoginType());

        if (authClientNaver.isLogin()) {
            //with token refreshing if session is vailed.
            String naverToken = authClientNaver.getToken();
            authorize(getAuthType(),naverToken, null, null);
            Logger.i("[Joyple]Authorization by naver accessToken");
        } else {
            //session has expired.
            authClientNaver.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
            Logger.i("[Joyple]naver session has been expires. Call AuthClientNaver.getInstance().naverLogin()");
        }
    }

    /**
     * @hide
     * A method that handles the Twitter login.<br />
     * If the Twitter session has expired, it starts the Twitter login.
     */
    private void doTwitterLogin(Activity activity) {
        AuthClient authClientTwitter = AuthClient.getInstance(AuthType.TWITTER.getLoginType());

        // Unlike the other SNS types, a live Twitter session does not call authorize; the token is
        // fetched and its value dropped.
        if (authClientTwitter.isLogin()) {
            authClientTwitter.getToken();
            Logger.i("[Joyple]Authorization by twitter accessToken");
        } else {
            //session has expired.
            authClientTwitter.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
            Logger.i("[Joyple]twitter session has been expires. Call AuthClientTwitter.getInstance().twitterLogin()");
        }
    }


    /**
     * A method that refreshes the session with the saved login type.
     * <p>
     * SNS login types are re-authorized through their clients. Otherwise the saved tokens are restored
     * and the joyple account is authorized with AuthType.REFRESH_TOKEN:
     *
     * <blockquote><pre>
     * {
     *  "login_type":"REFRESH_TOKEN"
     *  "mcc":"---"
     * }
     * </pre></blockquote>
     */
    private void requestTokenRefresh(Activity activity) {
        // The SNS branches run regardless of the welcome UI flag; only the token refresh path is
        // skipped while the welcome UI is showing.
        if (getAuthType().equals(AuthType.FACEBOOK)) {
            //doFacebookLogin will execute facebook login flow process.
            doFacebookLogin(activity);
        } else if (getAuthType().equals(AuthType.GOOGLE)) {
            //doGoogleLogin will execute google login flow process.
            doGoogleLogin(activity);
        } else if (getAuthType().equals(AuthType.NAVER)) {
            //doNaverLogin will execute naver login flow process.
            doNaverLogin(activity);
        } else if (getAuthType().equals(AuthType.TWITTER)) {
            //doTwitterLogin will execute twitter login flow process.
            doTwitterLogin(activity);
        } else if(!isWelcomeUIStatus()){
            // restore the session from the saved tokens and request new ones by refreshToken.
            String accessToken = JoypleSharedPreferenceManager.getAccessToken(sContext);
            String refreshToken = JoypleSharedPreferenceManager.getRefreshToken(sContext);

            // The session must be restored from saved tokens before the REFRESH_TOKEN request,
            // which relies on the refresh token it holds.
            JoypleSession.restoreSessionByTokenInfo(accessToken , refreshToken);

            authorize(AuthType.REFRESH_TOKEN, new JoypleSession.JoypleStatusCallback() {

                @Override
                public void callback(JoypleSession session, JoypleSession.State state,
                                     JoypleException exception) {
                    // Only a reissue is broadcast; other states and errors are not handled in this
                    // callback.
                    if (state == JoypleSession.State.TOKEN_REISSUED) {
                        JoypleSession.notifySessionChanged(JoypleSession.SESSION_REISSUED_ACTION);
                        // if token was ready to change.
                        Logger.d("[Joyple]Tokens has been updated by refreshToken:%s", state);
                    }
                }

            });
        }
    }

    /**
     * A method that will executing login view.
     * @param activity
     * A given Activity for starting login view.
     */
    private void startJoypleLoginActivity(final Activity activity) {
        // The login view is posted after UI_DELAYTIME (500 ms) and the flags are checked only when
        // it runs, so a welcome UI or third-party pause set in that window cancels the launch.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //delay time will collaboratively UI displaying logic.
                if (!isWelcomeUIStatus() && !is3rdPartyPause()) {
                    try {
                        Intent intent = new Intent(activity, Class.forName("com.galvano.platform.account.ui.JoypleLoginActivity"));
                        activity.startActivity(intent);
                        //welcomeUI delay process
                        setWelcomeUIStatus(true);
                        Logger.i("[Joyple]startJoypleLoginActivity()");
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, UI_DELAYTIME);
    }

    /**
     *  A method that authorizes without the login view, by the given AuthType.
     *
     *  @param activity
     *  A given Activity for starting third party login.
     */
    private void startJoypleNoGUI(Activity activity, AuthType authType) {
        // authType comes from noGUIAuthType, which is only set by the six-argument login; login
        // shows the login view while it is null.
        if (authType.equals(AuthType.GUEST)) {
            //GUEST login will not showed view.
            authorize(authType, new JoypleSession.JoypleStatusCallback() {
                @Override
                public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                    if (exception != null) {
                        externalStatusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, exception);
                    }
                }
            });
        } else if (authType.equals(AuthType.JOYPLE) || authType.equals(AuthType.NEST)) {
            //JOYPLE_CLIENT_API
            authorize(loginAccount, new JoypleSession.JoypleStatusCallback() {
                @Override
                public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                    if (exception != null) {
                        externalStatusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, exception);
                    }
                }
            });
        } else if (authType.equals(AuthType.FACEBOOK)) {
            //FACEBOOK_CLIENT_API
            AuthClient authClientFacebook = AuthClient.getInstance(AuthType.FACEBOOK.getLoginType());
            authClientFacebook.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
        } else if (authType.equals(AuthType.GOOGLE)) {
            //GOOGLE_CLIENT_API
            AuthClient authClientGoogle = AuthClient.getInstance(AuthType.GOOGLE.getLoginType());
            authClientGoogle.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
        } else if (authType.equals(AuthType.NAVER)) {
            //NAVER_CLIENT_API
            AuthClient authClientNaver = AuthClient.getInstance(AuthType.NAVER.getLoginType());
            authClientNaver.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
        } else if (authType.equals(AuthType.TWITTER)) {
            //TWITTER_CLIENT_API
            AuthClient authClientTwitter = AuthClient.getInstance(AuthType.TWITTER.getLoginType());
            authClientTwitter.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
        } else if (authType.equals(AuthType.GOOGLE_PLAY)) {
            AuthClient authClientGPlayGuest = AuthClient.getInstance(AuthType.GOOGLE_PLAY.getLoginType());
            authClientGPlayGuest.thirdPartyLogin(activity, AUTH_LOGIN_TYPE, externalStatusCallback);
        }
    }

    /**
     * A method that execute authorize the joyple account with the given account information.
     * <p>
     * For example with AuthType JOYPLE(Nest):
     *
     * <blockquote><pre>
     * {
     *  "login_type":"JOYPLE(Nest)"
     *  "uid":"---"
     *  "pw":"---"
     * }
     * </pre></blockquote>
     * </p>
     *
     * Or with AuthType.GOOGLE_PLAY:
     *
     * <blockquote><pre>
     * {
     *  "uid":"publickey"
     *  "login_type":"GOOGLE_PLAY"
     *  "mcc":"kr"
     * }
     * </pre></blockquote>
     *
     * @param accountInfo
     */
    public void authorize(Map<String, Object> accountInfo, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        // The external callback is set by login or join; calling authorize before either throws.
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Joyple externalStatusCallback is NULL.");
        }

        //get token listener from TokenManager.
        TokenManager.TokenListener tokenListener = TokenManager.getInstance().getTokenListener();

        final int loginType;
        try {
            // The cast takes whatever is stored under login_type; a missing key gives null and
            // unboxing throws, and a non-Integer value throws ClassCastException. Both surface as
            // JoypleRuntimeException, so callers must always put an Integer login type.
            loginType = (Integer) accountInfo.get(LOGIN_TYPE_PARAM_KEY);
        } catch (Exception e) {
            throw new JoypleRuntimeException("login_type parameter is NULL.");
        }

        /**
         * callback from service login type(JOYPLE/FACEBOOK/GOOGLE/TWITTER) or TokenManager
         */
        JoypleSession.JoypleStatusCallback wrapperCallback = new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                if (authorizationCallback != null) {
                    Logger.d("[Joyple]!!!!!!!!!!!!!!!!!!authorizationCallback isNOGUI::::" +isNOGUI);
                    authorizationCallback.callback(session, state, exception);
                    // In NO_GUI mode a FACEBOOK result stops after the caller's callback: no error
                    // dialog and no external callback, so the caller alone handles the outcome.
                    if (isNOGUI) {
                        // The login type is read again from the map by its string form, so it must
                        // still be present here when the callback fires.
                        if (Integer.parseInt(accountInfo.get(LOGIN_TYPE_PARAM_KEY).toString()) == AuthType.FACEBOOK.getLoginType()) {
                            return;
                        }
                    }
                }
                AuthType authType = AuthType.valueOf(loginType);
                // JOYPLE and GUEST failures show no dialog here; every other type shows one on
                // mActivity, which is only set by login(Activity, ...). Flows that reach this
                // without login() pass whatever mActivity held last.
                if (exception != null && !authType.equals(AuthType.JOYPLE) && !authType.equals(AuthType.GUEST)) {
                    JoypleAPIError responseError = exception.getAPIError();
                    AsyncErrorDialog dialog = new AsyncErrorDialog(mActivity);
                    dialog.show(responseError.getErrorCode());
                }

                // Types whose isNotifyExternal() is false are kept from the external callback on
                // error only; on success the external callback is always called.
                if (exception != null && authType.isNotifyExternal() == false) {
                    //If type of AuthType have exception. It should not be run external callback.
                    Logger.d("[Joyple]%s type is couldn't not notify to external statusCallback in error state.", authType.name());
                } else {
                    externalStatusCallback.callback(session, state, exception);
                }
            }
        };

        // authClient is replaced on every authorize call, so logout and withdraw act on the client
        // of the most recent authorization.
        authClient = AuthClient.getInstance(loginType);
        authClient.setStatusCallback(wrapperCallback);
        // sContext is used here, so initialize must have run first; it is never replaced once set.
        authClient.authorize(sContext, accountInfo, tokenListener);
        Logger.i("[Joyple]authorize() = %s", AuthType.valueOf(loginType));
    }

    /**
     * A method that execute authorize the joyple account with a status type only:
     *
     * <blockquote><pre>
     * {
     *  "login_type":"GUEST"
     *  "mcc":"---"
     * }
     * </pre></blockquote>
     *
     * @param authType
     * This is the type of galvano joyple account authorization.<br />
     * ex) {@link AuthType#GUEST}, {@link AuthType#REFRESH_TOKEN}, {@link AuthType#RETRY_API}<br />
     */
    public void authorize(AuthType authType, final JoypleSession.JoypleStatusCallback authorizationCallback) {
        // Only these status types carry no credentials, so only login_type and mcc are sent.
        if (authType == AuthType.GUEST || authType == AuthType.REFRESH_TOKEN || authType == AuthType.RETRY_API) {
            Map<String, Object> accountInfo = new HashMap<String, Object>();
            accountInfo.put(LOGIN_TYPE_PARAM_KEY, authType.getLoginType());
            accountInfo.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
            authorize(accountInfo, authorizationCallback);
        } else {
            throw new JoypleRuntimeException("authorize with AuthType must be status type: GUEST/REFRESH_TOKEN/RETRY_API");
        }
    }

    /**
     * A method that execute authorize the joyple account as GUEST_PLAY with AuthType.GOOGLE_PLAY:
     *
     * <blockquote><pre>
     * {
     *  "uid":"publickey"
     *  "login_type":"GOOGLE_PLAY"
     *  "mcc":"kr"
     * }
     * </pre></blockquote>
     *
     * @param authType
     * This is the type of galvano joyple account authorization.<br />
     * ex) {@link AuthType#GOOGLE_PLAY}<br />
     * @param connectAccount
     * GoogleID(Publickey) which be received by google play store.<br />
     */
    public void authorize(AuthType authType, String connectAccount, JoypleSession.JoypleStatusCallback authorizationCallback) {
        if ( authType == AuthType.GOOGLE_PLAY) {
            Map<String, Object> accountInfo = new HashMap<String, Object>();
            accountInfo.put(LOGIN_ID_PARAM_KEY, connectAccount);
            accountInfo.put(LOGIN_TYPE_PARAM_KEY, authType.getLoginType());
            accountInfo.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
            authorize(accountInfo, authorizationCallback);
        } else {
            throw new JoypleRuntimeException("authorize with AuthType must be status type: GOOGLE_PLAY");
        }
    }

    /**
     * A method that execute authorize the joyple account with the accessToken of an SNS session:
     *
     * <blockquote><pre>
     * {
     *  "sns_access_token":"---"
     *  "login_type":"FACEBOOK"
     *  "mcc":"---"
     * }
     * </pre></blockquote>
     *
     * @param authType
     * This is the type of galvano joyple account authorization.<br />
     * FACEBOOK/GOOGLE/NAVER/TWITTER.<br />
     * @param accessToken
     * accessToken which be received by the SNS session.
     * @param tokenSecret
     * secret string of twitter session, sent as sns_key.
     */
    void authorize(AuthType authType, String accessToken, String tokenSecret, JoypleSession.JoypleStatusCallback authorizationCallback) {
        // A null token throws only for the four SNS types; other types fall through and send a
        // null sns_access_token.
        if (accessToken == null) {
            if (authType.equals(AuthType.FACEBOOK)) {
                throw new JoypleRuntimeException("Facebook accessToken is NULL.");
            } else if (authType.equals(AuthType.GOOGLE)) {
                throw new JoypleRuntimeException("Google accessToken is NULL.");
            } else if (authType.equals(AuthType.NAVER)) {
                throw new JoypleRuntimeException("Naver accessToken is NULL.");
            } else if (authType.equals(AuthType.TWITTER)) {
                throw new JoypleRuntimeException("Twitter accessToken is NULL.");
            }
        }

        Map<String, Object> accountInfo = new HashMap<String, Object>();

        if (authType.equals(AuthType.FACEBOOK)) {
            accountInfo.put(LOGIN_TYPE_PARAM_KEY, AuthType.FACEBOOK.getLoginType());
        } else if (authType.equals(AuthType.GOOGLE)) {
            accountInfo.put(LOGIN_TYPE_PARAM_KEY, AuthType.GOOGLE.getLoginType());
        } else if (authType.equals(AuthType.NAVER)) {
            accountInfo.put(LOGIN_TYPE_PARAM_KEY, AuthType.NAVER.getLoginType());
        } else if (authType.equals(AuthType.TWITTER)) {
            accountInfo.put(LOGIN_TYPE_PARAM_KEY, AuthType.TWITTER.getLoginType());
            // Only Twitter sends the token secret, under sns_key.
            accountInfo.put(LOGIN_SNS_KEY, tokenSecret);
        }

        accountInfo.put(LOGIN_SNS_ACCESS_TOKEN, accessToken);
        accountInfo.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
        authorize(accountInfo, authorizationCallback);
    }

    /**
     * A method that deal with join JoypleID(email/pw) and device_collection_state and executing authorize.
     * <p>
     * It will update account information of JoypleID:
     *
     * <blockquote><pre>
     * {
     *  "email":"---"
     *  "pw":"---"
     *  "login_type":"JOIN"
     *  "mcc":"---"
     *  "device_collect_state":"1"
     * }
     * </pre></blockquote>
     * </p>
     *
     * @param activity
     * A given Activity for analysis of device collection.
     * @param statusCallback
     * External statusCallback interface.
     * @param account
     * email string of joyple account.
     * @param pw
     * password string of joyple account.
     */
    public void join(final Activity activity, final JoypleSession.JoypleStatusCallback statusCallback,
                     String account, String pw)  {
        // join replaces the external callback, which later flows such as logout and withdraw use.
        externalStatusCallback = statusCallback;

        Map<String, Object> accountInfo = new HashMap<String, Object>();
        accountInfo.put(LOGIN_TYPE_PARAM_KEY, AuthType.JOIN.getLoginType());
        accountInfo.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());

        accountInfo.put(JOIN_EMAIL_PARAM_KEY, account);
        accountInfo.put(PW_PARAM_KEY, pw);
        // join. for first join.
        accountInfo.put(JOIN_DEVICE_COLLECT_STATE, 1);
        //set device agreement status.
        JoypleSharedPreferenceManager.setAgreementStatus(activity.getApplicationContext(), true);

        authorize(accountInfo, new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state,
                                 JoypleException exception) {
                if (exception != null) {
                    externalStatusCallback.callback(session, JoypleSession.State.ACCESS_FAILED, exception);
                }
            }
        });
    }

    /**
     * A method that deal with login JoypleID(email/pw) and executing authorize.
     * <p>
     * It will authorize with joyple account email credentials of JoypleID:
     *
     * <blockquote><pre>
     * {
     *  "uid":"---"
     *  "pw":"---"
     *  "login_type":"JOYPLE(Nest)"
     *  "mcc":"---"
     * }
     * </pre></blockquote>
     * </p>
     *
     * @param activity
     * A given Activity for starting login.
     * @param noGUIAuthType
     * AuthType which using in NO_GUI authorization process.
     * @param account
     * email string of joyple account.
     * @param pw
     * password string of joyple account.
     */
    public void login(Activity activity, JoypleSession.JoypleStatusCallback externalStatusCallback,
                      boolean isNoGUI, AuthType noGUIAuthType, String account, String pw) {
        //JoypleID 로그인 추가.
        loginAccount = new HashMap<String, Object>();
        loginAccount.put(LOGIN_TYPE_PARAM_KEY, noGUIAuthType.getLoginType());
        loginAccount.put(MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
        loginAccount.put(LOGIN_ID_PARAM_KEY, account);
        loginAccount.put(PW_PARAM_KEY, pw);

        this.noGUIAuthType = noGUIAuthType;
        login(activity, externalStatusCallback, isNoGUI);
    }

    /**
     * A method that execute login with referring token information.<br />
     * If saved tokens exist, it refreshes them, otherwise it starts the NO_GUI process or the login view.
     * <p>
     * With saved tokens, it may authorize the joyple account with REFRESH_TOKEN:
     * <blockquote><pre>
     * {
     *  "login_type":"REFRESH_TOKEN"
     * }
     * </pre></blockquote>
     * </p>
     *
     * @param activity
     * A given Activity for starting login view.
     * @param externalStatusCallback
     * External statusCallback interface.
     * @param isNoGUI
     * A true/false key value of NO_GUI login process.
     */
    public void login(Activity activity, JoypleSession.JoypleStatusCallback externalStatusCallback,
                      boolean isNoGUI) {
        // mActivity is kept for error dialogs shown by the authorize wrapper callback.
        this.mActivity =activity;
        this.externalStatusCallback = externalStatusCallback;
        isNOGUI = isNoGUI;
        // The third-party pause is cleared first so a login view is not blocked by a pause left
        // from an earlier flow.
        set3rdPartyPause(false);
        // Saved tokens take precedence over NO_GUI and the login view: both must be non-empty for
        // the refresh path.
        if (hasPreferencesToken()) {
            //token refreshing with activity params.
            requestTokenRefresh(activity);
        } else if (isNoGUI && noGUIAuthType != null) {
            startJoypleNoGUI(activity,noGUIAuthType);
        } else {
            // with no NO_GUI type given, the user picks one on the login view
            isNOGUI = false;
            startJoypleLoginActivity(activity);
        }
    }

    /**
     * A method that will executing onActivityResult with AuthType and requestCode/resultCode/data.
     *
     * @param activity
     * A given Activity for starting login view.
     * @param authType
     * A type of galvano joyple account authorization.
     * @param requestCode
     * A request code value of onActivityResult method.
     * @param resultCode
     * A result code value of onActivityResult method.
     * @param data
     * A data value of onActivityResult method.
     */
    public void onActivityResult(Activity activity, AuthType authType, int requestCode, int resultCode, Intent data) {
        //requestCode, resultCode, data are passed to the AuthClient of the given authType.
        AuthClient.getInstance(authType.getLoginType()).onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * A method that will disconnect the current active joyple session.
     *
     */
    public void logout() {
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        // authClient is only set by authorize, so logging out before any authorization throws
        // NullPointerException.
        authClient.disconnect(externalStatusCallback);
    }

    /**
     * A method that will disconnect the current active joyple session.
     * @param statusCallback
     * External statusCallback interface.
     */
    public void logout(final JoypleSession.JoypleStatusCallback statusCallback) {
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        JoypleSession.JoypleStatusCallback wrapperCallback = new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                // The caller's callback runs before the external one for every state.
                statusCallback.callback(session, state, exception);
                externalStatusCallback.callback(session, state, exception);
            }
        };

        authClient.disconnect(wrapperCallback);
    }

    /**
     * A method that will withdraw the current active joyple session.
     *
     */
    public void withdraw() {
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        authClient.withdraw(externalStatusCallback);
    }

    /**
     * A method that will withdraw the current active joyple session.
     * @param statusCallback
     * External statusCallback interface.
     */
    public void withdraw(final JoypleSession.JoypleStatusCallback statusCallback) {
        if (externalStatusCallback == null) {
            throw new JoypleRuntimeException("Session statusCallback is NULL.");
        }

        JoypleSession.JoypleStatusCallback wrapperCallback = new JoypleSession.JoypleStatusCallback() {
            @Override
            public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
                statusCallback.callback(session, state, exception);
                externalStatusCallback.callback(session, state, exception);
            }
        };

        authClient.withdraw(wrapperCallback);
    }

    /**
     * Getting Static singleton context of Joyple.
     *
     * @return Context  : Static singleton context of Joyple
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * A method that runs the runnable on the UI thread, directly if already on it.
     * @param runnable
     */
    private final void runOnUiThread(Runnable runnable) {
        Looper mainLooper = Looper.getMainLooper();
        // On the main thread the runnable runs at once, so it must not assume it runs after the
        // caller returns.
        if (mainLooper.getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            Handler handler = new Handler(mainLooper);
            handler.post(runnable);
        }
    }

    /**
     * A method that posts the runnable to the UI thread after the given delay.
     * @param runnable
     * @param delayTime
     */
    private final void runOnUiThread(Runnable runnable, int delayTime) {
        Looper mainLooper = Looper.getMainLooper();
        Handler handler = new Handler(mainLooper);
        // The delayed variant always posts, even from the main thread.
        handler.postDelayed(runnable, delayTime);
    }

    /**
     * A setter method for token listener handling of authorization success of authorizationUrl.
     * @param tokenListener
     * A token listener is listening to the the result of authorization call.<br>
     * onToken() return tokens when authorization was succeed.<br />
     */
    private final void setTokenListener(TokenManager.TokenListener tokenListener) {
        TokenManager.getInstance().setTokenListener(tokenListener);
    }

    /**
     * A private setter method for authorizing current active joyple session.
     * @param authType
     * A type of galvano joyple account authorization.
     */
    final void setAuthType(AuthType authType) {
        JoypleSharedPreferenceManager.setLoginType(sContext, authType);
    }

    /**
     * A private getter method for authorizing current active joyple session.
     * @return AuthType  : A type of galvano joyple account authorization.
     */
    final AuthType getAuthType() {
        String authType = JoypleSharedPreferenceManager.getLoginType(sContext);
        // The saved login type string is turned back into an AuthType; it must have been saved by
        // setAuthType.
        return AuthType.valueOf(authType);
    }

    /**
     * A setter method for delay condition of first login process.<br />
     *
     * @param isWelcomeUI
     * If isWelcomeUI is true, it stands for delayed state of UI processing.
     */
    public final void setWelcomeUIStatus(boolean isWelcomeUI) {
        this.isWelcomeUI = isWelcomeUI;
    }

    /**
     * A getter method for delay condition of first login process.<br />
     *
     * @return boolean  : If isWelcomeUI is true, it stands for delayed state of UI processing.
     */
    public final boolean isWelcomeUIStatus() {
        return isWelcomeUI;
    }

    /**
     * A getter method for delay condition of third-party login process which is authorized on the other UI.
     *
     * @return boolean  : If is3rdPartyPause is true, it stands for delayed state of UI processing for other activity(3rd-pay/login/...)
     */
    final boolean is3rdPartyPause() {
        return is3rdPartyPause;
    }

    /**
     * A setter method for delay condition of third-party login process which is authorized on the other UI.
     *
     * @param is3rdPartyPause
     * If is3rdPartyPause is true, it stands for delayed state of UI processing for other activity(3rd-pay/login/...)
     */
    final void set3rdPartyPause(boolean is3rdPartyPause) {
        this.is3rdPartyPause = is3rdPartyPause;
    }

    /**
     * A getter method for default external statusCallback interface. which is used when change of session state has been arised.
     *
     * @return JoypleStatusCallback  : External statusCallback interface
     */
    public final JoypleSession.JoypleStatusCallback getExternalStatusCallback() {
        return externalStatusCallback;
    }

    /**
     * A getter method for access code of the authenticated account.
     *
     * @return String  : returns string of access_token that used server connection and validation.
     */
    public String getAccessToken() {
        return TokenManager.getInstance().getAccessToken();
    }

    /**
     * A getter method for refresh code of the authenticated account.
     *
     * @return String  : returns string of refresh_token that used for re-issue the omit expired access_token.
     */
    public String getRefreshToken() {
        return TokenManager.getInstance().getRefreshToken();
    }

    /**
     * A method that validate the status of given access_token.
     *
     * @return boolean : The status returns <strong>'true'</strong> if given access_token(status) is valid.
     *                   It returns <strong>'false'</strong> if given access_token is via false status.
     */
    public boolean hasToken() {
        return TokenManager.getInstance().hasToken();
    }

    /**
     * A method that checks that both saved accessToken and refreshToken are present.
     *
     * @return boolean : The status returns <strong>'true'</strong> if both saved tokens are not empty.
     *                   It returns <strong>'false'</strong> otherwise.
     */
    public boolean hasPreferencesToken() {
        return !(ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getAccessToken(sContext))) &&
               !(ObjectUtils.isEmpty(JoypleSharedPreferenceManager.getRefreshToken(sContext)));
    }

    /**
     * @hide
     * public method that require push token.
     *
     * @return String : push token.
     */
    public String getPushToken() {
        return TokenManager.getInstance().getPushToken();
    }

    /**
     * @hide
     * public method that sets push token.
     */
    public void setPushToken(String pushToken) {
        TokenManager.getInstance().setPushToken(pushToken);
    }

    /**
     * A method that returns <i><strong>clientSecret</strong><i/> key (joyple ID) of Galvano thirdParty.
     *
     * @return String  : returns string of <i><strong>clientSecret</strong><i/> for Galvano thirdParty joyple account.
     */
    public String getClientSecret() {
        return TokenManager.getInstance().getClientSecret();
    }

    /**
     * A method that setup <i><strong>clientSecret</strong><i/> key (joyple ID) of Galvano thirdParty.
     *
     */
    public void setClientSecret(String clientSecret) {
        TokenManager.getInstance().setClientSecret(clientSecret);
    }

    /**
     * A method that setup <i><strong>log level</strong><i/> of Joyple thirdParty.<br />
     *
     * @param logLevel
     * The level of log could be change to NONE/ERROR/WARNING/INFO/DEBUG.<br />
     * {@link LogLevel} : {LogLevel.NONE, LogLevel.ERROR, LogLevel.WARNING, LogLevel.INFO, LogLevel.DEBUG}<br />
     */
    public void setLogLevel(LogLevel logLevel) {
        JoypleLogger.setLogLevel(logLevel);
    }

    /**
     * A method that print <i><strong>(access_token)</strong><i/> key (joyple ID) of Galvano thirdParty.
     *
     * @return String  : description of authorization.
     */
    @Override
    public String toString() {
        String description = "accessToken:" + TokenManager.getInstance().getAccessToken();
        return  "{" + description + "}";
    }

    /**
     * @deprecated
     * A method that opens the joyple main view when the active session is opened.
     *
     */
    @Deprecated
    public void main(final Activity activity, final Bundle... bundle) {
        //check session.
        JoypleSession session = JoypleSession.getActiveSession();
        // The main view is opened only for an opened session; otherwise it throws.
        if (!session.isOpened()) {
            throw new JoypleRuntimeException("Couldn't move to joyple main, session has been closed.");
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //start joyple main activity
                try {
                    Intent intent = new Intent(activity, Class.forName("com.galvano.platform.account.ui.GalvanoMainNoFriendsActivity"));
                    // Only the first bundle is used; further ones are ignored.
                    if (bundle != null && bundle.length != 0) {
                        intent.putExtras(bundle[0]);
                    }
                    // Request code 15002 identifies this view in the caller's onActivityResult.
                    activity.startActivityForResult(intent, 15002);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * @deprecated
     *
     * @param joypleSession
     * @param callback
     */
    @Deprecated
    public void getProfile(JoypleSession joypleSession, ObjectCallback<JoypleProfile> callback) {
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, joypleSession,
                JoypleAPI.PROFILE_URI, callback, JoypleProfile.class);
        request.appendParam("scope", "user_info,services,devices,games");
        request.appendParam("udid", DeviceUtilsManager.getInstance().getDeviceId());

        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
    }

    /**
     * @deprecated
     *
     * @return
     * @throws JoypleException
     * @throws IOException
     */
    @Deprecated
    public JoypleProfile getProfileSync() throws JoypleException, IOException {
        JoypleSession joypleSession = JoypleSession.getActiveSession();
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, joypleSession, JoypleAPI.PROFILE_URI,
                null, JoypleProfile.class);
        Response response = request.getResponse();

        return response.getJoypleObject().cast(JoypleProfile.class);
    }

    /**
     * @deprecated
     *
     * @param joypleSession
     * @param callback
     */
    @Deprecated
    public void getFriends(JoypleSession joypleSession, ObjectCallback<JoypleFriends> callback) {
        RequestAsyncTask task = new RequestAsyncTask(
                JoypleAPI.getAbstractRequest(Request.Method.GET, joypleSession, JoypleAPI.FRIENDS_URI,
                        callback, JoypleFriends.class));
        task.execute();
    }

    /**
     * @deprecated
     *
     * @return
     * @throws JoypleException
     * @throws IOException
     */
    @Deprecated
    public JoypleFriends getFriendsSync() throws JoypleException, IOException {
        JoypleSession joypleSession = JoypleSession.getActiveSession();
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, joypleSession, JoypleAPI.FRIENDS_URI,
                null, JoypleFriends.class);
        Response response = request.getResponse();

        return response.getJoypleObject().cast(JoypleFriends.class);
    }

    /**
     * @deprecated
     *
     * @param joypleSession
     * @param friendsUserKey
     * @param response
     */
    @Deprecated
    public void addFriends(JoypleSession joypleSession, final int friendsUserKey,
                               final JoypleAppResponse response) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAPI.ADD_FRIENDS_URI);
        request.addParameter("f_userkey", friendsUserKey);
        request.post(response);
    }

    /**
     * @deprecated
     *
     * @param joypleSession
     * @param friendsUserKey
     * @param status
     * @param response
     */
    @Deprecated
    public void updateFriendsStatus(JoypleSession joypleSession, final int friendsUserKey,
                                    final int status, JoypleAppResponse response) {
        JoypleAppRequest request = new JoypleAppRequest(JoypleAPI.UPDATE_FRIENDS_STATUS_URI);
        request.addParameter("f_userkey", friendsUserKey);
        request.addParameter("f_status", status);
        request.post(response);
    }

    /**
     * @deprecated
     *
     * @param joypleSession
     * @param nickName
     * @param callback
     */
    @Deprecated
    public void getSearchedUsers(JoypleSession joypleSession, final String nickName,
                                 final ObjectCallback<JoypleUsers> callback) {
        Request request = JoypleAPI.getAbstractRequest(Request.Method.GET, joypleSession, JoypleAPI.SEARCH_FRIENDS_URI,
                callback, JoypleUsers.class);
        request.appendParam("nickname", nickName);

        RequestAsyncTask task = new RequestAsyncTask(request);
        task.execute();
    }

    /**
     * @deprecated
     *
     * @param appResponse
     */
    @Deprecated
    public void withdraw(final JoypleAppResponse appResponse) {
        JoypleAppResponse wrapperResponse = new JoypleAppResponse() {

            @Override
            public void onComplete(JSONObject json, Response response) throws JSONException {
                // WITHDRAW is reported before the session expires and CLOSED after, so listeners
                // see both states in that order before the caller's response.
                externalStatusCallback.callback(
                        JoypleSession.getActiveSession(), JoypleSession.State.WITHDRAW, null);
                //call session expire.
                JoypleSession.expires();
                externalStatusCallback.callback(
                        JoypleSession.getActiveSession(), JoypleSession.State.CLOSED, null);

                appResponse.onComplete(json, response);
            }

            @Override
            public void onError(Response response) {
                appResponse.onError(response);
            }
        };

        JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.WITHDRAW_URI);
        request.post(wrapperResponse);
    }

    /**
     * A static singleton inner class having lazy loading pattern and thread safeness.
     *
     */
    private static final class JoypleHolder {
        /**
         * The holder class loads on first getInstance call, and class initialization makes the one
         * instance safe to create across threads.
         */
        public static final Joyple instance = new Joyple();
    }

    /**
     * Joyple constructor which is hidden by private pattern.
     */
    private Joyple() {}

}
