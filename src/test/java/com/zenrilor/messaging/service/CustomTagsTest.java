package com.zenrilor.messaging.service;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertTrue;

/** The tags the user gave contacts, kept at the server, come back as labels on their threads when the user logs in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomTagsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aServerTagLabelsTheContactsThreadAtLogin() throws Exception {
        Backend.start();
        Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, new String[]{"sms +12015550111 See you at six",
                "wait 1000", "clock 1000"}, SIGN_UP, new String[]{"tap buttonNegative", "server tag +12015550123 +12015550111 Gym buddy",
                "tap All", "menu menu_settings", "tap Account", "tap Login status", "tap LOG OUT", "wait 2000", "back", "back",
                "clock 1000"}, SIGN_UP, new String[]{"wait 2000", "clock 1000"}));
        android.content.Context app = ApplicationProvider.getApplicationContext();
        long thread = Utils.getThreadId(app, "+12015550111");
        boolean tagged = new ContactsDatabase(app).getLabelsForThread(thread, false, true, true).stream()
                .anyMatch(label -> label.first.getName().equals("Gym buddy") && label.second);
        assertTrue(tagged);
    }
}
