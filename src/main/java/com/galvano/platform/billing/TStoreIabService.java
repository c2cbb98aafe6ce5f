/*
 * Wraps the IapPlugin billing library behind the IIabService interface, and every public operation
 * runs through startIabService first. Inventory queries and consumption build a JSON command from
 * mProductIds and send it with tstoreSendCommand. Purchases build payment parameters and send them
 * with tstoreSendPayment. The plugin callbacks and the synchronous request checks both report into
 * shared result fields: sendCommandResCode/sendCommandResMsg for commands and
 * sendPaymentResCode/sendPaymentResMsg for payments. The callers then turn these codes into
 * IabResult values for their listeners. Command callers must set mProductIds before sending,
 * because the command JSON is built from that field.
 */
package com.galvano.platform.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.galvano.android.utils.Logger;
import com.galvano.platform.GalvanoConfig;
import com.galvano.platform.billing.tstoreutil.helper.CommandBuilder;
import com.galvano.platform.billing.tstoreutil.helper.ConverterFactory;
import com.galvano.platform.billing.tstoreutil.helper.ParamsBuilder;
import com.galvano.platform.billing.tstoreutil.pdu.Command;
import com.galvano.platform.billing.tstoreutil.pdu.Response;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.ArrayList;
import java.util.List;

class TStoreIabService implements IIabService {

    private static final String TAG = "[TStoreIabService]";

    private final Activity mActivity;
    private final String mAppId;

    /**
     * Created in startIabService. Its presence alone decides isIabServiceInitialized, and every
     * send method dereferences it without a null check.
     */
    private IapPlugin mIapPlugin;

    /**
     * Shared input for makeCommandRequestParams. It is overwritten by queryInventoryAsync and
     * consume just before each command, so those two calls must not overlap.
     */
    private String[] mProductIds;
    /**
     * Rebuilt only by a successful request_purchase_history response. It stays null until the
     * first such response, which queryInventoryAsync reports as the default error.
     */
    private IabInventory iabInventory;
    /**
     * Set by a successful change_product_properties response. It holds only the first returned
     * product id, with the other fields empty.
     */
    private IabPurchase consumePurchase;
    /**
     * Last purchase built in the payment onResponse callback. It is also passed straight to the
     * purchase listener.
     */
    private IabPurchase paymentPurchase;

    /**
     * Request id of the latest payment. tstoreSendCommand uses its own local variable of the same
     * name instead, so commands never touch this field.
     */
    private String mRequestId;

    /**
     * Guards startIabService so the plugin is only created again after a stop or a failed start.
     */
    private boolean sInitialized;

    /**
     * Only this exact string in response.result.code counts as success. Any other code is parsed
     * as an int, so a non-numeric code throws NumberFormatException.
     */
    private final String RESPONSE_SUCCESS_CODE = "0000";

    /**
     * The value 1 means success. The values -2011 to -2014 are local failures, the -2000 band
     * holds plugin onError codes, the -2200 band holds negative request codes, and anything else
     * is the parsed server code.
     */
    private int sendCommandResCode;
    private String sendCommandResMsg;
    /**
     * Follows the same banding as sendCommandResCode. It is updated only on failure paths and is
     * never reset, so a successful purchase leaves the previous value in place.
     */
    private int sendPaymentResCode;
    private String sendPaymentResMsg;

    /**
     * Builds the JSON strings for the four command methods in makeCommandRequestParams.
     */
    private CommandBuilder mBuilder = new CommandBuilder();

    // TStoreIabService 연동을 위해 필요한 Command method
    private final String COMMAND_METHOD_REQUEST_PRODUCT_INFO		= "request_product_info";
    private final String COMMAND_METHOD_REQUEST_PURCHASE_HISTORY	= "request_purchase_history";
    private final String COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES	= "change_product_properties";
    private final String COMMAND_METHOD_CHECK_PURCHASABILITY        = "check_purchasability";
    /**
     * Passed as the action of change_product_properties in consume. The cancel action is declared
     * but never sent by this class.
     */
    private final String COMMAND_ACTION_CANCEL_SUBSCRIPTION			= "cancel_subscription";
    private final String COMMAND_ACTION_SUBTRACT_POINTS				= "subtract_points";

    public TStoreIabService(Activity activity, String appId) {
        mActivity = activity;
        mAppId = appId;
    }

    @Override
    public boolean isIabServiceInitialized() {
        // Checks the plugin instance rather than sInitialized. It therefore still returns true
        // after stopIabService, which clears only the flag.
        Logger.d(TAG + " isIabServiceInitialized : " + (mIapPlugin != null));

        return (mIapPlugin != null);
    }

    @Override
    public void startIabService(final IIabCallback.OnInitListener initListener) {
        Logger.d(TAG + " : startIabService : sInitialized : " + sInitialized);

        // When the flag is already set, the listener is called synchronously on the caller's
        // thread. Otherwise the listener is called later, on the UI thread.
        if (sInitialized) {
            initListener.success(new IabResult(0, ""));
        }
        else {
            // The plugin is created inside runOnUiThread, so the whole init callback chain,
            // including the sends it triggers, runs on the UI thread.
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // The mode string comes from getIabPluginMode, so the server configuration
                    // chooses between the development and release plugins.
                    mIapPlugin = IapPlugin.getPlugin(mActivity, getIabPluginMode());

                    Logger.d(TAG + " : startIabService : mIapPlugin : " + mIapPlugin);

                    // A null plugin is reported with result code 6 and leaves the flag false, so
                    // the next call retries creation.
                    if (mIapPlugin == null) {
                        initListener.fail(new IabResult(6, ""));

                        sInitialized = false;
                    }
                    else {
                        initListener.success(new IabResult(0, ""));

                        sInitialized = true;
                    }
                }
            });
        }
    }

    @Override
    public void stopIabService(IIabCallback.OnInitListener initListener) {

        Logger.d(TAG + " : stopIabService : sInitialized : " + sInitialized);

        // Requires a prior successful startIabService; with no plugin created this throws. The
        // listener argument is never called.
        mIapPlugin.exit();

        sInitialized = false;
    }

    @Override
    public void queryInventoryAsync(boolean querySkuDetails,
            final List<String> moreSkus,
            final IIabCallback.OnQueryInventoryListener queryInventoryListener) {

        // The querySkuDetails flag is ignored. moreSkus must be non-null because its size is read
        // right away.
        final List<String> skus = moreSkus;

        startIabService(new IIabCallback.OnInitListener() {

            @Override
            public void success(IabResult result) {
                Logger.d(TAG + " queryInventoryAsync success : IabResult :" + result);

                int size = skus.size();

                // The list is copied into a fresh array on every query, so an empty list sends a
                // purchase-history request with no product ids.
                mProductIds = new String[size];

                for ( int i = 0; i < size; i++ ) {
                    mProductIds[i] = skus.get(i);
                }


                Logger.d(TAG + " queryInventoryAsync success : mProductIds :" + mProductIds);

                // The codes below are read from the shared fields right after this call returns.
                // They reflect whatever the synchronous checks or callbacks have written by that
                // point.
                tstoreSendCommand(COMMAND_METHOD_REQUEST_PURCHASE_HISTORY, "");

                // Success hands over iabInventory. If no successful history response has built it
                // yet, the default error -2000 is reported instead.
                if ( sendCommandResCode == 1 ) {
                    if ( iabInventory == null ) {
                        queryInventoryListener.fail(new IabResult(-2000, "TSTORE_DEFAULT_ERROR"));
                    }
                    else {
                        queryInventoryListener.success(iabInventory);
                    }
                }
                else if ( sendCommandResCode < 0 ) {
                    if (sendCommandResCode == -2011) {
                        queryInventoryListener.fail(new IabResult(-2011, "TSTORE_UNUSUAL_ERROR_CASE"));
                    }
                    else if (sendCommandResCode == -2012 ) {
                        queryInventoryListener.fail(new IabResult(-2012, "TSTORE_INVAILD_RESPONSE_DATA"));
                    }
                    else if (sendCommandResCode == -2013) {
                        queryInventoryListener.fail(new IabResult(-2013, "TSTORE_REQUEST_FAILED_BUNDLE_NULL"));
                    }
                    else if (sendCommandResCode == -2014 ) {
                        queryInventoryListener.fail(new IabResult(-2014, "TSTORE_REQUEST_FAILED_REQUEST_ID_NULL"));
                    }
                    else if (sendCommandResCode == -2001 ) {
                        queryInventoryListener.fail(new IabResult(-2001, sendCommandResMsg));
                    }
                    else if (sendCommandResCode == -2100 ) {
                        queryInventoryListener.fail(new IabResult(-2100, sendCommandResMsg));
                    }
                    else if (sendCommandResCode == -2101) {
                        queryInventoryListener.fail(new IabResult(-2101, sendCommandResMsg));
                    }
                    else if (sendCommandResCode == -2201 ) {
                        queryInventoryListener.fail(new IabResult(-2201, sendCommandResMsg));
                    }
                    else if (sendCommandResCode == -2202 ) {
                        queryInventoryListener.fail(new IabResult(-2202, sendCommandResMsg));
                    }
                    else if (sendCommandResCode == -2203 ) {
                        queryInventoryListener.fail(new IabResult(-2203, sendCommandResMsg));
                    }
                    else if (sendCommandResCode == -2204 ) {
                        queryInventoryListener.fail(new IabResult(-2204, sendCommandResMsg));
                    }
                    else if (sendCommandResCode == -2205 ) {
                        queryInventoryListener.fail(new IabResult(-2205, sendCommandResMsg));
                    }
                    else if (sendCommandResCode == -2206 ) {
                        queryInventoryListener.fail(new IabResult(-2206, sendCommandResMsg));
                    }
                    else {
                        queryInventoryListener.fail(new IabResult(-2000, "TSTORE_DEFAULT_ERROR"));
                    }

                }
                else if (sendCommandResCode >= 1000 ) {
                    queryInventoryListener.fail(new IabResult(sendCommandResCode, sendCommandResMsg));
                }
                else {
                    queryInventoryListener.fail(new IabResult(-2000, "TSTORE_DEFAULT_ERROR"));
                }
            }

            @Override
            public void fail(IabResult result) {
                Logger.d(TAG + " queryInventoryAsync fail : IabResult :" + result);

                // Any init failure is reported as result 3, whatever code the init step gave.
                queryInventoryListener.fail(new IabResult(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE"));
            }
        });
    }

    @Override
    public void launchPurchaseFlow(
            Activity activity,
            final String sku,
            int price,
            String itemType,
            IIabCallback.OnPurchaseListener purChasesListener,
            final String extraData) {

        // The activity and price arguments are dropped; the plugin uses the activity fixed in the
        // constructor.
        launchPurchaseFlow(sku, itemType, purChasesListener, extraData);
    }

    public void launchPurchaseFlow(
            final String sku,
            final String itemType,
            final IIabCallback.OnPurchaseListener purChasesListener,
            final String extraData) {

        Logger.d(TAG+"launchPurchaseFlow sku ="+sku);
        Logger.d(TAG+"launchPurchaseFlow extraData ="+extraData);

        startIabService(new IIabCallback.OnInitListener() {

            @Override
            public void success(IabResult result) {

                // The init result is passed in but never read inside tstoreSendPayment; the
                // outcome reaches the listener only through tstoreSendPayment.
                tstoreSendPayment(sku, itemType, extraData, result, purChasesListener);
                Logger.d(TAG+"launchPurchaseFlow sendPaymentResCode ="+sendPaymentResCode);

            }

            @Override
            public void fail(IabResult result) {
                purChasesListener.fail(new IabResult(3, "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE"));
            }
        });
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, because the plugin delivers its results through RequestCallback rather
        // than through activity results.
        return false;
    }

    /**
     * Empty on purpose of the interface shape: single-item consumption does nothing here, and only
     * the list overload sends a command.
     */
    public void consume(final IabPurchase itemInfo) {
    }

    @Override
    public void consume(final List<IabPurchase> skus, final IIabCallback.OnConsumeListener consumeListener) {

        startIabService(new IIabCallback.OnInitListener() {

            @Override
            public void success(IabResult result) {
                Logger.d(TAG + " consume success : IabResult :" + result);

                int size = skus.size();

                // Each purchase contributes its sku, so consuming [a, b] sends
                // change_product_properties with ids a and b.
                mProductIds = new String[size];

                for ( int i = 0; i < size; i++ ) {
                    mProductIds[i] = skus.get(i).getSku();
                }

                Logger.d(TAG + " consume success : mProductIds :" + mProductIds);

                // Sends the subtract_points action. Unlike queryInventoryAsync, the command
                // outcome codes are not checked afterwards.
                tstoreSendCommand(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES, COMMAND_ACTION_SUBTRACT_POINTS);

                ArrayList<IabPurchase> purchaseList = new ArrayList<IabPurchase>();

                // Reports consumePurchase as it stands after the send. That can be a value left
                // from an earlier consume, or null, and the paired result is the init result, not
                // the command code.
                purchaseList.add(consumePurchase);

                ArrayList<IabResult> iabResultList = new ArrayList<IabResult>();

                iabResultList.add(result);

                consumeListener.OnConsumeFinishedListener(purchaseList, iabResultList);
            }

            @Override
            public void fail(IabResult result) {
                Logger.d(TAG + " consume fail : IabResult :" + result);

                ArrayList<IabResult> iabResultList = new ArrayList<IabResult>();

                iabResultList.add(result);

                // On init failure the purchase list is null, and the result list holds only the
                // init failure.
                consumeListener.OnConsumeFinishedListener(null, iabResultList);
            }
        });
    }

    @Override
    public void callThirdpartyAPI(Activity activity) {

    }

    /**
     * Maps the ordinal of the configured server info: ordinal 2 gives "release", and 0, 1 or any
     * other value gives "development".
     */
    private String getIabPluginMode() {
        String iabPluginMode = "";
        switch (GalvanoConfig.getServerInfo().ordinal()) {
            case 0:
                iabPluginMode = "development";
                break;
            case 1:
                iabPluginMode = "development";
                break;
            case 2:
                iabPluginMode = "release";
                break;
            default:
                iabPluginMode = "development";
                break;
        }
        return iabPluginMode;
    }

    /**
     * @param tid 고객에게 전달된 주문번호, SKU 이외 임의의 지정데이터가 필요하다면, 해당 값에 실어서 넣으면 됩니다.
     * @return appid, product_id, product_name, tid, bpinfo 로 구성된 결제 요청 파라미터
     */
    private String makePaymentRequestParams(String productId, String productName, String tid, String bpinfo) {
        // Always emits all five keys; a null or empty name, tid or bpinfo becomes an empty string
        // rather than being left out.
        ParamsBuilder pb = new ParamsBuilder();
        pb.put("appid", mAppId)
                .put("product_id", productId);
        if (!TextUtils.isEmpty(productName)) {
            pb.put("product_name", productName);
        } else {
            pb.put("product_name", "");
        }
        if (!TextUtils.isEmpty(tid)) {
            pb.put("tid", tid);
        } else {
            pb.put("tid", "");
        }
        if (!TextUtils.isEmpty(bpinfo)) {
            pb.put("bpinfo", bpinfo);
        } else {
            pb.put("bpinfo", "");
        }

        return pb.build();
    }

    /**
     * 결제와는 달리 커맨드 콜에서는 몇개의 패턴이 있음.
     * - request_product_info : appid 만 사용
     * - request_purchase_history, check_purchasability : appid, 상품 ID 목록 사용
     * - change_product_properties : appid, action, 상품 ID 목록 사용
     *
     * @param methodParam
     * @param actionParam
     * @return 알 수 없는 method 이면 null
     */
    private String makeCommandRequestParams(String methodParam, String actionParam) {
        // Method names are compared against the Command enum's method() values. An unmatched name
        // leaves the result null, and null is then sent to the plugin as is.
        String jsonStr = null;
        if (Command.request_product_info.method().equals(methodParam)) {
            jsonStr = mBuilder.requestProductInfo(mAppId);
        } else if (Command.request_purchase_history.method().equals(methodParam)) {
            jsonStr = mBuilder.requestPurchaseHistory(mAppId, mProductIds);
        } else if (Command.change_product_properties.method().equals(methodParam)) {
            jsonStr = mBuilder.chnageProductProperties(mAppId, actionParam, mProductIds);
        }else if (Command.check_purchasability.method().equals(methodParam)) {
            jsonStr = mBuilder.checkPurchasability(mAppId, mProductIds);
        }
        return jsonStr;
    }
    private void tstoreSendPayment(
            final String sku,
            final String itemType,
            final String extraData,
            final IabResult result,
            final IIabCallback.OnPurchaseListener purChasesListener) {

        // The product name and bpinfo are sent empty, and extraData travels as the tid so it can
        // return in the purchase.
        String commandJsonParams = makePaymentRequestParams(sku, "", extraData, "");

        Bundle req = mIapPlugin.sendPaymentRequest(commandJsonParams,
                new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse data) {
                        // No content, or a length of zero or less, ends the purchase with -2011
                        // before any parsing.
                        if (data == null || data.getContentLength() <= 0) {
                            Logger.d(TAG + " launchPurchaseFlow : Unusual error case");
                            purChasesListener.fail(new IabResult(-2011, "TSTORE_UNUSUAL_ERROR_CASE"));
                            return;
                        }

                        Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());

                        if ( response == null ) {
                            Logger.d(TAG + " launchPurchaseFlow : invaild response data");
                            purChasesListener.fail(new IabResult(-2012, "TSTORE_INVAILD_RESPONSE_DATA"));
                        }
                        else {
                            // Assumes the parsed response carries a result object; only a null
                            // response as a whole is checked above.
                            if (response.result.code.equals(RESPONSE_SUCCESS_CODE)) {
                                Logger.d(TAG + " launchPurchaseFlow : response.result.txid : " + response.result.txid);
                                Logger.d(TAG + " launchPurchaseFlow : response.result.receipt : " + response.result.receipt);

                                // Only the first product in the response is used, so a successful
                                // result must list at least one product.
                                paymentPurchase = new IabPurchase(
                                        response.result.product.get(0).id,
                                        response.identifier,
                                        response.result.txid,
                                        response.result.receipt,
                                        extraData);

                                Logger.d(TAG + " tstoreSendPayment onResponse: sendPaymentResCode : " + sendPaymentResCode);

                                purChasesListener.success(paymentPurchase);
                            }
                            else {
                                Logger.d(TAG+" launchPurchaseFlow : response.result.code : "+response.result.code);

                                // Failure codes are parsed as ints and passed through with the
                                // server message, without banding.
                                sendPaymentResCode = Integer.parseInt(response.result.code);
                                sendPaymentResMsg = response.result.message;

                                purChasesListener.fail(new IabResult(sendPaymentResCode, sendPaymentResMsg));
                            }
                        }

                    }

                    @Override
                    public void onError(String identifier, String errcode, String errmsg) {
                        Logger.d(TAG + " launchPurchaseFlow onError() identifier:" + identifier + " code:" + errcode + " msg:" + errmsg);

                        // 플러그인 에러 코드를 -2000 대역으로 변환
                        sendPaymentResCode = (Integer.parseInt(errcode) - 2000);
                        sendPaymentResMsg = errmsg;

                        // Shifts the plugin error by -2000, so errcode "-1" becomes -2001 and
                        // "-100" becomes -2100. Only -2001, -2100 and -2101 keep their message;
                        // everything else is reported as -2000.
                        if (sendPaymentResCode == -2001) {
                            purChasesListener.fail(new IabResult(-2001, sendPaymentResMsg));
                        }
                        else if (sendPaymentResCode == -2100) {
                            purChasesListener.fail(new IabResult(-2100, sendPaymentResMsg));
                        }
                        else if (sendPaymentResCode == -2101) {
                            purChasesListener.fail(new IabResult(-2101, sendPaymentResMsg));
                        }
                        else {
                            purChasesListener.fail(new IabResult(-2000, "TSTORE_DEFAULT_ERROR"));
                        }
                    }
                });


        // These synchronous checks on the returned Bundle run after the request is handed to the
        // plugin. They can report a failure even though onResponse or onError may also call the
        // same listener.
        if (req == null) {
            Logger.d(TAG + " launchPurchaseFlow Bundle req null");
            purChasesListener.fail(new IabResult(-2013, "TSTORE_REQUEST_FAILED_BUNDLE_NULL"));
        } else {
            // An empty or missing "req.id" counts as a failed request, reported as -2014.
            mRequestId = req.getString("req.id");

            if (mRequestId == null || mRequestId.length() == 0) {
                Logger.d(TAG + " launchPurchaseFlow mRequestId null");

                purChasesListener.fail(new IabResult(-2014, "TSTORE_REQUEST_FAILED_REQUEST_ID_NULL"));
            } else {
                Logger.d(TAG + " launchPurchaseFlow mRequestId : " + mRequestId);

                Logger.d(TAG + " tstoreSendCommand : resCode :" + req.getString("req.rescode"));
                Logger.d(TAG + " tstoreSendCommand : ResMsg :" + req.getString("req.resmsg"));

                String resCodeStr = req.getString( "req.rescode" );

                // A missing rescode is treated as the default error rather than as success.
                if ( resCodeStr == null ) {
                    purChasesListener.fail(new IabResult(-2000, "TSTORE_DEFAULT_ERROR"));
                }
                else {

                    int resCode = Integer.parseInt(resCodeStr);

                    // 요청 실패 코드(음수)를 -2200 대역으로 변환
                    if ( resCode < 0 ) {
                        // Negative request codes move into the -2200 band: "-1" becomes -2201 and
                        // "-6" becomes -2206, the highest code with its own branch.
                        sendPaymentResCode = (resCode - 2200);
                        sendPaymentResMsg = req.getString("req.resmsg");
                    }
                    else {
                        // A zero or positive rescode means the request was accepted; the method
                        // returns and leaves the result to the callback.
                        return;
                    }

                    if ( sendPaymentResCode == -2201 ) {
                        purChasesListener.fail(new IabResult(-2201, sendPaymentResMsg));
                    }
                    else if ( sendPaymentResCode == -2202 ) {
                        purChasesListener.fail(new IabResult(-2202, sendPaymentResMsg));
                    }
                    else if (sendPaymentResCode == -2203 ) {
                        purChasesListener.fail(new IabResult(-2203, sendPaymentResMsg));
                    }
                    else if (sendPaymentResCode == -2204 ) {
                        purChasesListener.fail(new IabResult(-2204, sendPaymentResMsg));
                    }
                    else if (sendPaymentResCode == -2205 ) {
                        purChasesListener.fail(new IabResult(-2205, sendPaymentResMsg));
                    }
                    else if (sendPaymentResCode == -2206 ) {
                        purChasesListener.fail(new IabResult(-2206, sendPaymentResMsg));
                    }
                    else {
                        // Negative codes outside -2201 to -2206, such as "-7" giving -2207, are
                        // reported as -2000.
                        purChasesListener.fail(new IabResult(-2000, "TSTORE_DEFAULT_ERROR"));
                    }
                }
            }
        }
    }

    private void tstoreSendCommand(final String methodParam, final String actionParam) {
        // Uses mProductIds as set by the caller, which must already be in place when this runs.
        String commandJsonParams = makeCommandRequestParams(methodParam, actionParam);

        Logger.d(TAG + " tstoreSendCommand : json :" + commandJsonParams);

        Bundle req = mIapPlugin.sendCommandRequest(commandJsonParams,
                new IapPlugin.RequestCallback() {
                    @Override
                    public void onResponse(IapResponse data) {
                        // Unlike the payment path, only a length of exactly zero is treated as
                        // empty here; the failure sets only the code and leaves the previous
                        // message.
                        if (data == null || data.getContentLength() == 0) {
                            Logger.d(TAG + " launchPurchaseFlow : Unusual error case");
                            sendCommandResCode = -2011;
                            return;
                        }

                        Response response = ConverterFactory.getConverter().fromJson(data.getContentToString());

                        if ( response == null ) {
                            Logger.d(TAG + " tstoreSendCommand : invaild response data");
                            sendCommandResCode = -2012;
                        }
                        else {
                            if (response.result.code.equals(RESPONSE_SUCCESS_CODE)) {
                                // Purchase history replaces the whole inventory on each success,
                                // so products missing from the latest response disappear.
                                if ( methodParam.equals( COMMAND_METHOD_REQUEST_PURCHASE_HISTORY ) ) {
                                    iabInventory = new IabInventory();

                                    for ( Response.Product product : response.result.product ) {
                                        // Only products with validity 0 and kind "consumable"
                                        // enter the inventory. For example, a consumable with
                                        // validity 30 is skipped.
                                        if ( product.validity == 0 && "consumable".equals(product.kind) ) {

                                            IabSkuDetails iabSkuDetail = new IabSkuDetails(
                                                    product.type,
                                                    product.id,
                                                    product.name,
                                                    product.kind,
                                                    product.price + "",
                                                    product.validity
                                            );


                                            iabInventory.addSkuDetails(iabSkuDetail);
                                        }
                                    }
                                }
                                else if ( methodParam.equals( COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES ) ) {
                                    // Keeps only the first returned product id, so the response
                                    // must list at least one product.
                                    consumePurchase = new IabPurchase(
                                            response.result.product.get(0).id,
                                            "",
                                            "",
                                            "",
                                            "");
                                }

                                // A success is stored as 1 rather than the "0000" string;
                                // queryInventoryAsync tests for exactly this value.
                                sendCommandResCode = 1;
                                sendCommandResMsg = response.result.message;

                            }
                            else {
                                Logger.d(TAG+" tstoreSendCommand : response.result.code : "+response.result.code);

                                // A non-success server code is stored as parsed. A numeric code
                                // below 1000 and not negative later falls to the default error in
                                // queryInventoryAsync.
                                sendCommandResCode = Integer.parseInt(response.result.code);
                                sendCommandResMsg = response.result.message;
                            }
                        }

                    }

                    @Override
                    public void onError(String identifier, String errcode, String errmsg) {
                        Logger.d(TAG + " tstoreSendCommand : error : onError() identifier:" + identifier + " code:" + errcode + " msg:" + errmsg);

                        // 플러그인 에러 코드를 -2000 대역으로 변환
                        sendCommandResCode = (Integer.parseInt(errcode) - 2000);
                        sendCommandResMsg = errmsg;
                    }
                });

        // A null Bundle means the plugin did not accept the command, and -2013 is recorded.
        if ( req == null ) {
            Logger.d(TAG + " tstoreSendCommand : req == null");
            sendCommandResCode = -2013;
        }
        else {
            // This local variable hides the mRequestId field, so commands never change the stored
            // payment request id.
            String mRequestId = req.getString("req.id");

            if (mRequestId == null || mRequestId.length() == 0) {
                Logger.d(TAG + " tstoreSendCommand : id null");
                sendCommandResCode = -2014;
            } else {
                Logger.d(TAG + " tstoreSendCommand : mRequestId :" + mRequestId);

                Logger.d(TAG + " tstoreSendCommand : resCode :" + req.getString("req.rescode"));
                Logger.d(TAG + " tstoreSendCommand : ResMsg :" + req.getString("req.resmsg"));


                String resCodeStr = req.getString( "req.rescode" );

                // A missing or non-negative rescode leaves the shared code alone, so whatever the
                // callback set, or an earlier value, is kept.
                if ( resCodeStr != null ) {
                    int resCode = Integer.parseInt(resCodeStr);

                    // 요청 실패 코드(음수)를 -2200 대역으로 변환
                    if ( resCode < 0 ) {
                        // Same -2200 shift as for payments, so rescode "-3" becomes -2203;
                        // queryInventoryAsync maps -2201 to -2206 and sends the rest to -2000.
                        sendCommandResCode = (resCode - 2200);
                        sendCommandResMsg = req.getString("req.resmsg");
                    }
                }
            }
        }
    }
}
