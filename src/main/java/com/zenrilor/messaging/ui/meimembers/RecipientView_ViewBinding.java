/*
 * Connects RecipientView's annotated fields to views in its layout and clears them again. The
 * constructor lets the base binding attach its own views first, then looks up each required id in
 * source and casts it to the field's type. unbind nulls the same fields and may run only once; a
 * second call throws IllegalStateException.
 */
package com.zenrilor.messaging.ui.meimembers;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;

public class RecipientView_ViewBinding extends CACompatActivity_ViewBinding {
    private RecipientView target;

    public RecipientView_ViewBinding(RecipientView target, View source) {
        super(target, source);

        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recipient_recycler, "field 'mRecyclerView'", RecyclerView.class);
        target.threadName = Utils.findRequiredViewAsType(source, R.id.thread_name, "field 'threadName'", MAEmojiEditText.class);
        target.addContact = Utils.findRequiredView(source, R.id.add_contact, "field 'addContact'");
        target.threadTitle = Utils.findRequiredViewAsType(source, R.id.thread_title, "field 'threadTitle'", CATextView.class);
        target.avatarView = Utils.findRequiredViewAsType(source, R.id.avatar_view, "field 'avatarView'", AvatarView.class);
    }

    @Override
    public void unbind() {
        RecipientView target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target first marks the binding as released before its fields are nulled.
        this.target = null;

        target.mRecyclerView = null;
        target.threadName = null;
        target.addContact = null;
        target.threadTitle = null;
        target.avatarView = null;

        super.unbind();
    }
}
