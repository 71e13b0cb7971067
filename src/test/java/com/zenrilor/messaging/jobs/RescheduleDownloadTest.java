package com.zenrilor.messaging.jobs;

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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A poll chat message whose download fails while the server is out is fetched again by RescheduleDownloadJob. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RescheduleDownloadTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theFailedDownloadIsRetried() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111"}, TO_MAIN, SIGN_UP,
                new String[]{"tap buttonNegative", "wait 2000", "clock 2000", "server chat +12015550111 +12015550123 Thanks for answering my poll",
                        "server out", "push", "wait 2000", "clock 2000", "tap All"}));
        assertFalse(start.text().contains("Thanks for answering my poll"));
        start.then("server back", "clock 30000", "wait 2000", "clock 2000", "tap All");
        String screen = start.text();
        assertTrue(screen, screen.contains("+859101\n") && screen.contains("Thanks for answering my poll [Data Messaging]\n"));
    }
}
