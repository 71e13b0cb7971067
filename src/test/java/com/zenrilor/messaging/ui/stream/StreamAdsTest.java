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

import static com.zenrilor.host.Steps.PIZZA_POLL;
import static com.zenrilor.host.Steps.SIGN_UP;
import static com.zenrilor.host.Steps.STREAM_ON;
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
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
        Backend.start();
        Start start = Start.run(join(new String[]{"playservices"}, PIZZA_POLL, TO_MAIN,
                new String[]{"sms +12015550199 Any good pizza places nearby?", "wait 1000", "clock 1000"}, SIGN_UP, STREAM_ON,
                new String[]{"wait 2000", "clock 2000"}));
        ViewGroup ads = start.top().findViewById(R.id.ad_container);
        assertTrue(ads.getChildCount() == 1 && ads.getChildAt(0) instanceof AdView);
        String stream = start.text();
        assertTrue(stream, stream.contains("Any good pizza places nearby?\nBest pizza in town?\n"));
    }
}
