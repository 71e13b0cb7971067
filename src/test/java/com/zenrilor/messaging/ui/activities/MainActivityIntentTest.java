package com.zenrilor.messaging.ui.activities;

import android.widget.TextView;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.articles.ActivityAboutMei;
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

/** The running inbox hands on what reaches it: a notification's conversation, an smsto: link, a blog link. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityIntentTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void conversationsAndLinksOpenTheirScreens() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000",
                "notification Hello there"}));
        assertEquals(MessageListActivity.class, start.top().getClass());
        assertEquals("+12015550199", title(start));

        start.then("back", "open smsto:+12015550177?body=Hi%20you");
        assertEquals(MessageListActivity.class, start.top().getClass());
        assertEquals("+12015550177", title(start));
        assertEquals("Hi you", ((TextView) start.top().findViewById(R.id.messageEditText)).getText().toString());

        start.then("back", "open https://messenger.example/blog");
        assertEquals(ActivityAboutMei.class, start.top().getClass());
    }

    private static String title(Start start) {
        return ((TextView) start.top().findViewById(R.id.toolbar_title)).getText().toString();
    }
}
