package com.zenrilor.messaging.firebase;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.TO_MAIN;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Sign-up without a push token: the fourth failed try deletes the instance id and gets a new token. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteTokenServiceTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theFourthTryWithoutATokenGetsANewOne() throws Exception {
        Backend.start();
        Start start = Start.run(TO_MAIN);
        start.then("tap new_mei_message_gif_view", "tap snackbar_action", "clock 1000", "type input_number " + NUMBER);
        SharedPreferences prefs = ApplicationProvider.getApplicationContext().getSharedPreferences("crushh-data-messaging-pref", Context.MODE_PRIVATE);
        prefs.edit().putString("fcm_token", "").commit();
        for (int i = 0; i < 3; i++) start.then("tap btn_login", "wait 500", "clock 3500");
        assertTrue(prefs.getString("fcm_token", "").isEmpty());
        start.then("tap btn_login", "wait 500", "clock 3500", "wait 1000", "clock 100");
        assertFalse(prefs.getString("fcm_token", "").isEmpty());
    }
}
