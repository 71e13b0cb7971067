/*
 * Ties a card layout to typed fields. inflate() builds the tree from
 * R.layout.adapter_create_stream_card_layout, and bind() finds eight required children, throwing
 * NullPointerException that names the first absent one. Six views are kept as public fields, and
 * getRoot() returns the root ConstraintLayout. The CardView container and the privacy icon are
 * only checked for presence.
 */
package com.zenrilor.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.MAEmojiEditText;

public final class AdapterCreateStreamCardLayoutBinding {
    /**
     * Set from the constructor's first argument, which bind fills with the inflated view cast to
     * ConstraintLayout.
     */
    private final ConstraintLayout rootView;

    public final ImageButton addButton;
    public final ImageButton addButtonShadow;
    public final MAEmojiEditText cardText;

    public final ImageView galleryPreview;
    public final CATextView previewDescription;

    public final CATextView privacyText;

    /**
     * Private, so instances come only from bind(). createCardRoot gets the root layout again and
     * createCardRoot2 gets the CardView found by R.id.create_card_root. Neither of these, nor
     * privacyIcon, is stored.
     */
    private AdapterCreateStreamCardLayoutBinding(
            ConstraintLayout rootView,
            ImageButton addButton,
            ImageButton addButtonShadow,
            MAEmojiEditText cardText,
            ConstraintLayout createCardRoot,
            CardView createCardRoot2,
            ImageView galleryPreview,
            CATextView previewDescription,
            ImageView privacyIcon,
            CATextView privacyText
                                                ) {
        this.rootView = rootView;
        this.addButton = addButton;
        this.addButtonShadow = addButtonShadow;
        this.cardText = cardText;
        this.galleryPreview = galleryPreview;
        this.previewDescription = previewDescription;
        this.privacyText = privacyText;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * parent must be non-null when attachToParent is true, or addView throws NullPointerException.
     * Attaching happens before bind(), so the view stays added even when bind() then throws.
     */
    public static AdapterCreateStreamCardLayoutBinding inflate( LayoutInflater inflater, ViewGroup parent, boolean attachToParent ) {
        // attachToRoot is false, so the parent only supplies layout params. Attaching is left to
        // the check below.
        View root = inflater.inflate( R.layout.adapter_create_stream_card_layout, parent, false );
        if ( attachToParent ) {
            parent.addView( root );
        }
        return bind( root );
    }

    /**
     * Nests each lookup inside the previous null check and sets id just before it, so a failure
     * reports the first view not found. For example, a missing gallery_preview leaves id as
     * R.id.gallery_preview.
     */
    public static AdapterCreateStreamCardLayoutBinding bind( View rootView ) {
        int id;

        id = R.id.add_button;
        ImageButton addButton = rootView.findViewById( R.id.add_button );
        if ( addButton != null ) {
            id = R.id.add_button_shadow;
            ImageButton addButtonShadow = rootView.findViewById( R.id.add_button_shadow );
            if ( addButtonShadow != null ) {
                id = R.id.card_text;
                MAEmojiEditText cardText = rootView.findViewById( R.id.card_text );
                if ( cardText != null ) {
                    // This cast sits after the first three lookups, so a root of another type
                    // throws ClassCastException only when add_button, add_button_shadow and
                    // card_text are all present.
                    ConstraintLayout rootParent = (ConstraintLayout) rootView;

                    id = R.id.create_card_root;
                    // Found as a CardView, though the local is named like the root. It is passed
                    // as the constructor's createCardRoot2.
                    CardView createCardRoot = rootView.findViewById( R.id.create_card_root );
                    if ( createCardRoot != null ) {
                        id = R.id.gallery_preview;
                        ImageView galleryPreview = rootView.findViewById( R.id.gallery_preview );
                        if ( galleryPreview != null ) {
                            id = R.id.preview_description;
                            CATextView previewDescription = rootView.findViewById( R.id.preview_description );
                            if ( previewDescription != null ) {
                                id = R.id.privacy_icon;
                                ImageView privacyIcon = rootView.findViewById( R.id.privacy_icon );
                                if ( privacyIcon != null ) {

                                    id = R.id.privacy_text;
                                    CATextView privacyText = rootView.findViewById( R.id.privacy_text );
                                    if ( privacyText != null ) {
                                        // rootParent fills both the rootView and createCardRoot
                                        // parameters.
                                        return new AdapterCreateStreamCardLayoutBinding( rootParent,
                                                                                         addButton,
                                                                                         addButtonShadow,
                                                                                         cardText,
                                                                                         rootParent,
                                                                                         createCardRoot,
                                                                                         galleryPreview,
                                                                                         previewDescription,
                                                                                         privacyIcon,
                                                                                         privacyText
                                        );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a lookup returned null. getResourceName turns the last id into a
        // resource name for the message.
        throw new NullPointerException( "Missing required view with ID: ".concat( rootView.getResources().getResourceName( id ) ) );
    }

}
