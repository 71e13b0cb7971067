package com.zenrilor.messaging.ui.stream;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.zenrilor.messaging.ui.stream.NewsCardsTest.newsStream;
import static org.junit.Assert.assertTrue;

/**
 * A stream card seen (most of it on a phone's screen, which Robolectric's default one is too small for) and a card
 * tapped are logged to analytics, which keeps the events in the app's data once it may use the network, as Android
 * lets an app from its install (the host grants that only when told).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class CardTrackingTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSeenCardAndATapAreLogged() throws Exception {
        newsStream(new String[]{"grant INTERNET ACCESS_NETWORK_STATE"}, "tap Best pizza in town?", "wait 3000", "clock 1000");
        List<String> events = new ArrayList<>();
        String path = ApplicationProvider.getApplicationContext().getDatabasePath("google_app_measurement.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT name FROM raw_events", null)) {
            while (rows.moveToNext()) events.add(rows.getString(0));
        }
        assertTrue(events.toString(), events.contains("stream_card_impression") && events.contains("stream_card_clicked"));
    }
}
