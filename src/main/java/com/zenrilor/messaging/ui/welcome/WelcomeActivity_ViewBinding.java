/*
 * Binds WelcomeActivity's pager, arrows, root background and skip button after the base activity
 * binding runs, and clears them on unbind before handing off to the base. All five lookups are
 * required, so ButterKnife throws if the layout lacks any of these ids.
 */
package com.zenrilor.messaging.ui.welcome;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;

public class WelcomeActivity_ViewBinding extends CACompatActivity_ViewBinding {
    private WelcomeActivity target;

    public WelcomeActivity_ViewBinding(WelcomeActivity target, View sourceView) {
        // The base fields are bound first, before this class's own.
        super(target, sourceView);
        this.target = target;

        target.mPager = Utils.findRequiredViewAsType(sourceView, R.id.welcome_pager, "field 'mPager'", ViewPager.class);
        target.mPrevious = Utils.findRequiredViewAsType(sourceView, R.id.leftArrow, "field 'mPrevious'", ImageView.class);
        target.mNext = Utils.findRequiredViewAsType(sourceView, R.id.rightArrow, "field 'mNext'", ImageView.class);
        target.mBackground = Utils.findRequiredView(sourceView, R.id.root, "field 'mBackground'");
        target.mSkip = Utils.findRequiredViewAsType(sourceView, R.id.welcome_skip, "field 'mSkip'", CATextView.class);
    }

    @Override
    public void unbind() {
        WelcomeActivity target = this.target;
        // A second unbind throws; target also marks whether the bindings are cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mPager = null;
        target.mPrevious = null;
        target.mNext = null;
        target.mBackground = null;
        target.mSkip = null;

        // The base is cleared last, the reverse of the constructor order.
        super.unbind();
    }
}
