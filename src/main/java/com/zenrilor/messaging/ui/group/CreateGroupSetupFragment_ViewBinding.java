/*
 * Binds the title input, avatar, members field, done button and a text view of
 * CreateGroupSetupFragment to their layout ids, and nulls them again on unbind. The members field
 * and done button use the same ids, compose_members and fab, as the members fragment's layout, but
 * they are looked up only inside the setup fragment's own view passed as source, so the two never
 * collide.
 */
package com.zenrilor.messaging.ui.group;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.AutoCompleteContactView;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEditText;

public class CreateGroupSetupFragment_ViewBinding implements Unbinder {

    private CreateGroupSetupFragment target;

    public CreateGroupSetupFragment_ViewBinding(CreateGroupSetupFragment target, View source) {

        this.target = target;

        target.groupSubject = Utils.findRequiredViewAsType(source, R.id.input_title, "field 'groupSubject'", MAEditText.class);
        target.profileImageGroup = Utils.findRequiredViewAsType(source, R.id.profile_image, "field 'profileImageGroup'", AvatarView.class);
        target.groupMembers = Utils.findRequiredViewAsType(source, R.id.compose_members, "field 'groupMembers'", AutoCompleteContactView.class);
        // The done button is found under the shared fab id, as the members fragment's button is.
        target.fabDone = Utils.findRequiredViewAsType(source, R.id.fab, "field 'fabDone'", ImageButton.class);
        target.textView = Utils.findRequiredViewAsType(source, R.id.textView, "field 'textView'", CATextView.class);
    }

    @Override
    public void unbind() {

        CreateGroupSetupFragment target = this.target;

        // As with the other bindings, a repeat unbind throws IllegalStateException.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.groupSubject = null;
        target.profileImageGroup = null;
        target.groupMembers = null;
        target.fabDone = null;
        target.textView = null;
    }
}
