/*
 * Signs a user in through Google Play services and turns the signed-in account into an OAuth
 * token, which is either passed to the platform's own authorization or used to link the account to
 * a social service. googleLogin builds a GoogleApiClient and connects; onConnected reads the
 * account name, and accountInfoAccessTask runs GoogleAccountInfoTask to fetch the token off the
 * main thread, and its onPostExecute routes the token by the service type saved at login.
 * Resolution and consent screens return through onActivityResult with REQUEST_CODE_SIGN_IN, which
 * reconnects or fetches again. The client and the cached token are static and shared by all
 * instances, while the activity, service type and account name are per-instance fields that later
 * callbacks read, so googleLogin has to run first.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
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

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClientGoogle extends AuthClient {
	private final String TAG = "[AuthClientGoogle]";
	private final static int REQUEST_CODE_SIGN_IN = 1;

	/**
	 * Token cache shared by all instances: onPostExecute sets it, expires clears it, and getToken
	 * reads it.
	 */
	static String googleToken;
	/**
	 * Null until onConnected sets it, and "" after expires; accountInfoAccessTask refuses both, so
	 * a fetch needs a fresh connection.
	 */
	private String mCurrentAccount;
	private Activity mActivity;
	private int mServiceType;

	/**
	 * Sent as the "on" parameter of connectGoogleAccounts to switch the social link on.
	 */
	private static final int ACCOUNT_ON = 1;

	private static GoogleApiClient mGoogleApiClient;
	/**
	 * Scope string passed to GoogleAuthUtil.getToken, built once in the static block below.
	 */
	private static final String ACCESS_SCOPE;
	private ConnectionResult mConnectionResult;

	/**
	 * Holder idiom: the instance is built when getInstance first touches this class, and class
	 * initialization runs once, so getInstance returns the same object every time.
	 */
	private static final class AuthClientHolder {
		public static final AuthClientGoogle instance = new AuthClientGoogle();
	}

	static {
		// The "oauth2:" prefix followed by the five scopes joined with single spaces is the form
		// GoogleAuthUtil.getToken takes for a scope list.
		ACCESS_SCOPE = "oauth2:"
				+ TextUtils.join(" ", new String[] {
						"https://www.googleapis.com/auth/plus.login",
						"https://www.googleapis.com/auth/plus.me",
						"profile",
						"https://www.googleapis.com/auth/userinfo.email",
						"https://www.googleapis.com/auth/games" });
	}

	public static AuthClientGoogle getInstance() {
		return AuthClientHolder.instance;
	}

	/**
	 * Public, so callers may build other instances; these share the static client and token but
	 * not the activity, service type or account fields.
	 */
	public AuthClientGoogle() {
	}

	@Override
	void authorize(final Context context, final Map<String, Object> requestData,
			final TokenManager.TokenListener tokenListener) {
		// Both checks throw before any field is set or request sent.
		if (requestData == null) {
			throw new JoypleRuntimeException(
					"Unable authorize: user account info is NULL.");
		}

		if (tokenListener == null) {
			throw new JoypleRuntimeException(
					"Unable authorize: tokenListener is NULL.");
		}

		this.context = context;

		// On success the tokens go to doTokenRestore with the listener; on error handleException
		// also expires the Google session.
		Request req = JoypleAPI.getAuthorizationRequest(
				GalvanoAccounts.AUTHENTICATION_URI, requestData,
				new ObjectCallback<JoypleToken>() {

					@Override
					public void onComplete(JoypleToken tokens, final Response response) {
						doTokenRestore(tokens, tokenListener);
					}

					@Override
					public void onError(final Response response) {
						handleException(response);
					}
				});

		Logger.i("[AuthClientGoogle] authorizationCallback GOOGLE !!!!!!!!!!!!!!!!!!!!!!!!!!");

		JoypleAPI.requestAPI(req);

	}

	@Override
	AuthType getAuthType() {
		return AuthType.GOOGLE;
	}

	@Override
	final void notifySessionStatus() {
		// The auth type is set before the callback so listeners already see GOOGLE.
		joyple.setAuthType(getAuthType());
		this.joypleStatusCallback.callback(JoypleSession.getActiveSession(),
				JoypleSession.getState(), null);
	}

	@Override
	final synchronized void handleException(Response response) {
		// Base handling runs first, then doExpiresSession, which ends in expires, so a failed
		// authorization clears the cached token and disconnects a connected client.
		super.handleException(response);
		doExpiresSession();
		Logger.i("[AuthClientGoogle], Google session expires() called");
	}

	@Override
	final void doExpiresSession() {
		super.doExpiresSession();
		expires();
		Logger.i("[AuthClientGoogle], Google doExpiresSession() called. expires() called.");
	}

	@Override
	public void thirdPartyLogin(Activity activity, int service, JoypleSession.JoypleStatusCallback callback) {
		this.joypleStatusCallback = callback;
		// The callback is stored before googleLogin because its failure paths call it
		// synchronously.
		googleLogin(activity, service);
	}

	public void googleLogin(Activity activity, int serviceType) {

		Logger.d(TAG + " activity:" + activity);

		// Kept for later callbacks: the token task needs the activity and the service type chooses
		// how the token is routed.
		mActivity = activity;
		mServiceType = serviceType;

		// A new client is built on every login and replaces the static one, which is disconnected
		// first, so isGoogleLogin, expires, onStart and onStop always act on the most recent
		// login's client.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
				.addApi(Plus.API)
				.addScope(new Scope(TextUtils.join(" ", new String[] { "https://www.googleapis.com/auth/plus.login",
						"https://www.googleapis.com/auth/plus.me", "profile",
						"https://www.googleapis.com/auth/userinfo.email", "https://www.googleapis.com/auth/games" })))
				.addConnectionCallbacks(connectionCallbacks)
				.addOnConnectionFailedListener(connectionFailedListener).build();

		// Checked after the client is built; anything but SUCCESS reports ACCESS_FAILED and leaves
		// the new client unconnected.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);

		if (result == ConnectionResult.SUCCESS) {

			Logger.d(TAG + " isGooglePlayServicesAvailable SUCCESS!!!!!!!!!!!!!!!!!!!!!!");
			// A freshly built client is normally idle, so connect starts here and the outcome
			// arrives in connectionCallbacks or connectionFailedListener.
			if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
				Logger.d(TAG + " connect start!!!!!!!!!!!!!!!!!!!!!!!!");
				mGoogleApiClient.connect();
			} else {
				Logger.d(TAG + " connect started OR starting!!!!!!!!!!!!!!!!!!!!!!!!");
			}
		} else {
			Logger.d(TAG + " isGooglePlayServicesAvailable false!!!!!!!!!!!!!!!!!!!!!!");
			joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED,
					JoypleException
							.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
		}

	}

	@Override
	public boolean isLogin() {
		return isGoogleLogin();
	}

	public boolean isGoogleLogin() {
		boolean isConnected = false;
		// Returns false when googleLogin has not yet built a client.
		if (mGoogleApiClient != null) {
			Logger.d(TAG + " isGoogleLogin() " + "isConnected:"
					+ mGoogleApiClient.isConnected());
			isConnected = mGoogleApiClient.isConnected();
		} else {
			Logger.d(TAG + " isGoogleLogin() " + "mGoogleApiClient null");
		}
		return isConnected;
	}

	/**
	 * Clears the cached token; clears the default account and disconnects only while the client
	 * is connected.
	 */
	public void expires() {
		googleToken = null;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			Logger.d(TAG + " expires() " + "isConnected");
			// Clearing the default account needs a connected client, which is why this branch
			// checks isConnected.
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			// Set to "" rather than null; accountInfoAccessTask fails on either until onConnected
			// sets a name again.
			mCurrentAccount = "";
		}

		Logger.d(TAG + " expires() ");
	}

	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
		@Override
		public void onConnected(Bundle bundle) {
			Logger.d(TAG
					+ " GoogleApiClient.ConnectionCallbacks onConnected() ");
			mCurrentAccount = Plus.AccountApi.getAccountName(mGoogleApiClient);
			Logger.d(TAG
					+ " GoogleApiClient.ConnectionCallbacks onConnected() "
					+ "mCurrentEmail: " + mCurrentAccount);
			// A null account name ends in ACCESS_FAILED rather than a token fetch.
			if (mCurrentAccount != null) {
				Logger.d(TAG + " mCurrentEmail not null!!!!!!!!!!!!!!!!!! ");
				accountInfoAccessTask();
			} else {
				joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED, 
						JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
				Logger.d(TAG + " mCurrentEmail null!!!!!!!!!!!!!!!!!! ");
			}
		}

		@Override
		public void onConnectionSuspended(int i) {
			Logger.d(TAG
					+ " GoogleApiClient.ConnectionCallbacks onConnectionSuspended() ");
			joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED, 
					JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
		}
	};

	/**
	 * When connecting fails, the resolution UI is launched with REQUEST_CODE_SIGN_IN, and
	 * onActivityResult reconnects on RESULT_OK; if the intent cannot be sent, a plain reconnect is
	 * tried instead. A failure with no resolution reports ACCESS_FAILED.
	 */
	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			Logger.d(TAG
					+ " GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ");

			mConnectionResult = connectionResult;
			if (!mConnectionResult.hasResolution()) {
				joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED, 
						JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
				return;
			}

			try {
				mConnectionResult.startResolutionForResult(mActivity, REQUEST_CODE_SIGN_IN);

			} catch (IntentSender.SendIntentException e) {
				Logger.d(TAG + " mConnectionResult.startResolutionForResult exception !!!!!");
				mGoogleApiClient.connect();
			}
		}
	};

	@Override
	public String getToken() {
		// On a cache miss this starts an asynchronous fetch and returns null at once; for example,
		// the first call returns null, and after onPostExecute stores the token the next call
		// returns it.
		if (googleToken == null) {
			accountInfoAccessTask();
			return null;
		} else {
			return googleToken;
		}
	}

	void accountInfoAccessTask() {
		Logger.d(TAG + " userAccountInfoTask()!!!!!!!!!!!!!!!!!! ");
		// Needs the activity saved by googleLogin and a non-empty account name; without them
		// ACCESS_FAILED is reported synchronously.
		if (mActivity != null && mCurrentAccount != null
				&& !mCurrentAccount.equals("")) {
			Logger.d(TAG
					+ " userAccountInfoTask() GoogleAccountInfoTask start!!!!!!!!!!!!!!!!!! ");
			GoogleAccountInfoTask infoTask = new GoogleAccountInfoTask(mActivity,
					mCurrentAccount, ACCESS_SCOPE, mServiceType);
			// execute runs doInBackground on a worker thread and onPostExecute back on the main
			// thread.
			infoTask.execute();
		} else {
			joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED, 
					JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));

			Logger.d(TAG + " userAccountInfoTask() stop!!!!!!!!!!!!!!!!!! ");

		}
	}

	/**
	 * Background task that trades the signed-in account name for an OAuth token and then routes it
	 * by service type; a null result asks for the user's consent when that resolves it, else ends
	 * in ACCESS_FAILED.
	 */
	private class GoogleAccountInfoTask extends AsyncTask<Object, Object, Object> {
		private String mAccount;
		/**
		 * Shadows the outer field, so the task keeps the activity it was created with even if a
		 * later login replaces it.
		 */
		private Activity mActivity;
		private String mScope;
		private int mType;
		/**
		 * Written by fetchToken on the worker thread and read in onPostExecute, which AsyncTask
		 * runs only after doInBackground has returned.
		 */
		private Intent mConsentIntent;

		GoogleAccountInfoTask(Activity activity, String accountName, String scope,
				int type) {
			this.mActivity = activity;
			this.mAccount = accountName;
			this.mScope = scope;
			this.mType = type;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// An IOException leaves ret null, which onPostExecute treats like any other missing
			// token.
			String ret = null;
			try {
				ret = fetchToken();
			} catch (IOException ex) {

			}
			return ret;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

			Logger.d(TAG
					+ " GoogleAccountInfoTask onPostExecute() result received:"
					+ (result != null));
			if (result != null) {
				// 토큰을 전송 함으로써 엑세스 토큰 및 로그인 처리
				Logger.d(TAG
						+ " GoogleAccountInfoTask onPostExecute() token received");
				// Cached before routing so getToken returns it from now on.
				googleToken = result.toString();
				// The login type logs in to Joyple with the Google token; the connect type only links
				// the Google account to the SNS service; any other value stores the token and
				// notifies no one.
				if (mType == Joyple.AUTH_LOGIN_TYPE) {
					Joyple.getInstance().authorize(AuthType.GOOGLE, googleToken,
							null, joypleStatusCallback);
				} else if (mType == Joyple.AUTH_CONNECT_TYPE) {
					/** sns 연동 URL 요청 */
					getInstance().verifyGoogleAccounts(googleToken);
				}
			} else if (mConsentIntent != null) {
				// onActivityResult fetches the token again once the user consents
				mActivity.startActivityForResult(mConsentIntent, REQUEST_CODE_SIGN_IN);
			} else {
				Logger.d(TAG
						+ " GoogleAccountInfoTask onPostExecute() result null");
				joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED, 
						JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
			}
		}

		/**
		 * Returns null on user-recoverable or fatal auth errors; onPostExecute reports them on the
		 * main thread.
		 */
		protected String fetchToken() throws IOException {
			String token = null;

			try {
				// Blocking network call, which is why it runs only inside doInBackground.
				token = GoogleAuthUtil.getToken(mActivity, mAccount, mScope);
			} catch (UserRecoverableAuthException userRecoverableException) {
				/**
				 *	사용자 계정 동의 이슈
				 */
				mConsentIntent = userRecoverableException.getIntent();
			} catch (GoogleAuthException fatalException) {
				// no token: onPostExecute reports ACCESS_FAILED
			}
			return token;
		}

	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState,
			JoypleSession.JoypleStatusCallback callback) {
		// 생성
		this.joypleStatusCallback = callback;
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {

		Logger.d(TAG + " onActivityResult requestCode:" + requestCode
				+ " resultCode:" + resultCode);
		// Other request codes are ignored, so the host activity can forward every result here.
		if (requestCode == REQUEST_CODE_SIGN_IN) {
			Logger.d(TAG + " onActivityResult REQUEST_CODE_SIGN_IN:"
					+ requestCode + " resultCode:" + resultCode);
			Logger.d(TAG + " onActivityResult mGoogleApiClient:"
					+ mGoogleApiClient);
			// RESULT_OK covers both the connection resolution and the consent intent, since both
			// use REQUEST_CODE_SIGN_IN.
			if (resultCode == Activity.RESULT_OK) {
				// The connection state is checked so a connect already in progress is not
				// restarted; a connected client comes back from the consent screen and fetches
				// the token again.
				if (!mGoogleApiClient.isConnected()
						&& !mGoogleApiClient.isConnecting()) {
					Logger.d(TAG + " onActivityResult requestCode:"
							+ requestCode + " resultCode RESULT_OK:"
							+ resultCode);
					mGoogleApiClient.connect();
				} else if (mGoogleApiClient.isConnected()) {
					accountInfoAccessTask();
				}
			}
			// Cancelling either screen reports ACCESS_FAILED; result codes other than OK and
			// CANCELED do nothing.
			if(resultCode == Activity.RESULT_CANCELED){
				joypleStatusCallback.callback(null, JoypleSession.State.ACCESS_FAILED, 
						JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_ERROR));
			}
		}
	}

	/**
	 * Requires googleLogin to have built the client; ties the connection to the host activity's
	 * start.
	 */
	public void onStart() {
		mGoogleApiClient.connect();
	}

	/**
	 * Requires a built client; disconnecting here means isGoogleLogin reports false until onStart
	 * reconnects.
	 */
	public void onStop() {
		mGoogleApiClient.disconnect();
	}

	private void verifyGoogleAccounts(String accessToken) {
		JoypleAppRequest request = new JoypleAppRequest(
				GalvanoAccounts.GOOGLE_SERVICE_VERIFY_URI);
		// The server checks the token first; only on success does connectGoogleAccounts switch the
		// link on.
		request.addParameter("google_access_token", accessToken);
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response)
					throws JSONException {
				connectGoogleAccounts(ACCOUNT_ON);
			}

			@Override
			public void onError(Response response) {

				// callback is inherited from AuthClient and may be null; failures pass the
				// server's error code and type.
				if (callback != null)
					callback.failed(response.getAPIError().getErrorCode(), response
							.getAPIError().getErrorType());

				// Runs whether or not a callback is set, so every verification error is logged.
				Logger.i("[AuthClientGoogle]GoogleServiceCallback, errorCode:%s", response
						.getAPIError().getErrorCode() + "");
			}
		});
	}

	private void connectGoogleAccounts(int on) {
		JoypleAppRequest request = new JoypleAppRequest(JoypleApp.SNS_SERVICE_ON_OFF_URI);
		// ACCOUNT_ON (1) asks to turn the link on for the login type that AuthType.GOOGLE
		// supplies.
		request.addParameter("on", on);
		request.addParameter("login_type", AuthType.GOOGLE.getLoginType());
		request.post(new JoypleAppResponse() {
			@Override
			public void onComplete(JSONObject json, Response response)
					throws JSONException {
				// The server's JSON reply is handed to the callback unchanged.
				if (callback != null)
					callback.success(json);
			}

			@Override
			public void onError(Response response) {
				if (callback != null)
					callback.failed(response.getAPIError().getErrorCode(), response
							.getAPIError().getErrorType());
			}
		});
	}

}
