package com.zenrilor.messaging.ui.settings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** With vibration, the notification light and the sound (Silent) switched off in settings, a text is notified on a channel without them. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationSettingsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aTextIsNotifiedWithoutVibrationLightOrSound() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"tap All", "menu menu_settings", "tap Notifications", "clock 500", "tap Vibrate",
                "tap Notification light", "tap Notification sound", "pick silent", "clock 500", "back", "back", "clock 1000", "sms +12015550199 Hello there", "wait 1000", "clock 1000"}));
        NotificationManager manager = ApplicationProvider.getApplicationContext().getSystemService(NotificationManager.class);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello there", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
        NotificationChannel channel = manager.getNotificationChannel(shown.getChannelId());
        assertEquals("false false null", channel.shouldVibrate() + " " + channel.shouldShowLights() + " " + channel.getSound());
    }
}
