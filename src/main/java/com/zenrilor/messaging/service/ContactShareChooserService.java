/*
 * Supplies direct-share targets for the system share sheet from favourite contacts.
 * onGetChooserTargets queries the contacts provider, turns qualifying rows into Contact objects,
 * then builds one ChooserTarget per contact with a circular avatar, a score and a bundle carrying
 * the conversation thread id, all aimed at MessageListActivity. The cursor and contact list are
 * instance fields that each call replaces.
 */
package com.zenrilor.messaging.service;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.service.chooser.ChooserTarget;
import android.service.chooser.ChooserTargetService;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ImageUtils;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.data.ContactHelper;
import com.zenrilor.messaging.data.ContactList;
import com.zenrilor.messaging.ui.messagelist.MessageListActivity;
import com.zenrilor.messaging.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ContactShareChooserService extends ChooserTargetService {

    /**
     * Held as a field so the finally block can close it; replaced on every call.
     */
    private Cursor mCursor;
    private static String TAG = ContactShareChooserService.class.getSimpleName();

    private ContactList contactList;

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName componentName, IntentFilter filter) {

        final ComponentName targetComponent = new ComponentName(
                getPackageName(),
                Objects.requireNonNull(MessageListActivity.class.getCanonicalName())
        );

        Log.d(TAG, "onGetChooserTargets started");

        ArrayList<ChooserTarget> arrayList = new ArrayList<>();

        // Reset on each call so contacts from an earlier share request are not carried over.
        contactList = new ContactList();

        try {
            // Sorted by LAST_TIME_CONTACTED with no direction, which is ascending, so the most
            // recently contacted favourites come last in the list and get the highest scores
            // below.
            mCursor = getApplicationContext().getContentResolver().query(
                    ContactHelper.CONTACTS_URI,
                    ContactHelper.Favorites.PROJECTION,
                    ContactHelper.Favorites.SELECTION,
                    null,
                    ContactsContract.Contacts.LAST_TIME_CONTACTED
            );

            if ((mCursor != null) && mCursor.moveToFirst()) {
                do {
                    String virtualContactLookupKey;
                    // Only rows whose projection column 3 is positive become targets; the value in
                    // column 0 is resolved to a phone number for Contact.get.
                    if (mCursor.getInt(3) > 0) {
                        virtualContactLookupKey = mCursor.getString(4);

                        Contact c =
                                Contact
                                        .get(
                                                ContactHelper
                                                        .getPhoneNumber(
                                                                getApplicationContext(),
                                                                mCursor.getString(0)
                                                        ),
                                                true,
                                                true
                                        );

                        contactList.add(c);
                    }
                } while (this.mCursor.moveToNext());
                // Closed here on success; the isClosed check in the finally block keeps it from
                // being closed twice.
                this.mCursor.close();
            }
        } catch (IllegalArgumentException e) {
            // A bad query argument is only printed, so the method still returns targets for
            // whatever contacts were collected, possibly none.
            e.printStackTrace();
        } finally {
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }
        }

        for (Contact contact : contactList) {

            Bundle bundle = new Bundle();
            // The target opens the conversation for this contact's number, creating the thread if
            // it does not exist yet.
            bundle.putLong("conversation_id", Utils.getOrCreateThreadId(this, contact.getNumber()));

            Drawable drawable;

            // Above M the placeholder avatar is loaded through ResourcesCompat; older versions
            // inflate the vector resource through VectorDrawableCompat.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                drawable = contact.getAvatar(
                        getApplicationContext(),
                        ResourcesCompat.getDrawable(
                                getApplicationContext().getResources(),
                                R.drawable.ic_account_circle,
                                getApplicationContext().getTheme()
                        )
                );
            } else {
                drawable = contact.getAvatar(
                        getApplicationContext(),
                        VectorDrawableCompat.create(
                                getApplicationContext().getResources(),
                                R.drawable.ic_account_circle,
                                getApplicationContext().getTheme()
                        )
                );
            }

            // Worked score: with 4 contacts, the first gets 1 * 0.01 / 4 + 0.99 = 0.9925 and the
            // last 4 * 0.01 / 4 + 0.99 = 1.0, so all scores fall in (0.99, 1.0]. The avatar is
            // cropped to a circle whose radius is half the drawable's intrinsic height.
            arrayList.add(
                    new ChooserTarget(
                            contact.getName(),
                            Icon.createWithBitmap(
                                    ImageUtils.getCircleBitmap(
                                            ImageUtils.drawableToBitmap(drawable),
                                            drawable.getIntrinsicHeight() / 2
                                    )
                            ),
                            // score just above 0.99, growing with the contact's position in the list
                            ((contactList.indexOf(contact) + 1) * 0.01f / contactList.size()) + 0.99f,
                            targetComponent,
                            bundle
                    )
            );
        }

        return arrayList;
    }
}
