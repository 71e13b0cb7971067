package com.zenrilor.messaging.ui.labels;

import android.app.Application;
import android.database.Cursor;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.data.Label;
import com.zenrilor.messaging.database.ContactsDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.zenrilor.host.Steps.FAMILY_LABEL;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.TWO_THREADS;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A label made from a thread's labels dialog becomes a tab that takes dragged threads. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aNewLabelIsATabAndADraggedThreadIsFiledUnderIt() throws Exception {
        Backend.start();
        Start start = Start.run(join(TO_MAIN, TWO_THREADS, FAMILY_LABEL, new String[]{
                "scroll folder_tabs", "drag Family Second thread", "wait 500"}));
        assertTrue(tabs(start).contains("Family"));
        Application app = ApplicationProvider.getApplicationContext();
        ContactsDatabase db = new ContactsDatabase(app);
        long family = -1;
        for (Label label : db.getLabelIDs(false, true, true)) if (label.getName().equals("Family")) family = label.getLabelId();
        try (Cursor threads = app.getContentResolver().query(Telephony.Sms.CONTENT_URI, new String[]{"thread_id"}, null, null, null)) {
            assertEquals(2, threads.getCount());
            while (threads.moveToNext()) assertTrue(db.getLabelIdsFromThread(threads.getLong(0)).contains(family));
        }
    }

    /** The titles on the inbox's row of tabs (and their unread counts). */
    public static List<String> tabs(Start start) {
        List<String> titles = new ArrayList<>();
        collect(start.top().findViewById(R.id.folder_tabs), titles);
        return titles;
    }

    private static void collect(View view, List<String> titles) {
        if (view instanceof TextView) titles.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), titles);
    }
}
