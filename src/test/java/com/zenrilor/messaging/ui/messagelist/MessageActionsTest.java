package com.zenrilor.messaging.ui.messagelist;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the stream on, a message's menu: a received text gets a reaction, and a scheduled reply is cancelled along with its
 * alarm. The bubbles show the texts without their stored markers, a reply as sent or failed by the radio's answer, and the
 * scheduled reply's label its due time.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageActionsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTextIsFlaggedAndAScheduledReplyCancelled() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"tap All", "tap Hello there", "clock 2000", "wait 1000",
                        "press Hello there", "clock 500", "tap Flag message", "clock 500", "tap like_view", "wait 1000", "clock 1000",
                        "type messageEditText On my way", "tap sendButton", "wait 2000", "clock 2000", "radio off",
                        "type messageEditText Lost signal", "tap sendButton", "wait 2000", "clock 2000", "radio on"}));
        // Bubbles show the texts without the markers stored with them, the replies as the radio answered, and the
        // scheduled reply's label when it is due.
        String shown = start.text();
        assertTrue(shown, shown.contains("Hello there\n") && !shown.contains("[Flag:") && !shown.contains("Sending") && shown.contains("Failed"));
        start.then("type messageEditText It is noon", "tap advanced_button", "clock 1000",
                "select relative_time_spinner 1 minute", "clock 500", "tap sendButton", "wait 2000", "clock 1000");
        Context app = ApplicationProvider.getApplicationContext();
        String screen = start.text();
        Matcher label = Pattern.compile("Scheduled for (.+)").matcher(screen);
        assertTrue(screen, label.find() && screen.contains("It is noon\n") && !screen.contains("[Scheduled]"));
        try (Cursor placeholder = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"body"}, "type = ?",
                new String[]{String.valueOf(Telephony.Sms.MESSAGE_TYPE_QUEUED)}, null)) {
            placeholder.moveToFirst();
            assertEquals(placeholder.getString(0), "It is noon [Scheduled] " + new SimpleDateFormat("h:mm:ss a", Locale.getDefault())
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(label.group(1))));
        }
        start.then("press SMSBodyText", "clock 500", "tap Cancel scheduled message", "wait 1000", "clock 1000");
        List<String> texts = new ArrayList<>();
        for (Message message : DataSource.INSTANCE.getMessages(app, DataSource.INSTANCE.findConversationId(app, "+12015550199"), 10)) {
            texts.add(message.getType() + " " + message.getData());
        }
        assertEquals("[" + Message.TYPE_SENT + " \uD83D\uDEAB Scheduled message canceled, " + Message.TYPE_ERROR + " Lost signal, "
                + Message.TYPE_SENT + " On my way, " + Message.TYPE_RECEIVED + " Hello there[Flag:1]]", texts.toString());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        // A picture with a text goes out as an MMS: the carrier's answer makes both its copies sent.
        start.then("tap attatchmentButton", "clock 500", "tap galleryButton", "pick image", "type messageEditText Here it is",
                "tap sendButton", "wait 2000", "clock 2000");
        List<Message> mms = DataSource.INSTANCE.getMessages(app, DataSource.INSTANCE.findConversationId(app, "+12015550199"), 2);
        assertTrue(mms.stream().anyMatch(m -> "Here it is".equals(m.getData())));
        assertTrue(mms.stream().allMatch(m -> m.getType() == Message.TYPE_SENT));
    }
}
