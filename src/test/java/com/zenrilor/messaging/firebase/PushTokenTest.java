package com.zenrilor.messaging.firebase;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import server.Peek;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** A signed-up user's new push token goes to the server, which then pushes to it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTokenTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aNewTokenReachesTheServer() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, SIGN_UP, new String[]{"tap buttonNegative", "wait 1000", "clock 1000"}));
        String first = Peek.token("+1" + NUMBER);
        start.then("token", "wait 1000", "clock 1000");
        String token = ApplicationProvider.getApplicationContext().getSharedPreferences("crushh-data-messaging-pref", Context.MODE_PRIVATE)
                .getString("fcm_token", "");
        assertNotEquals(first, token);
        assertEquals(token, Peek.token("+1" + NUMBER));
    }
}
