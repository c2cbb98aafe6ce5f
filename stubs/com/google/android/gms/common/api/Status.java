/*
 * Stand-in for Google Play Games services (a game service this program can't have): the status of a result.
 */
package com.google.android.gms.common.api;

public class Status {

    public static final Status SUCCESS = new Status(0);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Only code 0 is success here; Play services also counts negative codes as success.
     */
    public boolean isSuccess() {
        return statusCode == 0;
    }
}
