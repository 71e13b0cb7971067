/*
 * Hosts the compose screen in one fragment and turns incoming intents into its starting values.
 * These values are shared text, a shared image, or an SMS body, attachment and recipient, together
 * with sharing flags. WhatsApp and LINE chat exports are sent to the import screen instead. Parsed
 * values live in static fields until onDestroy resets them. The back button asks before discarding
 * typed text that has no recipient.
 */
package com.zenrilor.messaging.ui.createmessage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.group.CreateGroupActivity;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.Utils;
import com.zenrilor.whatsapp.WhatsappImportActivity2;

import dagger.hilt.android.AndroidEntryPoint;

@AndroidEntryPoint
public class CreateMessageActivity extends Hilt_CreateMessageActivity {

    @BindView(R.id.toolbar_title)
    CATextView title;

    private CreateMessageFragment mCreateMessageFragment;

    /**
     * Static, so a later intent that sets only some of these leaves the rest as an earlier intent
     * stored them.
     */
    private static String mBody;
    private static Uri mUri;
    private static String mRecipient;
    private static boolean isShared = false;
    private static double sharingReward = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_create);
        setContentView(R.layout.activity_fragment);
        ButterKnife.bind(this);
        setTitle(R.string.CreateMessage);
        setTitleCentered();
        showBackButton(true);

        // Passing getIntent() itself means that a fragment already under the tag, such as one
        // restored after recreation, is kept.
        onNewIntent(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.create_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // Outside default-SMS mode, back closes at once; the discard prompt appears only for typed
        // text with no recipient chosen.
        if (!Utils.isDefaultSmsApp(this)) {
            super.onBackPressed();
        } else if (mCreateMessageFragment != null && !mCreateMessageFragment.isReplyTextEmpty() && mCreateMessageFragment.getRecipientAddresses().length == 0) {
            CADialog dialog = new CADialog();
            dialog.setContext(this);
            dialog.setMessage(R.string.discard_message_reason);
            // Only the positive button leaves the screen; cancel passes no listener.
            dialog.setPositiveButton(R.string.yes, (v) -> super.onBackPressed());
            dialog.setNegativeButton(R.string.cancel, null);
            dialog.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_new_group:
                startActivity(new Intent(this, CreateGroupActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBody = null;
        mUri = null;
        mRecipient = null;
        isShared = false;
        sharingReward = 0;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources turn off the exit transition for every finish, including the
        // redirect to import.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A chat exported from WhatsApp or LINE is imported instead of written as a message.
        if (intent != null && WhatsappImportActivity2.isWhatsAppOrLineType(this, intent)) {
            // The copy keeps the original data and extras but targets the import activity; no
            // fragment is built.
            startActivity(new Intent(intent).setClass(this, WhatsappImportActivity2.class));
            finish();
            return;
        }

        // intentAction holds the MIME type, not the action; an intent with no type falls through
        // to the sms_ extras.
        String intentAction = (intent == null ? null : intent.getType());
        if(intent != null) {
            if (intentAction != null) {
                if ("text/plain".equals(intentAction)) {
                    mBody = intent.getStringExtra(Intent.EXTRA_TEXT);
                    isShared = intent.getBooleanExtra("is_shared", false);
                    // sharingReward falls back to 5 when the extra is absent.
                    sharingReward = intent.getDoubleExtra("sharing_reward", 5);
                } else if (intentAction.startsWith("image/")) {
                    // The image comes from the intent data first, then from EXTRA_STREAM; with
                    // neither, mUri is null.
                    mUri = intent.getData();
                    if (mUri == null) {
                        Bundle extras = intent.getExtras();
                        if (extras != null) mUri = (Uri) extras.get(Intent.EXTRA_STREAM);
                    }
                }
            } else if (intent.getExtras() != null) {
                mBody = intent.getStringExtra("sms_body");
                mUri = intent.getParcelableExtra("sms_attachment");
                mRecipient = intent.getStringExtra("sms_recipient");
                isShared = intent.getBooleanExtra("is_shared", false);
                sharingReward = intent.getDoubleExtra("sharing_reward", 5);
            }


        }

        FragmentManager fm = getSupportFragmentManager();
        // A fragment that already exists under the tag is reused for the launch intent; a later
        // intent gets a new fragment so its parsed values are passed in.
        mCreateMessageFragment = (CreateMessageFragment) fm.findFragmentByTag(CreateMessageFragment.TAG);

        if (mCreateMessageFragment == null || intent != getIntent()) {
            mCreateMessageFragment = CreateMessageFragment.getInstance(mBody, mUri, mRecipient, isShared, sharingReward);
        }

        FragmentTransaction transaction = fm.beginTransaction();
        // replace swaps whatever sits in content_frame for this fragment, under the tag the lookup
        // above searches.
        transaction.replace(R.id.content_frame, mCreateMessageFragment, CreateMessageFragment.TAG);
        transaction.commit();
    }
}
