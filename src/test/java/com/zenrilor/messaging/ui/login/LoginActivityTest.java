package com.zenrilor.messaging.ui.login;

import android.Manifest;
import android.app.Application;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.R;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.model.CUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-up: a number, the code the person types, then the server stand-in registers the user. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class LoginActivityTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theTypedNumberAndCodeRegisterTheUserAtTheServerAndKeepItsIds() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Start.installProviders(app);
        Backend.start();
        Thread.sleep(2000);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE);
        app.getSharedPreferences("crushh-data-messaging-pref", android.content.Context.MODE_PRIVATE).edit().putString("fcm_token", "push-token-1").commit();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.input_number)).setText("2015550123");
        login.findViewById(R.id.btn_login).performClick();
        runUntil(() -> login.findViewById(R.id.verification_code).isShown());
        ((TextView) login.findViewById(R.id.verification_code)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();

        runUntil(() -> new ContactsDatabase(app).getMyActiveUserInfo().getUserID() > 0);
        CUser user = new ContactsDatabase(app).getMyActiveUserInfo();
        assertTrue(user.getApiKey() != null && !user.getApiKey().isEmpty());
    }

    /** Lets the app's threads and the main looper run (time passing) until the condition holds. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        assertTrue(done.getAsBoolean());
    }
}
