// The view properties that the Kotlin Android Extensions plugin generated for the layout
// activity_poll_respondents (the plugin is gone from Kotlin 2): one per id, looked up on the activity.
package kotlinx.android.synthetic.main.activity_poll_respondents

import android.app.Activity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenrilor.messages.improved.R

val Activity.root: CoordinatorLayout get() = findViewById(R.id.root)
val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
