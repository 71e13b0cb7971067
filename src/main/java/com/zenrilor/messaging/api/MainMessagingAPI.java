/*
 * Sends outgoing media messages, delivery confirmations and sync-status updates to the messaging
 * backend. Each of the three public methods first asks useHttpInterface which transport to use. On
 * the socket path, a method CBOR-encodes a request made of marker 105, an operation number (1
 * send, 2 confirm, 3 sync) and the fields. It then appends the operation number as one raw
 * trailing byte and passes the buffer to AsyncSocket on port 4901, falling back to HTTP when that
 * send reports false. On the HTTP path, it posts form parameters to a URL from QuickCommonAPIs,
 * and the caller's handler receives the result. The static serverAddr is shared by all calls and
 * is rewritten on each socket-path call.
 */
package com.zenrilor.messaging.api;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.messaging.api.cbor.CborEncoder;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;

import net.asyncio.AsyncSocket;

public class MainMessagingAPI {

    private static final String TAG = MainMessagingAPI.class.getSimpleName();

    /**
     * Starts as the HTTP base URL and is replaced from preferences, or by the fixed host name,
     * whenever a socket path runs. Being volatile, the latest address written by one thread is
     * seen by the others.
     */
    private static volatile String serverAddr = QuickCommonAPIs.COMMON_URL;

    public static void sendMediaMessage(CUser mainUser,
                                        final String recipientNumber,
                                        String content,
                                        long channelId,
                                        long parentMessageId,
                                        boolean withoutId,
                                        String mediaPart,
                                        File[] uploadedFiles,
                                        String mediaType,
                                        AsyncHttpResponseHandler response) {
        // These values are read once up front for the HTTP branch. The socket branch re-reads the
        // two preference values itself.
        int userId = mainUser.getUserID();
        String senderApikey = mainUser.getApiKey();
        String hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        String encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);

        // useHttpInterface returns true, so simpleHttp starts true and this method goes straight
        // to the HTTP post.
        boolean simpleHttp = useHttpInterface();
        if (!simpleHttp) {
            boolean encoded = false;
            serverAddr = CAPreferences.getString(CAPreference.RCS_SERVER_ADDR);
            // A null or empty stored address falls back to the fixed host name.
            if (serverAddr == null || serverAddr.length() == 0) {
                serverAddr = "rcs-server.example";
            }

            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            try {
                Socket socket = new Socket();
                CborEncoder enc = new CborEncoder(bufStream);
                // The order of these writes is the wire layout of the request. Reordering them, or
                // adding a field, changes the bytes the socket server receives.
                enc.writeInt(105);
                enc.writeInt(1);
                enc.writeInt(mainUser.getUserID());
                enc.writeTextString(mainUser.getApiKey());
                enc.writeTextString(content);
                enc.writeTextString(recipientNumber);
                enc.writeTextString(CAPreferences.getString(CAPreference.HASHED_USER_ID));
                enc.writeTextString(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
                enc.writeInt(channelId);
                enc.writeInt(parentMessageId);
                enc.writeBoolean(withoutId);

                // A boolean flag precedes the optional media part, so the reader can tell whether
                // a text string follows.
                if (mediaPart != null) {
                    enc.writeBoolean(true);
                    enc.writeTextString(mediaPart);
                } else {
                    enc.writeBoolean(false);
                }

                // When uploadedFiles is null, nothing is written, not even the media type or an
                // empty array.
                if (uploadedFiles != null) {
                    enc.writeTextString(mediaType);
                    enc.writeArrayStart(uploadedFiles.length);
                    for (File f : uploadedFiles) {
                        enc.writeTextString(f.getName());

                        // Each file is read into a buffer sized from its length, then written as a
                        // CBOR byte string after its name.
                        byte[] bytes = new byte[(int) f.length()];
                        FileInputStream fis = new FileInputStream(f);
                        fis.read(bytes);
                        fis.close();
                        enc.writeByteString(bytes);
                    }
                }
                enc.close();
                // Set only after every write succeeded. An IOException leaves it false, which
                // forces the HTTP fallback.
                encoded = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage());
            }

            // The trailing raw byte 1 repeats this operation's number after the CBOR data.
            bufStream.write(1);
            // A failed encoding or a false result from sendBuffer switches this call to the HTTP post below.
            simpleHttp = !encoded || !AsyncSocket.sendBuffer(serverAddr, 4901, bufStream.toByteArray());
        }

        if (simpleHttp) {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams rp = new RequestParams();
            rp.put("userID", userId);
            rp.put("apiKey", senderApikey);
            rp.put("content", content);
            rp.put("targetNumber", recipientNumber);
            rp.put(QuickCommonAPIs.HASHED_USER_ID, hashedUserId);
            rp.put(QuickCommonAPIs.ENCRYPTED_USER_ID, encryptedUserId);
            rp.put("channelID", channelId);
            rp.put("threadID", parentMessageId);
            rp.put("incognitoMode", withoutId);


            // A media part forces a multipart body and applies the app-wide connect and response
            // timeouts to this client. Without a media part, the client keeps its default
            // timeouts.
            if (mediaPart != null) {
                rp.setForceMultipartEntityContentType(true);
                client.setConnectTimeout(CACompatActivity.mConnectTimeout);
                client.setResponseTimeout(CACompatActivity.mResponseTimeout);
                rp.put("mediaParts", mediaPart);
            }

            // Needs at least one file, since the first file's name is passed as the upload name.
            if (uploadedFiles != null) {
                try {
                    rp.put("mediaParts", uploadedFiles, mediaType, uploadedFiles[0].getName());
                    rp.setForceMultipartEntityContentType(true);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                    // Reports status 10 with no headers or body to the caller's handler. It then
                    // returns without posting anything.
                    response.onFailure(10, null, null, e);
                    return;
                }
            }

            client.post(QuickCommonAPIs.SEND_MULTIPART_DATA_MESSAGE_URL, rp, response);
        }
    }

    public static void confirmMessage(int userId,
                                      String senderApikey,
                                      long id,
                                      long channelID,
                                      String senderNumber,
                                      String senderFCMID,
                                      AsyncHttpResponseHandler response) {
        // useHttpInterface returns true, so only the HTTP post below runs.
        boolean simpleHttp = useHttpInterface();
        if (!simpleHttp) {
            serverAddr = CAPreferences.getString(CAPreference.RCS_SERVER_ADDR);
            if (serverAddr == null || serverAddr.length() == 0) {
                serverAddr = "rcs-server.example";
            }

            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            try {
                Socket socket = new Socket();
                CborEncoder enc = new CborEncoder(bufStream);
                // Operation 2 carries user id, API key, message id, channel id, sender number and
                // sender FCM id, in that order.
                enc.writeInt(105);
                enc.writeInt(2);
                enc.writeInt(userId);
                enc.writeTextString(senderApikey);
                enc.writeInt(id);
                enc.writeInt(channelID);
                enc.writeTextString(senderNumber);
                enc.writeTextString(senderFCMID);
                enc.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage());
            }

            // The trailing byte is 2, matching this operation's number. Here the HTTP fallback
            // depends only on the sendBuffer result.
            bufStream.write(2);
            simpleHttp = !AsyncSocket.sendBuffer(serverAddr, 4901, bufStream.toByteArray());
        }

        //CHECKING USING HTTP
        if (simpleHttp) {
            RequestParams rp = new RequestParams();
            rp.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            rp.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            rp.put("apiKey", senderApikey);
            rp.put("userID", userId);
            // The message and channel ids are sent as decimal strings. For example, id 1234
            // becomes "1234".
            rp.put("msgID", "" + id);
            rp.put("channelID", "" + channelID);
            rp.put("senderNumber", senderNumber);
            rp.put("senderFCMID", senderFCMID);
            // Uses the shared client from CACompatActivity rather than a new AsyncHttpClient per
            // call, as sendMediaMessage creates.
            CACompatActivity.getSyncHttpClient3().post(QuickCommonAPIs.CONFIRM_MESSAGE_FOR_SENDER_URL, rp, response);
        }
    }

    public static void syncMessage(CUser mainUser,
                                   long messageId,
                                   int status,
                                   long channelId,
                                   String senderNumber,
                                   AsyncHttpResponseHandler response) {
        int userId = mainUser.getUserID();
        String senderApikey = mainUser.getApiKey();
        String hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID);
        String encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID);

        // useHttpInterface returns true, so the HTTP post below is taken.
        boolean simpleHttp = useHttpInterface();

        if (!simpleHttp) {
            serverAddr = CAPreferences.getString(CAPreference.RCS_SERVER_ADDR);
            if (serverAddr == null || serverAddr.length() == 0) {
                serverAddr = "rcs-server.example";
            }

            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            try {
                Socket socket = new Socket();
                CborEncoder enc = new CborEncoder(bufStream);
                enc.writeInt(105);
                // Operation 3 puts the hashed and encrypted user ids first, unlike operations 1
                // and 2, and ends with the status value.
                enc.writeInt(3);
                enc.writeTextString(CAPreferences.getString(CAPreference.HASHED_USER_ID));
                enc.writeTextString(CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
                enc.writeTextString(mainUser.getApiKey());
                enc.writeInt(mainUser.getUserID());
                enc.writeInt(messageId);
                enc.writeInt(channelId);
                enc.writeTextString(senderNumber);
                enc.writeInt(status);
                enc.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                Log.e(TAG, ex.getMessage());
            }

            // The trailing byte is 3, matching this operation's number.
            bufStream.write(3);
            simpleHttp = !AsyncSocket.sendBuffer(serverAddr, 4901, bufStream.toByteArray());
        }

        if (simpleHttp) {
            RequestParams rp = new RequestParams();
            rp.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
            rp.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));
            rp.put("apiKey", senderApikey);
            rp.put("userID", userId);
            rp.put("msgID", "" + messageId);
            rp.put("channelID", "" + channelId);
            rp.put("senderNumber", senderNumber);
            rp.put("status", status);
            // Unlike confirmMessage, this post also carries the status and a fixed is_white_label
            // flag of true.
            rp.put("is_white_label", true);
            CACompatActivity.getSyncHttpClient3().post(QuickCommonAPIs.CONFIRM_MESSAGE_SYNC_URL, rp, response);
        }
    }

    /**
     * Chooses the transport for all three public methods. A false result would enable their socket
     * paths, with HTTP used only as a fallback.
     */
    private static boolean useHttpInterface() {
        return true;
    }


}
