/*
 * Binds the views of an inflated layout into fields of a CACompatActivity and clears them again.
 * The constructor looks up each view by id inside the source view and stores it in the matching
 * field of the target. unbind nulls the same fields and drops the reference to the activity, so it
 * can run only once per binding. Only the toolbar is required; every other view is optional and
 * stays null when the layout lacks it.
 */
package com.zenrilor.messaging.ui.base;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.SciProgress;

public class CACompatActivity_ViewBinding implements Unbinder {
    private CACompatActivity target;

    public CACompatActivity_ViewBinding(CACompatActivity target, View source) {
        this.target = target;

        // The required lookup fails with an exception when no view has this id or the view is not
        // a Toolbar, so every layout bound here needs this toolbar; the quoted string names the
        // field in that error.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // Optional lookups return null for an absent id, so code using these fields must allow for
        // null.
        target.mTitle = Utils.findOptionalViewAsType(source, R.id.toolbar_title, "field 'mTitle'", CATextView.class);
        target.mSubTitle = Utils.findOptionalViewAsType(source, R.id.toolbar_subtitle, "field 'mSubTitle'", CATextView.class);
        target.mProfileImage = Utils.findOptionalViewAsType(source, R.id.profile_image, "field 'mProfileImage'", AvatarView.class);
        target.ballView = Utils.findOptionalViewAsType(source, R.id.new_mei_message_gif_view, "field 'ballView'", BallView.class);
        target.tokenContainer = Utils.findOptionalViewAsType(source, R.id.token_container, "field 'tokenContainer'", LinearLayout.class);
        target.animatedTokenRefresh = Utils.findOptionalViewAsType(source, R.id.progress_bar_circle, "field 'animatedTokenRefresh'", ProgressBar.class);
        target.meiCreditsValue = Utils.findOptionalViewAsType(source, R.id.mei_credits_value, "field 'meiCreditsValue'", CATextView.class);
        target.meiCreditsTitle = Utils.findOptionalViewAsType(source, R.id.mei_credits_title, "field 'meiCreditsTitle'", CATextView.class);

        target.pBarLayout = Utils.findOptionalViewAsType(source, R.id.progressBarLayout, "field 'pBarLayout'", ConstraintLayout.class);
        target.pBar = Utils.findOptionalViewAsType(source, R.id.progressBar, "field 'pBar'", SciProgress.class);
        target.sciText = Utils.findOptionalViewAsType(source, R.id.sciText, "field 'sciText'", CATextView.class);
    }

    @Override
    public void unbind() {
        CACompatActivity target = this.target;
        // A second call finds the target already cleared and throws instead of silently doing
        // nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing the reference first marks the binding as spent, and the activity is no longer
        // held by this object.
        this.target = null;

        // After this the views can be collected, and any later read of these fields sees null.
        target.mToolbar = null;
        target.mTitle = null;
        target.mSubTitle = null;
        target.mProfileImage = null;
        target.ballView = null;
        target.tokenContainer = null;
        target.animatedTokenRefresh = null;
        target.meiCreditsValue = null;
        target.meiCreditsTitle = null;

        target.pBarLayout = null;
        target.pBar = null;
        target.sciText = null;
    }
}
