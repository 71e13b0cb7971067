package com.zenrilor.messaging.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.view.CATextView
import com.zenrilor.messaging.ui.view.MAConstraintLayout

/**
 * The app's themed dialog, used like a builder: the setters only record the title, message,
 * custom views, list entries and buttons, and onCreateDialog lays them out. setContext has to
 * come first, since the setters taking a resource id and show read it.
 *
 * Negative and neutral buttons and list entries close the dialog after their listener. The
 * positive button closes it after its listener only while the dialog is cancelable (or when it
 * has no listener); a non-cancelable dialog stays open until the listener calls dismiss, so input
 * can be checked and refused without losing it.
 */
open class CADialog : DialogFragment() {

    protected lateinit var mContext: CACompatActivity

    private var mTitleText: CharSequence? = null
    private var mMessageText: CharSequence? = null
    private var mCustomView: View? = null
    private var mCustom2View: View? = null

    private var mPositiveButtonText: String? = null
    private var mNegativeButtonText: String? = null
    private var mNeutralButtonText: String? = null
    private var mPositiveButtonListener: View.OnClickListener? = null
    private var mNegativeButtonListener: View.OnClickListener? = null
    private var mNeutralButtonListener: View.OnClickListener? = null

    /** Titles and ids of the list entries, from setItems or addMenuItem. */
    private val mListEntries = ArrayList<Pair<String, Long>>()
    private var mListListener: AdapterView.OnItemClickListener? = null

    private var mCancelOnTouchOutside = true
    private var mOnDialogCancelListener: OnDialogCancelListener? = null

    /**
     * Property form of setContext (dialog.context = activity). Reads null before a context is
     * set.
     */
    var context: CACompatActivity?
        @JvmName("getDialogContext") get() = if (::mContext.isInitialized) mContext else null
        @JvmName("setDialogContext") set(value) {
            if (value != null) {
                setContext(value)
            }
        }

    /** Property form of setTitle (dialog.title = text). */
    var title: String?
        @JvmName("getTitleText") get() = mTitleText?.toString()
        @JvmName("setTitleText") set(value) {
            setTitle(value)
        }

    /** Property form of setMessage (dialog.message = text). */
    var message: CharSequence?
        @JvmName("getMessageText") get() = mMessageText
        @JvmName("setMessageText") set(value) {
            setMessage(value)
        }

    /** Property form of setCustomView (dialog.customView = view). */
    var customView: View?
        @JvmName("getCustomViewContent") get() = mCustomView
        @JvmName("setCustomViewContent") set(value) {
            setCustomView(value)
        }

    fun setContext(context: CACompatActivity): CADialog {
        mContext = context
        return this
    }

    fun setTitle(@StringRes resId: Int): CADialog {
        return setTitle(mContext.getString(resId))
    }

    fun setTitle(title: String?): CADialog {
        mTitleText = title
        return this
    }

    fun setMessage(@StringRes resId: Int): CADialog {
        return setMessage(mContext.getText(resId))
    }

    fun setMessage(message: CharSequence?): CADialog {
        mMessageText = message
        return this
    }

    /**
     * A list or recycler view is shown as is; any other view is put in a scroll view.
     */
    fun setCustomView(view: View?): CADialog {
        mCustomView = view
        return this
    }

    /**
     * A second custom view, shown below the first one.
     */
    fun setCustom2View(view: View?): CADialog {
        mCustom2View = view
        return this
    }

    fun setPositiveButton(@StringRes resId: Int, onClick: View.OnClickListener?): CADialog {
        return setPositiveButton(mContext.getString(resId), onClick)
    }

    fun setPositiveButton(text: String?, onClick: View.OnClickListener?): CADialog {
        mPositiveButtonText = text
        mPositiveButtonListener = onClick
        return this
    }

    fun setNegativeButton(@StringRes resId: Int, onClick: View.OnClickListener?): CADialog {
        return setNegativeButton(mContext.getString(resId), onClick)
    }

    fun setNegativeButton(text: String?, onClick: View.OnClickListener?): CADialog {
        mNegativeButtonText = text
        mNegativeButtonListener = onClick
        return this
    }

    fun setNeutralButton(@StringRes resId: Int, onClick: View.OnClickListener?): CADialog {
        return setNeutralButton(mContext.getString(resId), onClick)
    }

    fun setNeutralButton(text: String?, onClick: View.OnClickListener?): CADialog {
        mNeutralButtonText = text
        mNeutralButtonListener = onClick
        return this
    }

    /**
     * A list of choices; the listener gets the position of the tapped entry, which is also its
     * id. Replaces entries added before.
     */
    fun setItems(items: Array<String?>, listener: AdapterView.OnItemClickListener?): CADialog {
        mListEntries.clear()
        items.forEachIndexed { index, item -> mListEntries.add(Pair(item ?: "", index.toLong())) }
        mListListener = listener
        return this
    }

    /**
     * Adds an entry to the menu shown by buildMenu. The id reaches the listener as the item id.
     */
    fun addMenuItem(title: String, id: Int): CADialog {
        mListEntries.add(Pair(title, id.toLong()))
        return this
    }

    /**
     * Turns the entries added with addMenuItem into the dialog's list, with this listener.
     */
    fun buildMenu(listener: AdapterView.OnItemClickListener?): CADialog {
        mListListener = listener
        return this
    }

    fun setCancelOnTouchOutside(cancelOnTouchOutside: Boolean): CADialog {
        mCancelOnTouchOutside = cancelOnTouchOutside
        return this
    }

    fun setOnDialogCancelListener(listener: OnDialogCancelListener?): CADialog {
        mOnDialogCancelListener = listener
        return this
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog recreated by the fragment manager has lost its context, texts and listeners,
        // so it is closed instead of being shown empty.
        if (!::mContext.isInitialized) {
            showsDialog = false
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(mContext)
        dialog.window?.let {
            it.requestFeature(Window.FEATURE_NO_TITLE)
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val v: View = mContext.layoutInflater.inflate(R.layout.dialog_revamped, null)

        val parentPanel = v.findViewById<View>(R.id.parentPanel) as MAConstraintLayout
        parentPanel.setBackgroundTint(ThemeManager.getBackgroundColor())
        val bottomPanel = v.findViewById<View>(R.id.bottom_panel) as MAConstraintLayout
        bottomPanel.setBackgroundTint(ThemeManager.getBackgroundColor())

        if (mTitleText != null) {
            val titleView = v.findViewById<View>(R.id.alertTitle) as CATextView
            titleView.visibility = View.VISIBLE
            titleView.text = mTitleText
            titleView.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        }

        if (mMessageText != null) {
            val messageView = v.findViewById<View>(R.id.message) as CATextView
            messageView.visibility = View.VISIBLE
            messageView.text = mMessageText
            messageView.setTextColor(ThemeManager.getTextOnBackgroundSecondary())
            // Links in the message (HTML messages carry some) are clickable.
            messageView.movementMethod = LinkMovementMethod.getInstance()
        }

        if (isCancelable) {
            val closeButton = v.findViewById<View>(R.id.closeButton) as AppCompatImageView
            closeButton.visibility = View.VISIBLE
            closeButton.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            // Closing counts as a cancel, so the cancel listener hears about it.
            closeButton.setOnClickListener { dialog.cancel() }
        }

        if (mListEntries.isNotEmpty() || mCustomView != null || mCustom2View != null) {
            val customPanel = v.findViewById<View>(R.id.customPanel) as LinearLayout
            customPanel.visibility = View.VISIBLE
            if (mListEntries.isNotEmpty()) {
                customPanel.addView(buildList())
            }
            addCustomViews(customPanel)
        }

        if (mPositiveButtonText != null || mNegativeButtonText != null || mNeutralButtonText != null) {
            val buttonPanel = v.findViewById<View>(R.id.buttonPanel) as ConstraintLayout
            buttonPanel.visibility = View.VISIBLE
        }
        if (mPositiveButtonText != null) {
            bindButton(v.findViewById<View>(R.id.buttonPositive) as CATextView, mPositiveButtonText, ThemeManager.getColor()) { view ->
                mPositiveButtonListener?.onClick(view)
                if (isCancelable || mPositiveButtonListener == null) {
                    dismiss()
                }
            }
        }
        if (mNegativeButtonText != null) {
            bindButton(v.findViewById<View>(R.id.buttonNegative) as CATextView, mNegativeButtonText, ThemeManager.getTextOnBackgroundSecondary()) { view ->
                mNegativeButtonListener?.onClick(view)
                dismiss()
            }
        }
        if (mNeutralButtonText != null) {
            bindButton(v.findViewById<View>(R.id.buttonNeutral) as CATextView, mNeutralButtonText, ThemeManager.getTextOnBackgroundSecondary()) { view ->
                mNeutralButtonListener?.onClick(view)
                dismiss()
            }
        }

        dialog.setContentView(v)
        dialog.setCanceledOnTouchOutside(mCancelOnTouchOutside)
        return dialog
    }

    private fun bindButton(button: CATextView, text: String?, color: Int, onClick: View.OnClickListener) {
        button.visibility = View.VISIBLE
        button.text = text
        button.setTextColor(color)
        button.setOnClickListener(onClick)
    }

    private fun buildList(): ListView {
        val entries = ArrayList(mListEntries)
        val list = ListView(mContext)
        list.divider = null
        list.adapter = object : ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, entries.map { it.first }) {
            override fun getItemId(position: Int): Long = entries[position].second

            override fun hasStableIds(): Boolean = true

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                (view as? TextView)?.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
                return view
            }
        }
        list.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            mListListener?.onItemClick(parent, view, position, id)
            dismiss()
        }
        return list
    }

    private fun addCustomViews(customPanel: LinearLayout) {
        val custom = mCustomView
        if (custom is ListView || custom is RecyclerView) {
            customPanel.addView(custom)
            mCustom2View?.let { customPanel.addView(it) }
            return
        }
        val content = LinearLayout(mContext)
        content.orientation = LinearLayout.VERTICAL
        custom?.let { content.addView(it) }
        mCustom2View?.let { content.addView(it) }
        if (content.childCount > 0) {
            val scrollView = ScrollView(mContext)
            scrollView.addView(content)
            customPanel.addView(scrollView)
        }
    }

    override fun onStart() {
        super.onStart()
        val window = dialog?.window ?: return
        val params = window.attributes
        params.dimAmount = 0.33f
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
        window.attributes = params
        // 90% of the screen width, as tall as the content.
        val metrics = DisplayMetrics()
        mContext.windowManager.defaultDisplay.getMetrics(metrics)
        window.setLayout((metrics.widthPixels * 0.9).toInt(), WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * The dialog does not outlive its host being paused; its listeners are not kept for later.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    fun show() {
        try {
            super.show(mContext.supportFragmentManager, null)
        } catch (e: IllegalStateException) {
            // The host has already saved its state, so the dialog cannot be added now.
            Log.w(TAG, "Dialog not shown", e)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        mOnDialogCancelListener?.onCancel()
        super.onCancel(dialog)
    }

    override fun onDismiss(dialog: DialogInterface) {
        mOnDialogCancelListener?.onDismissed()
        super.onDismiss(dialog)
    }

    /**
     * Told when the dialog is canceled (back, outside tap, close button) and when it is
     * dismissed; a cancel is followed by the dismiss.
     */
    interface OnDialogCancelListener {
        fun onCancel()

        fun onDismissed()
    }

    companion object {
        private const val TAG = "CADialog"
    }
}
