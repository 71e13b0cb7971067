/*
 * Fills and clears the ten annotated view fields of the conversation row holder. The constructor
 * finds each id in the source view and casts it to the field's type. unbind nulls them all and
 * works only once: it drops the target reference first, so a second call throws.
 */
package com.zenrilor.messaging.ui.conversationlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiTextView;

import pl.droidsonroids.gif.GifImageView;

public class ConversationListViewHolderLegacy_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled first by unbind, so it also marks whether the bindings are
     * live.
     */
    private ConversationListViewHolderLegacy target;

    public ConversationListViewHolderLegacy_ViewBinding(ConversationListViewHolderLegacy target, View source) {
        this.target = target;

        // Each lookup casts the view with the given id to the field's type; the quoted name is
        // used only in the error raised for a missing or mistyped view.
        target.addressText = Utils.findRequiredViewAsType(source, R.id.addressText, "field 'addressText'", CATextView.class);
        target.snippetView = Utils.findRequiredViewAsType(source, R.id.snippetText, "field 'snippetView'", MAEmojiTextView.class);
        target.timeText = Utils.findRequiredViewAsType(source, R.id.timeText, "field 'timeText'", CATextView.class);
        target.unreadView = Utils.findRequiredViewAsType(source, R.id.conversation_list_unread, "field 'unreadView'", TextView.class);
        target.errorIndicator = Utils.findRequiredViewAsType(source, R.id.conversation_list_error, "field 'errorIndicator'", ImageView.class);
        target.mutedView = Utils.findRequiredViewAsType(source, R.id.conversation_list_muted, "field 'mutedView'", ImageView.class);
        target.pinnedView = Utils.findRequiredViewAsType(source, R.id.conversation_list_pinned, "field 'pinnedView'", ImageView.class);
        target.parentLayout = Utils.findRequiredViewAsType(source, R.id.parentLayout, "field 'parentLayout'", ConstraintLayout.class);
        target.meiMessageUnreadView = Utils.findRequiredViewAsType(source, R.id.new_mei_message_gif_view, "field 'meiMessageUnreadView'", BallView.class);
        target.convoThumbnail = Utils.findRequiredViewAsType(source, R.id.convo_thumbnail, "field 'convoThumbnail'", GifImageView.class);
    }

    @Override
    public void unbind() {
        ConversationListViewHolderLegacy target = this.target;
        // A second unbind throws instead of nulling the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.addressText = null;
        target.snippetView = null;
        target.timeText = null;
        target.unreadView = null;
        target.errorIndicator = null;
        target.mutedView = null;
        target.pinnedView = null;
        target.parentLayout = null;
        target.meiMessageUnreadView = null;
        target.convoThumbnail = null;
    }
}
