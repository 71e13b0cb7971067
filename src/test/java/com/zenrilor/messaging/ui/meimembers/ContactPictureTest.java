package com.zenrilor.messaging.ui.meimembers;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;

import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A recipient's picture picked in the thread's recipients is cropped square (CropImageActivity) and saved as the contact's photo. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactPictureTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theCroppedPictureIsTheContactsPhoto() throws Exception {
        Backend.start();
        Start.run(join(new String[]{"contact Bob +12015550111"}, TO_MAIN, new String[]{"sms +12015550111 Hi there", "wait 1000", "clock 1000",
                "tap All", "tap Bob", "clock 2000", "wait 1000", "tap toolbar_title", "clock 1000", "tap parentLayout", "clock 500", "tap Set Bob contact picture",
                "pick image", "clock 1000", "wait 1000", "tap check_button", "wait 2000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        long contact;
        try (Cursor cursor = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{"Bob"}, null)) {
            assertTrue(cursor.moveToFirst());
            contact = cursor.getLong(0);
        }
        try (InputStream photo = ContactsContract.Contacts.openContactPhotoInputStream(app.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact))) {
            assertNotNull(photo);
        }
    }
}
