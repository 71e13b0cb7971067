package com.zenrilor.whatsapp;

import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A WhatsApp chat shared to the app is imported into the contact's texts, the other's lines received and the user's sent, each at its time. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhatsappImportTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSharedChatIsImported() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"contact Bob +12015550199"}, TO_MAIN, new String[]{
                "share chat +12015550199 12/14/26, 9:05 PM - Bob: Are we still on for lunch? | 12/14/26, 9:07 PM - Me: Yes, see you at noon",
                "wait 1000", "clock 1000", "tap buttonPositive", "wait 2000", "clock 2000"}));
        assertTrue(start.text(), start.text().contains("Imported 2 WhatsApp messages from Bob"));
        StringBuilder rows = new StringBuilder();
        try (Cursor sms = ApplicationProvider.getApplicationContext().getContentResolver().query(Telephony.Sms.CONTENT_URI,
                new String[]{"address", "type", "body"}, null, null, "date")) {
            while (sms.moveToNext()) rows.append(sms.getString(0)).append(' ').append(sms.getInt(1)).append(' ').append(sms.getString(2)).append('\n');
        }
        assertEquals("+12015550199 1 Are we still on for lunch? [WhatsApp Import]\n+12015550199 2 Yes, see you at noon [WhatsApp Import]\n",
                rows.toString());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void aChineseNoonLineIsReadAsNoon() {
        Context context = ApplicationProvider.getApplicationContext();
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 14, 12, 30).getTimeInMillis(),
                WhatsappUtilKt.parseWhatsappChatFile(context, "2026/12/14 中午12:30 - Bob: 吃饭了吗", 0, 0L, "Bob").get(0).getMessageEpoch());
    }
}
