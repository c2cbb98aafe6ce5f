/*
 * Stand-in for the receiver of Google's GCM client (a push service this program can't have): it
 * takes the broadcasts that GCM sends to the app and hands each intent to the app's
 * <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Unlike GCM's receiver, this holds no wake lock.
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }
}
