package com.zenrilor.messaging.ui.messagelist;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.crushh.dbhelpers.PollsDBHelper;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.poll.models.PollDiscussionsItem;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** A poll chat opened from the inbox learns its poll and the user's part in it from the server. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PollChatHeaderTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void thePollChatFindsItsPoll() throws Exception {
        Backend.start();
        Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP,
                STREAM_ON, new String[]{"server discussion +12015550111 +12015550123 Lunch on Friday?",
                        "server decide +12015550123 recipient approve", "server chat +12015550111 +12015550123 Thanks for answering my poll",
                        "push", "wait 2000", "clock 2000", "tap All", "tap +859101", "wait 2000", "clock 2000"}));
        long thread = Utils.getOrCreateThreadId(ApplicationProvider.getApplicationContext(), "+859101");
        PollDiscussionsItem item = PollsDBHelper.getInstance(ApplicationProvider.getApplicationContext()).getPollDiscussionItem(thread);
        assertEquals("recipient", item.getParticipationType());
    }
}
