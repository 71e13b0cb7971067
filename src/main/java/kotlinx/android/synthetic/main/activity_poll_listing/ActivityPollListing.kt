// The view properties that the Kotlin Android Extensions plugin generated for the layout
// activity_poll_listing (the plugin is gone from Kotlin 2): one per id, looked up on the activity.
package kotlinx.android.synthetic.main.activity_poll_listing

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenrilor.messages.improved.R

val Activity.root: View get() = findViewById(R.id.root)
val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
val Activity.empty_state_icon: ImageView get() = findViewById(R.id.empty_state_icon)
val Activity.empty_state_text: TextView get() = findViewById(R.id.empty_state_text)
val Activity.empty_state_action: TextView get() = findViewById(R.id.empty_state_action)
