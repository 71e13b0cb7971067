package com.zenrilor.messaging.ui.activities;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrilor.messaging.utils.Utils;

/**
 * Screenless step that asks the system to make this app the default SMS app: the SMS role request
 * from Android 10 (Q) on, the change-default dialog before that. It finishes with RESULT_OK once
 * the app is the default and RESULT_CANCELED otherwise, which MainActivity receives under request
 * code 2354.
 */
public class AskDefaultActivity extends AppCompatActivity {

    /**
     * The same request code MainActivity uses for this screen and for its own default-app
     * requests.
     */
    private static final int REQUEST_DEFAULT_SMS = 2354;

    /**
     * True from launch until this screen is destroyed. MainActivity sets it before starting the
     * screen, so its two launch paths cannot open it twice.
     */
    public static boolean isRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRunning = true;
        // After recreation the system dialog is already showing; its result still arrives here.
        if (savedInstanceState == null) {
            requestDefaultSmsApp();
        }
    }

    private void requestDefaultSmsApp() {
        if (Utils.isDefaultSmsApp(this)) {
            finishWithResult(Activity.RESULT_OK);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = getSystemService(RoleManager.class);
            // Without an SMS role on the device there is nothing to ask for.
            if (roleManager == null || !roleManager.isRoleAvailable(RoleManager.ROLE_SMS)) {
                finishWithResult(Activity.RESULT_CANCELED);
                return;
            }
            startActivityForResult(roleManager.createRequestRoleIntent(RoleManager.ROLE_SMS), REQUEST_DEFAULT_SMS);
        } else {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
            startActivityForResult(intent, REQUEST_DEFAULT_SMS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEFAULT_SMS) {
            // The dialogs' own result codes differ between releases, so the outcome is read from
            // the default-app state itself.
            finishWithResult(Utils.isDefaultSmsApp(this) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        }
    }

    private void finishWithResult(int resultCode) {
        setResult(resultCode);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only when the screen really goes away, not on a configuration change.
        if (!isChangingConfigurations()) {
            isRunning = false;
        }
    }
}
