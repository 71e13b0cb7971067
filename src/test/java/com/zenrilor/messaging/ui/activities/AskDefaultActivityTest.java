package com.zenrilor.messaging.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The default-SMS request: the system's SMS role dialog, and what the person answers there. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AskDefaultActivityTest {

    private Application app;

    @Before
    public void deviceWithAnSmsRole() {
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app.getSystemService(RoleManager.class)).addAvailableRole(RoleManager.ROLE_SMS);
    }

    @Test
    public void askingForTheRoleEndsOkWhenGrantedAndCanceledWhenRefused() {
        AskDefaultActivity granted = Robolectric.buildActivity(AskDefaultActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(granted).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        shadowOf(app.getSystemService(RoleManager.class)).addHeldRole(RoleManager.ROLE_SMS);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        shadowOf(granted).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(granted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());

        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
        AskDefaultActivity refused = Robolectric.buildActivity(AskDefaultActivity.class).setup().get();
        Intent again = shadowOf(refused).getNextStartedActivityForResult().intent;
        shadowOf(refused).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
    }

    @Test
    public void theDefaultAppIsNotAskedAgain() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AskDefaultActivity ask = Robolectric.buildActivity(AskDefaultActivity.class).setup().get();
        assertNull(shadowOf(ask).getNextStartedActivityForResult());
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
    }
}
