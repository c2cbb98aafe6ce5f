/*
 * Stand-in for Naver's in-app purchase SDK (a billing service this program can't have): the result
 * of a store request.
 */
package com.nhn.android.appstore.iap.result;

import org.json.JSONObject;

public class NIAPResult {

    public enum RequestType {
        PAYMENT("REQ004", "payment"),
        PRODUCT_INFOS("REQ002", "product infos"),
        LICENSES("REQ007", "licenses"),
        RECEIPT("REQ005", "receipt");

        private final String code;
        private final String desc;

        RequestType(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    private final RequestType requestType;
    private final String result;
    private final String extraValue;

    public NIAPResult(RequestType requestType, String result, String extraValue) {
        this.requestType = requestType;
        this.result = result;
        this.extraValue = extraValue;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    /** The result's JSON text. */
    public String getResult() {
        return result;
    }

    public String getExtraValue() {
        return extraValue;
    }

    /** The value under a key of the result's JSON, as text; "" when there is none. */
    public String getValueFromJsonResult(String key) {
        try {
            return new JSONObject(result).optString(key);
        } catch (Exception e) {
            return "";
        }
    }
}
