/*
 * Stand-in for Naver's CPA (ad) service, which this program can't have: the listener of a request.
 */
package com.nhn.mgc.cpa;

import android.os.Bundle;

import com.nhn.mgc.cpa.common.result.CPAErrorResult;

public interface CPACommonEventListener {
    void onSuccess(Bundle result);

    void onError(CPAErrorResult errorResult);

    void onCancel();
}
