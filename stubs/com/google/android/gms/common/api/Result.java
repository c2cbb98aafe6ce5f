/*
 * Stand-in for Google Play Games services (a game service this program can't have): the result of a call.
 */
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
