package com.galvano.platform.account.api.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.galvano.platform.account.core.JR;

/**
 * An alert on the activity's UI thread: the text that fits an error code, or a given string.
 */
public class AsyncErrorDialog {

    private final Activity activity;

    private final int stringRes;

    public AsyncErrorDialog(Activity activity) {
        // With no string resource, only show(int) may be used, because show() would look up
        // resource 0 and throw.
        this(activity, 0);
    }

    public AsyncErrorDialog(Activity activity, int stringRes) {
        this.activity = activity;
        this.stringRes = stringRes;
    }

    /**
     * Shows the given string.
     */
    public void show() {
        show(activity.getString(stringRes));
    }

    /**
     * Shows the text of the error code (joyple_alert_error_N for code -N), or the server's status
     * text with the code when there is none.
     */
    public void show(int errorCode) {
        // The sign is dropped, so -1001 and 1001 both look up joyple_alert_error_1001. 0 means no
        // such string.
        int res = JR.string("joyple_alert_error_" + Math.abs(errorCode));
        if (res != 0) {
            show(activity.getString(res));
        } else {
            show(activity.getString(JR.string("joyple_alert_server_status")) + " (" + errorCode + ")");
        }
    }

    private void show(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity is skipped, since its window is going away.
                if (!activity.isFinishing()) {
                    new AlertDialog.Builder(activity).setMessage(message)
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            }
        });
    }
}
