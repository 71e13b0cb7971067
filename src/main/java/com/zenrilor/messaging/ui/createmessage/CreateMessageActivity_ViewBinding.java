/*
 * Extends the base activity binding with the toolbar title, a required CATextView lookup.
 */
package com.zenrilor.messaging.ui.createmessage;

import android.view.View;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;

public class CreateMessageActivity_ViewBinding extends CACompatActivity_ViewBinding {

    private CreateMessageActivity target;

    public CreateMessageActivity_ViewBinding(CreateMessageActivity target, View source) {
        super(target, source);
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", CATextView.class);
    }

    @Override
    public void unbind() {
        CreateMessageActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;

        // The title is cleared before the base class clears its own bindings.
        super.unbind();
    }
}
