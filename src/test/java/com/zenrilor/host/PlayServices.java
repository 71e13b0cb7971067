package com.zenrilor.host;

import android.app.Service;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/**
 * The device's Play services, as far as the app asks them (robolectric.properties installs these
 * shadows): the push token that the push service gives the app, and the advertising id.
 */
public class PlayServices {

    private static String token;
    private static final String AD_ID = UUID.randomUUID().toString();
    private static final String INSTANCE_ID = UUID.randomUUID().toString();

    /** Gives the app a new push token through its push service's onNewToken, as Firebase's would. */
    public static synchronized String issueToken() throws Exception {
        token = "host-" + UUID.randomUUID();
        Class<?> type = Class.forName("com.zenrilor.messaging.firebase.CFirebaseMessagingService");
        Object service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
        type.getMethod("onNewToken", String.class).invoke(service, token);
        return token;
    }

    @Implements(FirebaseInstanceId.class)
    public static class ShadowInstanceId {
        @Implementation
        protected Task<InstanceIdResult> getInstanceId() throws Exception {
            String current;
            synchronized (PlayServices.class) {
                current = token != null ? token : issueToken();
            }
            return Tasks.forResult(new InstanceIdResult() {
                @Override public String getId() { return INSTANCE_ID; }
                @Override public String getToken() { return current; }
            });
        }

        @Implementation
        protected String getToken() {
            return token;
        }

        @Implementation
        protected void deleteInstanceId() {
            synchronized (PlayServices.class) {
                token = null;
            }
        }
    }

    @Implements(AdvertisingIdClient.class)
    public static class ShadowAdvertisingIdClient {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info(AD_ID, false);
        }
    }
}
