/*
 * Switches a chat compose bar between a single-line placeholder EditText and a real emoji input
 * hosted in a bottom sheet. Each setupBottomSheet overload wires focus, click, back-button and
 * text-change listeners that call showRealInputBox or hideRealInputBox. Those functions fade views
 * in and out, compute a height with getPeekHeight, and push it into the sheet's peek height, the
 * wrapper's bottom margin and the host activity's message list via resizeMessagesContainer. A
 * sheet callback reruns adjustInputBox on collapse or expand, and a global layout listener forces
 * the sheet to collapse while an image, advanced or attachment panel is visible. Small helpers
 * cover keyboard detection, dp conversion and recursive child listing.
 */
package com.zenrilor.messaging.ui.view

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.ui.createmessage.CreateMessageActivity
import com.zenrilor.messaging.ui.messagelist.MessageListActivity
import com.zenrilor.messaging.utils.ViewUtil

/**
 * Last line count seen on the real input. It lives at file level, so every text watcher registered
 * by either setupBottomSheet overload reads and writes this one value, and each setup call resets
 * it. Only code in this file can assign it.
 */
var lineCount = 0
    private set

/**
 * Setting GONE and then VISIBLE in the same frame makes the group lay itself out again. The group
 * always ends VISIBLE, even if it was GONE or INVISIBLE before.
 */
fun ViewGroup.refreshView() {
    this.visibility = View.GONE
    this.visibility = View.VISIBLE
}

/**
 * Returns true when the placeholder is null or has any visibility other than VISIBLE. Callers
 * treat false as "the placeholder is still on screen", so the real box is not open yet.
 */
fun isFakeTextClicked(text: EditText?): Boolean {
    return text == null || !text.isVisible
}

/**
 * Overload without an advanced panel. upperInputLayout must be non-null because the five-argument
 * createBottomSheetBehavior dereferences it with !!. In exchange, the returned behavior is never
 * null.
 */
fun setupBottomSheet(
    callback: ComposeView?, pLayout: ConstraintLayout?, editText: MAEmojiEditText?, editTextFake: EditText?,
    dragBar: View?, upperInputLayout: ConstraintLayout?,
    imageLayout: RecyclerView?, attatchmentLayout: GridLayout?, wrapperLayout: ConstraintLayout?,
    microphoneRecorderView: View?,
    sendButtonView: View?
): BottomSheetBehavior<*> {

    // Resets the placeholder's scroll position so its text is drawn from the top-left.
    editTextFake?.scrollTo(0, 0)

    val sheetBehavior = createBottomSheetBehavior(
        upperInputLayout,
        imageLayout,
        attatchmentLayout,
        editText,
        wrapperLayout
    )

    // Losing focus asks hideRealInputBox to close the real box. That function only acts when the
    // input is empty and the compose view has no parts, so a draft keeps the real box open.
    editText?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            if (hasFocus) {
                return
            } else {
                hideRealInputBox(
                    callback, pLayout, editText, editTextFake,
                    dragBar, upperInputLayout, sheetBehavior, wrapperLayout,
                    microphoneRecorderView, sendButtonView
                )
            }
        }
    })

    // A tap opens the real box, with the keyboard, only while the placeholder is still VISIBLE.
    editTextFake?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
            if (!isFakeTextClicked(editTextFake)) {
                showRealInputBox(
                    callback, pLayout, editText, editTextFake,
                    dragBar, upperInputLayout, sheetBehavior, wrapperLayout,
                    microphoneRecorderView, sendButtonView
                )
            }
        }
    })

    // On back, clearing focus triggers the focus listener above and so hideRealInputBox. Unlike
    // the other overload, a null placeholder here never clears focus.
    editText?.backButtonCallback = object : CodeBlockCallback {
        override fun callback(): Boolean {
            if (editTextFake != null && isFakeTextClicked(editTextFake)) {
                editText?.clearFocus()
            }
            return false
        }
    }

    // Layout-driven collapsing is registered only when the compose view and its context exist.
    callback?.mContext?.let {
        setupVisibilityListeners(
            it, pLayout, editText, editTextFake, dragBar, upperInputLayout, sheetBehavior,
            imageLayout, attatchmentLayout, wrapperLayout
        )
    }

    // Falls back to 1 when there is no input, whereas the other overload starts at 0.
    lineCount = editText?.lineCount ?: 1

    // Acts only when wrapping changes the line count. For example, if typing wraps from 1 to 2
    // lines, lineCount becomes 2. If the placeholder is hidden and the sheet is collapsed, the
    // real box is then re-laid out without reopening the keyboard, so the peek height grows by one
    // line.
    editText?.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (editText.lineCount != lineCount) {
                lineCount = editText.lineCount
                if (editTextFake != null && isFakeTextClicked(editTextFake) && sheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED) {
                    if (editText.text!!.isNotEmpty()) {
                        showRealInputBox(
                            callback, pLayout, editText, editTextFake,
                            dragBar, upperInputLayout, sheetBehavior, wrapperLayout,
                            microphoneRecorderView, sendButtonView, showKeyboard = false
                        )
                    }
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
    })

    // Posting defers the check until the input has been laid out, so lineCount and the dimensions
    // are real. A restored draft then opens the real box without the keyboard.
    editText?.post(object : Runnable {
        override fun run() {
            if (editText.text!!.isNotEmpty()) {
                showRealInputBox(
                    callback, pLayout, editText, editTextFake,
                    dragBar, upperInputLayout, sheetBehavior, wrapperLayout,
                    microphoneRecorderView, sendButtonView, showKeyboard = false
                )
            }
        }
    })

    return sheetBehavior
}


/**
 * Overload that tolerates a null upperInputLayout and then returns a null behavior. Every later
 * step checks the sheet state through a safe call, so with no behavior none of the state-dependent
 * branches fire. A visible advanced panel also keeps the sheet collapsed.
 */
fun setupBottomSheet(
    callback: ComposeView?, pLayout: ConstraintLayout?, editText: MAEmojiEditText?, editTextFake: EditText?,
    dragBar: View?, upperInputLayout: ConstraintLayout?,
    imageLayout: RecyclerView?, advancedLayout: ConstraintLayout?, attatchmentLayout: GridLayout?,
    wrapperLayout: ConstraintLayout?,
    microphoneRecorderView: View?,
    sendButtonView: View?
): BottomSheetBehavior<*>? {

    editTextFake?.scrollTo(0, 0)
    val sheetBehavior: BottomSheetBehavior<*>? = if (upperInputLayout != null) {
        createBottomSheetBehavior(
            upperInputLayout,
            imageLayout,
            advancedLayout,
            attatchmentLayout,
            editText,
            wrapperLayout
        )
    } else null

    editText?.setOnFocusChangeListener(object : View.OnFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            // Focus changes are logged before the decision, which helps trace the show and hide
            // sequence.
            Log.d(ComposeView.TAG, "editText FocusChange")
            if (hasFocus) {
                return
            } else {
                Log.d(ComposeView.TAG, "editText Doesn't have focus")
                hideRealInputBox(
                    callback, pLayout, editText, editTextFake,
                    dragBar, upperInputLayout, sheetBehavior, wrapperLayout,
                    microphoneRecorderView, sendButtonView
                )
            }
        }
    })

    editTextFake?.setOnClickListener(object : View.OnClickListener {
        override fun onClick(view: View) {
            if (!isFakeTextClicked(editTextFake)) {
                Log.d(ComposeView.TAG, "isFakeText Not Clicked")
                showRealInputBox(
                    callback, pLayout, editText, editTextFake,
                    dragBar, upperInputLayout, sheetBehavior, wrapperLayout,
                    microphoneRecorderView, sendButtonView
                )
            }
        }
    })

    // Here a null placeholder counts as already clicked, so back always clears focus when the
    // placeholder is missing.
    editText?.backButtonCallback = object : CodeBlockCallback {
        override fun callback(): Boolean {
            if (isFakeTextClicked(editTextFake)) {
                editText?.clearFocus()
            }
            return false
        }
    }

    // Always called, even with a null context; the listener itself never uses the activity.
    setupVisibilityListeners(
        callback?.mContext,
        pLayout,
        editText,
        editTextFake,
        dragBar,
        upperInputLayout,
        sheetBehavior,
        imageLayout,
        advancedLayout, attatchmentLayout, wrapperLayout
    )

    // Starts at 0, so the first watcher call on any non-empty laid-out text records the real
    // count.
    lineCount = editText?.lineCount ?: 0

    editText?.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            if (editText.lineCount != lineCount) {
                lineCount = editText.lineCount
                if (isFakeTextClicked(editTextFake)) {
                    // With a null behavior the comparison is false, so text growth never reopens
                    // the box.
                    if (sheetBehavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
                        if (editText.text!!.isNotEmpty()) {
                            showRealInputBox(
                                callback, pLayout, editText, editTextFake,
                                dragBar, upperInputLayout, sheetBehavior, wrapperLayout,
                                microphoneRecorderView, sendButtonView, showKeyboard = false
                            )
                        }
                    }
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
        override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
    })

    editText?.post(object : Runnable {
        override fun run() {
            if (editText.text!!.isNotEmpty()) {
                showRealInputBox(
                    callback, pLayout, editText, editTextFake,
                    dragBar, upperInputLayout, sheetBehavior, wrapperLayout,
                    microphoneRecorderView, sendButtonView, showKeyboard = false
                )
            }
        }
    })

    return sheetBehavior
}


/**
 * BottomSheetBehavior.from throws unless the layout's params carry a BottomSheetBehavior inside a
 * CoordinatorLayout. The callback recomputes sizes on collapse. On expand, it sends the sheet back
 * to collapsed while any panel is visible. Dragging, settling and other states are ignored.
 */
fun createBottomSheetBehavior(
    sheetLayout: ConstraintLayout,
    imageLayout: RecyclerView?,
    advancedLayout: ConstraintLayout?,
    attatchmentLayout: GridLayout?,
    editText: MAEmojiEditText?,
    wrapperLayout: ConstraintLayout?
): BottomSheetBehavior<*> {
    val sheetBehavior = BottomSheetBehavior.from<ConstraintLayout>(sheetLayout)
    sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    adjustInputBox(
                        sheetLayout.context, editText, sheetBehavior, wrapperLayout
                    )
                }

                BottomSheetBehavior.STATE_EXPANDED -> {
                    if (imageLayout?.isVisible == true ||
                        advancedLayout?.isVisible == true || attatchmentLayout?.isVisible == true
                    ) {
                        // Setting the state leads to a later STATE_COLLAPSED callback, so
                        // adjustInputBox still runs, this time with the collapsed line cap.
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        adjustInputBox(
                            sheetLayout.context, editText, sheetBehavior, wrapperLayout
                        )
                    }
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    })

    return sheetBehavior
}

/**
 * Same wiring without an advanced panel. sheetLayout must be non-null because of the !!.
 */
fun createBottomSheetBehavior(
    sheetLayout: ConstraintLayout?,
    imageLayout: RecyclerView?,
    attatchmentLayout: GridLayout?,
    editText: MAEmojiEditText?,
    wrapperLayout: ConstraintLayout?
): BottomSheetBehavior<*> {
    val sheetBehavior = BottomSheetBehavior.from<ConstraintLayout>(sheetLayout!!)
    sheetBehavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_COLLAPSED -> {
                    adjustInputBox(
                        sheetLayout.context, editText, sheetBehavior, wrapperLayout
                    )
                }

                BottomSheetBehavior.STATE_EXPANDED -> {
                    if (imageLayout?.isVisible == true ||
                        attatchmentLayout?.isVisible == true
                    ) {
                        sheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                    } else {
                        adjustInputBox(
                            sheetLayout.context, editText, sheetBehavior, wrapperLayout
                        )
                    }
                }
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    })

    return sheetBehavior
}

// Applies the given bottom margin to the message list of the hosting activity
fun resizeMessagesContainer(context: Context?, integer: Int?) {
    // A null height keeps the current margins. Any other context type is left untouched. In the
    // message list, the scroll-to-bottom button and the conversation get the same margin, so the
    // button sits directly above the input bar.
    if (context is MessageListActivity) {
        val scrollBottomButton = context.findViewById<LinearLayout>(R.id.scrollBottom)
        val p = scrollBottomButton.layoutParams as MarginLayoutParams
        val conversation = context.findViewById<RecyclerView>(R.id.conversation)
        val c = conversation.layoutParams as MarginLayoutParams
        p.bottomMargin = integer ?: p.bottomMargin
        c.bottomMargin = integer ?: c.bottomMargin
    } else if (context is CreateMessageActivity) {
        val messageRecyclerView = context.findViewById<RecyclerView>(R.id.messageRecyclerView)
        val p = messageRecyclerView.layoutParams as MarginLayoutParams
        p.bottomMargin = integer ?: p.bottomMargin
    }
}

/**
 * Posting delays registration until the wrapper is in the window. From then on, every layout pass
 * of the tree collapses the sheet whenever a panel is visible. Together with the STATE_EXPANDED
 * branch, this keeps the sheet down while a panel is open.
 */
fun setupVisibilityListeners(
    activity: Activity?,
    layout: ConstraintLayout?,
    text: MAEmojiEditText?,
    text1: EditText?,
    view: View?,
    layout1: ConstraintLayout?,
    sheetBehavior: BottomSheetBehavior<*>?,
    imageLayout: RecyclerView?,
    advancedLayout: ConstraintLayout?,
    attatchmentLayout: GridLayout?,
    wrapperLayout: ConstraintLayout?
) {
    wrapperLayout?.post(object : Runnable {
        override fun run() {
            wrapperLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
                OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (imageLayout?.isVisible == true ||
                        advancedLayout?.isVisible == true || attatchmentLayout?.isVisible == true
                    ) {
                        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
            })
        }
    })
}


/**
 * Same as above but without an advanced panel to check.
 */
fun setupVisibilityListeners(
    activity: Activity?,
    layout: ConstraintLayout?,
    text: MAEmojiEditText?,
    text1: EditText?,
    view: View?,
    layout1: ConstraintLayout?,
    sheetBehavior: BottomSheetBehavior<*>?,
    imageLayout: RecyclerView?,
    attatchmentLayout: GridLayout?,
    wrapperLayout: ConstraintLayout?
) {
    wrapperLayout?.post(object : Runnable {
        override fun run() {
            wrapperLayout.viewTreeObserver.addOnGlobalLayoutListener(object :
                OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    if (imageLayout?.isVisible == true ||
                        attatchmentLayout?.isVisible == true
                    ) {
                        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                    }
                }
            })
        }
    })
}

/**
 * Sets the line cap before measuring, because getPeekHeight compares lineCount with maxLines. When
 * collapsed, the cap comes from a resource, or 1 without a context. Otherwise input is unlimited.
 */
fun adjustInputBox(
    context: Context?, text: MAEmojiEditText?, behavior: BottomSheetBehavior<*>?,
    layout: ConstraintLayout?
) {

    if (behavior?.state == BottomSheetBehavior.STATE_COLLAPSED) {
        text?.maxLines = context?.resources?.getInteger(R.integer.input_bar_max_lines_collapsed)
            ?: 1
    } else {
        text?.maxLines = Int.MAX_VALUE
    }
    val peekHeight = text?.let { getPeekHeight(context, it, behavior) }
    // If peekHeight is null (no input or no context), the function returns here and nothing is
    // resized. If behavior is null, the argument is never evaluated, so execution continues.
    behavior?.setPeekHeight(peekHeight ?: return, true)
    if (peekHeight != null) {
        resizeMessagesContainer(context, peekHeight)
    }
    // A null layout skips only the wrapper margin; the sheet and the message list are already
    // updated.
    if (layout != null) {
        (layout.layoutParams as MarginLayoutParams).bottomMargin = peekHeight ?: return
    }
}

fun hideRealInputBox(
    callback: ComposeView?, pLayout: ConstraintLayout?, editText: MAEmojiEditText?,
    editTextFake: EditText?, dragBar: View?, upperInputLayout: ConstraintLayout?,
    sheetBehavior: BottomSheetBehavior<*>?, wrapperLayout: ConstraintLayout?,
    microphoneRecorderView: View?,
    sendButtonView: View?
) {
    Log.d(ComposeView.TAG, "hideRealInputBox")
    // Closes only for an empty input with a non-null compose view whose parts list is empty; any
    // text or attachment keeps the real box.
    if (editText?.text?.length == 0 && callback?.partsList?.isEmpty() == true) {
        upperInputLayout?.let { ViewUtil.fadeOut(it, 150) }
        // Copies the input's text into the placeholder, which is empty whenever this branch runs.
        editTextFake?.setText(editText?.text)
        editTextFake?.let { ViewUtil.fadeIn(it, 150) }
        microphoneRecorderView?.let { ViewUtil.fadeIn(it, 150) }
        sendButtonView?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
        pLayout?.refreshView()
        // If the compose view or its context is missing, height is null and the margins keep their
        // current values.
        val height = callback?.mContext?.resources?.getDimensionPixelSize(R.dimen.input_bar_height)
        if (height != null) {
            resizeMessagesContainer(callback?.mContext, height)
            (wrapperLayout?.layoutParams as MarginLayoutParams).bottomMargin = height
        }
    }
}

/**
 * Opens the real box. Removing the line cap first means getPeekHeight's collapsed branch always
 * sees lineCount within maxLines and sizes to every line. A null showKeyboard behaves like false.
 */
fun showRealInputBox(
    callback: ComposeView?, pLayout: ConstraintLayout?, editText: MAEmojiEditText?,
    editTextFake: EditText?, dragBar: View?, upperInputLayout: ConstraintLayout?,
    sheetBehavior: BottomSheetBehavior<*>?, wrapperLayout: ConstraintLayout?,
    microphoneRecorderView: View?,
    sendButtonView: View?,
    showKeyboard: Boolean? = true
) {

    Log.d(ComposeView.TAG, "showRealInputBox")
    editText?.maxLines = Int.MAX_VALUE
    // Measured before the fades start, using the current lineCount.
    val peekHeight = getPeekHeight(callback?.mContext, editText, sheetBehavior)
    upperInputLayout?.let { ViewUtil.fadeIn(it, 150) }
    sendButtonView?.let { ViewUtil.fadeIn(it, 150) }
    microphoneRecorderView?.let { ViewUtil.fadeOut(it, 150, View.INVISIBLE) }
    editTextFake?.let { ViewUtil.fadeOut(it, 150) }
    pLayout?.refreshView()
    if (peekHeight != null) {
        sheetBehavior?.setPeekHeight(peekHeight, true)
    }
    // Called even for a null height, in which case the message-list margins stay as they are.
    resizeMessagesContainer(callback?.mContext, peekHeight)
    if (peekHeight != null) {
        (wrapperLayout?.layoutParams as MarginLayoutParams).bottomMargin = peekHeight
    }
    if (showKeyboard == true) {
        // Posted so that focus is requested after the visibility changes queued above. The
        // keyboard opens only if the input accepts focus.
        editText?.post(object : Runnable {
            override fun run() {
                if (editText.requestFocus()) {
                    KeyboardUtils.showReal(callback?.mContext, editText)
                }
            }
        })
    }
}

/**
 * The base height is twice upper_input_bar_height and is null without a context. With more than
 * one line, expanded state, or collapsed state within maxLines, the result is lineCount ×
 * lineHeight + base. For example, a base of 24×2=48 with 3 lines of 40px gives 168. Collapsed with
 * more lines than maxLines, it uses a fixed 4 line heights, for example 208. Everything else
 * returns the base.
 */
fun getPeekHeight(
    context: Context?,
    text: MAEmojiEditText?,
    behavior: BottomSheetBehavior<*>?
): Int? {
    var peekHeight: Int? = null
    val onePixel =
        context?.resources?.getDimensionPixelSize(R.dimen.upper_input_bar_height)?.let { it * 2 }

    val lineSize = if (onePixel != null) {

        val line = text?.lineCount ?: 0

        // A null input gives 0 lines and falls through to the base height.
        if (line > 1 && behavior?.state == BottomSheetBehavior.STATE_EXPANDED) {
            // ✅ Expanded state: fully expand EditText and peekHeight dynamically
            var lineSize = text?.lineCount ?: 0
            lineSize *= text?.lineHeight ?: 1
            lineSize + onePixel
        } else if (line > 1 && behavior?.state == BottomSheetBehavior.STATE_COLLAPSED &&
            line <= (text?.maxLines ?: 0)
        ) {
            // ✅ Multi-line support in collapsed state
            var lineSize = text?.lineCount ?: 0
            lineSize *= text?.lineHeight ?: 1
            lineSize + onePixel
        } else if (line > 1 && behavior?.state == BottomSheetBehavior.STATE_COLLAPSED &&
            line > (text?.maxLines ?: 0)
        ) {
            // ✅ Max lines reached, stop growing
            val maxLinesHeight = (text?.lineHeight ?: 1) * 4
            // The multiplier is fixed at 4 line heights and does not follow maxLines.
            maxLinesHeight + onePixel
        } else {
            // ✅ Default height
            onePixel
        }
    } else null

    peekHeight = lineSize
    return peekHeight
}


/**
 * The content frame that holds the activity's layout; the !! throws if that frame is absent.
 */
fun Activity.getRootView(): View {
    return this.findViewById<View>(android.R.id.content)!!
}

fun Context.convertDpToPx(dp: Float): Float {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp,
        this.resources.displayMetrics
    )
}

/**
 * Any gap of more than 50dp between the root height and the visible frame is taken as an open
 * keyboard. For example, with root 2000px, visible 1200px and density 2.75, the gap of 800 exceeds
 * 50dp≈138px, so it returns true.
 */
fun Activity.isKeyboardOpen(): Boolean {
    val visibleBounds = Rect()
    this.getRootView().getWindowVisibleDisplayFrame(visibleBounds)
    val heightDiff = this.getRootView().height - visibleBounds.height()
    val marginOfError = Math.round(convertDpToPx(50F))
    return heightDiff > marginOfError
}

/**
 * Depth-first pre-order listing that includes the view itself. A group G with child A and child
 * group H, where H holds B, yields [G, A, H, B]. A non-group returns a one-element list.
 */
fun View.getAllChildren(): ArrayList<View> {

    if (this !is ViewGroup) {
        val viewArrayList = ArrayList<View>()
        viewArrayList.add(this)
        return viewArrayList
    }

    var result = ArrayList<View>()
    result.add(this)

    for (i in 0 until this.childCount) {

        val child = this.getChildAt(i)

        val viewArrayList = ArrayList<View>()

        // Each child's subtree is built as a fresh list and appended, so the original view
        // hierarchy is never modified.
        viewArrayList.addAll(child.getAllChildren())

        result.addAll(viewArrayList)

    }

    return result

}
