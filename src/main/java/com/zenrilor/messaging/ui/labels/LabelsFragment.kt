/*
 * Shows a dialog listing labels and lets the user create a new one. It can be opened for one
 * conversation, given as a thread id through newInstance, or with no thread, stored as -1. With a
 * thread, a new label is also attached to that conversation, and is synced to DataSource when the
 * database sync preference is on. Database work runs on plain background threads. Results are
 * posted back through a Handler made on the main thread, where the LabelAdapter is built or
 * refreshed. A listener set with setListener is handed to the adapter whenever the adapter exists,
 * whichever of the two comes first.
 */
package com.zenrilor.messaging.ui.labels

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.data.Label
import com.zenrilor.messaging.database.ContactsDatabase
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.enums.CAPreference

class LabelsFragment : DialogFragment() {
    var adapter: LabelAdapter? = null
    private lateinit var labelsView: RecyclerView
    private lateinit var addLabelButton:ImageButton
    private lateinit var addLabelText: TextView
    private lateinit var editLabelText: EditText
    private lateinit var confirmLabelButton: ImageButton
    /**
     * True while the edit field is shown, so the next add press saves the label instead of opening
     * the field.
     */
    private var isEditing = false
    private lateinit var headingText: TextView
    /**
     * Time in milliseconds of the last accepted add press, used to drop repeat presses; the
     * keyboard action resets it to 0 so Done is never dropped.
     */
    private var mLastClick = 0L

    var mListener: OnFragmentInteractionListener? = null
    /**
     * Conversation id the dialog works on, or -1 when there is none.
     */
    var mThread = 0L

    fun isEditing(): Boolean {
        return isEditing
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments the dialog behaves as thread-less; newInstance always puts "thread",
        // so this fallback covers only direct construction.
        mThread = if (arguments != null) requireArguments().getLong("thread") else -1
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_labels, container, false)

        labelsView = view.findViewById(R.id.labels_list)
        addLabelButton = view.findViewById(R.id.add_label)
        addLabelText = view.findViewById(R.id.add_label_text)
        editLabelText = view.findViewById(R.id.edit_label_text)
        confirmLabelButton = view.findViewById(R.id.confirm_label)
        headingText = view.findViewById(R.id.heading1)

        addLabelButton.setColorFilter(ThemeManager.getBackgroundColor())
        addLabelButton.setBackgroundColor(ThemeManager.getColor())
        confirmLabelButton.setColorFilter(ThemeManager.getBackgroundColor())
        confirmLabelButton.background.setColorFilter(
            ThemeManager.getColor(),
            PorterDuff.Mode.SRC_ATOP
        )

        // The first press opens the edit field; a press while editing saves the typed label, or
        // only toasts if the field is empty and keeps it open.
        addLabelButton.setOnClickListener listener@{
            // Ignore clicks that come within a second of the previous one
            if (System.currentTimeMillis() - mLastClick < 1000) return@listener
            mLastClick = System.currentTimeMillis()
            if (isEditing) {
                if (editLabelText.text.toString().isEmpty()) Toast.makeText(
                    it.context, getString(
                        R.string.please_enter_label
                    ), Toast.LENGTH_SHORT
                ).show()
                else {
                    // Created on the UI thread, so the block posted below runs there and may touch
                    // views.
                    val handler = Handler()
                    Thread {
                        val database = ContactsDatabase(it.context)
                        val lblId = database.addLabel(Label(editLabelText.text.toString()))

                        // The label is linked only when a conversation is set and addLabel did not
                        // return -1.
                        if (mThread != -1L && lblId != -1L) {
                            database.labelThread(mThread, lblId)

                            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                                val labels = database.getLabelIdsFromThread(mThread)
                                // Label ids of the thread are sent as one comma-joined string,
                                // e.g. ids 3 and 7 become "3,7"; no labels sends null.
                                DataSource.updateConversationLabels(
                                    requireContext(), mThread, if (labels.isEmpty()) null
                                    else labels.joinToString(",")
                                )
                            }
                        }

                        // Reloads the list after the insert so the adapter shows the new label.
                        val labelList = database.getLabelIDs(false, mThread != -1L).toList()
                        handler.post {
                            adapter!!.updateLabels(labelList, mThread)
                            // The listener gets the id addLabel returned, which may be -1.
                            mListener?.onFragmentInteraction(lblId)
                            // Runs on the UI thread, closing the edit field and hiding the
                            // keyboard after the save.
                            toggleText()
                        }
                    }.start()
                }
            } else toggleText()
        }
        // The confirm button and the prompt text both route through the add button, so they share
        // its debounce and save path.
        confirmLabelButton.setOnClickListener { addLabelButton.callOnClick() }
        addLabelText.setOnClickListener { addLabelButton.callOnClick() }
        editLabelText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
        editLabelText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Enter or Done submits straight away, without waiting out the one-second guard.
        editLabelText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                mLastClick = 0
                addLabelButton.callOnClick()
                true
            } else false
        }
        // The heading wording depends on whether the dialog is tied to a conversation.
        headingText.setText(if (mThread == -1L) R.string.visibility_heading else R.string.labeled_heading)

        val handler = Handler()
        Thread {
            // The initial load passes the thread flag as both the second and the third argument.
            val labelList = ContactsDatabase(inflater.context)
                .getLabelIDs(
                    false,
                    mThread != -1L,
                    mThread != -1L
                ).toList()

            handler.post {
                adapter = LabelAdapter(labelList, mThread, context)
                // Re-evaluates the heading on every full data change so it stays hidden while the
                // list is empty.
                adapter!!.registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
                    override fun onChanged() {
                        super.onChanged()
                        headingText.visibility = if (adapter!!.itemCount == 0) View.GONE else View.VISIBLE
                    }
                })
                headingText.visibility = if (adapter!!.itemCount == 0) View.GONE else View.VISIBLE

                labelsView.layoutManager = LinearLayoutManager(inflater.context)
                labelsView.adapter = adapter
                // A listener set before the adapter existed is passed on here; setListener covers
                // a listener set later.
                if (mListener != null) adapter!!.listener = mListener
            }
        }.start()

        view.setBackgroundColor(ThemeManager.getBackgroundColor())

        return view
    }

    /**
     * Switches between the prompt text and the edit field. Closing clears the typed text and hides
     * the keyboard. Opening focuses the field and asks for the keyboard.
     */
    internal fun toggleText() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (isEditing) {
            isEditing = false
            editLabelText.setText("")
            editLabelText.visibility = View.GONE
            confirmLabelButton.visibility = View.GONE
            imm.hideSoftInputFromWindow(editLabelText.windowToken, 0)
            addLabelText.visibility = View.VISIBLE
        } else {
            isEditing = true
            editLabelText.visibility = View.VISIBLE
            confirmLabelButton.visibility = View.VISIBLE
            editLabelText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            editLabelText.requestFocus()
            imm.showSoftInput(editLabelText, InputMethodManager.SHOW_IMPLICIT)
            addLabelText.visibility = View.GONE
        }
    }

    /**
     * Stores the listener and also hands it to the adapter if the list has already loaded.
     */
    fun setListener(fragmentInteractionListener: OnFragmentInteractionListener?) {
        mListener = fragmentInteractionListener
        adapter?.listener = fragmentInteractionListener
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the fragment's own reference, so later saves no longer notify it.
        mListener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(labelId: Long?)
    }

    companion object {
        /**
         * Puts the conversation id in the arguments; pass -1 for the thread-less mode.
         */
        fun newInstance(thread: Long): LabelsFragment {
            val fragment = LabelsFragment()
            val args = Bundle()
            args.putLong("thread", thread)
            fragment.arguments = args
            return fragment
        }
    }
}
