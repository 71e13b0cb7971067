/*
 * Provides a typed view binding for the main toolbar layout, whose root is a ConstraintLayout. The
 * static bind method is the only way to build an instance, because the constructor is private.
 * bind looks up each required child view by its resource id, checking them in a fixed order. It
 * fails fast with a NullPointerException that names the first id not found.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;

public final class ViewMainToolbarBinding {
    private ViewMainToolbarBinding(@NonNull ConstraintLayout rootView, @NonNull Barrier barrier,
        @NonNull ConstraintLayout mainToolbarContainer, @NonNull Guideline guideline,
        @NonNull CATextView meiCreditsTitle, @NonNull CATextView meiCreditsValue,
        @NonNull BallView newMeiMessageGifView, @NonNull AvatarView profileImage,
        @NonNull ProgressBar progressBarCircle, @NonNull LinearLayout tokenContainer,
        @NonNull Toolbar toolbar, @NonNull CATextView toolbarSubtitle,
        @NonNull CATextView toolbarTitle) {}

    /**
     * Every listed child is required, and there is no optional view. The root itself stands in as
     * the main toolbar container, so only the other child views are looked up.
     */
    @NonNull
    public static ViewMainToolbarBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so that after a break it still names the view
        // that was missing.
        int id;
        // A null lookup breaks out of this labeled block and skips the return. Control then falls
        // to the throw below with id still set. For example, if the guideline is absent, id equals
        // R.id.guideline when the exception is built.
        missingId: {
            id = R.id.barrier;
            Barrier barrier = rootView.findViewById(id);
            if (barrier == null) {
                break missingId;
            }

            // The root is cast rather than looked up, so a root that is not a ConstraintLayout
            // fails here with a ClassCastException instead of the missing-view exception.
            ConstraintLayout mainToolbarContainer = (ConstraintLayout) rootView;

            id = R.id.guideline;
            Guideline guideline = rootView.findViewById(id);
            if (guideline == null) {
                break missingId;
            }

            id = R.id.mei_credits_title;
            CATextView meiCreditsTitle = rootView.findViewById(id);
            if (meiCreditsTitle == null) {
                break missingId;
            }

            id = R.id.mei_credits_value;
            CATextView meiCreditsValue = rootView.findViewById(id);
            if (meiCreditsValue == null) {
                break missingId;
            }

            id = R.id.new_mei_message_gif_view;
            BallView newMeiMessageGifView = rootView.findViewById(id);
            if (newMeiMessageGifView == null) {
                break missingId;
            }

            id = R.id.profile_image;
            AvatarView profileImage = rootView.findViewById(id);
            if (profileImage == null) {
                break missingId;
            }

            id = R.id.progress_bar_circle;
            ProgressBar progressBarCircle = rootView.findViewById(id);
            if (progressBarCircle == null) {
                break missingId;
            }

            id = R.id.token_container;
            LinearLayout tokenContainer = rootView.findViewById(id);
            if (tokenContainer == null) {
                break missingId;
            }

            id = R.id.toolbar;
            Toolbar toolbar = rootView.findViewById(id);
            if (toolbar == null) {
                break missingId;
            }

            id = R.id.toolbar_subtitle;
            CATextView toolbarSubtitle = rootView.findViewById(id);
            if (toolbarSubtitle == null) {
                break missingId;
            }

            id = R.id.toolbar_title;
            CATextView toolbarTitle = rootView.findViewById(id);
            if (toolbarTitle == null) {
                break missingId;
            }

            // Reached only when all eleven lookups returned non-null views.
            return new ViewMainToolbarBinding((ConstraintLayout) rootView, barrier, mainToolbarContainer,
                guideline, meiCreditsTitle, meiCreditsValue, newMeiMessageGifView, profileImage,
                progressBarCircle, tokenContainer, toolbar, toolbarSubtitle, toolbarTitle);
        }
        // Turns the numeric id into its full resource name, so that the message identifies the
        // layout element that is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
