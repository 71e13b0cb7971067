package com.zenrilor.messaging.ui.search;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;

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

/** The inbox's search finds a contact by name, and a text in Android's SMS store, whose hit opens the chat with the match in bold. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aHitOpensItsChatWithTheMatchInBold() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, new String[]{"sms +12015550199 Hello there",
                "sms +12015550111 Lunch at noon tomorrow?", "wait 1000", "clock 1000", "tap All", "menu menu_search", "clock 1000",
                "type search_query ,", "wait 1000", "clock 2000", "type search_query Bob", "wait 1000", "clock 2000"}));
        assertTrue(start.text().contains("Bob\n+12015550111\nMobile\n"));
        start.then("type search_query lunch", "wait 1000", "clock 2000");
        assertTrue(start.text().contains("Bob\n"));
        assertTrue(start.text().contains("Lunch at noon tomorrow?\n"));
        assertFalse(start.text().contains("Hello there"));
        start.then("tap search_snippet", "wait 1000", "clock 2000");
        assertEquals(MessageListActivity.class, start.top().getClass());
        Spanned body = (Spanned) ((TextView) start.top().findViewById(R.id.SMSBodyText)).getText();
        StyleSpan[] bold = body.getSpans(0, body.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("Lunch", body.subSequence(body.getSpanStart(bold[0]), body.getSpanEnd(bold[0])).toString());
    }
}
