package com.zenrilor.messaging.ui.activities;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.zenrilor.host.Backend;
import com.zenrilor.host.Start;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.articles.ActivityAboutMei;
import com.zenrilor.messaging.ui.search.SearchActivity;
import com.zenrilor.messaging.ui.settings.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import static com.zenrilor.host.Steps.TO_MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The inbox menu opens its screens, and back comes to the inbox again. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InboxMenuTest {

    @After
    public void stopServer() {
        Backend.stop();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        Backend.start();
        Start start = Start.run(TO_MAIN);
        start.then("tap All");
        // Gallery and Remove ads belong to the app database's inbox: Android's store's inbox hides them.
        Menu menu = ((Toolbar) start.top().findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.menu_open_galley).isVisible() || menu.findItem(R.id.menu_remove_ads).isVisible());
        start.then("menu menu_search");
        assertEquals(SearchActivity.class, start.top().getClass());
        start.then("back", "menu menu_settings");
        assertEquals(SettingsActivity.class, start.top().getClass());
        start.then("back", "menu menu_about_mei", "wait 1000");
        assertEquals(ActivityAboutMei.class, start.top().getClass());
        start.then("back");
        assertEquals(MainActivity.class, start.top().getClass());
    }
}
