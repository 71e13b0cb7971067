/*
 * Builds a preview card from the newest stored media message and the newest text message.
 * loadPreviewCard queries DataSource on a new thread and posts the results through a Handler to
 * the thread that called it, where setCard writes them into the single RichCard that
 * getCardPreview returns. Callers see the same mutable instance before and after loading.
 */
package com.zenrilor.messaging.ui.stream

import android.os.Handler
import androidx.fragment.app.FragmentActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.model.Message

class CreateCardLoader(private val fragment: StreamListFragment) {

    internal val activity: FragmentActivity? by lazy { fragment.activity }
    private val mFirebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(fragment.requireActivity())
    }

    private var cardPreview = RichCard()
    fun getCardPreview(): RichCard {
        return cardPreview
    }

    fun loadPreviewCard() {
        // Handler() binds to the calling thread's looper, so this method must be called from a
        // thread that has one, such as the main thread.
        val mHandler = Handler()
        Thread(Runnable {
            if (activity == null) return@Runnable
            try {
                val mediaMessage = DataSource.getAllMediaMessagesList(activity!!, 1)
                val latestMessage = DataSource.getLatestTextMessage(activity!!)
                mHandler.post {
                    // An empty media list becomes null, because setCard reads element 0 of any
                    // non-null list.
                    setCard(if (mediaMessage != null && mediaMessage.isNotEmpty()) mediaMessage else null, latestMessage)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }).start()
    }

    internal fun setCard(mediaMessage: List<Message>?, latestMessage: Message?) {
        // With no media message, the thumbnail becomes "" and the type becomes null, and a null
        // data field also yields "".
        cardPreview.linkThumbnail = if (null == mediaMessage) "" else mediaMessage[0].data ?: ""
        cardPreview.richCardType = if (null == mediaMessage) null else mediaMessage[0].mimeType
        cardPreview.content = if (null == latestMessage) "" else latestMessage.data ?: ""
    }

}
