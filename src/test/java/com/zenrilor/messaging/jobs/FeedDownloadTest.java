package com.zenrilor.messaging.jobs;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.PIZZA_POLL;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** With the stream on, a sent text gets stream cards from the feed services (FeedDownloadJob): an open poll about its words, shown in the stream. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedDownloadTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSentTextGetsTheFeedsCards() throws Exception {
        Backend.start();
        Start start = Start.run(join(PIZZA_POLL, TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"tap All", "tap Hello there", "clock 2000", "wait 1000", "type messageEditText Where is the best pizza?",
                        "tap sendButton", "wait 2000", "clock 2000", "wait 2000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        String cards = null;
        for (Message message : DataSource.INSTANCE.getMessages(app, DataSource.INSTANCE.findConversationId(app, "+12015550199"), 10)) {
            if ("Where is the best pizza?".equals(message.getData())) cards = message.getStreamCards();
        }
        assertTrue(String.valueOf(cards), cards != null && cards.contains("Best pizza in town?"));
        // The stream shows them under the text, with the ask-others card; a card's share opens a new message with its words.
        start.then("back", "clock 1000", "tap STREAM", "wait 1000", "clock 1000");
        String stream = start.text();
        assertTrue(stream, stream.contains("Where is the best pizza?\nBest pizza in town?\n") && stream.contains("Ask others"));
        start.then("tap Share and earn 1.0 credits", "wait 1000", "clock 1000");
        assertEquals(CreateMessageActivity.class, start.top().getClass());
        assertTrue(start.text(), start.text().contains("Best pizza in town?\n\n0 responses. Best pizza in town?"));
    }
}
