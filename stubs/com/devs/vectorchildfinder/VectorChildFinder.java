// Stand-in for the vectorchildfinder library (not served here): finds the named paths of a vector shown in an ImageView.
package com.devs.vectorchildfinder;

import android.content.Context;
import android.widget.ImageView;

/**
 * Loads a vector drawable, shows it in the image view and gives access to its paths by name, so
 * their colours can be changed. After a change the image view is invalidated to show it.
 */
public class VectorChildFinder {

    private final VectorDrawableCompat mVectorDrawable;

    public VectorChildFinder(Context context, int vectorRes, ImageView imageView) {
        mVectorDrawable = VectorDrawableCompat.create(context.getResources(), vectorRes, context.getTheme());
        imageView.setImageDrawable(mVectorDrawable);
    }

    /**
     * The path with the given android:name, or null when the vector has none.
     */
    public VectorDrawableCompat.VFullPath findPathByName(String pathName) {
        return mVectorDrawable.findPath(pathName);
    }
}
