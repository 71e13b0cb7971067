/*
 * Base RecyclerView holder for stream rows. It carries per-message state such as raw data, MIME
 * type, stream card data, a processed flag and the message id.
 */
package com.zenrilor.messaging.ui.stream

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView

abstract class StreamViewHolder(itemview: View) : RecyclerView.ViewHolder(itemview){
    var data: String? = null
    var mimeType: String? = null
    var streamCardsData: String? = null
    var streamCardsProcessed: Boolean = false
    var messageId = 0L
    var _richCardsContainer: LinearLayout? = null

    fun setMessageType(messageType: String?) { }
    fun setMessageTime(messageTime: Long) { }
    fun setSim(sim: String?) { }
    fun setStreamCardsDisplayedCounter(displayedCounter: Int) { }
    /**
     * Registers this holder and liveView with LiveViewManager under CAPreference.THEME.
     */
    fun setLiveViewCallback(liveView: LiveView) {
        LiveViewManager.registerView(CAPreference.THEME, this, liveView)
    }
}
