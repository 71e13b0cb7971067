/*
 * Connects CreateGroupActivity's title field to the R.id.toolbar_title view and clears it again,
 * on top of the bindings the base activity binding handles. The constructor binds, and unbind may
 * run only once after that.
 */
package com.zenrilor.messaging.ui.group;

import android.view.View;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;

public class CreateGroupActivity_ViewBinding extends CACompatActivity_ViewBinding {

    private CreateGroupActivity target;

    public CreateGroupActivity_ViewBinding(CreateGroupActivity target, View source) {

        super(target, source);

        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'title'", CATextView.class);
    }

    @Override
    public void unbind() {

        CreateGroupActivity target = this.target;

        // A second unbind finds target already null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.title = null;

        // The subclass field is cleared before the base class releases its own bindings.
        super.unbind();
    }
}
