package com.zenrilor.messaging.ui.map;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The location button opens the map picker: it lists the places near the phone, and the one picked is sent as a map link. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapFragmentTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aNearbyPlaceIsPickedAndSent() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"server place 40.7486,-73.9855 Empire State Building | 20 W 34th St",
                "server place 40.7580,-73.9855 Times Square | Manhattan", "location 40.7484 -73.9857",
                "sms +12015550199 Where are you?", "wait 1000", "clock 1000", "tap All", "tap Where are you?", "clock 2000", "wait 1000",
                "grant android.permission.ACCESS_FINE_LOCATION", "tap attatchmentButton", "tap locationButton", "clock 2000", "wait 2000", "clock 1000"}));
        assertTrue(start.text().contains("20 W 34th St"));
        assertFalse(start.text().contains("Times Square")); // a kilometre away: not near
        start.then("tap Empire State Building", "clock 1000", "tap send_button", "wait 2000", "clock 2000", "tap sendButton", "wait 3000", "clock 2000");
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sent = app.getContentResolver().query(Telephony.Sms.Sent.CONTENT_URI, new String[]{"address", "body"}, null, null, null)) {
            assertTrue(sent.moveToFirst());
            assertEquals("+12015550199", sent.getString(0));
            assertTrue(sent.getString(1), sent.getString(1).startsWith("https://www.google.com/maps/place/") && sent.getString(1).endsWith("/@40.7486,-73.9855,15z"));
        }
    }
}
