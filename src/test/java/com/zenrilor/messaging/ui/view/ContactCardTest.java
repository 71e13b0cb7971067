package com.zenrilor.messaging.ui.view;

import android.content.Intent;
import android.provider.ContactsContract;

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

/** A contact picked in the composer goes out as a vCard, and its card in the thread offers to add it to the contacts. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactCardTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aContactIsSentAndOfferedToBeAdded() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, new String[]{
                "sms +12015550199 Whose number is that", "wait 1000", "clock 1000", "tap All", "tap Whose number is that",
                "clock 2000", "wait 1000", "tap attatchmentButton", "tap contactButton", "pick contact Bob", "wait 2000",
                "clock 1000", "tap sendButton", "wait 3000", "clock 2000", "tap contact_name", "clock 1000"}));
        Intent insert = start.dialog();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Bob", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("+12015550111", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
    }
}
