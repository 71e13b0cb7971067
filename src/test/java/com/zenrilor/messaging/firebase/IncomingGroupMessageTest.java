package com.zenrilor.messaging.firebase;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertTrue;

/** A group's internet message (push type 90) lands in one thread with everyone in it, its sender named. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncomingGroupMessageTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aGroupMessageOpensInTheGroupThread() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111", "server user +12015550122",
                        "contact Bob +12015550111", "contact Carol +12015550122"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "server message +12015550111 +12015550123,+12015550122 Hi both",
                        "push", "wait 2000", "clock 2000", "tap All", "tap Carol, Bob", "clock 2000", "wait 1000", "clock 1000"}));
        String screen = start.text();
        assertTrue(screen, screen.contains("Carol, Bob\n+12015550122, +12015550111\n") && screen.contains("Hi both\n")
                && screen.contains("· Bob\nChat message"));
    }
}
