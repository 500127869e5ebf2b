/*
 * Runs the store's in-app billing requests over a bound service and routes the store's answers.
 * Each public request wraps a BillingRequest and goes through runRequest. If a binder is held in
 * mService, the request is sent at once. Otherwise it is queued, the broadcast receiver is
 * registered and a bind is started, and onServiceConnected later sends the queue in order. send
 * records each request under the id the store returns, so the receiver can match the later
 * response-code broadcast to it. setContext must be called before the first request, because
 * binding and every request bundle use mContext.
 */
package com.galvitec.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the store's billing service: each request goes to it as a Bundle once it is bound, and
 * its later answers come back as broadcasts.
 */
public class BillingService implements ServiceConnection {
    private static final String TAG = "BillingService";

    private Context mContext;
    private IMarketBillingService mService;
    /**
     * True from the start of a bind attempt until unbind; it keeps runRequest from binding or
     * registering the receiver a second time.
     */
    private boolean mBound = false;
    /**
     * Holds requests made while no binder is held; they are sent first-in first-out once the
     * service connects, or failed together if it cannot connect.
     */
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Requests waiting for a response-code broadcast, keyed by the store's request id; an entry
     * leaves the map when its broadcast arrives.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * One call to the store: run sends it, and each subclass decides what to report when the store
     * answers or cannot be reached.
     */
    abstract class BillingRequest {
        /** Sends the request and returns the store's request id, or -1 when none follows. */
        abstract long run() throws RemoteException;

        /** No store could be reached. */
        abstract void onUnavailable();

        /**
         * Does nothing by default; only requests that send placed in mSentRequests are ever called
         * here.
         */
        void responseCodeReceived(Consts.ResponseCode responseCode) {
        }

        /**
         * Fills in the method name, API version 2 and this app's package name, which every request
         * carries.
         */
        Bundle makeRequestBundle(String method) {
            Bundle request = new Bundle();
            request.putString(Consts.BILLING_REQUEST_METHOD, method);
            request.putInt(Consts.BILLING_REQUEST_API_VERSION, 2);
            request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
            return request;
        }
    }

    class CheckBillingSupported extends BillingRequest {
        long run() throws RemoteException {
            Bundle response = mService.sendBillingRequest(makeRequestBundle(Consts.METHOD_CHECK_BILLING_SUPPORTED));
            // A missing code reads as RESULT_ERROR, so billing is then reported as unsupported.
            int code = response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
            ResponseHandler.checkBillingSupportedResponse(code == Consts.ResponseCode.RESULT_OK.ordinal());
            // The answer comes back in the reply itself, so no id is returned and the request is
            // never waited on.
            return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
        }

        void onUnavailable() {
            ResponseHandler.checkBillingSupportedResponse(false);
        }
    }

    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mDeveloperPayload;
        public final String mItemType;

        public RequestPurchase(String productId, String developerPayload, String itemType) {
            mProductId = productId;
            mDeveloperPayload = developerPayload;
            mItemType = itemType;
        }

        long run() throws RemoteException {
            Bundle request = makeRequestBundle(Consts.METHOD_REQUEST_PURCHASE);
            request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
            request.putString(Consts.BILLING_REQUEST_ITEM_TYPE, mItemType);
            // With no payload the key is left out of the bundle rather than stored as null.
            if (mDeveloperPayload != null) {
                request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
            }
            Bundle response = mService.sendBillingRequest(request);
            // The store's reply holds the checkout page as a PendingIntent; it is started through
            // the registered observer, with an empty fill-in Intent.
            PendingIntent pendingIntent = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
            if (pendingIntent != null) {
                ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            }
            // The id ties the later response-code broadcast to this request; without one it is -1
            // and nothing will be matched.
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        void onUnavailable() {
            ResponseHandler.responseCodeReceived(mContext, this, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }

        /**
         * Passes itself with its own type, so ResponseHandler's overload for purchases is chosen.
         */
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(mContext, this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        long run() throws RemoteException {
            Bundle response = mService.sendBillingRequest(makeRequestBundle(Consts.METHOD_RESTORE_TRANSACTIONS));
            return response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        void onUnavailable() {
            ResponseHandler.responseCodeReceived(mContext, this, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        }

        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(mContext, this, responseCode);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
                // remove both finds the request and makes a repeated broadcast with the same id do
                // nothing; a missing id reads as -1, which send never stores.
                BillingRequest request = mSentRequests.remove(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
                if (request != null) {
                    // Codes outside the enum, or a missing code, become RESULT_ERROR.
                    request.responseCodeReceived(Consts.ResponseCode.valueOf(
                            intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal())));
                }
            } else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(intent.getAction())) {
                purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
            }
        }
    };

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        return runRequest(new CheckBillingSupported());
    }

    public boolean requestPurchase(String productId, String developerPayload, String itemType) {
        return runRequest(new RequestPurchase(productId, developerPayload, itemType));
    }

    public boolean restoreTransactions() {
        return runRequest(new RestoreTransactions());
    }

    /**
     * Clears the binder and the bound flag before releasing the receiver and the connection, so
     * the next runRequest starts a fresh bind.
     */
    public void unbind() {
        if (mBound) {
            mBound = false;
            mService = null;
            mContext.unregisterReceiver(mReceiver);
            try {
                mContext.unbindService(this);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "service was not bound", e);
            }
        }
    }

    private boolean runRequest(BillingRequest request) {
        if (mService != null) {
            send(request);
            return true;
        }
        // Queued before any bind attempt, so a refused bind fails this request along with the
        // others.
        mPendingRequests.add(request);
        if (!mBound) {
            IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
            filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
            mContext.registerReceiver(mReceiver, filter);
            Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
            // Set before bindService so that, if the bind is refused, unbind inside
            // failPendingRequests sees it and unregisters the receiver just registered.
            mBound = true;
            if (!mContext.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
                Log.e(TAG, "could not bind to the store's billing service");
                failPendingRequests();
                return false;
            }
        }
        // True means accepted: the request may still be waiting in the queue for the connection.
        return true;
    }

    private void send(BillingRequest request) {
        try {
            long requestId = request.run();
            // A negative id, as from CheckBillingSupported, means no broadcast will follow, so
            // nothing is tracked.
            if (requestId >= 0) {
                mSentRequests.put(requestId, request);
            }
        } catch (RemoteException e) {
            Log.w(TAG, "remote billing service crashed", e);
            // A crash on the remote side is reported as the store being unavailable for this
            // request only; the rest of the queue is still sent.
            request.onUnavailable();
        }
    }

    private void failPendingRequests() {
        // Unbinds first, then hands onUnavailable to each queued request in order, leaving the
        // queue empty.
        unbind();
        while (!mPendingRequests.isEmpty()) {
            mPendingRequests.removeFirst().onUnavailable();
        }
    }

    /** The store's signed data: the JSON of the orders whose state changed. */
    private void purchaseStateChanged(String signedData) {
        try {
            // Example: {"orders":[{"purchaseState":0,"productId":"coins"}]} yields one
            // purchaseResponse with PURCHASED, a null order id and payload, and purchase time 0.
            // With no orders array, nothing is reported.
            JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) {
                JSONObject order = orders.getJSONObject(i);
                ResponseHandler.purchaseResponse(mContext,
                        Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
                        order.getString("productId"), order.optString("orderId", null),
                        order.optLong("purchaseTime"), order.optString("developerPayload", null));
            }
        } catch (JSONException e) {
            // An order without productId or purchaseState, or unparsable data, throws here; orders
            // before it have already been reported and those after it are skipped.
            Log.e(TAG, "bad purchase data", e);
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface yields null for a null binder, and that fails every queued request.
        mService = IMarketBillingService.Stub.asInterface(service);
        if (mService == null) {
            failPendingRequests();
            return;
        }
        // Sends the queue in the order the requests were made.
        while (!mPendingRequests.isEmpty()) {
            send(mPendingRequests.removeFirst());
        }
    }

    public void onServiceDisconnected(ComponentName name) {
        // mBound stays true, so new requests queue and wait for the next onServiceConnected
        // instead of binding again.
        mService = null;
    }
}
