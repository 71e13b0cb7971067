/*
 * Builds a welcome page that previews an inbox screen. It inflates the layout, sizes the title
 * text, links the folder tabs to a pager and installs the toolbar as the host's action bar. It
 * also registers theme callbacks that recolor the text and toolbar. As a scroll listener, it
 * blends the activity background and page indicators between the theme's background color and main
 * color, based on the pager offset and the swipe direction. On resume it starts the two arrow
 * animations, and on API 23 and later it restarts them whenever they end so that they loop.
 */
package com.zenrilor.messaging.ui.welcome

import android.animation.ArgbEvaluator
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.graphics.drawable.Animatable2
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager

import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.FolderTabLayout

class WelcomeLabelsFragment : BaseWelcomeFragment(), BaseWelcomeFragment.WelcomeScrollListener, View.OnClickListener {

    /**
     * One evaluator is reused for every scroll frame; a fraction of 0 returns the start color and
     * 1 returns the end color, interpolated per ARGB channel.
     */
    private val mArgbEvaluator = ArgbEvaluator()
    private val TAG: String = "CarouselLabelsFragment"
    /**
     * Holds the offset from the previous scroll callback so the next call can tell whether the
     * offset is shrinking; because it starts at 0, the first positive offset counts as not
     * outgoing.
     */
    private var lastOffset = 0f

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {


        val view = inflater.inflate(R.layout.fragment_welcome_labels, container, false)
        val textView: CATextView = view.findViewById(R.id.welcome_labels_title) as CATextView
        val subTitle: CATextView = view.findViewById(R.id.welcome_labels_description) as CATextView
        val tabLayout: FolderTabLayout = view.findViewById(R.id.folder_tabs) as FolderTabLayout
        val mPager = view.findViewById(R.id.viewpager) as ViewPager
        val marginSpacer: View = view.findViewById(R.id.marginSpacer_)
        val toolbar: Toolbar = view.findViewById(R.id.toolbar) as Toolbar
        val toolbarTitle: TextView = view.findViewById<View>(R.id.toolbar_title) as CATextView
        val toolbarSubTitle = view.findViewById<View>(R.id.toolbar_subtitle) as CATextView
        marginSpacer.setBackgroundColor(ThemeManager.getBackgroundColor())
        textView.setTextSize(35f)
        subTitle.setTextSize(18f)
        // Tied to this fragment under the THEME preference, so a theme change re-applies the
        // primary text color to the title and description.
        LiveViewManager.registerView(CAPreference.THEME, this, object : LiveView {
            override fun refresh(key: String?) {
                textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                subTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary())

            }

        })

        // The tab strip follows the pager's pages; the second argument is passed as null.
        tabLayout.setViewPager(mPager, null)

        toolbar.setPopupTheme(R.style.PopupTheme)
        // The toolbar can only become the action bar after inflation, since the toolbar comes from
        // the view built above.
        mContext.setSupportActionBar(toolbar)
        // This callback also keeps the toolbar background in the current theme color.
        LiveViewManager.registerView(CAPreference.THEME, this, object : LiveView {
            override fun refresh(key: String?) {
                toolbar.setBackgroundColor(ThemeManager.getColor())
                textView.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                subTitle.setTextColor(ThemeManager.getTextOnBackgroundPrimary())

            }

        })
        showBallView()
        toolbarTitle.setText(getString(R.string.Inbox))
        toolbarTitle.gravity = Gravity.CENTER
        // A width of 0 with both start and end constraints makes the title stretch between the
        // barrier and token_container, so centered gravity centers the text in that span rather
        // than in the whole toolbar.
        val paramsTitle = ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT)
        paramsTitle.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        paramsTitle.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        paramsTitle.startToEnd = R.id.barrier
        paramsTitle.endToStart = R.id.token_container
        toolbarTitle.layoutParams = paramsTitle
        return view
    }

    override fun onClick(v: View) {
        when (v.id) {


        }
    }

    override fun onScrollOffsetChanged(activity: WelcomeActivity, offset: Float) {
        Log.d(TAG, "offset: " + offset)
        Log.d(TAG, "mPager: " + mPager!!.currentItem)
        Log.d(TAG, "moving to: " + (mContext as WelcomeActivity).movingRight)

        // The offset shrinking since the last call means the page is moving out
        val outgoing: Boolean = lastOffset > offset

        // Example: moving right with the offset going from 0.3 to 0.2 gives a background 20% of
        // the way from the theme background toward the theme color. The indicators are set 80% of
        // the way from white toward the theme color, so the two blends move in opposite
        // directions.
        if ((mContext as WelcomeActivity).movingRight && outgoing) {
            Log.d(TAG, "Derecha entrando")
            val color = mArgbEvaluator.evaluate(Math.abs(offset), ThemeManager.getBackgroundColor(), ThemeManager.getColor()) as Int
            val colorTab = mArgbEvaluator.evaluate(1 - Math.abs(offset), Color.WHITE, ThemeManager.getColor()) as Int
            activity.setColorBackground(color)
            activity.tintIndicators(colorTab)

        } else if (!(mContext as WelcomeActivity).movingRight && !outgoing) {
            // Mirror case: when moving left while the offset grows, the same pair of blends is
            // applied; the other two direction/offset combinations leave the colors unchanged.
            Log.d(TAG, "Izquierda saliendo")
            val color = mArgbEvaluator.evaluate(Math.abs(offset), ThemeManager.getBackgroundColor(), ThemeManager.getColor()) as Int
            val colorTab = mArgbEvaluator.evaluate(1 - Math.abs(offset), Color.WHITE, ThemeManager.getColor()) as Int
            activity.setColorBackground(color)
            activity.tintIndicators(colorTab)

        }

        // Stored after the branches so that the comparison above always uses the previous call's
        // value.
        lastOffset = offset

    }

    override fun onResume() {
        super.onResume()
        // The arrow views are looked up by ids from com.zenrilor.R; requireView is valid here
        // because onResume runs after onCreateView has returned a view.
        val slideLeft: AppCompatImageView = requireView().findViewById(com.zenrilor.R.id.animated_arrow_left)
        var slideLeftDrawable: Drawable = slideLeft.drawable
        val slideRight: AppCompatImageView = requireView().findViewById(com.zenrilor.R.id.animated_arrow_right)
        var slideRightDrawable: Drawable = slideRight.drawable

        // Animatable2 exists only from API 23, and only it offers end callbacks, which the loop
        // below relies on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (slideLeftDrawable is Animatable2) {
                val animationSlideLeftDrawable = slideLeftDrawable as Animatable2
                animationSlideLeftDrawable?.start()
                animationSlideLeftDrawable?.start()
                val animationSlideRightDrawable = slideRightDrawable as Animatable2
                animationSlideRightDrawable?.start()
                // Callbacks are cleared before a new one is registered, so repeated resumes do not
                // stack callbacks; each callback restarts its drawable when it ends, which makes
                // the animation loop.
                animationSlideLeftDrawable?.clearAnimationCallbacks()
                animationSlideLeftDrawable?.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        (drawable as Animatable2).start()
                        super.onAnimationEnd(drawable)
                    }
                })
                animationSlideRightDrawable?.clearAnimationCallbacks()
                animationSlideRightDrawable?.registerAnimationCallback(object : Animatable2.AnimationCallback() {
                    override fun onAnimationEnd(drawable: Drawable?) {
                        (drawable as Animatable2).start()
                        super.onAnimationEnd(drawable)
                    }
                })
            }

        } else {
            // Before API 23 each arrow is started once and plays a single time, with no looping.
            if (slideLeftDrawable is Animatable) {
                val animationSlideLeftDrawable = slideLeftDrawable as Animatable
                animationSlideLeftDrawable?.start()


            }
            if (slideRightDrawable is Animatable) {
                val animationSlideRightDrawable = slideRightDrawable as Animatable
                animationSlideRightDrawable?.start()
            }
        }



    }

    override fun onDestroyView() {

        // Nothing is released here beyond what the superclass does.
        super.onDestroyView()

    }
}
