/*
 * Runs a screen that shows article cards in a two-column grid, starting with one built-in card and
 * then adding entries read from a downloaded blog feed. onCreate builds the built-in card and the
 * adapter, then starts a background download. When the download finishes, updateAdapter runs on
 * the main thread, appends the parsed entries to the same list and installs a fresh adapter.
 * Tapping a card either opens the step-by-step ArticlesActivity or sends the entry's link to a
 * viewer through an ACTION_VIEW intent.
 */
package com.zenrilor.messaging.ui.articles;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class ActivityAboutMei extends CACompatActivity implements ArticlesRecyclerViewAdapter.ItemClickListener  {

    private RecyclerView recyclerView;
    ArticlesRecyclerViewAdapter adapter;
    /**
     * Both adapters read from this list, so the built-in card stays at index 0 and downloaded
     * entries come after it.
     */
    private List<ArticlesModel> articlesModelList = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_mei);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        showBackButton(true);
        showTokenBalance(false, false);
        setTitle(getString(R.string.about_mei));
        setTitleCentered();

        recyclerView = findViewById(R.id.list_articles);
        // A span count of 2 lays the cards out two per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(ActivityAboutMei.this, 2);
        recyclerView.setLayoutManager(gridLayoutManager);


        // This is the built-in card. Its "fixed" type and "whatsapp" category are the exact pair
        // that onItemClick matches to open ArticlesActivity.
        ArticlesModel articlesModel = new ArticlesModel();
        articlesModel.setArticleType("fixed");
        articlesModel.setCategory("whatsapp");
        articlesModel.setTitle(getString(R.string.whatsapp_title_01));
        articlesModel.setImageResource(R.drawable.whatsapp_step_02_04);
        articlesModelList.add(articlesModel);


        adapter = new ArticlesRecyclerViewAdapter(ActivityAboutMei.this, articlesModelList);
        adapter.setClickListener(ActivityAboutMei.this);
        recyclerView.setAdapter(adapter);

        // The download starts only after the adapter is attached, so the built-in card shows even
        // if the download never finishes.
        downloadArticles();
    }

    @Override
    public void onItemClick(int position) {
        Log.i("TAG", "You clicked number " + adapter.getItem(position)
                + ", which is at cell position " + position);
        ArticlesModel articlesModel = adapter.getItem(position);
        // Both matches ignore case. A card that is neither fixed/whatsapp nor of type blog does
        // nothing when tapped.
        if (articlesModel.getArticleType().equalsIgnoreCase("fixed") && articlesModel.getCategory().equalsIgnoreCase("whatsapp")) {
            startActivity(ArticlesActivity.class);
        } else if (articlesModel.getArticleType().equalsIgnoreCase("blog")) {
            // The link comes straight from the parsed feed entry and goes into Uri.parse
            // unchanged.
            String url = articlesModel.getLink();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }
    }

    /**
     * This is called from onPostExecute, so it runs on the main thread after the background write
     * has finished or failed.
     */
    public void updateAdapter()
    {
        List<ArticlesModel> recentNewsModelList = SitesXmlPullParser.getNewsModelFromFile(this, "textmei_blog.xml");
        // The parsed entries are appended after the existing items rather than replacing them,
        // which keeps the built-in card first.
        articlesModelList.addAll(recentNewsModelList);

        if(articlesModelList != null && articlesModelList.size() > 0)
        {
            // A new adapter is built instead of notifying the old one, so the click listener has
            // to be set again on it.
            adapter = new ArticlesRecyclerViewAdapter(ActivityAboutMei.this, articlesModelList);
            adapter.setClickListener(ActivityAboutMei.this);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(ActivityAboutMei.this, 2);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * An AsyncTask instance can run only once, so each call creates a new task.
     */
    public void downloadArticles() {
        DownloaderTask task = new DownloaderTask();
        task.execute();
    }

    private class DownloaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The feed is written to app-private storage under the same file name that
                // updateAdapter reads. MODE_PRIVATE replaces any earlier copy.
                Downloader.DownloadFromUrl("https://blog.example/feed/", openFileOutput("textmei_blog.xml", Context.MODE_PRIVATE));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            updateAdapter();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // The menu contents come from the mei_logo menu resource. Returning true makes the menu
        // show.
        inflater.inflate(R.menu.mei_logo, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {
            // The toolbar's back arrow arrives as android.R.id.home and is handled like the system
            // back button.
            case android.R.id.home:
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

}
