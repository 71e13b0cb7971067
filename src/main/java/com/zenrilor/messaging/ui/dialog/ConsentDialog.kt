/*
 * Builds and shows a themed modal dialog with an optional title, icon, message, custom content and
 * buttons, configured through chained setters before display. The caller first passes the host
 * activity to setContext, because the resource-id setters and onCreateDialog read mContext and
 * mResources. Next come the setters, which only record text, listeners and flags, and finally
 * show. onCreateDialog inflates the layout and reveals only the sections whose flags are set,
 * limits title lines and message height by display rotation, and registers itself with the
 * activity for configuration changes. onStart and onConfigurationChanged then dim the background
 * and size the window to 98% of the display width, and the dialog closes itself on pause or after
 * a wired button click.
 */
package com.zenrilor.messaging.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.zenrilor.MessagingApp
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.common.utils.Units
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.DialogOnConfigurationChanged
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.view.CATextView

/**
 * A fragment-hosted dialog whose content exists only as field state until onCreateDialog turns it
 * into views. It implements DialogOnConfigurationChanged so the host activity can call back after
 * rotation.
 */
class ConsentDialog : DialogFragment(), DialogOnConfigurationChanged {

    // Member Variables
    private val TAG = ConsentDialog::class.java.simpleName

    /**
     * The host activity from setContext. It stays null in an instance created without that call,
     * which makes onCreateDialog return a dialog with no content.
     */
    private var mContext: CACompatActivity? = null
    private var mResources: Resources? = null

    // State Flags
    private var mTitleEnabled: Boolean = false
    private var mCustomIconEnabled: Boolean = false
    private var mMessageEnabled: Boolean = false
    private var mCustomViewEnabled: Boolean = false
    /**
     * Decides whether the positive button is shown at all. This is distinct from
     * mPositiveButtonRealEnabled below, which only decides whether the shown button accepts
     * clicks.
     */
    private var mPositiveButtonEnabled: Boolean = false
    private var mPositiveButtonRealEnabled = true
    /**
     * Defaults to true and affects only the positive button, which then gets the themed ripple or
     * shape background and the text-on-primary color.
     */
    private var mButtonsWithBackground = true
    private var mNeutralButtonEnabled: Boolean = false
    private var mNegativeButtonEnabled: Boolean = false

    // Content
    private var mTitleText: String? = null
    /**
     * The image view built by setIcon, added into the mCustomIcon container during onCreateDialog.
     */
    private var customIconView: View? = null
    private var mMessageText: String? = null
    /**
     * Set by setMessage and setMessageCharSequence. onCreateDialog uses it whenever it is non-null
     * and falls back to mMessageText otherwise.
     */
    private var mMessageTextCharSequence: CharSequence? = null
    private var mCustomView: View? = null
    private var mPositiveButtonText: String? = null
    /**
     * The wrapped listener from setPositiveButton, which runs the caller's listener and then
     * dismisses. The negative listener below is wrapped the same way.
     */
    private var mPositiveButtonClickListener: View.OnClickListener? = null
    private var mNeutralButtonText: String? = null
    private var mNeutralButtonClickListener: View.OnClickListener? = null
    private var mNegativeButtonText: String? = null
    private var mNegativeButtonClickListener: View.OnClickListener? = null

    // Views
    private var mTitleView: CATextView? = null
    /**
     * These references, like mTitleView, are assigned only in onCreateDialog and only for sections
     * whose flag is set, so they stay null for disabled sections.
     */
    private var mCustomIcon: LinearLayout? = null
    private var mMessageView: CATextView? = null
    private var mCustomPanel: LinearLayout? = null
    private var mButtonBar: ConstraintLayout? = null
    private var mPositiveButtonView: CATextView? = null
    private var mNeutralButtonView: CATextView? = null
    private var mNegativeButtonView: CATextView? = null

    /**
     * Receives the onCancel and onDismissed callbacks. Both handlers check it for null before
     * calling.
     */
    private var mOnDialogCancelListener: OnDialogCancelListener? = null

    init {
        ArrayList<Any>()
        ArrayList<Any>()
    }

    protected fun getMContext(): CACompatActivity? {
        return mContext
    }

    /**
     * Builds the dialog from the recorded flags. The window gets no title, the fullscreen flag and
     * a transparent background, so the inflated layout supplies the visible frame. Each optional
     * section is then looked up and made visible only when its flag is set.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // mContext is assigned only by setContext, so an instance the framework recreates through
        // the no-argument constructor arrives here with it null. That instance gets a plain dialog
        // on the application context with no content.
        if (mContext == null) {
            return Dialog(MessagingApp.messagingApp!!.applicationContext, theme)
        }

        val dialog = Dialog(mContext!!)

        val window = dialog.window
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val inflater = requireActivity().layoutInflater

        // Inflated with no parent, because the dialog window becomes its parent in setContentView
        // below.
        val view = inflater.inflate(R.layout.dialog_consent, null)

        if (mTitleEnabled) {
            mTitleView = view.findViewById<View>(R.id.alertTitle) as CATextView
            mTitleView!!.setVisibility(View.VISIBLE)
            // Runs once after the first layout pass, when the title's measured height is known,
            // then removes itself. Available lines are height / lineHeight: height 300 and
            // lineHeight 60 give 5. In landscape (90 or 270) that makes maxLines 4, and below 3
            // lines the limit is left alone. In portrait (0 or 180), any count of 4 or more is
            // capped at 4.
            mTitleView!!.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val display = mContext!!.windowManager.defaultDisplay
                    when (display.rotation) {
                        Surface.ROTATION_90 -> {
                            Log.d(TAG, "mMessageView Height: " + mTitleView!!.height)
                            Log.d(TAG, "mMessageView LineHeight: " + mTitleView!!.lineHeight)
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
                        Surface.ROTATION_0, Surface.ROTATION_180 -> {
                            Log.d(TAG, "mMessageView Height: " + mTitleView!!.height)
                            if (mTitleView!!.height / mTitleView!!.lineHeight >= 4) {
                                mTitleView!!.maxLines = 4
                            }
                            mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        else -> mTitleView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
            mTitleView!!.setText(mTitleText)
            // LinkMovementMethod makes links inside the title text respond to taps.
            mTitleView!!.setMovementMethod(LinkMovementMethod.getInstance())

            Log.d(TAG, "title enabled")
        }

        if (mCustomIconEnabled) {
            mCustomIcon = view.findViewById(R.id.customIcon)
            mCustomIcon!!.setVisibility(View.VISIBLE)
            // customIconView is created by setIcon, which is also the only shown place that sets
            // this flag.
            mCustomIcon!!.addView(customIconView)
        }

        if (mMessageEnabled) {
            mMessageView = view.findViewById(R.id.message)
            mMessageView!!.setVisibility(View.VISIBLE)
            // The same one-shot listener as the title, but it caps height in pixels: 50 dp in
            // landscape and 200 dp in portrait, converted by Units.dpToPx with the host activity.
            mMessageView!!.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val display = mContext!!.windowManager.defaultDisplay
                    when (display.rotation) {
                        Surface.ROTATION_90 -> {
                            Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                            mMessageView!!.maxHeight = Units.dpToPx(getMContext(), 50)
                            mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        Surface.ROTATION_270 -> {
                            Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                            mMessageView!!.maxHeight = Units.dpToPx(getMContext(), 50)
                            mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        Surface.ROTATION_0, Surface.ROTATION_180 -> {
                            Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                            mMessageView!!.maxHeight = Units.dpToPx(getMContext(), 200)
                            mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                        else -> mMessageView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }
            })
            // Text from setMessage or setMessageCharSequence wins; the String field is used only
            // when no CharSequence was stored.
            if (mMessageTextCharSequence == null) {
                mMessageView!!.setText(mMessageText)
                mMessageView!!.setMovementMethod(LinkMovementMethod.getInstance())
            } else {
                mMessageView!!.setText(mMessageTextCharSequence)
                mMessageView!!.setMovementMethod(LinkMovementMethod.getInstance())
            }
        }

        if (mCustomViewEnabled) {
            mCustomPanel = view.findViewById(R.id.customPanel)
            mCustomPanel!!.setVisibility(View.VISIBLE)
            // Lists and RecyclerViews scroll on their own, so only other views are wrapped in a
            // ScrollView to keep tall content reachable.
            if (mCustomView is ListView || mCustomView is RecyclerView) {
                mCustomPanel!!.addView(mCustomView)
            } else {
                val scrollView = ScrollView(mContext!!)
                scrollView.addView(mCustomView)
                mCustomPanel!!.addView(scrollView)
            }
        }

        // The bar is revealed if any one button is enabled. Each button is then shown separately
        // below.
        if (mPositiveButtonEnabled || mNegativeButtonEnabled || mNeutralButtonEnabled) {
            mButtonBar = view.findViewById(R.id.buttonPanel)
            mButtonBar!!.visibility = View.VISIBLE
        }

        if (mPositiveButtonEnabled) {
            mPositiveButtonView = view.findViewById(R.id.buttonPositive)
            mPositiveButtonView!!.visibility = View.VISIBLE
            mPositiveButtonView!!.text = mPositiveButtonText
            mPositiveButtonView!!.setOnClickListener(mPositiveButtonClickListener)
            // Applies the state last passed to setEnabledPositive, which may have been called
            // before this view existed.
            mPositiveButtonView!!.isEnabled = mPositiveButtonRealEnabled
            // Registered under THEME so the text color is recomputed on theme changes. The color
            // is the first entry of getTheBestBackgroundContrast for the background and accent
            // color strings, parsed with Color.parseColor.
            LiveViewManager.registerView(CAPreference.THEME, mPositiveButtonView, object : LiveView {
                override fun refresh(accent: String) {
                    mPositiveButtonView!!.setTextColor(Color.parseColor(ColorUtils.getTheBestBackgroundContrast(
                            ThemeManager.getColorString(ThemeManager.getBackgroundColor()),
                            ThemeManager.getColorString(ThemeManager.getColor())
                    )[0]))

                }
            })

            // With backgrounds on, Lollipop and newer get a ripple drawable tinted by the button
            // color state list. Older versions get a shape drawable sized from the view's current
            // width and height.
            if (mButtonsWithBackground) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mPositiveButtonView!!.background = ThemeManager.getPressedColorRippleDrawableButtonOnBackgroundPrimary()
                    mPositiveButtonView!!.backgroundTintList = ThemeManager.getButtonColorStateList(mContext)
                } else {
                    mPositiveButtonView!!.background = ThemeManager.getPressedColorShapeDrawableButtonOnBackGroundPrimary(mPositiveButtonView!!.width, mPositiveButtonView!!.height)
                    mPositiveButtonView!!.setSupportBackgroundTintList(ThemeManager.getButtonColorStateList(mContext))
                }

                // A second THEME registration on the same view, setting the text color for the
                // filled button alongside the contrast color registered above.
                LiveViewManager.registerView(CAPreference.THEME, mPositiveButtonView, object : LiveView {
                    override fun refresh(accent: String) {
                        mPositiveButtonView!!.setTextColor(ThemeManager.getTextOnColorPrimary())
                    }
                })
            }
        }

        // Neutral and negative buttons get only text and a listener, without the theming applied
        // to the positive button.
        if (mNeutralButtonEnabled) {
            mNeutralButtonView = view.findViewById(R.id.buttonNeutral)
            mNeutralButtonView!!.visibility = View.VISIBLE
            mNeutralButtonView!!.text = mNeutralButtonText
            mNeutralButtonView!!.setOnClickListener(mNeutralButtonClickListener)
        }

        if (mNegativeButtonEnabled) {
            mNegativeButtonView = view.findViewById(R.id.buttonNegative)
            mNegativeButtonView!!.visibility = View.VISIBLE
            mNegativeButtonView!!.text = mNegativeButtonText
            mNegativeButtonView!!.setOnClickListener(mNegativeButtonClickListener)
        }

        // Lets the activity call onConfigurationChanged on this dialog. mContext is non-null here
        // because of the early return above.
        mContext!!.setOnDialogConfigurationChanged(this)

        dialog.setContentView(view)

        return dialog
    }

    /**
     * Sizes the window once the dialog starts. It dims what is behind to 0.33 and sets the width
     * to 98% of the display width, with height wrapping content. For example, a 1080 px display
     * gives (1080 * 0.98).toInt() = 1058 px.
     */
    override fun onStart() {
        super.onStart()

        val window: Window?
        var width = 0
        // A missing dialog or window throws NullPointerException through the !! chain. The
        // exception is printed and the method returns, leaving the default size. A null activity
        // instead leaves width at 0.
        try {
            window = this.dialog!!.window
            val params = window?.attributes
            params!!.dimAmount = 0.33f
            // The OR keeps the existing flags and adds the dim flag, which dimAmount needs in
            // order to take effect.
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            window!!.attributes = params
            val displayMetrics = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
            width = displayMetrics.widthPixels
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return
        }

        width = (width * 0.98).toInt()
        try {
            window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

    }

    fun setContext(context: CACompatActivity): ConsentDialog {
        mContext = context
        mResources = mContext!!.resources
        return this
    }

    fun setTitle(resource: Int): ConsentDialog {
        setTitle(mResources!!.getString(resource))
        return this
    }

    fun setTitle(title: String?): ConsentDialog {
        mTitleEnabled = true
        mTitleText = title
        return this
    }

    /**
     * Forwards to setMessageCharSequence, so styled text keeps its spans; mMessageText is not
     * touched.
     */
    fun setMessage(charSequence: CharSequence?): ConsentDialog {
        setMessageCharSequence(charSequence)
        return this
    }

    /**
     * Needs mContext to build the image view. The icon is tinted with the text-on-background
     * color, and the tint is reapplied whenever the BACKGROUND preference refreshes.
     */
    fun setIcon(resId: Int): ConsentDialog {
        mCustomIconEnabled = true

        val view: AppCompatImageView? = if (mContext != null) AppCompatImageView(mContext!!) else null
        view!!.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        view.setImageResource(resId)

        LiveViewManager.registerView(CAPreference.BACKGROUND, view, object : LiveView {
            override fun refresh(accent: String) {
                view.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            }
        })

        this.customIconView = view
        return this
    }

    fun setMessageCharSequence(message: CharSequence?): ConsentDialog {
        this.mMessageEnabled = true
        this.mMessageTextCharSequence = message
        return this
    }


    /**
     * Marks the custom panel for display; onCreateDialog decides whether to wrap the view in a
     * ScrollView.
     */
    fun setCustomView(view: View?): ConsentDialog {
        mCustomViewEnabled = true
        mCustomView = view
        return this
    }

    fun setPositiveButton(@StringRes resource: Int, onClickListener: View.OnClickListener?): ConsentDialog {
        return setPositiveButton(mResources!!.getString(resource), onClickListener)
    }

    /**
     * The caller's listener may be null. The wrapper still dismisses after it, so every tap on
     * this button closes the dialog.
     */
    fun setPositiveButton(text: String?, onClickListener: View.OnClickListener?): ConsentDialog {
        mPositiveButtonEnabled = true
        mPositiveButtonText = text
        mPositiveButtonClickListener = View.OnClickListener { v ->
            onClickListener?.onClick(v)
            dismiss()
        }
        return this
    }

    /**
     * Can be called before onCreateDialog, when only the field is stored, or afterwards, when the
     * existing view is updated through the null-safe call.
     */
    fun setEnabledPositive(b: Boolean) {
        this.mPositiveButtonRealEnabled = b
        if (mPositiveButtonEnabled) {
            mPositiveButtonView?.isEnabled = mPositiveButtonRealEnabled
        }
    }

    /**
     * onCreateDialog is the only place that reads this flag, so it must be set before the dialog
     * is created.
     */
    fun setButtonsWithBackground(b: Boolean) {
        this.mButtonsWithBackground = b
    }

    fun setNegativeButton(@StringRes resource: Int, onClickListener: View.OnClickListener?): ConsentDialog {
        return setNegativeButton(mResources!!.getString(resource), onClickListener)
    }

    /**
     * Same wrapping as the positive button: the callback runs first, then the dialog dismisses.
     */
    fun setNegativeButton(text: String?, onClickListener: View.OnClickListener?): ConsentDialog {
        mNegativeButtonEnabled = true
        mNegativeButtonText = text
        mNegativeButtonClickListener = View.OnClickListener { v ->
            onClickListener?.onClick(v)
            dismiss()
        }
        return this
    }

    /**
     * Closes the dialog whenever the fragment pauses, so it is gone when the activity resumes.
     */
    override fun onPause() {
        super.onPause()

        dismiss()
    }

    /**
     * Called by the host activity after rotation. It reapplies the dim and 98% width from onStart,
     * then resets the message height cap to 50 dp in landscape and 200 dp in portrait, as the
     * creation-time listener did.
     */
    override fun onConfigurationChanged() {

        val window: Window?
        var width = 0

        // A null dialog or window ends the method after the exception is printed.
        try {
            window = this.dialog!!.window
            val params = window?.attributes
            params!!.dimAmount = 0.33f
            params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            window!!.attributes = params
            val displayMetrics = DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            width = displayMetrics.widthPixels

        } catch (e: NullPointerException) {
            e.printStackTrace()
            return
        }

        width = (width * 0.98).toInt()
        // The width is set first, so it still takes effect when no message view exists and the
        // rotation step throws into the catch below.
        try {
            window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
            val display = mContext!!.windowManager.defaultDisplay

            when (display.rotation) {
                Surface.ROTATION_90 -> {
                    Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                    mMessageView!!.maxHeight = Units.dpToPx(mContext, 50)
                }
                Surface.ROTATION_270 -> {
                    Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                    mMessageView!!.maxHeight = Units.dpToPx(mContext, 50)
                }
                Surface.ROTATION_0, Surface.ROTATION_180 -> {
                    Log.d(TAG, "mMessageView Height: " + mMessageView!!.height)
                    mMessageView!!.maxHeight = Units.dpToPx(mContext, 200)
                }
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }

    }

    /**
     * Adds the fragment through the host activity's support fragment manager with no tag. An
     * IllegalStateException, which the fragment manager throws after the activity has saved its
     * state, is ignored and nothing is shown.
     */
    fun show() {
        try {
            super.show(mContext!!.supportFragmentManager, null)
        } catch (e: IllegalStateException) {

        }

    }

    /**
     * Cancellation notifies the listener before the framework handling. The dialog is then
     * dismissed, so onDismiss and onDismissed follow.
     */
    override fun onCancel(dialog: DialogInterface) {
        Log.d(TAG, "Dialog canceled")
        if (mOnDialogCancelListener != null) {
            mOnDialogCancelListener!!.onCancel()
        }
        super.onCancel(dialog)
    }

    /**
     * Runs for every close, including button taps, onPause and cancellation.
     */
    override fun onDismiss(dialog: DialogInterface) {
        Log.d(TAG, "Dialog dismissed")
        if (mOnDialogCancelListener != null) {
            mOnDialogCancelListener!!.onDismissed()
        }
        super.onDismiss(dialog)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The callback pair behind mOnDialogCancelListener: onCancel fires only for cancellation, and
     * onDismissed fires for every close.
     */
    interface OnDialogCancelListener {
        fun onCancel()

        fun onDismissed()
    }

}
