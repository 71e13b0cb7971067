/*
 * Fills ArticlesActivity's five @BindView fields from the root view on top of the parent binding,
 * and clears them again on unbind. Utils.findRequiredViewAsType throws an exception naming the
 * field if the id is missing or the view has the wrong type.
 */
package com.zenrilor.messaging.ui.articles;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.base.CACompatActivity_ViewBinding;
import com.zenrilor.messaging.ui.view.CATextView;

public class ArticlesActivity_ViewBinding extends CACompatActivity_ViewBinding
{
    private ArticlesActivity target;

    public ArticlesActivity_ViewBinding(final ArticlesActivity target, final View root)
    {
        super(target, root);
        this.target = target;
        // Each description string, such as "field 'mPager'", appears in the exception thrown when
        // that lookup fails.
        target.mPager = Utils.findRequiredViewAsType(root, R.id.articles_pager, "field 'mPager'", ViewPager.class);
        target.mPrevious = Utils.findRequiredViewAsType(root, R.id.leftArrow, "field 'mPrevious'", ImageView.class);
        target.mNext = Utils.findRequiredViewAsType(root, R.id.rightArrow, "field 'mNext'", ImageView.class);
        target.mBackground = Utils.findRequiredView(root, R.id.root, "field 'mBackground'");
        target.mSkip = Utils.findRequiredViewAsType(root, R.id.articles_skip, "field 'mSkip'", CATextView.class);
    }

    @Override
    public void unbind()
    {
        final ArticlesActivity target = this.target;
        // target is nulled by the first unbind, so a second call throws instead of clearing twice.
        if(target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mPager = null;
        target.mPrevious = null;
        target.mNext = null;
        target.mBackground = null;
        target.mSkip = null;
        // The parent's bindings are released only after this class's own fields are cleared.
        super.unbind();
    }
}
