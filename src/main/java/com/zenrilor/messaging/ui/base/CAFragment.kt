/*
 * Gives fragments a shared base that passes ball view, progress dialog and token balance calls to
 * the host activity and keeps the fragment's background in step with theme settings. onAttach
 * stores the host, and every forwarding method reads it, so none may run before attach.
 * onViewCreated registers two live-view listeners whose refresh callbacks move to the UI thread
 * and call bindBackground. bindBackground either loads the theme image with Glide or falls back to
 * the theme color.
 */
package com.zenrilor.messaging.ui.base

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.evernote.android.state.StateSaver
import com.zenrilor.ThemeManager
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.view.BallView

/**
 * Base fragment that forwards ball view, progress dialog and token balance
 * calls to the hosting CACompatActivity and binds the themed background.
 */
abstract class CAFragment : Fragment {

    /**
     * Set only in onAttach, and only for a CACompatActivity host; reading it earlier, or under
     * another host, throws UninitializedPropertyAccessException.
     */
    lateinit var mContext: CACompatActivity
        protected set

    /**
     * Reads the host's ball view on every access instead of caching it.
     */
    val ballView: BallView?
        get() = mContext.ballView

    constructor()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is CACompatActivity) {
            this.mContext = context
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each refresh runs through runOnUiThread so view changes happen on the UI thread, and it
        // is skipped while the fragment has no view.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {

            override fun refresh(value: String) {
                mContext.runOnUiThread {
                    if (this@CAFragment.view != null) {
                        // The plain color is applied first, so it shows while any background image
                        // is still loading.
                        requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
                        bindBackground()
                    }
                }
            }
        })
        LiveViewManager.registerView(CAPreference.BACKGROUND_IMAGE, this, object : LiveView {

            override fun refresh(value: String) {
                mContext.runOnUiThread {
                    // As above: without a view there is nothing to bind; onViewCreated binds again.
                    if (this@CAFragment.view != null) {
                        bindBackground()
                    }
                }
            }
        })

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restoring after super.onCreate pairs with the save in onSaveInstanceState.
        StateSaver.restoreInstanceState(this, savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        StateSaver.saveInstanceState(this, outState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun hideBallView() {
        val ballView = mContext.ballView
        // A null ball view compares unequal to VISIBLE, so nothing is forwarded when the host has
        // none; the two text methods below follow the same rule.
        if (ballView?.visibility == View.VISIBLE) {
            mContext.showBallView(false)
        }
    }

    fun clearTextBallView() {
        val ballView = mContext.ballView
        if (ballView?.visibility == View.VISIBLE) {
            mContext.clearTextBallView()
        }
    }

    fun setTextBallView(text: String) {
        val ballView = mContext.ballView
        if (ballView?.visibility == View.VISIBLE) {
            mContext.setTextBallView(text)
        }
    }

    fun startBallViewAnimation() {
        mContext.startBallViewAnimation()
    }

    fun stopBallLineAnimation() {
        mContext.stopBallLineAnimation()
    }

    open fun showBallView() {
        mContext.showBallView(true)
    }

    open fun showProgressDialog() {
        mContext.showProgressDialog()
    }

    open fun hideProgressDialog() {
        mContext.hideProgressDialog()
    }

    fun showTokenBalance(show: Boolean, updated: Boolean) {
        mContext.showTokenBalance(show, updated)
    }

    open fun bindBackground() {
        // The second test checks identity with Uri.EMPTY. A null URI leaves the background
        // untouched, and Uri.EMPTY falls through to the plain-color branch.
        if (ThemeManager.getBackgroundUri() != null && ThemeManager.getBackgroundUri() !== Uri.EMPTY) {
            val mainLooper = Looper.getMainLooper()
            val handler = Handler(mainLooper)
            // Posting defers the load to a later main-looper message, after the current callback
            // returns.
            handler.post {
                // The fragment can be detached before this message runs.
                val loadContext = context ?: return@post
                try {
                    // DiskCacheStrategy.NONE decodes from the URI instead of from a copy in
                    // Glide's disk cache.
                    val options = RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                    val requestBuilder = Glide
                        .with(loadContext)
                        .asBitmap()
                    requestBuilder.load(ThemeManager.getBackgroundUri())
                    requestBuilder.apply(options).into(
                        object : CustomTarget<Bitmap>() {

                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                // A null context or view here drops the bitmap without changing
                                // anything.
                                val ctx = context ?: return
                                val drawable = BitmapDrawable(ctx.resources, resource)
                                // Alpha runs from 0 to 255, so 65 draws the image at about a
                                // quarter opacity.
                                drawable.alpha = 65
                                val backView = view
                                if (backView != null) {
                                    backView.background = drawable
                                }
                            }

                            override fun onLoadFailed(errorDrawable: Drawable?) {
                                // Removing the drawable lets the theme color show instead of an
                                // old image.
                                view?.background = null
                                val bgView = view
                                if (bgView != null) {
                                    bgView.setBackgroundColor(ThemeManager.getBackgroundColor())
                                }
                                super.onLoadFailed(errorDrawable)
                            }

                            // Nothing is reset when Glide clears the target, so the last drawable
                            // stays on the view.
                            override fun onLoadCleared(placeholder: Drawable?) {}
                        }
                    )
                } catch (e: IllegalArgumentException) {
                    // The error is only printed, and the view keeps its current background.
                    e.printStackTrace()
                }
            }
        } else if (ThemeManager.getBackgroundUri() != null) {
            // requireView throws when there is no view, whereas the image branch only checks the
            // context.
            requireView().background = null
            requireView().setBackgroundColor(ThemeManager.getBackgroundColor())
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
