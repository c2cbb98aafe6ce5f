/*
 * Stand-in for Google Play Games services (a game service this program can't have): takes a call's result.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
