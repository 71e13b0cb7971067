/*
 * Builds a configurable modal dialog as a DialogFragment. Builder-style setters record texts,
 * listeners and flags, and onCreateDialog later inflates one layout and reveals only the sections
 * those flags turned on. setContext has to come first, because the string-resource setters,
 * setIcon, setIconMeiHead, show and onCreateDialog all read the stored activity or resources.
 * Every button listener runs the caller's callback and then dismisses. onStart and
 * onConfigurationChanged dim the background and size the window to 98% of the screen width, and
 * some views are registered through registerView with a refresh callback that recolors them from
 * ThemeManager.
 */
package com.zenrilor.messaging.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.View.OnClickListener
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager.getBackgroundColor
import com.zenrilor.ThemeManager.getButtonColorStateList
import com.zenrilor.ThemeManager.getColor
import com.zenrilor.ThemeManager.getColorString
import com.zenrilor.ThemeManager.getPressedColorRippleDrawableButtonOnBackgroundPrimary
import com.zenrilor.ThemeManager.getPressedColorShapeDrawableButtonOnBackGroundPrimary
import com.zenrilor.ThemeManager.getTextOnBackgroundPrimary
import com.zenrilor.ThemeManager.getTextOnColorPrimary
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.LiveViewManager.registerView
import com.zenrilor.messaging.common.utils.ColorUtils.getTheBestBackgroundContrast
import com.zenrilor.messaging.common.utils.Units.dpToPx
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.DialogOnConfigurationChanged
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.view.BallView
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MAConstraintLayout

/**
 * Implements DialogOnConfigurationChanged so that onCreateDialog can hand this instance to the
 * host CACompatActivity through setOnDialogConfigurationChanged.
 */
class MADialog : DialogFragment(), DialogOnConfigurationChanged {
    private val TAG = MADialog::class.java.simpleName

    /**
     * Host activity stored by setContext; while it is still null, onCreateDialog returns a bare
     * Dialog on the application context and builds none of the layout.
     */
    private var mContext: CACompatActivity? = null
    private var mResources: Resources? = null

    private var mParentPanel: MAConstraintLayout? = null
    private var mCustomIcon: LinearLayout? = null
    private var mMessageView: CATextView? = null
    private var mTitleView: CATextView? = null
    private var mCloseButton: AppCompatImageView? = null
    private var mBottomPanel: MAConstraintLayout? = null
    private var mCustomPanel: LinearLayout? = null
    private var mButtonBar: ConstraintLayout? = null
    private var mButtonBarExtra: ConstraintLayout? = null
    private var mNeutralButtonView: CATextView? = null
    private var mPositiveButtonView: CATextView? = null
    private var mNegativeButtonView: CATextView? = null
    private var mExtraButtonView: CATextView? = null

    /**
     * Filled by setIcon or setIconMeiHead, whichever was called last, and added to the customIcon
     * container in onCreateDialog.
     */
    private var customIconView: View? = null

    // Listeners
    private var mOnDialogCancelListener: OnDialogCancelListener? = null
    /**
     * These hold wrappers built by the setters, so a button whose caller listener is null still
     * dismisses the dialog when clicked.
     */
    private var mPositiveButtonClickListener: OnClickListener? = null
    private var mNegativeButtonClickListener: OnClickListener? = null
    private var mNeutralButtonClickListener: OnClickListener? = null
    private var mExtraButtonClickListener: OnClickListener? = null
    /**
     * Only an AppCompatImageView icon is registered for recoloring when this is true; any other
     * icon view, such as the BallView from setIconMeiHead, is never tinted.
     */
    private var mThemedIcon = true

    /**
     * onCreateDialog reads this String only when mMessageTextCharSequence is null; both message
     * setters shown here write the CharSequence field.
     */
    private var mMessageText: String? = null
    private var mMessageTextCharSequence: CharSequence? = null
    private var mTitleText: String? = null
    private var mCustomView: View? = null
    private var mPositiveButtonText: String? = null
    private var mNegativeButtonText: String? = null
    private var mNeutralButtonText: String? = null
    private var mExtraButtonText: String? = null
    /**
     * Separate from mPositiveButtonEnabled: that flag says the button is shown, while this one
     * says whether it accepts clicks, and setEnabledPositive may change it before or after the
     * view exists.
     */
    private var mPositiveButtonRealEnabled = true

    /**
     * Each of these flags is set to true only by its matching setter and decides which sections
     * onCreateDialog makes visible; a section whose flag stays false keeps the visibility the
     * layout gives it.
     */
    private var mCustomIconEnabled: Boolean = false
    private var mTitleEnabled: Boolean = false
    private var mMessageEnabled: Boolean = false
    private var mCustomViewEnabled: Boolean = false
    private var mPositiveButtonEnabled: Boolean = false
    private var mNegativeButtonEnabled: Boolean = false
    private var mNeutralButtonEnabled: Boolean = false
    /**
     * With the default true, the positive button gets a pressed-color background, a button color
     * state list and on-primary text color.
     */
    private var mButtonsWithBackground = true
    /**
     * When true, the parent panel is tinted with the primary theme color, and the icon and close
     * button use the text-on-primary color instead of background-based colors.
     */
    private var mParentPanelThemedEnabled = false

    // EXTRA BUTTON
    private var mExtraButtonEnabled: Boolean = false

    /**
     * Used inside the layout listeners below; returns null until setContext has run.
     */
    protected fun getMContext(): CACompatActivity? {
        return mContext
    }

    /**
     * Steps run in a fixed order: window setup, inflation, then each enabled section, then
     * registration with the activity, and setContentView last, once every child view has been
     * configured.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        if (mContext == null) {
            // Fallback when setContext was never called: the returned dialog uses the fragment's
            // theme and shows no content.
            return Dialog(MessagingApp.messagingApp.applicationContext, theme)
        }

        val dialog = Dialog(mContext!!)
        val window = dialog.window
        if (window != null) {
            // requestFeature has to come before the dialog.setContentView call at the end, because
            // a Window rejects feature requests once content has been added.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
            // A transparent window background means that only the inflated layout's own panels
            // draw a background.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // Create Base Layout View to fit different elements.
        val inflater = requireActivity().layoutInflater
        // Inflated with no parent, so the root's layout params only take effect when
        // setContentView attaches the view to the dialog.
        val v: View = inflater.inflate(R.layout.dialog_revamped, null)

        // Parent Panel
        if (mParentPanelThemedEnabled) {
            // The panel tint is the primary theme color when setDialogThemed(true) was called, and
            // the background color otherwise.
            mParentPanel = v.findViewById(R.id.parentPanel)
            mParentPanel!!.setBackgroundTint(getColor())
        } else {
            mParentPanel = v.findViewById(R.id.parentPanel)
            mParentPanel!!.setBackgroundTint(getBackgroundColor())
        }

        // Bottom panel
        mBottomPanel = v.findViewById(R.id.bottom_panel)
        // The bottom panel gets the background color twice: as a SRC_ATOP color filter on its
        // current drawable and as a background tint.
        mBottomPanel!!.background.setColorFilter(getBackgroundColor(), PorterDuff.Mode.SRC_ATOP)
        mBottomPanel!!.setBackgroundTint(getBackgroundColor())

        // Title message
        if (mTitleEnabled) {
            mTitleView = v.findViewById(R.id.alertTitle)
            mTitleView!!.visibility = View.VISIBLE
            // Runs after the first layout pass, when the title has a real height, then removes
            // itself so maxLines is set once and not recomputed on later layouts.
            mTitleView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    when (getMContext()!!.windowManager.defaultDisplay.rotation) {
                        Surface.ROTATION_0, Surface.ROTATION_180 -> {
                            Log.d(TAG, "mMessageView Height: " + mTitleView!!.height)
                            // Integer division counts whole lines. For example, a height of 300 px
                            // and a lineHeight of 60 px give 5, which is at least 4, so the title
                            // is capped at 4 lines.
                            if (mTitleView!!.height / mTitleView!!.lineHeight >= 4) {
                                mTitleView!!.maxLines = 4
                            }
                            mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        Surface.ROTATION_90 -> {
                            Log.d(TAG, "mMessageView Height: " + mTitleView!!.height)
                            Log.d(TAG, "mMessageView LineHeight: " + mTitleView!!.lineHeight)
                            // In landscape the cap is one line fewer than currently fits. For
                            // example, 180/60 = 3 gives maxLines 2, while 150/60 = 2 leaves
                            // maxLines unchanged.
                            if (mTitleView!!.height / mTitleView!!.lineHeight >= 3) {
                                mTitleView!!.maxLines = mTitleView!!.height / mTitleView!!.lineHeight - 1
                            }
                            mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        Surface.ROTATION_270 -> {
                            Log.d(TAG, "mMessageView Height: " + mTitleView!!.height)
                            Log.d(TAG, "mMessageView LineHeight: " + mTitleView!!.lineHeight)
                            if (mTitleView!!.height / mTitleView!!.lineHeight >= 3) {
                                mTitleView!!.maxLines = mTitleView!!.height / mTitleView!!.lineHeight - 1
                            }
                            mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        else -> mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
            mTitleView!!.text = mTitleText
            // LinkMovementMethod makes link spans in the title text respond to taps.
            mTitleView!!.movementMethod = LinkMovementMethod.getInstance()
            Log.d(TAG, "title enabled")
        }

        // Custom Icon
        if (mCustomIconEnabled) {
            mCustomIcon = v.findViewById(R.id.customIcon)
            mCustomIcon!!.visibility = View.VISIBLE
            // setIcon and setIconMeiHead set the flag and customIconView together, so the view
            // added here is the one from the last of those calls.
            mCustomIcon!!.addView(customIconView)
            if (mThemedIcon) {
                if (customIconView is AppCompatImageView) {
                    // The refresh callback tints the icon with the text-on-primary color on a
                    // themed panel, or with the primary color on a plain one.
                    registerView(CAPreference.BACKGROUND, customIconView, object : LiveView {
                        override fun refresh(color: String) {
                            if (mParentPanelThemedEnabled) {
                                (customIconView as AppCompatImageView?)!!.setColorFilter(getTextOnColorPrimary())
                            } else {
                                (customIconView as AppCompatImageView?)!!.setColorFilter(getColor())
                            }
                        }
                    })
                }
            }
        }

        // Close button
        if (isCancelable) {
            mCloseButton = v.findViewById(R.id.closeButton)
            mCloseButton!!.visibility = View.VISIBLE

            // if close button is clicked, close the custom dialog
            mCloseButton!!.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    // Close dialog
                    dismiss()
                }
            })

            // The refresh callback chooses the close icon's tint in the same way as the custom
            // icon: text-on-primary on a themed panel, text-on-background otherwise.
            registerView(CAPreference.BACKGROUND, mCloseButton, object : LiveView {
                override fun refresh(color: String) {
                    if (mParentPanelThemedEnabled) {
                        if (mCloseButton != null) {
                            mCloseButton!!.setColorFilter(getTextOnColorPrimary())
                        }
                    } else {
                        if (mCloseButton != null) {
                            mCloseButton!!.setColorFilter(getTextOnBackgroundPrimary())
                        }
                    }
                }
            })
        }

        // Message
        if (mMessageEnabled) {
            mMessageView = v.findViewById(R.id.message)
            mMessageView!!.visibility = View.VISIBLE
            // After the first layout pass, the message is capped at 200 dp tall in portrait
            // rotations and 50 dp in landscape ones, and then the listener removes itself.
            mMessageView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    when (getMContext()!!.windowManager.defaultDisplay.rotation) {
                        Surface.ROTATION_0, Surface.ROTATION_180 -> {
                            Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                            mMessageView!!.maxHeight = dpToPx(getMContext(), 200)
                            mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        Surface.ROTATION_90, Surface.ROTATION_270 -> {
                            Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                            mMessageView!!.maxHeight = dpToPx(getMContext(), 50)
                            mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        else -> mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
            // A CharSequence is preferred so that spans such as links survive; otherwise the plain
            // String is shown. Both paths enable link clicks.
            if (mMessageTextCharSequence == null) {
                mMessageView!!.text = mMessageText
                mMessageView!!.movementMethod = LinkMovementMethod.getInstance()
            } else {
                mMessageView!!.text = mMessageTextCharSequence
                mMessageView!!.movementMethod = LinkMovementMethod.getInstance()
            }
        }

        // Custom View
        if (mCustomViewEnabled) {
            mCustomPanel = v.findViewById(R.id.customPanel)
            mCustomPanel!!.visibility = View.VISIBLE
            // a ListView or RecyclerView scrolls by itself; anything else is put inside a ScrollView.
            if (mCustomView is ListView || mCustomView is RecyclerView) {
                // addView throws IllegalStateException if mCustomView already has a parent, so the
                // same view cannot be shared with another layout.
                mCustomPanel!!.addView(mCustomView)
            } else {
                val sc = ScrollView(mContext)
                sc.addView(mCustomView)
                mCustomPanel!!.addView(sc)
            }
        }

        // Buttons
        if (mPositiveButtonEnabled || mNegativeButtonEnabled || mNeutralButtonEnabled) {
            // The standard button bar appears when at least one of the positive, negative or
            // neutral buttons was set.
            mButtonBar = v.findViewById(R.id.buttonPanel)
            mButtonBar!!.visibility = View.VISIBLE
        }

        // EXTRA
        if (mExtraButtonEnabled) {
            mButtonBarExtra = v.findViewById(R.id.buttonPanelExtra)
            mButtonBarExtra!!.visibility = View.VISIBLE

            // In the extra arrangement, the standard bar is hidden and the buttons are placed in
            // the extra panel instead.
            mButtonBar!!.visibility = View.GONE
        }

        // Positive
        if (mPositiveButtonEnabled) {
            // The button id depends on the arrangement, so the same text and listener end up in
            // whichever panel is visible.
            mPositiveButtonView = if (mExtraButtonEnabled) {
                v.findViewById(R.id.buttonPositiveTop)
            } else {
                v.findViewById(R.id.buttonPositive)
            }
            mPositiveButtonView!!.visibility = View.VISIBLE
            mPositiveButtonView!!.text = mPositiveButtonText
            mPositiveButtonView!!.setOnClickListener(mPositiveButtonClickListener)

            // Applies the stored state, so a setEnabledPositive call made before the dialog is
            // created is still honored.
            mPositiveButtonView!!.isEnabled = mPositiveButtonRealEnabled

            // Takes element 0 of getTheBestBackgroundContrast's result for the background and
            // primary color strings, and parses it as the positive button's text color.
            registerView(CAPreference.THEME, mPositiveButtonView, object : LiveView {
                override fun refresh(color: String) {
                    mPositiveButtonView!!.setTextColor(Color.parseColor(getTheBestBackgroundContrast(getColorString(getBackgroundColor()), getColorString(getColor()))[0]))
                }
            })
            if (mButtonsWithBackground) {
// Pressed color
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mPositiveButtonView!!.background = getPressedColorRippleDrawableButtonOnBackgroundPrimary()
                    mPositiveButtonView!!.backgroundTintList = getButtonColorStateList(mContext)
                } else {
                    mPositiveButtonView!!.background = getPressedColorShapeDrawableButtonOnBackGroundPrimary(mPositiveButtonView!!.width, mPositiveButtonView!!.height)
                    mPositiveButtonView!!.supportBackgroundTintList = getButtonColorStateList(mContext)
                }
                // A second THEME registration on the same view sets the text to the
                // text-on-primary color, to match the tinted button background.
                registerView(CAPreference.THEME, mPositiveButtonView, object : LiveView {
                    override fun refresh(color: String) {
                        mPositiveButtonView!!.setTextColor(getTextOnColorPrimary())
                    }
                })
            }
        }

        // Neutral
        if (mNeutralButtonEnabled) {
            // The neutral button gets text and a listener only; unlike the positive button it
            // receives no theme coloring here.
            mNeutralButtonView = if (mExtraButtonEnabled) {
                v.findViewById(R.id.buttonNeutralTop)
            } else {
                v.findViewById(R.id.buttonNeutral)
            }
            mNeutralButtonView!!.visibility = View.VISIBLE
            mNeutralButtonView!!.text = mNeutralButtonText
            mNeutralButtonView!!.setOnClickListener(mNeutralButtonClickListener)
        }

        // Negative
        if (mNegativeButtonEnabled) {
            mNegativeButtonView = if (mExtraButtonEnabled) {
                v.findViewById(R.id.buttonNegativeBottom)
            } else {
                v.findViewById(R.id.buttonNegative)
            }
            mNegativeButtonView!!.visibility = View.VISIBLE
            mNegativeButtonView!!.text = mNegativeButtonText
            mNegativeButtonView!!.setOnClickListener(mNegativeButtonClickListener)
        }

        // Extra
        if (mExtraButtonEnabled) {
            // The extra button exists only in the extra arrangement, at the bottom position next
            // to the negative button.
            mExtraButtonView = v.findViewById(R.id.buttonExtraBottom)
            mExtraButtonView!!.visibility = View.VISIBLE
            mExtraButtonView!!.text = mExtraButtonText
            mExtraButtonView!!.setOnClickListener(mExtraButtonClickListener)
        }

        // Gives the activity this fragment so that it can call onConfigurationChanged later.
        mContext!!.setOnDialogConfigurationChanged(this)

        // Just before executing return, we use setContentView.
        dialog.setContentView(v)
        return dialog
    }

    /**
     * Runs each time the dialog becomes visible. It sets a 0.33 dim behind the window and sizes
     * the width to 98% of the screen, e.g. 1080 px wide gives (1080 × 0.98).toInt() = 1058, with
     * height wrapping the content.
     */
    override fun onStart() {
        super.onStart()
        val window: Window
        try {
            window = dialog!!.window!!
            val params = window.attributes
            // Dim background without lag
            params.dimAmount = 0.33f
            // Dim background without lag
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            window.attributes = params

            // Size the dialog to the screen width
            val metrics = DisplayMetrics()
            // If the activity, its window manager or its display is unavailable, metrics keep
            // their default width of 0, so the layout width becomes 0.
            if (activity != null) {
                val windowManager = activity!!.windowManager
                if (windowManager != null) {
                    val windowDisplay = windowManager.defaultDisplay
                    if (windowDisplay != null) {
                        windowDisplay.getMetrics(metrics)
                    }
                }
            }
            val width: Int = metrics.widthPixels
            val percentage = 0.98
            val dialogWidth = (width * percentage).toInt()
            try {
                window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return
        }
    }

    /**
     * Must be called before any resource-based setter, setIcon, setIconMeiHead or show, since they
     * all read mContext or mResources.
     */
    fun setContext(context: CACompatActivity): MADialog {
        this.mContext = context
        mResources = context.resources
        return this
    }

    /**
     * Resolves the string now through mResources, then records it through the String overload.
     */
    fun setTitle(@StringRes resource: Int): MADialog {
        return setTitle(mResources!!.getString(resource))
    }

    fun setTitle(title: String?): MADialog {
        mTitleEnabled = true
        mTitleText = title
        return this
    }

    /**
     * Delegates to setMessageCharSequence, so spans in the message are kept.
     */
    fun setMessage(message: CharSequence?): MADialog {
        return setMessageCharSequence(message)
    }

    /**
     * Has to be set before onCreateDialog to affect icon registration. It returns Unit, so it
     * cannot be chained like the other setters.
     */
    fun setThemedIcon(themedIcon: Boolean) {
        mThemedIcon = themedIcon
    }

    /**
     * Builds an image view that fills the icon container; with no context, iv is null and the !!
     * throws.
     */
    fun setIcon(@DrawableRes resId: Int): MADialog {
        mCustomIconEnabled = true
        val iv = mContext?.let { AppCompatImageView(it) }
        iv!!.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        )
        iv.setImageResource(resId)

        customIconView = iv
        return this
    }

    /**
     * Builds a 70 dp square BallView, starts it, sets its version color to "white" and shows "…"
     * as its unread text.
     */
    fun setIconMeiHead(): MADialog {
        mCustomIconEnabled = true
        val mHead = BallView(mContext, null)
        mHead.layoutParams =  LinearLayout.LayoutParams(dpToPx(mContext, 70), dpToPx(mContext, 70))
        mHead.visibility = View.VISIBLE
        mHead.setVersionColor("white")
        mHead.start()
        mHead.setShowUnreadText(true)
        mHead.setUnreadCountText("…")

        customIconView = mHead
        return this
    }

    fun setMessageCharSequence(message: CharSequence?): MADialog {
        mMessageEnabled = true
        mMessageTextCharSequence = message
        return this
    }

    /**
     * A null view is accepted here; where the view is placed depends on its type when
     * onCreateDialog runs.
     */
    fun setCustomView(view: View?): MADialog {
        mCustomViewEnabled = true
        mCustomView = view
        return this
    }

    fun setPositiveButton(@StringRes resource: Int, onClickListener: OnClickListener?): MADialog {
        return setPositiveButton(mResources!!.getString(resource), onClickListener)
    }

    /**
     * Calling this again replaces both the text and the wrapped listener. The wrapper runs the
     * caller's listener first and then dismisses.
     */
    fun setPositiveButton(text: String?, onClickListener: OnClickListener?): MADialog {
        mPositiveButtonEnabled = true
        mPositiveButtonText = text
        mPositiveButtonClickListener = OnClickListener { v ->
            onClickListener?.onClick(v)
            dismiss()
        }
        return this
    }

    /**
     * Updates a live button right away if the view exists; otherwise onCreateDialog picks up the
     * value.
     */
    fun setEnabledPositive(b: Boolean) {
        mPositiveButtonRealEnabled = b
        if (mPositiveButtonEnabled) {
            mPositiveButtonView?.isEnabled = mPositiveButtonRealEnabled
        }
    }

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is shown.
     */
    fun setButtonsWithBackground(b: Boolean) {
        mButtonsWithBackground = b
    }

    /**
     * Read when the panel, icon and close button are colored, so it should be set before showing.
     */
    fun setDialogThemed(b: Boolean) {
        mParentPanelThemedEnabled = b
    }

    fun setNeutralButton(@StringRes resource: Int, onClickListener: OnClickListener?): MADialog {
        return setNeutralButton(mResources!!.getString(resource), onClickListener)
    }

    fun setNeutralButton(text: String?, onClickListener: OnClickListener?): MADialog {
        mNeutralButtonEnabled = true
        mNeutralButtonText = text
        mNeutralButtonClickListener = OnClickListener { v ->
            onClickListener?.onClick(v)
            dismiss()
        }
        return this
    }

    fun setExtraButton(@StringRes resource: Int, onClickListener: OnClickListener?): MADialog {
        return setExtraButton(mResources!!.getString(resource), onClickListener)
    }

    /**
     * Setting an extra button changes where all the other buttons are placed, not just this one.
     */
    fun setExtraButton(text: String?, onClickListener: OnClickListener?): MADialog {
        mExtraButtonEnabled = true
        mExtraButtonText = text
        mExtraButtonClickListener = OnClickListener { v ->
            onClickListener?.onClick(v)
            dismiss()
        }
        return this
    }

    fun setNegativeButton(@StringRes resource: Int, onClickListener: OnClickListener?): MADialog {
        return setNegativeButton(mResources!!.getString(resource), onClickListener)
    }

    fun setNegativeButton(text: String?, onClickListener: OnClickListener?): MADialog {
        mNegativeButtonEnabled = true
        mNegativeButtonText = text
        mNegativeButtonClickListener = OnClickListener { v ->
            onClickListener?.onClick(v)
            dismiss()
        }
        return this
    }

    /**
     * Any pause of the host dismisses the dialog, so after returning it must be shown again with a
     * new show call.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    /**
     * Repeats onStart's dim and 98% width for the new orientation, then resets the message height
     * cap to 200 dp in portrait or 50 dp in landscape.
     */
    override fun onConfigurationChanged() {
        val window: Window
        try {
            window = dialog!!.window!!
            val params = window.attributes
            // Dim background without lag
            params.dimAmount = 0.33f
            // Dim background without lag
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            window.attributes = params

            // Handle rotation
            val metrics = DisplayMetrics()
            val windowManager = requireActivity().windowManager
            windowManager.defaultDisplay.getMetrics(metrics)
            val width: Int = metrics.widthPixels
            val percentage = 0.98
            val dialogWidth = (width * percentage).toInt()
            try {
                window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT)
                // When no message was set, mMessageView is null and the resulting
                // NullPointerException lands in the inner catch, after the new width has already
                // been applied.
                when (mContext!!.windowManager.defaultDisplay.rotation) {
                    Surface.ROTATION_0, Surface.ROTATION_180 -> {
                        Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                        mMessageView!!.maxHeight = dpToPx(mContext, 200)
                    }
                    Surface.ROTATION_90, Surface.ROTATION_270 -> {
                        Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                        mMessageView!!.maxHeight = dpToPx(mContext, 50)
                    }
                }
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return
        }
    }

    fun show() {
        try {
            // Shows the fragment through the activity's supportFragmentManager with no tag. If the
            // manager throws IllegalStateException, it is ignored and nothing is shown.
            super.show(mContext!!.supportFragmentManager, null)
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Called for cancellation such as back press or an outside touch. The listener's onCancel runs
     * before the superclass handling.
     */
    override fun onCancel(dialog: DialogInterface) {
        Log.d(TAG, "Dialog canceled")
        if (mOnDialogCancelListener != null) {
            mOnDialogCancelListener!!.onCancel()
        }
        super.onCancel(dialog)
    }

    /**
     * Called for every dismissal, including button and close clicks, so onDismissed runs even when
     * onCancel ran just before it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        Log.d(TAG, "Dialog dismissed")
        if (mOnDialogCancelListener != null) {
            mOnDialogCancelListener!!.onDismissed()
        }
        super.onDismiss(dialog)
    }

    /**
     * Only calls super; the views kept in fields are not released here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Interface definition for a callback to be invoked when a dialog is canceled or dismissed.
     */
    interface OnDialogCancelListener {
        /**
         * Called when a dialog is canceled.
         */
        fun onCancel()

        /**
         * Called when a dialog is dismissed.
         */
        fun onDismissed()
    }
}
