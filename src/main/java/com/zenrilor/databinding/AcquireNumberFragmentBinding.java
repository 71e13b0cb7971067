/*
 * Wraps an already inflated view tree that the caller hands to bind(). bind() needs a
 * ConstraintLayout root, looks up eight required child views by id, and throws
 * NullPointerException naming the first one not found. Only six of those views are kept as public
 * fields. The two label titles are checked for presence but not stored.
 */
package com.zenrilor.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrilor.R;
import com.zenrilor.messaging.ui.view.CASwitch;
import com.zenrilor.messaging.ui.view.CATextView;

public final class AcquireNumberFragmentBinding {

    public final CASwitch checkbox;
    public final View div1;
    public final RecyclerView numberList;
    public final ImageView placeholderIcon;
    public final TextView placeholderSubtitle;
    public final TextView placeholderTitle;

    /**
     * Private, so instances come only from bind(). The rootView, root and both label-title
     * parameters are accepted but not stored.
     */
    private AcquireNumberFragmentBinding( ConstraintLayout rootView, ConstraintLayout root, CATextView acquireNumberLabelTitle, CASwitch checkbox, View div1, RecyclerView numberList, ImageView placeholderIcon, TextView placeholderSubtitle, TextView placeholderTitle, CATextView yourNumbersLabelTitle ) {
        this.checkbox = checkbox;
        this.div1 = div1;
        this.numberList = numberList;
        this.placeholderIcon = placeholderIcon;
        this.placeholderSubtitle = placeholderSubtitle;
        this.placeholderTitle = placeholderTitle;
    }

    public static AcquireNumberFragmentBinding bind( View rootView ) {
        int id;
        // This cast runs before any lookup, so a root of another type throws ClassCastException
        // instead of the missing-view error.
        ConstraintLayout root = (ConstraintLayout) rootView;

        // id is updated before each lookup so that, when one returns null, it names that view. For
        // example, if placeholder_icon is absent, id ends as R.id.placeholder_icon and the later
        // lookups never run.
        id = R.id.acquire_number_label_title;
        CATextView acquireNumberLabelTitle = rootView.findViewById( R.id.acquire_number_label_title );
        if ( acquireNumberLabelTitle != null ) {
            id = R.id.checkbox;
            CASwitch checkbox = rootView.findViewById( R.id.checkbox );
            if ( checkbox != null ) {
                id = R.id.div1;
                View div1 = rootView.findViewById( R.id.div1 );
                if ( div1 != null ) {
                    id = R.id.number_list;
                    RecyclerView numberList = rootView.findViewById( R.id.number_list );
                    if ( numberList != null ) {
                        id = R.id.placeholder_icon;
                        ImageView placeholderIcon = rootView.findViewById( R.id.placeholder_icon );
                        if ( placeholderIcon != null ) {
                            id = R.id.placeholder_subtitle;
                            TextView placeholderSubtitle = rootView.findViewById( R.id.placeholder_subtitle );
                            if ( placeholderSubtitle != null ) {
                                id = R.id.placeholder_title;
                                TextView placeholderTitle = rootView.findViewById( R.id.placeholder_title );
                                if ( placeholderTitle != null ) {
                                    id = R.id.your_numbers_label_title;
                                    CATextView yourNumbersLabelTitle = rootView.findViewById( R.id.your_numbers_label_title );
                                    if ( yourNumbersLabelTitle != null ) {
                                        return new AcquireNumberFragmentBinding( root, root, acquireNumberLabelTitle, checkbox, div1, numberList, placeholderIcon, placeholderSubtitle, placeholderTitle, yourNumbersLabelTitle );
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when some lookup returned null. getResourceName turns the id into a
        // resource name for the message.
        throw new NullPointerException( "Missing required view with ID: ".concat( rootView.getResources().getResourceName( id ) ) );
    }
}
