package com.zenrilor.messaging.firebase;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.database.ContactsDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A saved contact who signs up later is announced by push, and the contact sync that follows makes them an app user here. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactJoinedTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aContactWhoJoinsBecomesAnAppUser() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000"}));
        ContactsDatabase contacts = new ContactsDatabase(ApplicationProvider.getApplicationContext());
        assertFalse(contacts.areAllMeiUsers(new String[]{"+12015550111"}));
        start.then("server user +12015550111", "push", "wait 2000", "clock 2000");
        assertTrue(contacts.areAllMeiUsers(new String[]{"+12015550111"}));
    }
}
