/*
 * Signs a player in through a Google Play services GoogleApiClient using the Plus API and games
 * scope, then sends the account name to Joyple authorize. googlePlayGuestLogin replaces any
 * earlier client, checks that Play services are available and connects. connectionCallbacks report
 * the account or a failure, and connectionFailedListener either ends with ACCESS_FAILED or
 * launches Google's resolution, whose result comes back through onActivityResult and triggers
 * another connect. mActivity and joypleStatusCallback are set before connecting because those
 * listeners read them. authorize posts account info, restores tokens on success and expires the
 * session on error.
 */
package com.galvano.platform.account.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.galvano.platform.account.GalvanoAccounts;
import com.galvano.platform.account.JoypleAPI;
import com.galvano.platform.account.exception.JoypleException;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.model.JoypleToken;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;

import java.util.Map;

public class AuthClientGPlayGuest extends AuthClient {
	
	/**
	 * Static, so the one client is shared; it stays null until the first googlePlayGuestLogin,
	 * which onStart and onStop rely on having run.
	 */
	private static GoogleApiClient mGoogleApiClient;
	/**
	 * Last failure, kept so its resolution can be started from mActivity.
	 */
	private ConnectionResult mConnectionResult;
	/**
	 * Account name from the Plus API; expires() sets it to "" rather than null.
	 */
	private String mCurrentAccount;
	private Activity mActivity;

	/**
	 * Matched in onActivityResult; results with any other request code are ignored there.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 2;
	
	private final String TAG = "[AuthClientGPlayGuest]";
	
	public static AuthClientGPlayGuest getInstance() {
		return AuthClientHolder.instance;
	}
	
	private static final class AuthClientHolder {
		public static final AuthClientGPlayGuest instance = new AuthClientGPlayGuest();
	}
	
	private GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
		new GoogleApiClient.OnConnectionFailedListener() {
		
			@Override
			public void onConnectionFailed(ConnectionResult connectionResult) {
				Logger.d(TAG+" GoogleApiClient.OnConnectionFailedListener onConnectionFailed() ");
				mConnectionResult = connectionResult;
				// a failure that Google can't resolve (no network, an internal error) ends the login
				if (!mConnectionResult.hasResolution()) {
					joypleStatusCallback.callback(null, 
							JoypleSession.State.ACCESS_FAILED, 
							JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
					return;
				}
				try {
					// let Google resolve the failed connection through its sign-in intent
					mConnectionResult.startResolutionForResult(mActivity, 
							REQUEST_CODE_SIGN_IN);
				} catch (IntentSender.SendIntentException e) {
					// If the resolution intent cannot be sent, a fresh connect is tried, which may
					// fail and return here.
					Logger.d(TAG+" mConnectionResult.startResolutionForResult exception !!!!!");
					mGoogleApiClient.connect();
				}
			}
	};
	
	private GoogleApiClient.ConnectionCallbacks connectionCallbacks = 
		new GoogleApiClient.ConnectionCallbacks() {
			
			@Override
			public void onConnectionSuspended(int cause) {
				// A suspension is treated as a failed login instead of waiting for an automatic
				// reconnect.
				Logger.d(TAG+" GoogleApiClient.ConnectionCallbacks onConnectionSuspended() ");
				joypleStatusCallback.callback(null, 
						JoypleSession.State.ACCESS_FAILED, 
						JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
			}
			
			@Override
			public void onConnected(Bundle connectionHint) {
				Logger.d(TAG+" GoogleApiClient.ConnectionCallbacks onConnected() ");
				// Called only here, after the client reports connected; a null name is treated as
				// a failed login.
				mCurrentAccount = Plus.AccountApi.getAccountName(mGoogleApiClient);
				Logger.d(TAG+" GoogleApiClient.ConnectionCallbacks onConnected() mCurrentEmail: "+mCurrentAccount);
				if ( mCurrentAccount != null ) {
					Logger.d(TAG+" mCurrentEmail not null!!!!!!!!!!!!!!!!!! ");
					//로그인 정보를 SDK 서버로 전송한다.
					Joyple.getInstance()
					.authorize(AuthType.GOOGLE_PLAY, mCurrentAccount, joypleStatusCallback);
					
				} else {
					joypleStatusCallback.callback(null, 
							JoypleSession.State.ACCESS_FAILED, 
							JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
					Logger.d(TAG+" mCurrentEmail null!!!!!!!!!!!!!!!!!! ");
				}
				
			}
	};
	
	@Override
	void authorize(Context context, Map<String, Object> accountInfo, TokenManager.TokenListener tokenListener){
		if(accountInfo == null) {
			throw new JoypleRuntimeException("Unable authorize: user account info is NULL.");
		}
		
		if(tokenListener == null) {
			throw new JoypleRuntimeException("Unable authorize: tokenListener is NULL.");
		}
		
		this.context = context;
		
		// On success the tokens go to doTokenRestore with the caller's listener; on error
		// handleException also disconnects the client.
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
		
		Logger.i(TAG+" authorizationCallback GOOGLE Play Guest!!!!!!!!!!!!!!!!!!!!!!!!!!");
		JoypleAPI.requestAPI(request);
	}
	
	@Override
	AuthType getAuthType() {
		return AuthType.GOOGLE_PLAY;
	}
	
	@Override
	final void notifySessionStatus() {
		joyple.setAuthType(getAuthType());
		joypleStatusCallback.callback(JoypleSession.getActiveSession(), JoypleSession.getState(), null);
	}
	
	@Override
	final synchronized void handleException(Response response) {
		// Base handling first, then doExpiresSession, which runs the base expiry and then
		// expires().
		super.handleException(response);
		doExpiresSession();
		Logger.i(TAG+", Google Play Guest session expires() called");
	}
	
	@Override
	final void doExpiresSession() {
		super.doExpiresSession();
		expires();
		Logger.i(TAG+", Google Play Guest doExpiresSession() called. expires() called.");
	}

	@Override
	public void thirdPartyLogin(Activity activity, int serviceType, JoypleSession.JoypleStatusCallback joypleStatusCallback) {
		// Set before login because every failure path in this class reports through this field.
		this.joypleStatusCallback = joypleStatusCallback;
		googlePlayGuestLogin(activity);
	}

	public void googlePlayGuestLogin(Activity activity) {
		Logger.d(TAG+" activity:"+activity);
		mActivity = activity;

		// The old client is disconnected before the field is overwritten, so two connections are
		// not left running.
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		// TextUtils.join over a one-element array yields that URL unchanged; more scopes would be
		// space-separated.
		mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
						   .addApi(Plus.API)
						   .addScope(new com.google.android.gms.common.api.Scope( 
								   TextUtils.join(" ", 
								   new String[] {"https://www.googleapis.com/auth/games"} )))
						   .addConnectionCallbacks(connectionCallbacks)
						   .addOnConnectionFailedListener(connectionFailedListener)
						   .build();
		
		int queryResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);
		
		// Any result other than SUCCESS ends the login with ACCESS_FAILED and leaves the new
		// client unconnected.
		if ( queryResult == ConnectionResult.SUCCESS ) {
			Logger.d(TAG+" isGooglePlayServicesAvailable SUCCESS!!!!!!!!!!!!!!!!!!!!!!");
			// Skips connect while a connection is already made or in progress, so callbacks fire
			// once per attempt.
			if ( !mGoogleApiClient.isConnected()
					&& !mGoogleApiClient.isConnecting() ) {
				Logger.d(TAG+" connect start!!!!!!!!!!!!!!!!!!!!!!!!");
				mGoogleApiClient.connect();
			} else {
				Logger.d(TAG+" connect started OR starting!!!!!!!!!!!!!!!!!!!!!!!!");
			}
		} else {
			Logger.d(TAG+" isGooglePlayServicesAvailable false!!!!!!!!!!!!!!!!!!!!!!");
			joypleStatusCallback.callback(null, 
					JoypleSession.State.ACCESS_FAILED, 
					JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
		}
		
	}

	@Override
	public boolean isLogin() {
		return isGPlayGuestLogin();
	}
	
	public boolean isGPlayGuestLogin() {
		boolean isGPlayGuestLogin = false;
		// A null client means no login has started, which counts as logged out.
		if ( mGoogleApiClient != null ) { 
			Logger.d(TAG+" isGPlayGuestLogin() isConnected:"+mGoogleApiClient.isConnected());
			isGPlayGuestLogin = mGoogleApiClient.isConnected();
		} else {
			Logger.d(TAG+" isGPlayGuestLogin() mGoogleApiClient null");
		}
		return isGPlayGuestLogin;  
	}
	
	public void expires() {
		// The default account is cleared before disconnecting, because clearDefaultAccount needs a
		// connected client; a client that is not connected is left as it is.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) { 
			Logger.d(TAG+" expires() isConnected");
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
            mCurrentAccount = "";
		}
		Logger.d(TAG+" expires()");
	}

	@Override
	String getToken() {
		// This client keeps no access token, so it always returns null.
		return null;
	}
	
	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Logger.d(TAG+" onActivityResult requestCode:"+requestCode+" resultCode:"+resultCode);
		// With REQUEST_CODE_SIGN_IN, RESULT_OK reconnects unless a connection is already made or
		// in progress, RESULT_CANCELED reports ACCESS_FAILED, and any other result code does
		// nothing.
		if ( requestCode == REQUEST_CODE_SIGN_IN ) {
			Logger.d(TAG+" onActivityResult REQUEST_CODE_SIGN_IN:"+requestCode+" resultCode:"+resultCode);
			
			if ( resultCode == Activity.RESULT_OK ) {
				if ( !mGoogleApiClient.isConnected()
						&& !mGoogleApiClient.isConnecting() ) {
					Logger.d(TAG+" onActivityResult requestCode:"+requestCode+" resultCode RESULT_OK:"+resultCode);
					mGoogleApiClient.connect();
				}
			}
			
			if ( resultCode == Activity.RESULT_CANCELED ) {
				joypleStatusCallback.callback(null, 
						JoypleSession.State.ACCESS_FAILED, 
						JoypleException.getJoypleExceptionTemplate(JoypleExceptionType.GOOGLE_PLAY_ERROR));
			}
		} 
	}

	public void onStart() {
		// onStart and onStop connect and disconnect the shared client and assume it has been
		// built.
		mGoogleApiClient.connect();
	}

	public void onStop() {
		mGoogleApiClient.disconnect();
	}
}
