package com.zenrilor.messaging.ui.settings;

import android.content.ComponentName;
import android.content.pm.PackageManager;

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

/** A theme colour picked in the settings becomes the launcher icon's colour (ChangeIconColorJob, IconColorReceiver). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconColorTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void thePickedColourIsTheLaunchersIcon() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"tap All", "menu menu_settings", "tap Appearance", "tap Theme colour",
                "tap ColorPickerSwatch@8", "clock 1000", "wait 1000", "clock 1000"}));
        PackageManager packages = ApplicationProvider.getApplicationContext().getPackageManager();
        String app = ApplicationProvider.getApplicationContext().getPackageName();
        assertEquals("com.zenrilor.messaging.ui.activities.IconTeal", packages.getLaunchIntentForPackage(app).getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(
                new ComponentName(app, "com.zenrilor.messaging.ui.activities.IconDefault")));
    }
}
