// The view properties that the Kotlin Android Extensions plugin generated for the layout
// fragment_question (the plugin is gone from Kotlin 2): one per id, looked up in the fragment's view.
package kotlinx.android.synthetic.main.fragment_question

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.zenrilor.messages.improved.R

val Fragment.scroll_view: NestedScrollView get() = requireView().findViewById(R.id.scroll_view)
