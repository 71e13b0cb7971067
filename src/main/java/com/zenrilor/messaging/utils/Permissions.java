/*
 * Checks and requests Android runtime permissions on behalf of one Activity, covering SMS,
 * contacts, phone state, storage, camera and location. Check methods compare each permission
 * against PackageManager.PERMISSION_GRANTED, and the multi-permission checks treat devices below
 * API 23 as already granted. Most request methods first ask ActivityCompat whether a rationale
 * should be shown, may show a toast, and then call a requestResult method that calls
 * ActivityCompat.requestPermissions with a fixed request code. The grant outcome is not returned
 * here; it arrives later in the activity's permission-result callback, keyed by those request
 * codes.
 */
package com.zenrilor.messaging.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrilor.messages.improved.R;

import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class Permissions {
    /**
     * Used for rationale checks, toasts and most requests. The requestResult methods that take a
     * Context cast that argument to Activity instead, so the two objects can differ.
     */
    private Activity activity;
    public static String READ_SMS_PERMISSION = Manifest.permission.READ_SMS;
    public static String READ_CONTACTS_PERMISSION = Manifest.permission.READ_CONTACTS;
    public static String READ_PHONE_STATE_PERMISSION = Manifest.permission.READ_PHONE_STATE;
    public static String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Holds the same three permissions as the app-wide array below; hasAllPermissionsForMessaging
     * checks this one.
     */
    private String[] MESSAGING_APP_NEEDED_PERMISSIONS = {READ_PHONE_STATE_PERMISSION, READ_SMS_PERMISSION, READ_CONTACTS_PERMISSION};
    private String[] ALL_APP_NEEDED_PERMISSIONS = {READ_PHONE_STATE_PERMISSION, READ_SMS_PERMISSION, READ_CONTACTS_PERMISSION};
    /**
     * A single-entry array, requested under code 1141 by the login request and checked by
     * hasAllPermissionsForLogin.
     */
    private String[] ALL_LOGIN_NEEDED_PERMISSIONS_MARSHMALLOW_ABOVE = {READ_SMS_PERMISSION};

    /**
     * Checked together by hasPermissionsForCamera, so a single missing entry makes that check
     * false.
     */
    public static String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE_PERMISSION};
    public static String[] LOCATION_PERMISSIONS = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    public Permissions(Activity activity) {
        this.activity = activity;
    }

    public boolean hasPermissionsForCamera(Context context) {
        return hasMultiPermissions(context, CAMERA_PERMISSIONS);
    }

    /**
     * Returns false at the first permission that is not granted and true otherwise, so an empty
     * array passes. Below API 23, or when context or permissions is null, the loop is skipped and
     * the result is true.
     */
    public boolean hasMultiPermissions(Context context, String... permissions) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context != null && permissions != null) {
                for (String permission : permissions) {
                    if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return true;

    }

    public boolean hasAllPermissionsForMessaging(Context context) {
        return hasMultiPermissions(context, MESSAGING_APP_NEEDED_PERMISSIONS);
    }

    // Below API 23 every permission is reported as granted.
    public static boolean hasAll(Context context, String... permissions) {
        // Unlike hasMultiPermissions, this method has no null check on context. allMatch over an
        // empty array yields true, and it stops at the first denied permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Stream.of(permissions).allMatch(permission -> ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED);
    }

    public boolean hasAllPermissionsForApp(Context context) {
        return hasMultiPermissions(context, ALL_APP_NEEDED_PERMISSIONS);
    }

    public boolean hasAllPermissionsForLogin(Context context) {
        // LOLLIPOP is API 21, so API 22 falls through to hasMultiPermissions, which also returns
        // true below 23; every level below 23 ends up reporting true.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
            return true;

        return hasMultiPermissions(context, ALL_LOGIN_NEEDED_PERMISSIONS_MARSHMALLOW_ABOVE);
    }

    public void requestLoginPermission(final Context context) {
        // The toast is only an explanation; both branches go on to request READ_SMS, so the system
        // dialog is requested whether or not a rationale is due.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_SMS_PERMISSION)) {
            Toast.makeText(activity, context.getString(R.string.we_need_permission_to_read_sms), Toast.LENGTH_LONG).show();
            requestResultLoginPermission(context);

        } else {
            requestResultLoginPermission(context);
        }
    }

    public void requestResultLoginPermission(final Context context) {
        // The cast throws ClassCastException if the context is not an Activity; the result reaches
        // that activity under request code 1141.
        ActivityCompat.requestPermissions((Activity) context,
                ALL_LOGIN_NEEDED_PERMISSIONS_MARSHMALLOW_ABOVE, 1141);
    }

    public void requestAllPermission(final Context context) {
        // Each flag is true only when the system reports that a rationale should be shown for that
        // permission.
        boolean canRequestPhoneState = ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_PHONE_STATE_PERMISSION);
        boolean canRequestReadSMSPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_SMS_PERMISSION);
        boolean canRequestReadContactsPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_CONTACTS_PERMISSION);
        boolean canRequestExternalStoragePermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, WRITE_EXTERNAL_STORAGE_PERMISSION);


        // The toast appears only when all four flags are true; if any one is false, the request
        // still goes out with no explanation.
        if (canRequestPhoneState && canRequestReadSMSPermission && canRequestReadContactsPermission && canRequestExternalStoragePermission) {
            Toast.makeText(activity, context.getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            requestResultAllPermission(context);

        } else {
            requestResultAllPermission(context);
        }
    }


    public void requestResultAllPermission(final Context context) {
        // Requests the three permissions in ALL_APP_NEEDED_PERMISSIONS under code 1140, using the
        // activity cast from the context argument.
        ActivityCompat.requestPermissions((Activity) context,
                ALL_APP_NEEDED_PERMISSIONS, 1140);
    }

    /**
     * A single direct check against the held activity, with none of the API-level shortcut that
     * hasMultiPermissions applies.
     */
    public boolean hasPermissionsToReadContacts() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermissionsToWriteContacts() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }


    public void requestReadContactsPermission() {
        // Both branches request READ_CONTACTS; the toast reuses the general texting message
        // string.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)) {
            Toast.makeText(activity, activity.getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            requestResultContactPermission();

        } else {
            requestResultContactPermission();
        }
    }

    public void requestWriteContactsPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CONTACTS)) {
            Toast.makeText(activity, R.string.write_contacts_rationale, Toast.LENGTH_LONG).show();
            requestResultContactWritePermission();

        } else {
            requestResultContactWritePermission();
        }
    }

    /**
     * Each code, such as 1122 here and 1144 below, must be matched separately in the activity's
     * result callback to tell which request answered.
     */
    public void requestResultContactPermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_CONTACTS}, 1122);
    }

    public void requestResultContactWritePermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_CONTACTS}, 1144);
    }

    public boolean hasPermissionsToReadSMS() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestReadSMSPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS)) {
            Toast.makeText(activity, activity.getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            requestResultSMSPermission();

        } else {
            requestResultSMSPermission();
        }
    }

    public void requestResultSMSPermission() {
        // READ_CONTACTS is requested alongside READ_SMS, so the result for code 1123 carries two
        // entries.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS}, 1123);
    }

    public boolean hasPermissionsToReadPhoneState() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestReadPhoneStatePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE)) {
            Toast.makeText(activity, activity.getString(R.string.we_need_read_phone_permissions_to_read_your_phone_number), Toast.LENGTH_LONG).show();
            requestResultReadPhoneStatePermission();

        } else {
            requestResultReadPhoneStatePermission();
        }
    }

    public void requestResultReadPhoneStatePermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_PHONE_STATE}, 1136);
    }

    public void requestReceiveSmsPermission() {
        // Requests only when RECEIVE_SMS is missing and no rationale is due. When a rationale
        // should be shown, the method does nothing and shows nothing.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECEIVE_SMS)) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECEIVE_SMS}, 234);
        }
    }

    public boolean hasPermissionToSendSMS() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestSendSmspermisson() {
        // Skips the request when SEND_SMS is already granted. Both inner branches make the same
        // call with code 2 and show no toast.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, 2);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.SEND_SMS}, 2);
            }
        }
    }

    public void requestSendSMSPermission() {
        // Unlike requestSendSmspermisson, this method requests even when SEND_SMS is already
        // granted and answers under code 1146, so callers must match the code of the method they
        // used.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SEND_SMS)) {
            Toast.makeText(activity, activity.getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            requestResultSendSMSPermission();

        } else {
            requestResultSendSMSPermission();
        }
    }

    public void requestResultSendSMSPermission() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.SEND_SMS}, 1146);
    }

    public boolean hasPermissionForExternalStorage() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForExternalStorage() {
        // Both branches request with the same code 1137; the rationale check only decides whether
        // the toast is shown first.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(activity, activity.getString(R.string.we_need_permissions_to_text), Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1137);
        } else {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1137);
        }
    }

    /**
     * Requests CALL_PHONE directly with code 1133, with no grant check and no rationale toast.
     */
    public void requestResultCallPhone() {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CALL_PHONE}, 1133);
    }

    public boolean hasPermissionsForLocation(Context context) {
        return hasMultiPermissions(context, LOCATION_PERMISSIONS);
    }

    public void requestLocationMultiPermission(final Context context) {

        // Both flags come from the held activity, while the request below goes to the activity
        // cast from context.
        boolean canRequestAccessFineLocationPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean canRequestAccessCoarseLocationPermission = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);



        // The themed message appears only when both location permissions warrant a rationale.
        // TimeUnit.SECONDS.toMillis(5) gives 5000, cast to int for the duration argument.
        if (canRequestAccessFineLocationPermission && canRequestAccessCoarseLocationPermission) {
            Console.toastThemed(context.getString(R.string.you_will_be_sent_polls_target_location), true, (int) TimeUnit.SECONDS.toMillis(5));
        }

        // The request goes out whatever the rationale flags were.
        requestResultLocationPermission(context);

    }


    public void requestResultLocationPermission(final Context context) {
        // Asks for fine and coarse location together under code 1147; the context must be an
        // Activity for the cast to succeed.
        ActivityCompat.requestPermissions((Activity) context,
                LOCATION_PERMISSIONS, 1147);
    }



}
