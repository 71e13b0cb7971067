package com.zenrilor.messaging.ui.settings;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.transaction.SmsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowToast;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** The MMS settings' automatic setup finds the SIM carrier's MMS access point, which the send settings then use. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MmsSetupTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theCarriersAccessPointIsSetUp() throws Exception {
        Backend.start();
        Start.run(join(new String[]{"carrier 310420"}, TO_MAIN, new String[]{"tap All", "menu menu_settings", "tap MMS", "clock 500",
                "tap Configure MMS automatically", "wait 2000", "clock 2000"}));
        assertEquals("MMS is set up.", ShadowToast.getTextOfLatestToast());
        assertEquals("http://mms.gocbw.com:8088/mms", SmsHelper.getSendSettings(ApplicationProvider.getApplicationContext()).getMmsc());
    }
}
