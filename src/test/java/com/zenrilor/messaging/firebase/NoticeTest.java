package com.zenrilor.messaging.firebase;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.enums.CAPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.NUMBER;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The server's notice (push type 209) is notified and shown as a dialog in the inbox; the credits it tells of (type 92) update the balance; an answer to feedback (type 200) shows when the inbox is back. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NoticeTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aRedeemedCodeIsToldAndCredited() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP, STREAM_ON));
        String before = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE);
        start.then("server redeem +12015550111 +1" + NUMBER, "push", "wait 1000", "clock 1000",
                "notification Someone redeemed your code: 10 credits were added.", "clock 3000", "wait 1000", "clock 1000");
        String screen = start.text();
        assertTrue(screen, screen.contains("Code redeemed\nSomeone redeemed your code: 10 credits were added.\nOKAY"));
        // The team's answer to feedback (type 200) waits for the inbox's next return.
        start.then("tap OKAY", "push type=200 reply_text=\"It is fixed now.\"", "wait 1000", "clock 1000", "tap All", "menu menu_settings",
                "clock 1000", "back", "clock 3000", "wait 1000", "clock 1000");
        assertTrue(start.text().contains("Thanks for the feedback!\nIt is fixed now.\n"));
        assertEquals(Double.parseDouble(before) + 10, Double.parseDouble(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE)), 0.001);
    }
}
