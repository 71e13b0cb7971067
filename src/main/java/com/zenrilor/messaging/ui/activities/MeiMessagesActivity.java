/*
 * Shows the stored Mei messages in a vertical RecyclerView. The list is read once from
 * MeiMessagesDBHelper in onCreate and passed to MeiMessagesAdapter. The floating button also acts
 * as a test control that writes or deletes sample messages through the same helper. After each
 * database change the whole list is read again, handed to the adapter with changedata and
 * announced with notify calls. The options menu offers back navigation and a delete-all entry that
 * follows the same reload path. The root background follows the BACKGROUND preference through
 * LiveViewManager.
 */
package com.zenrilor.messaging.ui.activities;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.crushh.dbhelpers.MeiMessagesDBHelper;
import com.zenrilor.messaging.crushh.models.MeiMessage;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.ui.adapter.MeiMessagesAdapter;
import com.zenrilor.messaging.ui.base.CACompatActivity;
import com.zenrilor.messaging.utils.ViewUtil;

import java.util.ArrayList;

public class MeiMessagesActivity extends CACompatActivity
{
    /**
     * Filled by ButterKnife.bind in onCreate, so it is unset before that call; onCreate still
     * checks it for null before use.
     */
    @BindView(R.id.fab)
    ImageButton fab;
    @BindView(R.id.root)
    View mRoot;

    /**
     * Assigned from the inflated layout in onCreate, so setContentView must run before the lookup.
     */
    private RecyclerView recyclerView;
    /**
     * Kept as a field so onOptionsItemSelected can refresh the same adapter that the RecyclerView
     * shows; that method checks it for null first.
     */
    private MeiMessagesAdapter meiMessagesAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before ButterKnife.bind, because binding looks up fab and mRoot in the
        // inflated layout.
        setContentView(R.layout.activity_mei_messages);

        showBackButton(true);
        ButterKnife.bind(this);
        setTitle(R.string.mei_messages);
        showTokenBalance(true, false);

        // Single-element holder so the listeners below can replace the list
        final ArrayList<MeiMessage>[] meiMessageArrayList = new ArrayList[]{MeiMessagesDBHelper.getInstance(this).getAllMeiMessagesArrayList()};

        // The adapter keeps the list object it is given, so later replacements of the holder
        // element reach it only through changedata.
        meiMessagesAdapter = new MeiMessagesAdapter(meiMessageArrayList[0]);

        recyclerView = findViewById(R.id.recycler_view);


        LinearLayoutManager layoutManager= new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that item changes never resize the RecyclerView itself, so adapter
        // updates skip relaying out the whole view.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(meiMessagesAdapter);

        // On each change of the BACKGROUND preference, the callback recolours the root with the
        // theme's current background colour.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, key -> {
            mRoot.setBackgroundColor(ThemeManager.getBackgroundColor());
        });



        // Lollipop and later get a ripple background; older versions get a pressed shape drawable
        // sized from the button's current width and height. On both paths the icon is tinted with
        // the text-on-primary colour.
        if (fab != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fab.setBackground(ThemeManager.getPressedColorRippleDrawable());
            } else {
                fab.setBackground(ThemeManager.getPressedColorShapeDrawable(fab.getWidth(), fab.getHeight()));
            }
            fab.getDrawable().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        }

        // Test hooks: insert or delete sample messages and refresh the list
        if (fab != null) {
            // ViewUtil is given a long-click, a click and a very-long-click listener (the last a
            // click listener passed as its onClick). The first two insert sample messages and the
            // third, after a hold of 8 s, deletes them. Each one ends by reloading the whole list.
            ViewUtil.setOnVeryLongClickListener(fab, new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Stores two samples for the user's own number: one to display now and one
                    // delayed. The helper receives them as raw JSON arrays.
                    MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).generateToTestMeiMessage(CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER) , "[{\"display_timestamp\":0,\"mei_message_id\":3900891,\"mei_message_text\":\"How are you feeling today?\",\"response_options\":\"SLIDER_SAD_HAPPY_SKIP\",\"status\":\"display_now\"},{\"display_timestamp\":1556396305147,\"mei_message_id\":3900892,\"mei_message_text\":\"It seems like you're more self-determined than concerned with doing the right thing, right?\",\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_delayed\"}]");
                    MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).generateToTestMeiMessage("d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4", "[{\"contact_number\":\"d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4\",\"display_timestamp\":0,\"mei_message_id\":4000054,\"mei_message_text\":\"Jordan seems like they're more dependable than free-spirited, right?\",\"mei_message_type_id\":11,\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\"}]");
                    MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).generateToTestMeiMessage("d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4", "[{\"contact_number\":\"d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4\",\"display_timestamp\":0,\"mei_message_id\":4000079,\"mei_message_text\":\"Robin seems like a foodie\",\"mei_message_type_id\":28,\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\",\"subtype\":\"food\"}]");
                    // Re-reads every message, swaps the new list into the adapter and then
                    // notifies. Without changedata the adapter would keep drawing the old list
                    // object.
                    meiMessageArrayList[0] = MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).getAllMeiMessagesArrayList();
                    meiMessagesAdapter.changedata(meiMessageArrayList[0]);
                    meiMessagesAdapter.notifyDataSetChanged();
                    meiMessagesAdapter.notifyItemRangeChanged(0,meiMessageArrayList[0].size());
                    // Returns false, so Android does not treat the long press as consumed.
                    return false;
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).generateToTestMeiMessage("d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4", "[{\"contact_number\":\"d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4\",\"display_timestamp\":0,\"mei_message_id\":4000055,\"mei_message_text\":\"Yur crush seems like they're more dependable than free-spirited, right?\",\"mei_message_type_id\":11,\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\"}]");
                    MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).generateToTestMeiMessage("d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4", "[{\"contact_number\":\"d3dbc538ecb04592c785eb335a1c2a04ce73a08e789f296112cb23ce6fc4aae4\",\"display_timestamp\":0,\"mei_message_id\":4000080,\"mei_message_text\":\"Robin seems like a foodie\",\"mei_message_type_id\":28,\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"display_now\",\"subtype\":\"food\"}]");
                    meiMessageArrayList[0] = MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).getAllMeiMessagesArrayList();
                    meiMessagesAdapter.changedata(meiMessageArrayList[0]);
                    meiMessagesAdapter.notifyDataSetChanged();
                    meiMessagesAdapter.notifyItemRangeChanged(0,meiMessageArrayList[0].size());
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Sends the same two samples as the long-click insert, with the second entry's
                    // status set to "delete".
                    MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).setDeleteTestMeiMessage(CAPreferences.getString(CAPreference.MY_NATIONAL_PHONE_NUMBER) ,"[{\"display_timestamp\":0,\"mei_message_id\":3900891,\"mei_message_text\":\"How are you feeling today?\",\"response_options\":\"SLIDER_SAD_HAPPY_SKIP\",\"status\":\"display_now\"},{\"display_timestamp\":1556396305147,\"mei_message_id\":3900892,\"mei_message_text\":\"It seems like you're more self-determined than concerned with doing the right thing, right?\",\"response_options\":\"AGREE_DISAGREE_TELL_SKIP\",\"status\":\"delete\"}]");
                    meiMessageArrayList[0] = MeiMessagesDBHelper.getInstance(MeiMessagesActivity.this).getAllMeiMessagesArrayList();
                    meiMessagesAdapter.changedata(meiMessageArrayList[0]);
                    meiMessagesAdapter.notifyDataSetChanged();
                    meiMessagesAdapter.notifyItemRangeChanged(0,meiMessageArrayList[0].size());
                }
            }::onClick);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes back. Delete-all clears the helper's data and refreshes the list. Any other
        // item goes to the base activity.
        switch (item.getItemId()){
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
            case R.id.mei_message_delete_all:{
                MeiMessagesDBHelper.getInstance(this).deleteAllData();
                ArrayList<MeiMessage> meiMessageArrayList =  MeiMessagesDBHelper.getInstance(this).getAllMeiMessagesArrayList();
                // The adapter is refreshed only once onCreate has created it. The size notify also
                // requires a non-null list from the helper.
                if (meiMessagesAdapter != null) {
                    meiMessagesAdapter.changedata(meiMessageArrayList);
                    meiMessagesAdapter.notifyDataSetChanged();
                    if (meiMessageArrayList != null) {
                        meiMessagesAdapter.notifyItemRangeChanged(0, meiMessageArrayList.size());
                    }
                }
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        // Inflates the menu resource that provides the mei_message_delete_all item. Returning true
        // makes the menu visible.
        inflater.inflate(R.menu.mei_messages, menu);

        return true;
    }

}
