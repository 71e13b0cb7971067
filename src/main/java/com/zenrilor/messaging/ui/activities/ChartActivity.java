package com.zenrilor.messaging.ui.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.crushh.views.HistoryView;
import com.zenrilor.messaging.ui.base.CACompatActivity;

/**
 * Full-screen copy of a relationship graph. The inline HistoryView caches its data and option
 * just before opening this screen with a shared-element transition; the copy here takes that
 * cache, becomes touchable, and keeps the list of messages or journal entries below it in step
 * with the chart.
 */
public class ChartActivity extends CACompatActivity {

    private HistoryView mHistoryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cached graph is handed over once, so a screen recreated after the app's process
        // was killed has nothing to show and closes.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_chart);
        setTitle(R.string.title_activity_chart);
        showBackButton(true);
        findViewById(R.id.root).setBackgroundColor(ThemeManager.getBackgroundColor());

        mHistoryView = findViewById(R.id.history);
        mHistoryView.useCachedData();
        RecyclerView list = findViewById(R.id.journal_list);
        mHistoryView.bindRecyclerView(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow runs the reverse transition back into the inline graph, like Back.
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
