package com.zenrilor.messaging.ui.group;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;

import server.Peek;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** From the new-message screen, a group of app users is picked, named and given a picture, created at the server, and its chat opens; the picture is fetched back. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateGroupTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aNamedGroupIsCreatedAndOpened() throws Exception {
        Backend.start();
        Start start = Start.run(join(new String[]{"server user +12015550111", "server user +12015550122", "contact Bob +12015550111",
                        "contact Carol +12015550122"}, TO_MAIN, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000", "clock 2000", "wait 1000", "clock 1000", "tap All", "tap fab", "clock 1000",
                        "menu menu_new_group", "clock 1000", "wait 1000", "clock 1000", "tap Bob", "tap Carol", "clock 500", "tap fab",
                        "clock 1000", "tap profile_image", "grant WRITE_EXTERNAL_STORAGE", "clock 500", "tap profile_image", "pick image",
                        "clock 1000", "type input_title Lunch club", "tap fab", "wait 2000", "clock 2000", "wait 1000", "clock 1000"}));
        assertEquals("[+12015550123, +12015550111, +12015550122]", Peek.group("Lunch club").toString());
        assertEquals(MessageListActivity.class, start.top().getClass());
        // Its picture went to the server, and the app fetched it back from the image host.
        String picture = new ContactsDatabase(ApplicationProvider.getApplicationContext()).getImageLocalPath(Peek.groupImage("Lunch club"));
        assertTrue(picture, new File(picture).length() > 0);
        assertTrue(start.text().contains("Bob, Carol\n+12015550111, +12015550122\nNew group created by Me\n"));
    }
}
