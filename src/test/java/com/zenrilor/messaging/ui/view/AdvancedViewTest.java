package com.zenrilor.messaging.ui.view;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.receiver.ScheduledMessageReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A reply scheduled a minute ahead in the send options waits as a queued placeholder, with an alarm set to send it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvancedViewTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aReplyIsScheduled() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Remind me at noon", "wait 1000", "clock 1000",
                "tap All", "tap Remind me at noon", "clock 2000", "wait 1000", "type messageEditText It is noon",
                "tap advanced_button", "clock 1000", "select relative_time_spinner 1 minute", "clock 500", "tap sendButton",
                "wait 2000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"type", "body"},
                "type != ?", new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX)}, null)) {
            assertEquals(1, sms.getCount());
            sms.moveToFirst();
            assertEquals(Telephony.Sms.MESSAGE_TYPE_QUEUED + " It is noon [Scheduled]",
                    sms.getInt(0) + " " + sms.getString(1).replaceAll(" \\d+:\\d\\d:\\d\\d.*", ""));
        }
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertEquals(ScheduledMessageReceiver.class.getName(),
                shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }
}
