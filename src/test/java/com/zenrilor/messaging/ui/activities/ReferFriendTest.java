package com.zenrilor.messaging.ui.activities;

import android.widget.TextView;

import com.zenrilor.R;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Refer a friend: a new message opens with the invitation and the app's link in it. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReferFriendTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void referAFriendOpensANewMessageWithTheInvitation() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"tap All", "menu menu_refer_friend", "wait 1000", "clock 1000"}));
        assertEquals(CreateMessageActivity.class, start.top().getClass());
        String text = ((TextView) start.top().findViewById(R.id.messageEditText)).getText().toString();
        // Emoji processing may leave invisible format characters in the field's text.
        assertTrue(text, text.replaceAll("\\p{Cf}", "").contains(start.top().getString(com.zenrilor.messages.improved.R.string.play_base_url)));
    }
}
