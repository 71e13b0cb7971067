package com.zenrilor.messaging.interfaces;

import org.json.JSONObject;

/**
 * Receives the reply of a token balance query (CreditsUtil.getTokensBalance): the server's JSON
 * body, or an error message when the query failed or could not be sent.
 */
public interface BalanceCreditsResponseListener {

    void onSuccess(JSONObject response);

    void onFailure(String error);
}
