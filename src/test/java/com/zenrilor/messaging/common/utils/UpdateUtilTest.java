package com.zenrilor.messaging.common.utils;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.R;
import com.zenrilor.host.Backend;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import server.Peek;

import static org.junit.Assert.assertEquals;

/** The version check at the server stand-in: a newer version its makers publish is offered, one published as forced required. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateUtilTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aPublishedVersionIsRecommendedAndAForcedOneRequired() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Backend.start();
        Thread.sleep(2000);
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The `server version 1.1` step, then `server version 1.2 forced` (the major stays the same).
        Peek.version("1.1", false);
        UpdateUtil.checkVersion(main);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.new_recommended_update_title), title());

        Peek.version("1.2", true);
        UpdateUtil.checkVersion(main);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.new_required_update_title), title());
    }

    private static String title() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
