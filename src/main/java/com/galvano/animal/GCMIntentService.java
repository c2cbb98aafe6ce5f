/*
 * Receives push messages through the GCM client library and turns each one into a system
 * notification that opens UnityPlayerNativeActivity when tapped. onMessage reads the title, msg
 * and img extras. Without an image it builds an expanded-text notification; with one it downloads
 * the image over HTTP and builds an expanded-picture notification. Every notification is posted
 * with id 0, so a new message replaces the one still on screen. Registration, unregistration and
 * errors are only logged.
 */
package com.galvano.animal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {
	private final String LOG_TAG = "GCMIntentService";
	private static final String GCM_SENDER_ID ="YOUR_GCM_SENDER_ID";
	/**
	 * Fully qualified resource name that getIdentifier resolves at runtime; that call returns 0
	 * when no such drawable exists.
	 */
	private static final String app_icon_name = "com.galvano.animal:drawable/app_icon";
	public GCMIntentService() {
        super(GCM_SENDER_ID);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d(LOG_TAG, "onError : "+errorId);
    }

	@Override
	protected void onMessage(final Context context, Intent intent) {
		Log.d(LOG_TAG, "OnMessage!!!!!");
		String title = intent.getStringExtra("title");
		String msg = intent.getStringExtra("msg");
		String img = intent.getStringExtra("img");
		// A missing img extra and an empty one both mean text only; any other value is treated as
		// an image URL.
		if (img == null || img.equals("")) {
			notificationWithBigText(context, title, msg);
		} else {
			// bm stays null if the URL is malformed, the connection fails or the data cannot be
			// decoded, and that null is what reaches the picture notification.
			Bitmap bm = null;
			HttpURLConnection conn = null;
	        try {
	            URL url = new URL(img);
	            conn = (HttpURLConnection)url.openConnection();        
	            conn.setDoInput(true);
	            conn.connect();
	             
	            InputStream is = conn.getInputStream();
	            // The whole response is read and decoded synchronously inside onMessage, and
	            // decodeStream returns null for data it cannot decode.
	            bm = BitmapFactory.decodeStream(is);
	        } catch(Exception e) {
	            e.printStackTrace();
	        } finally {
	        	// the notification is shown even if the image could not be loaded
	        	notificationWithBigPicture(context, title, msg, bm);
	        	// conn is still null when new URL throws, so the check keeps disconnect from being
	        	// called on nothing.
	        	if ( conn != null) {
		        	conn.disconnect();
		        }
	        }
	        
		}
	}
	 
	/**
	 * Plain notification with no expanded style and no large icon; it does not set auto-cancel, so
	 * it stays after being tapped.
	 */
	void notificationNormal(Context context, String title, String message) {
	    Log.d(LOG_TAG, "notificationNormal!!!!! title : "+title+"message : "+message);
		
		Intent intent = new Intent(context, UnityPlayerNativeActivity.class);
		// SINGLE_TOP with CLEAR_TOP reuses a running instance of the activity and clears
		// activities above it, instead of starting another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT, the same as in the other two methods, gives one
		// shared PendingIntent that each call updates, rather than a new one per notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setContentTitle(title)
	    .setContentText(message)
	    .setTicker(message)
	    .setSmallIcon(getResources().getIdentifier(app_icon_name, null, null))
	    .setDefaults(Notification.DEFAULT_ALL)
	    .setContentIntent(pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 0 makes this replace whatever notification any of these methods posted last.
		notificationManager.notify(0, builder.build());
	}
	
	/**
	 * Text-only notification with a large app icon, auto-cancel on tap and maximum priority.
	 * BigTextStyle shows the full message when expanded, while the collapsed view shows a single
	 * line.
	 */
	void notificationWithBigText(Context context, String title, String message) {
	    Log.d(LOG_TAG, "notificationWithBigText!!!!!, title :"+title+"message : "+message);
		
		Intent intent = new Intent(context, UnityPlayerNativeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
     	
		// The large icon comes from the compiled R.drawable.app_icon, while the small icon is
		// looked up by name.
		Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentTitle(title)
		.setContentText(message)
	    .setTicker(message)
	    .setSmallIcon(getResources().getIdentifier(app_icon_name, null, null))
	    .setLargeIcon(largeIcon)
	    .setDefaults(Notification.DEFAULT_ALL)
	    .setContentIntent(pendingIntent)
	    .setAutoCancel(true); 
		
	    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
	    bigTextStyle.bigText(message);
	    // The maximum priority asks the system to present this notification prominently.
	    builder.setPriority(NotificationCompat.PRIORITY_MAX);
	    builder.setStyle(bigTextStyle);

	    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    notificationManager.notify(0, builder.build());
	}
	
	/**
	 * Picture notification built from the downloaded image. img is null when the download failed.
	 */
	void notificationWithBigPicture(Context context, String title, String message, Bitmap img) {
	    Log.d(LOG_TAG, "notificationWithBigPicture!!!!! title : "+title+"message : "+message);
		
		Intent intent = new Intent(context, UnityPlayerNativeActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setContentTitle(title)
	    .setContentText(message)
	    .setTicker(message)
	    .setSmallIcon(getResources().getIdentifier(app_icon_name, null, null))
	    .setDefaults(Notification.DEFAULT_ALL)
	    .setContentIntent(pendingIntent)
	    .setAutoCancel(true);
		
	    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
	    // In the expanded view, the title is repeated as the heading and the message becomes the
	    // summary line under the picture.
	    bigPictureStyle.setBigContentTitle(title);
	    bigPictureStyle.setSummaryText(message);
	    bigPictureStyle.bigPicture(img);
	    
	    builder.setStyle(bigPictureStyle);
	    
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, builder.build());
	}
	
	@Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d(LOG_TAG, "onRegistered : "+registrationId);
    }
 
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Log.d(LOG_TAG, "onUnregistered : "+registrationId);
    }
}
