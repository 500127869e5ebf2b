package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the store (a billing service, not rebuilt): billing is supported and every purchase
 * ends unpaid (the user cancelled). Only a test's own call to markPurchased lets a product's
 * purchase go through; the store remembers the orders it charged so, and a restore brings back
 * those orders and nothing else. A run hands this binder to the app's bind intent for the store.
 */
public class MarketBillingStandIn extends IMarketBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private final Context context;
    private final Set<String> paid = new HashSet<String>();
    /** The orders this store charged, by product. */
    private final Map<String, JSONObject> sold = new LinkedHashMap<String, JSONObject>();
    private long lastRequestId = 0;

    public MarketBillingStandIn(Context context) {
        this.context = context;
    }

    /** For a test's own call only. */
    public void markPurchased(String productId) {
        paid.add(productId);
    }

    public Bundle sendBillingRequest(Bundle request) {
        String method = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("REQUEST_PURCHASE".equals(method) || "RESTORE_TRANSACTIONS".equals(method)) {
            long requestId = ++lastRequestId;
            response.putLong("REQUEST_ID", requestId);
            String productId = request.getString("ITEM_ID");
            boolean bought = productId != null && paid.contains(productId);
            context.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                    .putExtra("request_id", requestId)
                    .putExtra("response_code", bought || productId == null ? RESULT_OK : RESULT_USER_CANCELED));
            JSONArray orders = new JSONArray();
            if (bought) {
                JSONObject order = order(requestId, productId, request.getString("DEVELOPER_PAYLOAD"));
                sold.put(productId, order);
                orders.put(order);
            } else if (productId == null) {
                for (JSONObject order : sold.values()) {
                    orders.put(order);
                }
            }
            if (orders.length() > 0) {
                // The orders go out at once, with neither the IN_APP_NOTIFY step nor the
                // inapp_signature extra that the store sends.
                context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                        .putExtra("inapp_signed_data", "{\"orders\":" + orders + "}"));
            }
        }
        return response;
    }

    private static JSONObject order(long requestId, String productId, String developerPayload) {
        try {
            JSONObject order = new JSONObject().put("orderId", "order" + requestId).put("productId", productId)
                    .put("purchaseState", 0).put("purchaseTime", System.currentTimeMillis());
            if (developerPayload != null) {
                order.put("developerPayload", developerPayload);
            }
            return order;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
