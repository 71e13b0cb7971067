package com.zenrilor.messaging.ui.view;

import android.app.AlarmManager;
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
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Send options: a reply scheduled a minute ahead waits as a queued placeholder with an alarm to send it; an expiring and a disappearing one (another time picked each) go now, with alarms to rewrite them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdvancedViewTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void repliesAreScheduledExpiringAndDisappearing() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Remind me at noon", "wait 1000", "clock 1000",
                "tap All", "tap Remind me at noon", "clock 2000", "wait 1000", "type messageEditText It is noon",
                "tap advanced_button", "clock 1000", "select relative_time_spinner 1 minute", "clock 500", "tap sendButton",
                "wait 2000", "clock 1000", "tap advanced_button", "clock 1000", "tap Expiring", "select relative_time_spinner 5 minutes",
                "type messageEditText Gone soon", "tap sendButton", "wait 2000", "clock 1000", "tap advanced_button", "clock 1000",
                "tap Disappearing", "select relative_time_spinner 30 seconds", "type messageEditText Now you see me", "tap sendButton",
                "wait 2000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        List<String> sent = new ArrayList<>();
        try (Cursor sms = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"type", "body"},
                "type != ?", new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX)}, "_id")) {
            while (sms.moveToNext()) sent.add(sms.getInt(0) + " " + sms.getString(1).replaceAll(" \\d+:\\d\\d:\\d\\d.*", ""));
        }
        assertEquals("[" + Telephony.Sms.MESSAGE_TYPE_QUEUED + " It is noon [Scheduled], " + Telephony.Sms.MESSAGE_TYPE_SENT + " Gone soon, "
                + Telephony.Sms.MESSAGE_TYPE_SENT + " Now you see me]", sent.toString());
        List<String> receivers = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().replaceAll(".*\\.", ""));
        }
        Collections.sort(receivers);
        assertEquals("[DisappearingMessageReceiver, ExpiredMessageReceiver, ScheduledMessageReceiver]", receivers.toString());
    }
}
