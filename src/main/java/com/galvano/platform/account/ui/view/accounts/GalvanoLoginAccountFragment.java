/*
 * This fragment shows an email/password login form with buttons for close, password recovery,
 * sign-up and social logins. onClick dispatches by comparing view ids. The email path validates
 * input in a fixed order: email empty, password empty, email format, then password format. Only
 * when all four pass does it send an authorize request. The social buttons hand off to the
 * AuthClient for their type. The status callback given to newInstance is shared: it is passed to
 * the next fragments and to social logins, and it is invoked after every email-login result.
 */
package com.galvano.platform.account.ui.view.accounts;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvano.android.utils.DeviceUtilsManager;
import com.galvano.platform.account.api.ui.AsyncErrorDialog;
import com.galvano.platform.account.core.AuthClient;
import com.galvano.platform.account.core.AuthType;
import com.galvano.platform.account.core.JR;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.core.JoypleSession;
import com.galvano.platform.account.core.JoypleUtil;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.ui.common.BaseFragment;
import com.galvano.platform.account.ui.common.FragmentType;

import java.util.HashMap;
import java.util.Map;

public class GalvanoLoginAccountFragment extends BaseFragment implements View.OnClickListener {
	/** Views */
	private RelativeLayout loginAccountTopArea;
	private RelativeLayout loginAccountContentArea;
	private RelativeLayout closeBtn, galvanoLoginConfirmBtn, findPasswordViewBtn, enrollViewBtn;
	private RelativeLayout googleLoginLayout, facebookLoginLayout, twitterLoginLayout, kakaoLoginLayout, naverLoginLayout;
	private ImageButton googleLoginBtn, facebookLoginBtn, twitterLoginBtn, kakaoLoginBtn, naverLoginBtn;
	private EditText accountText, passwordText;
	private TextView accountErrText, passwordErrText;
	
	/** Login Protocol Key */
	private static final String LOGIN_TYPE_PARAM_KEY = "login_type";
	/**
	 * Together with login_type above, these are the keys of the map that requestGalvanoLoginAPI
	 * passes to authorize.
	 */
	private static final String LOGIN_ID_PARAM_KEY = "uid";
	private static final String LOGIN_PW_PARAM_KEY = "pw";
	private static final String LOGIN_MCC_PARAM_KEY = "mcc";
	
	/** Joyple Callback Instance*/
	private JoypleSession.JoypleStatusCallback authorizationCallback;
	/**
	 * Shared instance used both to send the email login and to route activity results to the
	 * social providers.
	 */
	private Joyple joyple = Joyple.getInstance();
	
	/**
	 * The callback is set through a setter rather than fragment arguments, so it is not restored
	 * if the system recreates the fragment; the hosting JoypleLoginActivity sets it again then.
	 */
	public static GalvanoLoginAccountFragment newInstance(JoypleSession.JoypleStatusCallback authorizationCallback) {
		GalvanoLoginAccountFragment fragment = new GalvanoLoginAccountFragment();
		fragment.setStatusCallback(authorizationCallback);
	
		return fragment;
	}
	
	/**
	 * Replaces the callback used by every later click and login result. It must be set before an
	 * email login completes, because that result calls it without a null check.
	 */
	public void setStatusCallback(JoypleSession.JoypleStatusCallback authorizationCallback) {
		this.authorizationCallback = authorizationCallback;
	}
	
	public GalvanoLoginAccountFragment() {
		// Fragment type and layout id are read by the base class; rootView used in onCreateView
		// comes from there.
		this.fragmentType = FragmentType.LOGIN_ACCOUNT_FRAGMENT;
		this.layoutId = JR.layout("galvano_login_account"); 
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Logger.d(TAG + " !!!!!!!!!!!!!!!!!!!!!!onCreate:::::::::::");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base call must run first, because every findViewById below reads rootView, which
		// this method never assigns.
		super.onCreateView(inflater, container, savedInstanceState);
		Logger.d(TAG + " !!!!!!!!!!!!!!!!!!!!!!onCreateView:::::::::::");
		
		loginAccountTopArea = (RelativeLayout)rootView.findViewById(JR.id("login_account_top_ly"));
		loginAccountContentArea = (RelativeLayout)rootView.findViewById(JR.id("login_account_content_ly"));
		closeBtn = (RelativeLayout)rootView.findViewById(JR.id("login_account_close_btn"));
		
		// The content area fills its parent, with side margins chosen by orientation: margin_15 in
		// portrait, margin_40 in landscape. Any other orientation value leaves the side margins at
		// zero.
		RelativeLayout.LayoutParams loginAccountContentLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			loginAccountContentLayout.leftMargin = (int)getResources().getDimension(JR.dimen("margin_15"));
			loginAccountContentLayout.rightMargin = (int)getResources().getDimension(JR.dimen("margin_15"));
		}else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			loginAccountContentLayout.leftMargin = (int)getResources().getDimension(JR.dimen("margin_40"));
			loginAccountContentLayout.rightMargin = (int)getResources().getDimension(JR.dimen("margin_40"));
		}
		// Anchoring below the top area plus the dimension-based top margin keeps the form from
		// overlapping the header.
		loginAccountContentLayout.addRule(RelativeLayout.BELOW, loginAccountTopArea.getId());
		loginAccountContentLayout.topMargin = (int)getResources().getDimension(JR.dimen("login_account_content_top_margin"));
		
		loginAccountContentArea.setLayoutParams(loginAccountContentLayout);
		
		accountText = (EditText)rootView.findViewById(JR.id("login_account_galvano_email_et"));
		passwordText = (EditText)rootView.findViewById(JR.id("login_account_galvano_password_et"));
		
		accountErrText = (TextView)rootView.findViewById(JR.id("login_account_galvano_email_err_text"));
		passwordErrText = (TextView)rootView.findViewById(JR.id("login_account_galvano_password_err_text"));
		galvanoLoginConfirmBtn = (RelativeLayout)rootView.findViewById(JR.id("login_account_galvano_login_btn"));
		
		findPasswordViewBtn = (RelativeLayout)rootView.findViewById(JR.id("login_account_find_password_btn"));
		enrollViewBtn = (RelativeLayout)rootView.findViewById(JR.id("login_account_enroll_btn"));
		
		closeBtn.setOnClickListener(this);
		galvanoLoginConfirmBtn.setOnClickListener(this);
		findPasswordViewBtn.setOnClickListener(this);
		enrollViewBtn.setOnClickListener(this);
		
		googleLoginLayout = (RelativeLayout)rootView.findViewById(JR.id("login_google_ly"));
		facebookLoginLayout = (RelativeLayout)rootView.findViewById(JR.id("login_facebook_ly"));
		twitterLoginLayout = (RelativeLayout)rootView.findViewById(JR.id("login_twitter_ly"));
		kakaoLoginLayout = (RelativeLayout)rootView.findViewById(JR.id("login_kakao_ly"));
		naverLoginLayout = (RelativeLayout)rootView.findViewById(JR.id("login_naver_ly"));
		
		// Only the Naver, Kakao and Twitter rows are hidden; Google and Facebook stay visible. All
		// five buttons still get click listeners below.
		naverLoginLayout.setVisibility(View.GONE);
		kakaoLoginLayout.setVisibility(View.GONE);
		twitterLoginLayout.setVisibility(View.GONE);

		googleLoginBtn = (ImageButton)rootView.findViewById(JR.id("login_google_ib"));
		facebookLoginBtn = (ImageButton)rootView.findViewById(JR.id("login_facebook_ib"));
		twitterLoginBtn = (ImageButton)rootView.findViewById(JR.id("login_twitter_ib"));
		kakaoLoginBtn = (ImageButton)rootView.findViewById(JR.id("login_kakao_ib"));
		naverLoginBtn = (ImageButton)rootView.findViewById(JR.id("login_naver_ib"));
		
		googleLoginBtn.setOnClickListener(this);
		facebookLoginBtn.setOnClickListener(this);
		twitterLoginBtn.setOnClickListener(this);
		kakaoLoginBtn.setOnClickListener(this);
		naverLoginBtn.setOnClickListener(this);
		
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {		
		super.onAttach(activity);
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedInstanceState){
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle saveInstanceState) {
		super.onActivityCreated(saveInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed to both the Facebook and the Google handler, whichever of them
		// started the activity.
		joyple.onActivityResult(getActivity(), AuthType.FACEBOOK, requestCode, resultCode, data);
		joyple.onActivityResult(getActivity(), AuthType.GOOGLE, requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		// The first matching id wins, and all compared views must have been looked up in
		// onCreateView before any click arrives.
		int resId = v.getId();
		
		if(resId == galvanoLoginConfirmBtn.getId()) {
			
			String accountStr = accountText.getText().toString();
			String passworStr = passwordText.getText().toString();
			
			// Field text is read at click time and goes through the validation chain; no request
			// is sent from here directly.
			attempGalvanoLogin(accountStr, passworStr);
			
		}else if(resId == closeBtn.getId()) {
			// The keyboard is hidden before the fragment closes so it does not stay open over the
			// host.
			hideSoftKeyboard(v);
			finish();
		
		}else if(resId == findPasswordViewBtn.getId()) {
			// The password-find and enroll screens receive the same callback, so a login finished
			// there reaches the same listener.
			switchFragment(this, JoyplePasswordFindFragment.newInstance(authorizationCallback));

		}else if(resId == enrollViewBtn.getId()) {
			switchFragment(this, JoypleAccountEnrollFragment.newInstance(authorizationCallback));
			
		}else if(resId == googleLoginBtn.getId()) {
			AuthClient authClientGoogle = AuthClient.getInstance(AuthType.GOOGLE.getLoginType());
			// Social logins report straight to authorizationCallback, unlike the email login,
			// which wraps it to handle the form first.
			authClientGoogle.thirdPartyLogin(getActivity(), Joyple.AUTH_LOGIN_TYPE, authorizationCallback);
			
		}else if(resId == facebookLoginBtn.getId()) {
			AuthClient authClientFacebook = AuthClient.getInstance(AuthType.FACEBOOK.getLoginType());
			authClientFacebook.thirdPartyLogin(getActivity(), Joyple.AUTH_LOGIN_TYPE, authorizationCallback);
			
		}else if(resId == twitterLoginBtn.getId()) {
			AuthClient authClientTwitter = AuthClient.getInstance(AuthType.TWITTER.getLoginType());
			authClientTwitter.thirdPartyLogin(getActivity(), Joyple.AUTH_LOGIN_TYPE, authorizationCallback);
			
		}else if(resId == kakaoLoginBtn.getId()) {
			
		}else if(resId == naverLoginBtn.getId()) {
			AuthClient authClientNaver = AuthClient.getInstance(AuthType.NAVER.getLoginType());
			authClientNaver.thirdPartyLogin(getActivity(), Joyple.AUTH_LOGIN_TYPE, authorizationCallback);
			
		}
	}
	
	private void requestGalvanoLoginAPI(String accountStr, String passworStr) {
		// The request carries the JOYPLE login type, the raw id and password, the device mcc, and
		// device_collect_state fixed at 1.
		Map<String, Object> accountInfo = new HashMap<String, Object>();
		
		accountInfo.put(LOGIN_TYPE_PARAM_KEY, AuthType.JOYPLE.getLoginType());
		accountInfo.put(LOGIN_ID_PARAM_KEY, accountStr);
		accountInfo.put(LOGIN_PW_PARAM_KEY, passworStr);
		accountInfo.put(LOGIN_MCC_PARAM_KEY, DeviceUtilsManager.getInstance().getMcc());
		accountInfo.put("device_collect_state", 1);
		
		joyple.authorize(accountInfo, new JoypleSession.JoypleStatusCallback() {
			
			@Override
			public void callback(JoypleSession session, JoypleSession.State state, JoypleException exception) {
				// Without an exception, the fragment closes only on OPEN; any other state leaves
				// the form in place.
				if(exception == null) {
					if (state == JoypleSession.State.OPEN) {
						finish();
					}
				} else {
					// On failure both fields are cleared and a dialog shows the API error code;
					// the error texts under the fields are left unchanged.
					initAccountField();
					
					JoypleAPIError responseError = exception.getAPIError();
					
					AsyncErrorDialog dialog = new AsyncErrorDialog(activity);
					dialog.show(responseError.getErrorCode());
				}
				
				// The outer callback runs for every outcome, and only after the local handling, so
				// on failure the host is told after the dialog is shown.
				authorizationCallback.callback(session, state, exception);
			}
		});
	}
	
	private void attempGalvanoLogin(String accountStr, String passworStr) {
		// Checks stop at the first failure. For example, account "user" with an empty password
		// shows only the empty-password message. Once a password is typed, "user" fails the format
		// check and the email field is cleared.
		if (TextUtils.isEmpty(accountStr)) {
			
			accountErrText.setText(JR.string("errorui_common_emptyemail_label_title"));
			accountErrText.setVisibility(View.VISIBLE);
			accountText.requestFocus();
			
		} else {
			// Each passed check hides its own error text, so a message from an earlier attempt
			// disappears once that field is fixed.
			accountErrText.setVisibility(View.GONE);
			
			if (TextUtils.isEmpty(passworStr)) {
				
				passwordErrText.setText(JR.string("errorui_common_emptypw_label_title"));
				passwordErrText.setVisibility(View.VISIBLE);
				passwordText.requestFocus();
				
			} else {
				passwordErrText.setVisibility(View.GONE);
				
				boolean isVaild = JoypleUtil.isValidateEmailAddress(accountStr);
				
				if (!isVaild) {
					// 유효성 검사 실패
					accountText.setText("");
					accountText.requestFocus();
					
					accountErrText.setText(JR.string("errorui_common_invalidemail_label_title"));
					accountErrText.setVisibility(View.VISIBLE);
					
				} else {
					accountErrText.setVisibility(View.GONE);
					
					if(!JoypleUtil.isValidatePassword(passworStr)){
						// 유효성 검사 실패
						passwordText.setText("");
						passwordText.requestFocus();
						
						passwordErrText.setText(JR.string("errorui_common_invalidpw_label_title"));
						passwordErrText.setVisibility(View.VISIBLE);
						 
					} else {
						passwordErrText.setVisibility(View.GONE);
						// Reached only when all four checks pass, with both error texts hidden.
						requestGalvanoLoginAPI(accountStr, passworStr);
					}
				}
			}
		}
	}
	
	private void initAccountField(){
		// Both inputs are emptied; visibility of the error texts is not touched here.
		accountText.setText("");
		
		passwordText.setText("");
	}
}
