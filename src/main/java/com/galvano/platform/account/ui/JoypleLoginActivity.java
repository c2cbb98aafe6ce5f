/*
 * The login start screen: it offers a guest button and an account button over a welcome area, and
 * hosts login fragments above it. onCreate sets the joyple_login layout, which defines the
 * fragment container, and installs this class's session callback. It lays out the welcome area and
 * may then open the agreement page. Session states reach onLogin through authorizationCallback.
 * onLogin drives the progress dialog and the welcome area, and on OPEN it sets a result and
 * finishes. The FragmentAware hooks dim the screen and hide the welcome area while a fragment is
 * up, and undo this when it finishes. loginAreaVisible survives recreation through the saved state
 * and is applied again in onResume.
 */
package com.galvano.platform.account.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.RelativeLayout;

import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentAware;
import com.galvano.platform.account.ui.view.accounts.GalvanoLoginAccountFragment;
import com.galvano.platform.account.ui.view.accounts.JoypleAccountEnrollFragment;

/**
 * Joypl Id 로그인 UI 구현
 * 
 */
public class JoypleLoginActivity extends JoypleActivity implements FragmentAware,
        View.OnClickListener {

    /**
     * A private static field that hides the parent's TAG only inside this class; the parent's
     * methods keep logging with their own field.
     */
    private static final String TAG = "JoypleLoginActivity:";
    /**
     * The background is applied only when JR.drawable for this name returns a value above 0.
     */
    private static final String THIRD_PARTY_LOGIN_BACKGROUND_IMAGE = "app_galvano_login";
    /**
     * Bundle key used to save and restore loginAreaVisible.
     */
    private static final String LOGIN_VISIBLE_KEY_NAME = "com.galvano.platform.account.core.JoypleLoginActivity.loginAreaVisible";

    RelativeLayout welcomeArea;
    RelativeLayout guestBtn;
    RelativeLayout accountBtn;
    RelativeLayout dimLayout;

    /**
     * Starts true, is updated by showLoginArea and hideLoginArea, and is applied again on every
     * onResume.
     */
    private boolean loginAreaVisible = true;
    /**
     * Replaced on each showProgress call; hideProgress dismisses only the dialog held here.
     */
    private ProgressDialog pd;
    /**
     * True while a fragment covers the screen. onLogin reads it to skip the welcome area and error
     * dialog on a failed login.
     */
    private boolean isDimBehind = false;
    private Joyple joyple = Joyple.getInstance();

    /**
     * This field hides the parent's authorizationCallback. onCreate passes it to the parent
     * through setStatusCallback, so the login page receives this callback.
     */
    private JoypleSession.JoypleStatusCallback authorizationCallback = new JoypleSession.JoypleStatusCallback() {
        @Override
        public void callback(JoypleSession session, JoypleSession.State state, JoypleException error) {
            onLogin(state, error);
            Logger.d(TAG + "authorizationCallback, callback() , state:%s", state.name());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before initializeLayout, which looks up views, and before openClickWrapLayer,
        // which needs the container id.
        setContentView(JR.layout("joyple_login"));
        // Hands this class's callback to the parent, so openLoginLayer passes it to the login
        // fragment.
        setStatusCallback(authorizationCallback);
        initializeLayout();
        super.openClickWrapLayer();
    }

    private void initializeLayout() {
        RelativeLayout rootView = (RelativeLayout) findViewById(JR.id("helloJoyple"));
        if (JR.drawable(THIRD_PARTY_LOGIN_BACKGROUND_IMAGE) > 0) {
            // background 이미지 사용시
            rootView.setBackgroundResource(JR.drawable(THIRD_PARTY_LOGIN_BACKGROUND_IMAGE));
        }

        dimLayout = (RelativeLayout) findViewById(JR.id("login_dim_ly"));
        welcomeArea = (RelativeLayout) findViewById(JR.id("joyple_session_closed_area"));
        guestBtn = (RelativeLayout) findViewById(JR.id("joyple_login_guest_area"));
        accountBtn = (RelativeLayout) findViewById(JR.id("joyple_login_account_area"));

        // New params replace those from the XML. The bottom margin depends on orientation, and any
        // other orientation value leaves it at 0.
        RelativeLayout.LayoutParams welcomAreaLayout = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            welcomAreaLayout.bottomMargin = (int) getResources().getDimension(
                    JR.dimen("gamestart_content_margin_bottom"));
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            welcomAreaLayout.bottomMargin = (int) getResources().getDimension(
                    JR.dimen("gamestart_content_margin_bottom_land"));
        }
        welcomAreaLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        welcomAreaLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        welcomeArea.setLayoutParams(welcomAreaLayout);

        guestBtn.setOnClickListener(this);
        accountBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The clicked view is matched by id against the two buttons.
        if (id == guestBtn.getId()) {// guest 계정 로그인
            // The guest button logs in through the GOOGLE_PLAY login type.
            AuthClient client = AuthClient.getInstance(AuthType.GOOGLE_PLAY.getLoginType());
            // Results of the third-party flow come back to onLogin through authorizationCallback;
            // activity results are forwarded in onActivityResult.
            client.thirdPartyLogin(JoypleLoginActivity.this, Joyple.AUTH_LOGIN_TYPE, authorizationCallback);
        } else if (id == accountBtn.getId()) {// 조이플 계정 로그인
            super.openLoginLayer();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The welcome UI status is cleared on every finish; openClickWrapLayer shows the agreement
        // page only while it is set, that is, on the login view that Joyple starts next.
        joyple.setWelcomeUIStatus(false);
    }

    /**
     * Example: state ACCESS shows the progress dialog and hides the welcome area. OPEN dismisses
     * the dialog, sets RESULT_FIRST_USER and finishes. JOIN only dismisses the dialog, and any
     * other state is only logged.
     */
    private void onLogin(JoypleSession.State state, JoypleException exception) {
        if (state.equals(JoypleSession.State.ACCESS)) {
            showProgress();
            hideLoginArea();
        } else if (state.equals(JoypleSession.State.OPEN)) {
            hideProgress();
            setResult(RESULT_FIRST_USER);
            finish();
        } else if (state.equals(JoypleSession.State.ACCESS_FAILED)) {
            hideProgress();
            // With a fragment on screen, a failure returns here, so it shows no welcome area, no
            // error dialog and no log line.
            if (isDimBehind) {
                return;
            } else {
                showLoginArea();
            }
            // Requires a non-null exception that carries an API error.
            finishLoginActivityByLoginError(exception);

        } else if (state.equals(JoypleSession.State.JOIN)) {
            hideProgress();
        }
        Logger.i(TAG + "onLogin STATE:%s", state);
    }

    private void finishLoginActivityByLoginError(JoypleException exception) {
        // The dialog is chosen by the error code; the error type is only logged.
        int errorCode = exception.getAPIError().getErrorCode();
        String errorMessage = exception.getAPIError().getErrorType();
        AsyncErrorDialog errorDialog = new AsyncErrorDialog(this);
        errorDialog.show(errorCode);
        Logger.e(exception, TAG + "ACCESS_FAILED: errorCode:%d, errorType:%s", errorCode,
                errorMessage);

    }

    private void showLoginArea() {
        welcomeArea.setVisibility(View.VISIBLE);
        loginAreaVisible = true;
        Logger.d(TAG + "showLoginArea, loginAreaVisible:%s", String.valueOf(loginAreaVisible));
    }

    private void hideLoginArea() {
        if (welcomeArea != null) {
            welcomeArea.setVisibility(View.INVISIBLE);
        }
        loginAreaVisible = false;
        Logger.d(TAG + "hideLoginArea, loginAreaVisible:%s", String.valueOf(loginAreaVisible));
    }

    /**
     * Acts only when the value changes, so repeated calls with the same value leave the dim layer
     * as it is.
     */
    void setWindowDimBehind(boolean isDimBehind) {
        if (this.isDimBehind != isDimBehind) {
            this.isDimBehind = isDimBehind;
            if (isDimBehind) {
                dimLayout.setVisibility(View.VISIBLE);
            } else {
                dimLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showProgress() {
        pd = new ProgressDialog(this);

        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.show();

        // The custom layout is set after show(), and it replaces the dialog's default view.
        pd.setContentView(JR.layout("custom_progress"));
    }

    private void hideProgress() {
        if (pd != null) {
            // Failures while dismissing, for example once the window is gone, are logged and
            // swallowed.
            try {
                if (pd.isShowing()) {
                    pd.dismiss();
                }
            } catch (Exception e) {
                Logger.d(TAG + " dismiss error : " + e);
            }

        }
    }

    @Override
    public void fragmentOnStart(BaseFragment fragment) {
        setWindowDimBehind(true);
        hideLoginArea();
    }

    @Override
    public void fragmentSwitch(BaseFragment currentFragment, BaseFragment newFragment) {
        // backStep true
        super.switchFragments(currentFragment, newFragment);

    }

    @Override
    public void fragmentSwitch(BaseFragment currentFragment, BaseFragment newFragment,
            boolean backStep) {

    }

    @Override
    public void fragmentPushBack() {
        super.popFragment();

    }

    @Override
    public void fragmentFinish(BaseFragment fragment) {
        setWindowDimBehind(false);
        showLoginArea();
        super.removeFragment(fragment);

    }

    @Override
    public void fragmentDataMove(BaseFragment currentFragment, BaseFragment newFragment, String data) {
        // The new fragment reads the text under the key "DATA"; setArguments must run before that
        // fragment is added.
        Bundle args = new Bundle();
        args.putString("DATA", data);
        newFragment.setArguments(args);
        // backStep true
        super.switchFragments(currentFragment, newFragment);
    }

    @Override
    public void fragmentDataMove(BaseFragment currentFragment, BaseFragment newFragment,
            String data, boolean backStep) {

    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // A fragment that the system recreates (on rotation) has no callback: it gets this one.
        if (fragment instanceof GalvanoLoginAccountFragment) {
            ((GalvanoLoginAccountFragment) fragment).setStatusCallback(authorizationCallback);
        } else if (fragment instanceof JoypleAccountEnrollFragment) {
            ((JoypleAccountEnrollFragment) fragment).setStatusCallback(authorizationCallback);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The same result is forwarded to the handler of each of the four auth types in turn.
        joyple.onActivityResult(this, AuthType.FACEBOOK, requestCode, resultCode, data);
        joyple.onActivityResult(this, AuthType.GOOGLE, requestCode, resultCode, data);
        joyple.onActivityResult(this, AuthType.TWITTER, requestCode, resultCode, data);
        joyple.onActivityResult(this, AuthType.GOOGLE_PLAY, requestCode, resultCode, data);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
        if (savedInstance != null) {
            // getBoolean yields false when the key is absent.
            loginAreaVisible = savedInstance.getBoolean(LOGIN_VISIBLE_KEY_NAME);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applies the restored or current value to the view after recreation or return.
        if (loginAreaVisible)
            showLoginArea();
        else
            hideLoginArea();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        Logger.d(TAG + "current back-stack entry count: %d",
                fragmentManager.getBackStackEntryCount());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored so that onRestoreInstanceState can read it back after recreation.
        outState.putBoolean(LOGIN_VISIBLE_KEY_NAME, loginAreaVisible);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Super pops the newest back stack entry or, if there is none, finishes the activity.
        // Either way the dim layer is then removed and the welcome area shown. Example: with the
        // login fragment on the back stack, Back removes it and the buttons reappear.
        super.onBackPressed();
        setWindowDimBehind(false);
        showLoginArea();
    }
}
