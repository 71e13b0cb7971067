package com.zenrilor.messaging.ui.messagelist;

import android.view.View;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import server.Peek;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertTrue;

/** A web link in a text shows the page's title and host under it; a map link shows a map. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkPreviewTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void linksInATextArePreviewed() throws Exception {
        Backend.start();
        String link = Peek.poll("Lunch on Friday?");
        String map = "Meet me https://www.google.com/maps/@40.7128,-74.0060,15z";
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Vote here " + link, "sms +12015550199 " + map,
                "wait 1000", "clock 1000", "tap All", "tap " + map, "clock 2000", "wait 2000", "clock 2000"}));
        String screen = start.text();
        assertTrue(screen, screen.contains("Lunch on Friday?\nlocalhost"));
        View preview = start.top().findViewById(R.id.mmsGIFView);
        assertTrue(preview != null && preview.isShown());
    }
}
