package com.zenrilor.messaging.common.utils;

import android.app.Application;
import android.content.Context;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.R;
import com.zenrilor.host.Backend;
import com.zenrilor.messaging.api.QuickCommonAPIs;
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

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;

/** The version check at the server stand-in: a newer version reported elsewhere is offered, a new major one required. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateUtilTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aNewerVersionIsRecommendedAndANewMajorVersionRequired() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        Backend.start();
        Thread.sleep(2000);
        CAPreferences.setBoolean(CAPreference.WELCOME_SEEN, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        reportFromAnotherPhone("1.1");
        UpdateUtil.checkVersion(main);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.new_recommended_update_title), title());

        reportFromAnotherPhone("2.0");
        UpdateUtil.checkVersion(main);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.new_required_update_title), title());
    }

    private static void reportFromAnotherPhone(String version) throws Exception {
        try (InputStream in = new URL(QuickCommonAPIs.GET_LAST_VERSION_URL.replace("{my_current_version}", version)).openStream()) {
            in.readAllBytes();
        }
    }

    private static String title() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
