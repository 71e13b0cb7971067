package com.zenrilor.messaging.ui.stream;

import android.widget.TextView;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.gallery.GalleryActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static com.zenrilor.messaging.ui.labels.LabelsTest.tabs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Switching the stream on while logged in copies the texts into the app's database; the next start adds the poll tab,
 * which a poll intent opens, and the lists' menu opens the gallery and the code redemption, which refuses every code.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxTabsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theStreamBringsThePollTabAndTheGallery() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Hello there", "wait 1000", "clock 1000"}, SIGN_UP,
                new String[]{"tap AGREE", "wait 2000"}));
        assertFalse(tabs(start).contains("POLLS"));
        start.then("tap enable_button", "wait 3000", "clock 3000", "back", "activity com.zenrilor.messaging.ui.activities.SplashActivity",
                "clock 3000", "wait 1000", "clock 1000");
        assertTrue(tabs(start).contains("POLLS"));
        // A poll-results notification's intent brings the running inbox to the poll tab.
        start.then("tap All", "activity com.zenrilor.messaging.ui.activities.MainActivity show_poll_results=true", "clock 2000");
        assertEquals("POLLS", ((TextView) start.top().findViewById(R.id.toolbar_title)).getText().toString());
        // The menu's code redemption asks the server, which holds no codes: its refusal shows.
        start.then("tap All", "menu menu_redeem_code", "type edit_redeem_code ABC-DEF-123", "tap buttonPositive", "wait 1000", "clock 500");
        assertEquals("This code is not valid", ShadowToast.getTextOfLatestToast());
        // A code of another form is refused by the dialog itself (its digits are 1-9).
        start.then("menu menu_redeem_code", "type edit_redeem_code ABC-DEF-120", "tap buttonPositive", "wait 1000", "clock 500");
        assertEquals("This redemption code is not valid.", ShadowToast.getTextOfLatestToast());
        assertTrue(((androidx.appcompat.widget.Toolbar) start.top().findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_open_galley).isVisible());
        start.then("menu menu_open_galley");
        assertEquals(GalleryActivity.class, start.top().getClass());
    }
}
