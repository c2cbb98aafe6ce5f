/*
 * A single shared instance of this FBServiceProvider subclass drives the Facebook SDK session and
 * sharing. Its status callback logs session transitions. When a session reaches OPENED, the
 * callback passes the access token to receivedFacebookToken, which here only shows a toast.
 * facebookAppRequest starts a login when the active session is not open. Otherwise it fetches the
 * app's Graph object and opens a feed dialog built from that object plus the caller's text. The
 * instance is built once, when the holder class is first initialized.
 */
package com.galvano.platform.account.ui.service;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.widget.WebDialog;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.exception.JoypleRuntimeException;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.internal.Logger;
import com.galvano.platform.account.internal.ObjectUtils;

import org.json.JSONObject;

public class SocialServiceProvider extends FBServiceProvider {

	/**
	 * The JVM initializes this nested class, and so constructs the instance, only when
	 * getSocialServiceProvider first reads it.
	 */
	protected static final class SocialServiceProviderHolder {
		public static final SocialServiceProvider instance = new SocialServiceProvider();
	}
	
	/**
	 * Returns the same object as getSocialServiceProvider, typed as the base class for callers
	 * written against FBServiceProvider.
	 */
	public static FBServiceProvider getInstance() {
		return getSocialServiceProvider();
	}
	
	public static SocialServiceProvider getSocialServiceProvider() {
		return SocialServiceProviderHolder.instance;
	}
	/** Facebook Library */
	protected Session.StatusCallback facebookCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			// Without an exception, only OPENING and OPENED get extra handling; every state, these
			// two included, ends at the state log below. OPENED hands the session's access token
			// to receivedFacebookToken.
			if (exception == null) {
				if (state == SessionState.OPENING) {
					Logger.d("FBServiceProviderFacebook session OPENING... facebook applicationId:%s",
							session.getApplicationId());
				} else if (state == SessionState.OPENED) {
					String facebookToken = session.getAccessToken();
					receivedFacebookToken(facebookToken);
					Logger.d("FBServiceProviderFacebook session has been OPENED!");
				}
				Logger.d("FBServiceProviderFacebook status callback, current facebook session state:%s",state.toString());
			} else {
				String facebookErrorMessage = exception.getMessage();
				// Cancel and deny are recognised by exact string equality with those exception
				// types' messages and logged at debug level. Any other failure is logged as an
				// error with its stack.
				if (facebookErrorMessage.equals(JoypleExceptionType.FACEBOOK_USER_CANCELED.getErrorMessage())
						|| facebookErrorMessage.equals(JoypleExceptionType.FACEBOOK_USER_DENIED.getErrorMessage())) {
					Logger.d("FBServiceProviderFacebook error message:%s", facebookErrorMessage);
				} else {
					Logger.e(exception, "FBServiceProviderFacebook error:%s", exception.getMessage());
				}
			}
		}
	};
	
	@Override
	protected void receivedFacebookToken(String facebookToken) {		
		// The token is not stored or forwarded here; the only effect of a successful connection is
		// this toast.
		Toast.makeText(Joyple.getContext(), "Facebook has been connected!", Toast.LENGTH_SHORT).show();
	}
	
	/** Facebook Request */
	public void facebookAppRequest(final Activity activity, final String imageUrl, final String caption, final String link, final String message) {
		// With a closed session this call only starts login and the share is not queued, so the
		// caller has to call again once the session is open.
		if (!Session.getActiveSession().isOpened()) {
			facebookLogin(activity);
		} else {
			final String facebookAppId = Utility.getMetadataApplicationId(activity);

			// The app id comes from manifest metadata; without it the exception reaches the caller
			// synchronously, before any network call.
			if (ObjectUtils.isEmpty(facebookAppId)) {
				throw new JoypleRuntimeException(JoypleExceptionType.FACEBOOK_ERROR);
			}
			
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					// The app's Graph object supplies the post name and the fallback link.
					JSONObject object = response.getGraphObject().getInnerJSONObject();
					Bundle params = new Bundle();
					params.putString("name", object.optString("name"));
					params.putString("message", message);
					
					// Without an http link, fall back to the application's own link
					params.putString("link", !ObjectUtils.isEmpty(link) && link.contains("http") ? link : object.optString("link"));
					params.putString("caption", caption);
					// The caller's message fills both the message and the description field of the
					// feed post.
					params.putString("description", message);
					
					// Without an image URL the picture key is left out of the bundle entirely.
					if(!ObjectUtils.isEmpty(imageUrl)) {
						params.putString("picture", imageUrl);
					}

					Logger.d("FBServiceProvider, params = %s", params.toString());
					
					// The dialog reuses the active session, and its listener only logs results, so
					// neither success nor failure of the post is reported back to the caller.
					WebDialog requestsDialog = (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params))
							.setOnCompleteListener(new WebDialog.OnCompleteListener() {
								@Override
								public void onComplete(Bundle values, FacebookException error) {
									if (error != null) {
										Logger.d("FBServiceProviderFBServiceProvider.appRequest() Error:%s", error.getMessage());
									} else if (values != null) {
										for (String key : values.keySet()) {
											Logger.d("FBServiceProviderFBServiceProvider.appRequest() onComplete() KEY:%s, VALUE:%s",
													key, values.getString(key));
										}
									}
								}})
							.build();

					requestsDialog.show();
					Logger.d("FBServiceProviderFacebook Application Info: %s", response.getGraphObject().getInnerJSONObject().toString());
				}
			};
				
			// GET on "/" plus the app id; the dialog above is built only when this asynchronous
			// request completes.
			Request request = new Request(Session.getActiveSession(), "/" + facebookAppId, null, HttpMethod.GET, callback);
			request.executeAsync();
		}
	}
}
