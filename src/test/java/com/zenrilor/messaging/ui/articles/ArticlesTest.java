package com.zenrilor.messaging.ui.articles;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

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
import static com.zenrilor.host.Steps.TO_MAIN;
import static com.zenrilor.host.Steps.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The about screen tiles the blog's feed after the import guide's tile, which opens the guide's pages; a reused tile keeps no earlier tile's picture. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArticlesTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void theBlogIsTiledAndTheGuideOpens() throws Exception {
        Backend.start();
        Start start = Start.run(join(PIZZA_POLL, TO_MAIN,
                new String[]{"tap All", "menu menu_about_mei", "wait 1000", "clock 1000"}));
        assertTrue(start.text(), start.text().contains("Import your WhatsApp chats\nBest pizza in town?\n"));
        // The guide's tile, bound again to the blog's tile that has no picture, keeps none of the guide's.
        RecyclerView list = start.top().findViewById(R.id.list_articles);
        RecyclerView.ViewHolder tile = list.findViewHolderForAdapterPosition(0);
        ImageView picture = tile.itemView.findViewById(R.id.article_image);
        assertNotNull(picture.getDrawable());
        list.getAdapter().bindViewHolder(tile, 1);
        start.then("wait 500", "clock 500");
        assertNull(picture.getDrawable());
        list.getAdapter().bindViewHolder(tile, 0);
        start.then("tap Import your WhatsApp chats", "wait 500", "clock 500", "tap articles_start", "clock 500");
        assertEquals(ArticlesActivity.class, start.top().getClass());
        assertTrue(start.text(), start.text().contains("Step 1\nIn WhatsApp, open the chat you want to bring over.\n"));
    }
}
