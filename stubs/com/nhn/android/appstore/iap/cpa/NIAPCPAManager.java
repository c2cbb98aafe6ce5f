/*
 * Stand-in for Naver's CPA (ad) service, which this program can't have: there is no CPA goal to
 * reward here, so a request answers with an error.
 */
package com.nhn.android.appstore.iap.cpa;

import android.content.Context;

import com.nhn.mgc.cpa.CPACommonEventListener;
import com.nhn.mgc.cpa.common.result.CPAErrorResult;

public class NIAPCPAManager {

    private static final NIAPCPAManager instance = new NIAPCPAManager();

    public static NIAPCPAManager getInstance() {
        return instance;
    }

    public void provideCPAGoalBenefit(Context context, String appCode, CPACommonEventListener listener) {
        listener.onError(new CPAErrorResult());
    }
}
