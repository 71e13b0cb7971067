package com.zenrilor.messaging.ui.stream;

import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.messaging.ui.stream.NewsCardsTest.newsStream;
import static org.junit.Assert.assertTrue;

/** On a phone with Play services the stream asks the ads SDK for a banner; with no ad server to reach, the stream still shows. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreamAdsTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theStreamShowsBesideItsAdRequest() throws Exception {
        Start start = newsStream(new String[]{"playservices"}, "wait 2000", "clock 2000");
        ViewGroup ads = start.top().findViewById(R.id.ad_container);
        assertTrue(ads.getChildCount() == 1 && ads.getChildAt(0) instanceof AdView);
        String stream = start.text();
        assertTrue(stream, stream.contains("Any good pizza places nearby?\nBest pizza in town?\n"));
    }
}
