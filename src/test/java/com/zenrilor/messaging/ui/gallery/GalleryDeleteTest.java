package com.zenrilor.messaging.ui.gallery;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messaging.database.DataSource;
import com.zenrilor.messaging.database.model.Message;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.List;

import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;

/** A picture picked in the gallery (a long press selects it) is deleted from the app's database. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryDeleteTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void aSelectedPictureIsDeleted() throws Exception {
        Backend.start();
        Start.run(join(TO_MAIN, new String[]{"sms +12015550199 Send me the photo", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"tap All", "tap Send me the photo", "clock 2000", "wait 1000", "tap attatchmentButton", "tap galleryButton",
                        "pick image", "wait 2000", "clock 1000", "type messageEditText Here it is", "tap sendButton", "wait 3000", "clock 2000",
                        "back", "tap All", "menu menu_open_galley", "wait 1000", "clock 1000", "press image", "clock 500", "menu gallery_delete",
                        "tap buttonPositive", "wait 1000", "clock 1000"}));
        Context app = ApplicationProvider.getApplicationContext();
        List<String> kinds = new ArrayList<>();
        for (Message message : DataSource.INSTANCE.getMessages(app, DataSource.INSTANCE.findConversationId(app, "+12015550199"), 10)) {
            kinds.add(message.getMimeType());
        }
        assertEquals("[text/plain, text/plain]", kinds.toString());
    }
}
