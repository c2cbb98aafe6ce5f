/*
 * Exercises in-app billing end to end against fake stores: a Google Play billing service bound for
 * the bind intent and a NAVER store activity, each with a product "gem_10" and a switch that
 * decides whether payment succeeds. Before each test the billing singleton's helper and the
 * helper's static store service are cleared, so each test sets up as if in a new process. Each
 * helper resets the shared result fields, starts an asynchronous billing call with a listener that
 * fills them, and waits until they are set. Purchases pass through the store's purchase screen,
 * whose result intent is handed back to the game activity, and the test then checks response codes
 * and the receipts the bill server recorded.
 */
package com.galvano.platform.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.galvano.animal.UnityPlayerNativeActivity;
import com.galvano.platform.Galvano;
import com.galvano.platform.GameInfoManager;
import com.galvano.platform.LogLevel;
import com.galvano.testing.SdkTest;
import com.nhn.android.appstore.iap.payment.NIAPActivity;
import com.nhn.android.appstore.iap.util.AppstoreSecurity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class BillingTest extends SdkTest {

    /**
     * The billing service is a process-wide singleton, so installStores clears its helper by
     * reflection before every test.
     */
    private final GalvanoIabService billing = GalvanoIabService.getInstance();

    private UnityPlayerNativeActivity game;

    /** The user of this test; the bill server keeps its payments. */
    private final String userkey = String.valueOf(System.nanoTime());

    /** What a listener got. */
    private IabResult result;
    /**
     * Listeners write these fields, and each helper sets them to null before a call so that a
     * non-null value means the answer has arrived.
     */
    private IabPurchase purchase;
    private IabInventory inventory;

    private final GalvanoIabHelper.OnIabPurchaseFinishedListener purchased = new GalvanoIabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult r, IabPurchase p) {
            result = r;
            purchase = p;
        }
    };

    @Before
    public void installStores() throws Exception {
        // a new helper and store service for each test, as for a new process
        java.lang.reflect.Field helper = GalvanoIabService.class.getDeclaredField("mIabHelper");
        helper.setAccessible(true);
        // Clearing both the helper and the static store service makes the next startService bind
        // again rather than reuse an earlier test's connection.
        helper.set(billing, null);
        clearStatic(GalvanoIabHelper.class, "mBillingService");
        game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        InAppBillingService store = Robolectric.buildService(InAppBillingService.class).create().get();
        // Robolectric answers a bind for this intent with the fake store's binder, so billing
        // talks to the fake store in the same process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(null));
        InAppBillingService.addProduct("gem_10", "10 gems", "$0.99");
        InAppBillingService.setPaying(false);
        NIAPActivity.addProduct("gem_10", "10 gems", 1100);
        NIAPActivity.setPaying(false);
    }

    private void startService(GameInfoManager.Market market, String secret) throws Exception {
        Galvano.configureWithGlobalGameInfo(app, secret, 7, market, LogLevel.DEBUG);
        // Setup reports through the listener, so the shared result is awaited; callers that reuse
        // the service clear it first.
        billing.startService(userkey, game, new GalvanoIabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult r) {
                result = r;
            }
        });
        await(() -> result != null);
    }

    /** Buys on Google Play: the store's purchase screen answers, and its answer is handed on. */
    private void buyOnGooglePlay(String sku, boolean tamper) throws Exception {
        result = null;
        billing.buyItem(game, sku, 990, "inapp", purchased);
        // A one-element array lets the await condition store the started intent it finds.
        ShadowActivity.IntentForResult[] buy = new ShadowActivity.IntentForResult[1];
        // The wait ends when a result arrives with no purchase screen, as when billing fails
        // before reaching the store, or when a purchase screen has been started; the assignment
        // keeps the popped intent so it is not lost on the next poll.
        await(() -> result != null || buy[0] != null || (buy[0] = shadowOf(game).getNextStartedActivityForResult()) != null);
        if (buy[0] == null) {
            return;
        }
        // Only onCreate is run, and the result code and intent the fake screen set there are read
        // from its shadow.
        Activity screen = Robolectric.buildActivity(PurchaseActivity.class, buy[0].intent).create().get();
        Intent answer = shadowOf(screen).getResultIntent();
        if (tamper) {
            // Tampering rewrites the product in the purchase data after the store produced it; the
            // test expects response 6 for that purchase.
            answer.putExtra("INAPP_PURCHASE_DATA", answer.getStringExtra("INAPP_PURCHASE_DATA").replace("gem_10", "gem_99"));
        }
        // the program's start hands the purchase screen's answer on to billing
        shadowOf(game).receiveResult(buy[0].intent, shadowOf(screen).getResultCode(), answer);
        await(() -> result != null);
    }

    private IabInventory query(String... skus) throws Exception {
        inventory = null;
        // The list is copied into an ArrayList because the call takes one, and the listener fills
        // both shared fields.
        billing.queryInventoryItems(true, new ArrayList<String>(Arrays.asList(skus)),
                new GalvanoIabHelper.OnQueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult r, IabInventory inv) {
                        result = r;
                        inventory = inv;
                    }
                });
        await(() -> inventory != null);
        return inventory;
    }

    @Test
    public void startServiceDecodesTheMarketInfo() throws Exception {
        // With the Google market and a non-empty secret, setup answers 0 and takes the public key
        // and package name from the fake store.
        startService(GameInfoManager.Market.GOOGLE, "client-secret");
        assertEquals(0, result.getResponse());
        assertEquals(InAppBillingService.publicKey(), billing.getgPublicKey());
        assertEquals("com.galvano.animal", billing.getgPackageName());

        result = null;
        // The static store service is cleared again, so the TSTORE setup does not reuse the Google
        // binding.
        clearStatic(GalvanoIabHelper.class, "mBillingService");
        startService(GameInfoManager.Market.TSTORE, "client-secret");
        assertEquals(9, result.getResponse());
        assertEquals("OA00700001", billing.gettAppId());
        // with no store service, a result that reaches the start leaves billing alone
        shadowOf(game).callOnActivityResult(15002, Activity.RESULT_OK, null);

        result = null;
        // With an empty secret, setup answers -303.
        startService(GameInfoManager.Market.GOOGLE, "");
        assertEquals(-303, result.getResponse());
    }

    @Test
    public void googlePlayPurchases() throws Exception {
        startService(GameInfoManager.Market.GOOGLE, "client-secret");
        // Before any purchase, restore gives no key list and answers -304.
        assertNull(restore());
        assertEquals(-304, result.getResponse());

        buyOnGooglePlay("gem_10", false);
        // With payment switched off, the store's answer gives response 1.
        assertEquals(1, result.getResponse());

        InAppBillingService.setPaying(true);
        buyOnGooglePlay("gem_10", false);
        assertEquals(0, result.getResponse());
        assertEquals("gem_10", purchase.getSku());
        String paidKey = purchase.getPaymentKey();
        // A paid purchase sends a receipt whose payment key and order id match the purchase.
        assertEquals(purchase.getPaymentKey(), lastPaymentKey());
        assertEquals(purchase.getOrderId(), server.receipt(purchase.getPaymentKey()).get("order_id"));
        // The inventory is queried until the purchase is gone from the store.
        await(() -> inventoryHasNoPurchase());

        Object receiptsBefore = server.lastParams("/bill/receipt");
        buyOnGooglePlay("gem_10", true);
        assertEquals(6, result.getResponse());
        // The receipt parameters are compared by identity before and after the tampered buy, so
        // any new receipt post would fail the check.
        assertSame(receiptsBefore, server.lastParams("/bill/receipt"));

        buyOnGooglePlay("gem_unknown", false);
        // A product the store does not sell gives response 4.
        assertEquals(4, result.getResponse());

        // the failed payments that the server holds: all but the paid one
        List<String> restored = restore();
        // Four buys were made and one was paid: the unpaid, tampered and unknown buys leave three
        // keys.
        assertEquals(3, restored.size());
        assertTrue(!restored.contains(paidKey));
    }

    private List<String> restore() throws Exception {
        result = null;
        // A one-element array holds the keys the listener hands over, because a lambda cannot
        // assign a local.
        List<String>[] restored = new List[1];
        billing.restoreItems(new GalvanoIabHelper.OnRestoreItemsFinishedListener() {
            @Override
            public void onRestoreItemsFinished(IabResult r, List<String> keys) {
                result = r;
                restored[0] = keys;
            }
        });
        await(() -> result != null);
        return restored[0];
    }

    private String lastPaymentKey() throws Exception {
        // Gives null while no receipt has been posted.
        return server.lastParams("/bill/receipt") == null ? null
                : server.lastParams("/bill/receipt").get("payment_key");
    }

    private boolean inventoryHasNoPurchase() {
        // Each poll runs a fresh query, which also resets the shared inventory field.
        try {
            return query("gem_10").getPurchase("gem_10") == null;
        } catch (Exception e) {
            // query declares Exception, so failures are rethrown unchecked for use inside a
            // boolean condition.
            throw new AssertionError(e);
        }
    }

    @Test
    public void tokenFailureGivesCode10WithoutNetworkAnd4WithIt() throws Exception {
        startService(GameInfoManager.Market.GOOGLE, "client-secret");
        // Reconfiguring with an empty secret after setup makes the next buy answer 4 while the
        // network is up.
        Galvano.configureWithGlobalGameInfo(app, "", 7, GameInfoManager.Market.GOOGLE, LogLevel.DEBUG);
        buyOnGooglePlay("gem_10", false);
        assertEquals(4, result.getResponse());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same buy answers 10 and hands no purchase to the listener.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        buyOnGooglePlay("gem_10", false);
        assertEquals(10, result.getResponse());
        assertNull(purchase);
    }

    @Test
    public void inventoryRetryConsumeAndPurchaseList() throws Exception {
        startService(GameInfoManager.Market.GOOGLE, "client-secret");
        IabInventory items = query("gem_10", "gem_unknown");
        assertEquals("$0.99", items.getSkuDetails("gem_10").getPrice());
        // A product the store does not know has no details in the inventory.
        assertNull(items.getSkuDetails("gem_unknown"));

        InAppBillingService.setPaying(true);
        buyOnGooglePlay("gem_10", false);
        IabPurchase bought = purchase;
        result = null;
        // Retrying the already paid purchase answers 0.
        billing.retryPurchaseItem(bought, purchased);
        await(() -> result != null);
        assertEquals(0, result.getResponse());

        billing.savePurchaseList(bought);
        assertEquals(Arrays.asList(bought), billing.getPurchaseList());
        billing.clearPurchaseList();
        assertTrue(billing.getPurchaseList().isEmpty());

        // consumed by the caller, the store no longer holds it
        billing.consumePurchaseItem(new ArrayList<IabPurchase>(Arrays.asList(bought)));
        await(() -> inventoryHasNoPurchase());
    }

    @Test
    public void naverStorePurchases() throws Exception {
        // With activity checks on, Robolectric starts only activities the manifest declares, so
        // the store activity must be declared.
        shadowOf(app).checkActivities(true); // the store's activity is in the manifest
        startService(GameInfoManager.Market.NAVER, "client-secret");
        assertEquals(0, result.getResponse());
        assertEquals(AppstoreSecurity.publicKey(), billing.getnPublicKey());

        billing.queryInventoryItems(true, new ArrayList<String>(Arrays.asList("gem_10")),
                new GalvanoIabHelper.OnQueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult r, IabInventory inv) {
                        inventory = inv;
                    }
                });
        // The query goes through the store activity, which must be run before the inventory
        // arrives.
        runNaverStore();
        await(() -> inventory != null);
        assertEquals("gem_10", inventory.getPurchase("gem_10").getSku());

        // Each row holds the product, whether payment succeeds and the expected response: not
        // paying gives 1, paying gives 0, and an unknown product gives -3010.
        String[][] cases = {{"gem_10", "false", "1"}, {"gem_10", "true", "0"}, {"gem_99", "true", "-3010"}};
        for (String[] purchaseCase : cases) {
            NIAPActivity.setPaying(Boolean.parseBoolean(purchaseCase[1]));
            result = null;
            billing.buyItem(game, purchaseCase[0], 1100, "inapp", purchased);
            runNaverStore();
            await(() -> result != null);
            // The product is passed as the message, so a failure names the row that broke.
            assertEquals(purchaseCase[0], purchaseCase[2], String.valueOf(result.getResponse()));
            if (result.isSuccess()) {
                assertEquals("gem_10", server.receipt(purchase.getPaymentKey()).get("product_id"));
            }
        }
    }

    /** Runs the store activity that NStoreIabService started. */
    private void runNaverStore() throws Exception {
        Intent[] started = new Intent[1];
        // The store activity is started on the application, not on the game, so the next started
        // intent is taken from the application's shadow.
        await(() -> started[0] != null || (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        Robolectric.buildActivity(NStoreIabService.NIabActivity.class, started[0]).setup();
    }
}
