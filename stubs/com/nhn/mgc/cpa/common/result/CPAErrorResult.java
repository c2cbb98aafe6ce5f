/*
 * Stand-in for Naver's CPA (ad) service, which this program can't have: an error of it.
 */
package com.nhn.mgc.cpa.common.result;

public class CPAErrorResult {
}
