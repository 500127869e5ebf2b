/*
 * Carries billing results to the app's UI. Subclasses implement the four callbacks, and
 * ResponseHandler calls the post methods. Each post method wraps its callback in a Runnable on
 * mHandler, so the callback runs on that handler's thread. Starting the checkout page is the
 * exception: it runs at once on the caller's thread through mActivity.
 */
package com.galvitec.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/** Hears what the store answers; each callback is delivered on the given handler. */
public abstract class PurchaseObserver {
    private final Activity mActivity;
    /**
     * Every callback is posted here, whichever thread the store's answer arrived on.
     */
    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /** Starts the store's checkout page for a purchase. */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // Zero flag mask, flag values and extra flags, so the fill-in intent is applied
            // without changing any flags.
            mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // A cancelled or unusable PendingIntent is only logged; no callback reports it.
            Log.e("PurchaseObserver", "cannot start the buy page", e);
        }
    }

    /**
     * The arguments are captured as finals for the Runnable; the same holds for the other post
     * methods.
     */
    void postBillingSupported(final boolean supported) {
        mHandler.post(new Runnable() {
            public void run() {
                onBillingSupported(supported);
            }
        });
    }

    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }

    void postRequestPurchaseResponse(final BillingService.RequestPurchase request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRequestPurchaseResponse(request, responseCode);
            }
        });
    }

    void postRestoreTransactionsResponse(final BillingService.RestoreTransactions request,
            final Consts.ResponseCode responseCode) {
        mHandler.post(new Runnable() {
            public void run() {
                onRestoreTransactionsResponse(request, responseCode);
            }
        });
    }
}
