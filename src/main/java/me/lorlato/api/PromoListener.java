/*
 * Converts a reply's promos array into a list with one map for each promo, pairing each key of the
 * promo with its value as a string. The list goes to the caller's listener, and errors go straight
 * to that listener.
 */
package me.lorlato.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.lorlato.core.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

/** Turns the reply's promos into a list of string maps for the listener. */
final class PromoListener extends ApiClient.ResponseHandler {
    final Kiip kiip;
    final Kiip.RequestListener<List<Map<String, String>>> listener;

    PromoListener(Kiip kiip, Kiip.RequestListener<List<Map<String, String>>> listener) {
        this.kiip = kiip;
        this.listener = listener;
    }

    @Override
    public final void onSessionResponse(JSONObject response) {
        List<Map<String, String>> promos = new ArrayList<Map<String, String>>();
        // Without a promos array, the listener still gets an empty list.
        JSONArray array = response.optJSONArray("promos");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject promo = array.optJSONObject(i);
            Map<String, String> map = new HashMap<String, String>();
            for (Iterator<String> keys = promo.keys(); keys.hasNext();) {
                String key = keys.next();
                // optString turns numbers and booleans into their text, so every value fits the
                // string map.
                map.put(key, promo.optString(key));
            }
            promos.add(map);
        }
        listener.onFinished(kiip, promos);
    }

    @Override
    public final void onSessionError(KiipException exception) {
        listener.onError(kiip, exception);
    }
}
