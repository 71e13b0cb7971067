/*
 * Turns a failed network request into a user-facing message, given the thrown error and the HTTP
 * status code. The status code is checked first: codes accepted by isClientError get a fixed text
 * from httpMessage plus a suffix. Only otherwise is the throwable matched by type, in order,
 * against connection, timeout, host and SSL failures. Most texts come from the application's
 * string resources, and anything unmatched keeps the generic unexpected-error text.
 */
package com.zenrilor.messaging.utils;

import com.zenrilor.MessagingApp;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;

import cz.msebera.android.httpclient.NoHttpResponseException;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ApiErrorUtils extends ApiErrorUtilsI {

    public String getErrorMessage(Throwable throwable, int code) {

        // Default result when neither the code nor the throwable matches a branch below, for
        // example a null throwable with code 200.
        String errorMessage = MessagingApp.getApplication().getString(R.string.unexpected_error);

        // The code wins over the throwable: code 404 with any exception yields "Request Not Found
        // (Code 47)".
        if (isClientError(code)) {
            errorMessage = httpMessage(code) + " (Code 47)";
        } else if (throwable instanceof ConnectException) {
            errorMessage = MessagingApp.getApplication().getString(R.string.network_connection_broken);
        } else if (throwable instanceof SocketTimeoutException) {
            // A read timeout is blamed on the server when the device reports a connection, and on
            // a slow network otherwise.
            errorMessage = QuickCommonAPIs.isConnected(MessagingApp.getApplication().getApplicationContext()) ? MessagingApp.getApplication().getString(R.string.server_unavailable_message) : MessagingApp.getApplication().getString(R.string.slow_network_connection);
        } else if (throwable instanceof UnknownHostException) {
            errorMessage = MessagingApp.getApplication().getString(R.string.network_connection_broken);
        } else if (throwable instanceof NoHttpResponseException) {
            errorMessage = MessagingApp.getApplication().getString(R.string.server_unavailable_message);
        } else if (throwable instanceof ConnectTimeoutException) {
            errorMessage = MessagingApp.getApplication().getString(R.string.server_unavailable_message);
        } else if (throwable != null && throwable.getCause() instanceof ConnectException && throwable.getCause().getMessage() != null && throwable.getCause().getMessage().contains("Connection refused")) {
            errorMessage = MessagingApp.getApplication().getString(R.string.server_unavailable_message);
        } else if (throwable instanceof SSLHandshakeException && throwable.getMessage().contains("Software caused connection abort")) {
            errorMessage = MessagingApp.getApplication().getString(R.string.network_connection_down);
        } else if (throwable instanceof SSLException && throwable.getMessage().contains("Software caused connection abort")) {
            errorMessage = MessagingApp.getApplication().getString(R.string.network_connection_down);
        } else {
            // The remaining SSL failures return the server-unavailable text directly instead of
            // going through the final return.
            if (throwable instanceof SSLHandshakeException || throwable instanceof SSLPeerUnverifiedException) {
                return MessagingApp.getApplication().getString(R.string.server_unavailable_message);
            } else if (throwable instanceof SSLException) {
                return MessagingApp.getApplication().getString(R.string.server_unavailable_message);
            } else if (throwable instanceof IOException && throwable.getMessage() != null && throwable.getMessage().contains(UnknownHostException.class.getSimpleName())) {
                return MessagingApp.getApplication().getString(R.string.network_connection_broken);
            } else if (throwable instanceof IOException) {
                errorMessage = MessagingApp.getApplication().getString(R.string.network_connection_down);
            }
        }

        return errorMessage;
    }

    /**
     * Gives a readable text for each code accepted by isClientError, with 502 and 503 sharing a
     * maintenance message from resources. The final fallback, for example "Error code: 418", is
     * not reached from getErrorMessage, since that method only calls this for listed codes.
     */
    private String httpMessage(final int httpCode) {
        if (httpCode == 400)
            return "Bad Request";

        if (httpCode == 401)
            return "Not Authorized Access";

        if (httpCode == 403)
            return "Forbidden Access";

        if (httpCode == 404)
            return "Request Not Found";

        if (httpCode == 405)
            return "Request Not Allowed";

        if (httpCode == 407)
            return "Proxy Authentication Required";

        if (httpCode == 408)
            return "Data Request Expired";

        if (httpCode == 500)
            return "Internal Server Error Occurred";

        if (httpCode == 502)
            return MessagingApp.getApplication().getString(R.string.server_maintenance_message);

        if (httpCode == 503)
            return MessagingApp.getApplication().getString(R.string.server_maintenance_message);

        return "Error code: " + httpCode;
    }

    /**
     * The list also includes server codes 500, 502 and 503. It must stay in step with httpMessage
     * so that each listed code gets its own text.
     */
    public boolean isClientError(int code) {
        switch (code) {
            case 400:
            case 401:
            case 403:
            case 404:
            case 405:
            case 407:
            case 408:
            case 500:
            case 502:
            case 503:
                return true;

        }
        return false;
    }
}
