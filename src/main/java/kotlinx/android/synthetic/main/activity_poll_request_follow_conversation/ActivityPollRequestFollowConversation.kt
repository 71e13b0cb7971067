// The view properties that the Kotlin Android Extensions plugin generated for the layout
// activity_poll_request_follow_conversation (the plugin is gone from Kotlin 2): one per id, looked
// up on the activity.
package kotlinx.android.synthetic.main.activity_poll_request_follow_conversation

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.ui.view.MAEditText

val Activity.root: CoordinatorLayout get() = findViewById(R.id.root)
val Activity.fab: FloatingActionButton get() = findViewById(R.id.fab)
val Activity.input_title: MAEditText get() = findViewById(R.id.input_title)
val Activity.avatar: ImageView get() = findViewById(R.id.avatar)
val Activity.gender_label: TextView get() = findViewById(R.id.gender_label)
val Activity.gender_value: TextView get() = findViewById(R.id.gender_value)
val Activity.age_label: TextView get() = findViewById(R.id.age_label)
val Activity.age_value: TextView get() = findViewById(R.id.age_value)
val Activity.recipient_answer_label: TextView get() = findViewById(R.id.recipient_answer_label)
val Activity.recipient_answer: TextView get() = findViewById(R.id.recipient_answer)
val Activity.card_view: CardView get() = findViewById(R.id.card_view)
