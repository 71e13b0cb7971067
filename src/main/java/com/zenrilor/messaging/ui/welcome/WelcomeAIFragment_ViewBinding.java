/*
 * Connects WelcomeAIFragment's @BindView fields to views in its inflated layout and clears them
 * again. The constructor looks up each field by id in sourceView. ballView, mTitle and mSubTitle
 * are optional and become null when absent. The other five are required, and ButterKnife throws if
 * one is missing. unbind works once: it forgets the target and nulls every field, and a second
 * call throws.
 */
package com.zenrilor.messaging.ui.welcome;

import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;

public class WelcomeAIFragment_ViewBinding implements Unbinder {
    /**
     * Non-null until unbind, so it also marks whether the bindings were already cleared.
     */
    private WelcomeAIFragment target;

    public WelcomeAIFragment_ViewBinding(final WelcomeAIFragment target, View sourceView) {
        this.target = target;

        // Optional lookups, which is why the fragment checks ballView and mTitle for null.
        target.ballView = Utils.findOptionalViewAsType(sourceView, R.id.new_mei_message_gif_view, "field 'ballView'", BallView.class);
        target.mTitle = Utils.findOptionalViewAsType(sourceView, R.id.toolbar_title, "field 'mTitle'", CATextView.class);
        target.mSubTitle = Utils.findOptionalViewAsType(sourceView, R.id.toolbar_subtitle, "field 'mSubTitle'", CATextView.class);
        target.mToolbar = Utils.findRequiredViewAsType(sourceView, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.alertLayout = Utils.findRequiredViewAsType(sourceView, R.id.alert_layout, "field 'alertLayout'", ConstraintLayout.class);
        target.mRootBackground = Utils.findRequiredViewAsType(sourceView, R.id.text_container, "field 'mRootBackground'", LinearLayout.class);
        target.tvAlert = Utils.findRequiredViewAsType(sourceView, R.id.tv_alert, "field 'tvAlert'", CATextView.class);
        target.arrowView = Utils.findRequiredViewAsType(sourceView, R.id.image_arrow, "field 'arrowView'", AppCompatImageView.class);
    }

    @Override
    public void unbind() {
        WelcomeAIFragment target = this.target;
        // A second unbind fails at once instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the fragment's references to these views.
        target.ballView = null;
        target.mTitle = null;
        target.mSubTitle = null;
        target.mToolbar = null;
        target.alertLayout = null;
        target.mRootBackground = null;
        target.tvAlert = null;
        target.arrowView = null;
    }
}
