/*
 * Drives a Facebook SDK session for login or for linking a Facebook account, and reports the
 * outcome through the stored Joyple status callback. thirdPartyLogin stores that callback, and
 * facebookLogin opens or reopens the active Session with read permissions. The shared
 * facebookCallback then hands the access token on, and mServiceType, set in facebookLogin, chooses
 * where it goes: Joyple authorize for a login, or a verify request followed by an on/off service
 * request for a connect. The activity lifecycle methods keep the active session restored, fed with
 * activity results and wired to that callback. authorize posts account info to the authentication
 * URI, and on error it runs the base handling and then closes the Facebook session.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.JoypleApp;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientFacebook extends AuthClient {
	
	
	/**
	 * Holder-class idiom: the JVM creates the instance the first time AuthClientHolder is touched,
	 * so it is made once and lazily without locking.
	 */
	public static AuthClientFacebook getInstance() {
		return AuthClientHolder.instance;
	}
	
	private static final class AuthClientHolder {
		public static final AuthClientFacebook instance = new AuthClientFacebook();
	}
	
	/**
	 * Static list shared by every openForRead request in this class, so all logins ask for the
	 * same three read permissions.
	 */
	protected static List<String> PERMISSIONS = new ArrayList<String>();
	
	static {
		PERMISSIONS.add("public_profile");
		PERMISSIONS.add("email");
		PERMISSIONS.add("user_friends");
	}
	
	/**
	 * Tries single sign-on through the installed Facebook app first and falls back to the web
	 * login dialog.
	 */
	protected static final SessionLoginBehavior LOGIN_BEHAVIOR = SessionLoginBehavior.SSO_WITH_FALLBACK;
	
	/**
	 * Read by facebookCallback when the session reaches OPENED; any value other than
	 * Joyple.AUTH_LOGIN_TYPE or AUTH_CONNECT_TYPE makes OPENED only log.
	 */
	private int mServiceType;
	
	/**
	 * Sent as the "on" parameter of connectFacebookAccounts after a successful verify.
	 */
	private static final int  ACCOUNT_ON = 1;
	
	@Override
	public void authorize(Context context, Map<String, Object> accountInfo, TokenManager.TokenListener tokenListener){
		// Both arguments are checked before any field is set, so a bad call leaves context
		// untouched.
		if(accountInfo == null) {
			throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
		}

		if(tokenListener == null) {
			throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");
		}

		this.context = context;
		
		// On success the tokens go to doTokenRestore with the caller's listener; on error
		// handleException also closes the Facebook session.
		Request request = JoypleAPI.getAuthorizationRequest(GalvanoAccounts.AUTHENTICATION_URI, accountInfo, new ObjectCallback<JoypleToken>() {

			@Override
			public void onComplete(JoypleToken tokens, Response response) {
				doTokenRestore(tokens, tokenListener);
			}

			@Override
			public void onError(Response response) {
				handleException(response);
			}
		});

		JoypleAPI.requestAPI(request);
	}
	
	@Override
	AuthType getAuthType() {
		return AuthType.FACEBOOK;
	}
	
	@Override
	final void notifySessionStatus() {
		joyple.setAuthType(getAuthType());
		joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
	}
	
	@Override
	final synchronized void handleException(Response response) {
		// Order: base handling, then doExpiresSession, which runs the base expiry and then
		// expires(); synchronized so two failing responses do not interleave this sequence.
		super.handleException(response);
		doExpiresSession();
		
		// also closes the facebook session
		Logger.i("AuthClient, facebook session expires() called");
	}
	
	@Override
	final void doExpiresSession() {
		super.doExpiresSession();
		expires();
	}

	@Override
	public void thirdPartyLogin(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
		// Must be set before facebookLogin, because facebookCallback reports cancel and error
		// through this field.
		this.joypleStatusCallback = joypleStatusCallback;
		facebookLogin(activity,serviceType);
	}

	public void facebookLogin(Activity activity, int serviceType) {
		mServiceType = serviceType;
		
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		//세션 객체를 가져온다! 기존 세션정보가 들어가 있다.(닫하 or 열기)
		Session session = Session.getActiveSession();
		Logger.d("AuthClient !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!Facebook session ::::::" + session);	
		// Four cases: an existing session that is neither opened nor closed is opened in place; a
		// CLOSED_LOGIN_FAILED session is replaced by a new one; a null session gets a new one;
		// anything else, such as an opened session or one closed by expires(), goes through
		// openActiveSession with the login UI allowed.
		if ( ( session != null ) && ( !session.isOpened() ) && ( !session.isClosed() )) {
			Logger.d("AuthClient !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!Facebook not null session && session not opened && session not closed::::::");	
			//세션 상태가 열려있지 않다면 Readonly 형식으로 Session을 연다.
			session.openForRead(new Session.OpenRequest(activity)
				.setLoginBehavior( LOGIN_BEHAVIOR )
				.setPermissions( PERMISSIONS )
				.setCallback( facebookCallback ));
		} else if (session != null && ( session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) ) ) {	
			Logger.d("AuthClient !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!Facebook not null session &&  session state CLOSED_LOGIN_FAILED");	
			session = new Session(activity);
			session.openForRead(new Session.OpenRequest(activity)
				.setLoginBehavior( LOGIN_BEHAVIOR )
				.setPermissions( PERMISSIONS )
				.setCallback( facebookCallback ));
			// Made active after opening so isFacebookLogin, getToken and the lifecycle methods
			// find this session rather than the failed one.
			Session.setActiveSession(session);
		} else if ( session == null ) {
			session = new Session(activity);
			session.openForRead(new Session.OpenRequest(activity)
				.setLoginBehavior( LOGIN_BEHAVIOR )
				.setPermissions( PERMISSIONS )
				.setCallback( facebookCallback ));
			Session.setActiveSession(session);
		} else {
			Session.openActiveSession(activity, true, facebookCallback);
		}	
	}

	@Override
	public boolean isLogin() {
		return isFacebookLogin();
	}
	
	public boolean isFacebookLogin() {
		Session session = Session.getActiveSession();
		// No active session counts as not logged in.
		return session != null ? session.isOpened() : false; 
	}
	
	/**
	 * Acts only on an active session that is not yet closed. The callback is removed first so the
	 * closing transition never reaches facebookCallback. Clearing the token information keeps a
	 * later onCreate from reopening it from cache. The closed session stays active, so the next
	 * facebookLogin takes its final else branch.
	 */
	public void expires() {
		Session session = Session.getActiveSession();
		if (session != null) {
			if (!session.isClosed()) {
				session.removeCallback(facebookCallback);
				session.closeAndClearTokenInformation();
				Session.setActiveSession(session);
				Logger.i("AuthClient, expires() facebook session state:%s", session.getState().name());
			}
		}
	}

	@Override
	public String getToken() {
		return Session.getActiveSession().getAccessToken();
	}
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
		this.joypleStatusCallback = joypleStatusCallback;
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		Session session = Session.getActiveSession();
		if ( session == null ) {
			if ( savedInstanceState != null ) {
				session = Session.restoreSession(activity, null, facebookCallback, savedInstanceState);
			}

			if ( session == null ) {
				session = new Session(activity);
			}
			Session.setActiveSession( session );
			if ( session.getState().equals(SessionState.CREATED_TOKEN_LOADED) ) {
				session.openForRead(new Session.OpenRequest( activity )
						.setLoginBehavior( LOGIN_BEHAVIOR )
						.setPermissions( PERMISSIONS )
						.setCallback( facebookCallback ));
			}
		}
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		if ( session != null ) {
			// Passes the login activity's result to the session so a login started by openForRead
			// can finish.
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
		
	}

	public void onStart() {
		Session session = Session.getActiveSession();
		// onStart and onStop add and remove the shared callback on whatever session is active at
		// that moment.
		session.addCallback(facebookCallback);
	}

	public void onStop() {
		Session session = Session.getActiveSession();
		session.removeCallback(facebookCallback);
	}

	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		// Saves the session into the bundle that onCreate later restores from.
		Session.saveSession(session, outState);
	}
	
	/**
	 * Connect flow: the Facebook token is posted to the verify endpoint. On success the Facebook
	 * session is closed and the account link is switched on. On failure the server's error code
	 * and type go to callback, if one is set.
	 */
	private void verifyFacebookAccounts(String token) {		
		JoypleAppRequest request = new JoypleAppRequest(GalvanoAccounts.FACEBOOK_SERVICE_VERIFY_URI);
		request.addParameter("fb_access_token", token);
		request.post(new JoypleAppResponse() {
				@Override
				public void onComplete(JSONObject jsonObj, Response response) throws JSONException {
				
					Logger.i("AuthClient, facebook verifyFacebookAccounts onComplete called!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					//Facebook session 인증 연결해제
					expires();
				
					//facebook 연결 서비스 call  
					connectFacebookAccounts(ACCOUNT_ON);
				}

				@Override
				public void onError(Response response) {
					if (callback != null) {
						callback.failed(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
					}
					Logger.i("AuthClientFBServiceCallback, errorCode:%s", String.valueOf(response.getAPIError().getErrorCode()));
				}
		});
	}

	/**
	 * action is sent as "on" together with FACEBOOK's login type; the server's JSON reply is
	 * passed to callback.success.
	 */
	private void connectFacebookAccounts(int action) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);
		request.addParameter("on", action);
		request.addParameter("login_type", AuthType.FACEBOOK.getLoginType());
		request.post(new JoypleAppResponse() {

			@Override
			public void onComplete(JSONObject json, Response response) throws JSONException {
				if (callback != null) {
					callback.success(json);
				}
			}

			@Override
			public void onError(Response response) {
				if(callback != null) {
					callback.failed(response.getAPIError().getErrorCode(), response.getAPIError().getErrorType());
				}
			}
		});
	}
	
	
	
	private final Session.StatusCallback facebookCallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// OPENING only logs, OPENED dispatches on mServiceType, and every other state only
			// reaches the final log line.
			if ( exception == null ) {
				if ( state == SessionState.OPENING ) {
					Logger.d("AuthClientFacebook session OPENING... facebook applicationId:%s", session.getApplicationId());
				} else if ( state == SessionState.OPENED ) {
					String facebookToken = session.getAccessToken();
					if (mServiceType == Joyple.AUTH_LOGIN_TYPE) {
						Joyple.getInstance().authorize(AuthType.FACEBOOK, facebookToken, null, joypleStatusCallback);
					} else if (mServiceType == Joyple.AUTH_CONNECT_TYPE) {
						verifyFacebookAccounts(facebookToken);
					}
					Logger.d("AuthClientFacebook session has been OPENED!");
				}
				Logger.d("AuthClientFacebook status callback, current facebook session state:%s", state.toString());
			} else {
				// Throwable.toString starts with the fully qualified class name, e.g.
				// "com.facebook.FacebookOperationCanceledException: <message>", so this prefix
				// separates a user cancel from any other failure; both report ACCESS_FAILED with a
				// null session.
				if(exception.toString().startsWith("com.facebook.FacebookOperationCanceledException")) {
					joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.FACEBOOK_USER_CANCELED));
				} else {
					joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED, JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.FACEBOOK_ERROR));
					Logger.e(exception, "AuthClientFacebook error:%s", exception.getMessage());
				}
			}
		}
	};
}
