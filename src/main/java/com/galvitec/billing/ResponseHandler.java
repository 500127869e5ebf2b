/*
 * Routes billing results from BillingService to whichever PurchaseObserver is registered, and
 * drops them when none is. The observer sits in one static field guarded by the class lock, which
 * every method takes before reading it. Purchase changes are written to PurchaseDatabase before
 * the observer hears of them, so the quantity it gets already counts the change.
 */
package com.galvitec.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/** Hands the store's answers on to the one registered PurchaseObserver. */
public class ResponseHandler {
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Clears the field only if the given observer is the current one, so a stale observer
     * unregistering late cannot remove a newer one.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postBillingSupported(supported);
        }
    }

    public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    /** Records the change in the database first, then tells the observer. */
    public static void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
            String productId, String orderId, long purchaseTime, String developerPayload) {
        // The database work runs outside the class lock; only the observer lookup is synchronized.
        int quantity;
        PurchaseDatabase db = new PurchaseDatabase(context);
        try {
            quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
        } finally {
            // Closed even if updatePurchase throws, and in that case the observer is not told.
            db.close();
        }
        synchronized (ResponseHandler.class) {
            if (sPurchaseObserver != null) {
                sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity,
                        purchaseTime, developerPayload);
            }
        }
    }

    /**
     * The two overloads are picked by the request's static type, which keeps purchase and restore
     * answers on separate callbacks.
     */
    public static synchronized void responseCodeReceived(Context context,
            BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRequestPurchaseResponse(request, responseCode);
        }
    }

    public static synchronized void responseCodeReceived(Context context,
            BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postRestoreTransactionsResponse(request, responseCode);
        }
    }
}
