/*
 * Starts the messaging subsystems only once three runtime permissions are held: reading SMS,
 * reading contacts and reading phone state. initializerAll checks them in that order and stops at
 * the first missing one; if all three are held, it calls init on Contact, DraftCache, Conversation
 * and NotificationManager. onRequestPermissionsResult handles request codes 0, 1 and 2, which
 * stand for SMS, contacts and phone state. A grant either runs the same four inits and cancels the
 * notification whose id equals that code, or requests the next permission in the cycle 0, 1, 2, 0.
 * A denial only shows a toast.
 */
package com.zenrilor.messaging.utils;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.google.DraftCache;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.Conversation;
import com.zenrilor.messaging.transaction.NotificationManager;

public class InitializerHelper extends ContextWrapper implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String TAG = InitializerHelper.class.getSimpleName();

    /**
     * Holds the constructor's context, and each initializerAll call replaces it. The permission
     * checks in the result callback read it, while the inits and toasts use this wrapper.
     */
    private Context mContext;

    public InitializerHelper(Context context){
        super(context);
        mContext = context;
    }

    /**
     * When a permission is missing, this only logs and returns; no request is made here.
     */
    public void initializerAll(Context context){
        this.mContext = context;
        Log.d(TAG, "Initialized");

        if ( ContextCompat.checkSelfPermission( context, Manifest.permission.READ_SMS ) != PackageManager.PERMISSION_GRANTED  ) {
            Log.d( TAG, "READ_SMS permission not granted, asking for it...");
            return;
        }

        if ( ContextCompat.checkSelfPermission( context, Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED  ) {
            Log.d( TAG, "READ_CONTACTS permission not granted, asking for it...");
            return;
        }

        if ( ContextCompat.checkSelfPermission( context, Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED  ) {
            Log.d( TAG, "READ_PHONE_STATE permission not granted, asking for it...");
            return;
        }
        // Each success path runs these four inits in this same order, passing this wrapper as the
        // context.
        Contact.init(this);
        DraftCache.init(this);
        Conversation.init(this);
        NotificationManager.init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes that are not 0, 1 or 2 fall through the switch and are ignored.
        switch (requestCode){
            case 0 :{
                // Only the first result is read, because every request built in this class asks
                // for one permission. An empty array, as when a request is cancelled, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    if (hasPermissionsToReadContacts(mContext)
                            && hasPermissionsToReadPhoneState(mContext)){
                        Contact.init(this);
                        DraftCache.init(this);
                        Conversation.init(this);
                        NotificationManager.init(this);
                        // Notification id 0 matches request code 0.
                        cancelNotificationReadSms(this);
                    }
                    else {
                        // This always asks for contacts, even when contacts is held and phone
                        // state is the one missing. For example, SMS is granted, contacts is held
                        // and phone state is not: this requests code 1. Once that is granted, case
                        // 1 finds phone state missing and requests code 2.
                        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 1,
                                getApplicationContext().getString(R.string.notify_perm_title),
                                getApplicationContext().getString(R.string.read_contacts_permission),
                                R.drawable.ic_security);
                    }
                } else {
                    Toast.makeText(this, R.string.notify_perm_sms_body, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 1 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    if (hasPermissionsToReadPhoneState(mContext)
                            && hasPermissionsToReadSMS(mContext)){
                        Contact.init(this);
                        DraftCache.init(this);
                        Conversation.init(this);
                        NotificationManager.init(this);
                        cancelNotificationReadContacts(this);
                    }
                    else {
                        // The prompt text comes from mContext here, while the other two branches
                        // use the application context.
                        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 2,
                                mContext.getString(R.string.notify_perm_title),
                                mContext.getString(R.string.read_phone_state_permission),
                                R.drawable.ic_security);
                    }
                } else {
                    Toast.makeText(this, R.string.read_contacts_permission, Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    if (hasPermissionsToReadContacts(mContext)
                            && hasPermissionsToReadSMS(mContext)){
                        Contact.init(this);
                        DraftCache.init(this);
                        Conversation.init(this);
                        NotificationManager.init(this);
                        cancelNotificationReadPhoneState(this);
                    }
                    else {
                        // This closes the cycle by asking for SMS again under code 0.
                        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, 0,
                                getApplicationContext().getString(R.string.notify_perm_title),
                                getApplicationContext().getString(R.string.notify_perm_sms_body),
                                R.drawable.ic_security);
                    }
                } else {
                    Toast.makeText(this, R.string.read_phone_state_permission, Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * The check runs against the context passed in, not against this wrapper. The three checks
     * differ only in the permission they test.
     */
    public boolean hasPermissionsToReadContacts(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermissionsToReadSMS(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermissionsToReadPhoneState(Context context){
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * These ids are the request codes: 2 for phone state, 0 for SMS and 1 for contacts.
     */
    public static void cancelNotificationReadPhoneState(Context context){
        dismiss(context, 2);
    }

    public static void cancelNotificationReadSms(Context context){
        dismiss(context, 0);
    }

    public static void cancelNotificationReadContacts(Context context){
        dismiss(context, 1);
    }

    /**
     * The platform class is fully qualified because the app's own NotificationManager is imported.
     * cancel removes a notification posted under this id with no tag.
     */
    public static void dismiss(Context context, int id) {
        android.app.NotificationManager mNotificationManager = (android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(id);
    }
}
