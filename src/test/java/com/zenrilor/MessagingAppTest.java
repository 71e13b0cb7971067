package com.zenrilor;

import androidx.test.core.app.ApplicationProvider;

import com.evernote.android.job.JobManager;
import com.zenrilor.messaging.common.utils.EncryptUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** The process start: what MessagingApp.onCreate sets going in the background. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MessagingAppTest {

    @Test
    public void startKeepsTheKeyThatOpensMessagesSealedForItsPublicKeyAndTheJobManager() throws Exception {
        MessagingApp app = ApplicationProvider.getApplicationContext();
        for (int i = 0; i < 100 && app.hybridDecrypt == null; i++) Thread.sleep(100);

        String sealed = EncryptUtils.attemptEncrypt("see you at 8", EncryptUtils.getMyPublicKeysetHandle(app), app);
        byte[] opened = app.hybridDecrypt.decrypt(EncryptUtils.base64Decode(sealed), EncryptUtils.EMPTY_ASSOCIATED_DATA);
        assertEquals("see you at 8", new String(opened, StandardCharsets.UTF_8));
        assertNotNull(JobManager.instance());
    }
}
