/*
 * Stand-in for Google Play Billing's client (a billing service, not rebuilt): it lists the products
 * the app asks for, owns nothing and ends every purchase flow unpaid (USER_CANCELED). Only a test's
 * own call to setPaid(true) makes a flow end paid; such purchases are then owned until consumed.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private static boolean paid;
    private static final List<Purchase> owned = new ArrayList<>();
    private static int orders;

    /** For tests only: whether purchase flows end paid; either way nothing stays owned from before. */
    public static synchronized void setPaid(boolean paidFlows) {
        paid = paidFlows;
        owned.clear();
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) details.add(new SkuDetails(sku, params.type));
        main.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
    }

    /** Starts the flow; its end reaches the listener: unpaid unless a test set paid flows. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        SkuDetails sku = params.skuDetails;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getSkus().contains(sku.getSku())) return new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED);
            }
            if (!paid) {
                main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null));
                return new BillingResult(BillingResponseCode.OK);
            }
            Purchase purchase = new Purchase(sku.getSku(), sku.type, "GPA.0000-" + (++orders), UUID.randomUUID().toString());
            owned.add(purchase);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), bought));
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> ofType = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) if (purchase.type.equals(type)) ofType.add(purchase);
        }
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK), ofType);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean found;
        synchronized (BillingClient.class) {
            found = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        }
        int code = found ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        main.post(() -> responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : owned) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }
}
