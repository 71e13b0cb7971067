/*
 * Callback reporting success as a String or JSONObject, or failure.
 */
package com.zenrilor.messaging.interfaces;

import org.json.JSONObject;

public interface TheoreticalResponseListener {

    void onSuccess(String response);

    void onSuccess(JSONObject response);

    void onFailure(String error);
}
