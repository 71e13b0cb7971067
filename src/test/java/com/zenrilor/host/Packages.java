package com.zenrilor.host;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The device's package manager: as Android does, a change to the enabled state of one of an app's
 * components is broadcast (ACTION_PACKAGE_CHANGED, with the component's class name), which
 * Robolectric's package manager doesn't do. Installed by src/test/resources/robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class Packages extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected void setComponentEnabledSetting(ComponentName component, int newState, int flags) {
        super.setComponentEnabledSetting(component, newState, flags);
        Context app = RuntimeEnvironment.getApplication();
        Intent changed = new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.fromParts("package", component.getPackageName(), null))
                .putExtra(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST, new String[]{component.getClassName()});
        // Robolectric hands a broadcast with data to no manifest receiver, so each receiver that takes it is named.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(changed, 0)) {
            app.sendBroadcast(new Intent(changed).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
    }
}
