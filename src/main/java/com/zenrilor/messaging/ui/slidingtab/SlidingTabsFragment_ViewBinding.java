/*
 * Connects a SlidingTabsFragment to the views of its inflated layout. The constructor looks up
 * each required view by id and stores it in the fragment's fields. unbind later sets those same
 * fields back to null so the fragment stops holding the view hierarchy. Construction must come
 * before unbind, and unbind may run only once.
 */
package com.zenrilor.messaging.ui.slidingtab;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.FolderTabLayout;

public class SlidingTabsFragment_ViewBinding implements Unbinder {
    private SlidingTabsFragment target;

    /**
     * Each lookup throws an exception naming the field if the id is missing from the view. The
     * typed lookups also throw if the view is of another class. mRoot and tabContainer are looked
     * up without a class check.
     */
    public SlidingTabsFragment_ViewBinding(SlidingTabsFragment slidingTabsFragment, View view) {
        this.target = slidingTabsFragment;
        slidingTabsFragment.fab = Utils.findRequiredViewAsType(view, R.id.fab, "field 'fab'", ImageButton.class);
        slidingTabsFragment.meiAlertViewStub = Utils.findRequiredViewAsType(view, R.id.view_mei_alert_view_stub, "field 'meiAlertViewStub'", ViewStub.class);
        slidingTabsFragment.pollViewStub = Utils.findRequiredViewAsType(view, R.id.poll_view_stub, "field 'pollViewStub'", ViewStub.class);
        slidingTabsFragment.mRoot = Utils.findRequiredView(view, R.id.root, "field 'mRoot'");
        slidingTabsFragment.tabContainer = Utils.findRequiredView(view, R.id.folder_container, "field 'tabContainer'");
        slidingTabsFragment.skipView = Utils.findRequiredViewAsType(view, R.id.skip_view, "field 'skipView'", CATextView.class);
        slidingTabsFragment.mViewPager = Utils.findRequiredViewAsType(view, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        slidingTabsFragment.mSlidingTabLayout = Utils.findRequiredViewAsType(view, R.id.folder_tabs, "field 'mSlidingTabLayout'", FolderTabLayout.class);
    }

    @Override // butterknife.Unbinder
    public void unbind() {
        SlidingTabsFragment slidingTabsFragment = this.target;
        if (slidingTabsFragment != null) {
            // Clearing target first makes a second unbind reach the exception below instead of
            // nulling the fields again.
            this.target = null;
            slidingTabsFragment.fab = null;
            slidingTabsFragment.meiAlertViewStub = null;
            slidingTabsFragment.pollViewStub = null;
            slidingTabsFragment.mRoot = null;
            slidingTabsFragment.tabContainer = null;
            slidingTabsFragment.skipView = null;
            slidingTabsFragment.mViewPager = null;
            slidingTabsFragment.mSlidingTabLayout = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
