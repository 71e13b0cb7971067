package com.zenrilor.messaging.ui.messagelist;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.ConversationPrefsHelper;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * In a conversation of the app's database (stream on): the toolbar mutes the thread's notifications, and a message's
 * long press deletes it from the app's database.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationActionsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void notificationsAreMutedAndAMessageIsDeleted() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "sms +12015550199 Second text",
                "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"tap All", "tap Second text", "clock 2000", "wait 1000", "menu menu_notifications", "clock 500", "wait 500"}));
        MessageListFragment fragment = (MessageListFragment) ((MessageListActivity) start.top()).getFragment();
        assertFalse(new ConversationPrefsHelper(start.top(), fragment.getConversationId()).getNotificationsEnabled());
        start.then("press Hello there", "clock 500", "tap Delete", "clock 500", "tap buttonPositive", "wait 1000", "clock 1000");
        String screen = start.text();
        assertTrue(screen, !screen.contains("Hello there") && screen.contains("Second text"));
    }
}
