/*
 * Shows a grid of media in one of three modes, chosen in onCreate from the conversation id extra:
 * media from every conversation, media from one conversation, or plain files from a gallery
 * directory. The two message modes use a MediaGridAdapter held in adapter. The file mode uses a
 * GalleryAdapter held in pAdapter, which stays null in the other modes, so the menu handlers use
 * it to tell the modes apart. Message selection lives in selectIsActive plus each item's selected
 * flag. onStartDrag turns selection on, onSelected toggles items, and destroyActionMode clears
 * them. Each change calls invalidateOptionsMenu, which rebuilds the title, the delete and share
 * items, and the icon tint.
 */
package com.zenrilor.messaging.ui.gallery

import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager

import com.afollestad.dragselectrecyclerview.DragSelectRecyclerView
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.crushh.events.UpdateConversationListEvent
import com.zenrilor.messaging.crushh.events.UpdateMessageListEvent
import com.zenrilor.messaging.database.DataSource
import com.zenrilor.messaging.database.MimeType
import com.zenrilor.messaging.ui.activities.FullscreenViewer
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.ui.dialog.CADialog
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.getDirectory
import com.zenrilor.messaging.utils.getFilesFromGallery

import org.greenrobot.eventbus.EventBus

/**
 * Implements MediaSelectedListener so the message adapter can report taps through onSelected and
 * the start of a drag through onStartDrag.
 */
class GalleryActivity : CACompatActivity(), MediaSelectedListener {
    private var recyclerView: DragSelectRecyclerView? = null
    private var adapter: MediaGridAdapter? = null
    /**
     * Set only in file-gallery mode. Code outside the class can read it but cannot replace it.
     */
    var pAdapter: GalleryAdapter? = null
        private set

    /**
     * -1 marks the all-media view. deleteSelected also sends this value in its update events.
     */
    private var mConversationId = -1L
    private var conversationTitle = "Gallery"

    /**
     * True while message multi-select is on. It decides whether the menu is inflated and whether
     * back clears the selection or leaves the screen.
     */
    private var selectIsActive = false

    private var mToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)

        recyclerView = findViewById<View>(R.id.recycler_view) as DragSelectRecyclerView
        mToolbar = findViewById(R.id.toolbar)

        setSupportActionBar(mToolbar)

        // A missing extra gives -1, which selects the all-media branch.
        var conversationId = intent.getLongExtra(EXTRA_CONVERSATION_ID, -1L)
        mConversationId = conversationId

        // If all media...
        if (conversationId == -1L) {
            // Lazy, so the query runs when the list is handed to the adapter.
            val messages by lazy {
                DataSource.getAllMediaMessagesList(this, 200)
            }
            conversationTitle = getString(R.string.gallery)
            title = conversationTitle

            // Adapter for recylcerview.
            adapter = MediaGridAdapter(messages, this)

            val gridLayoutManager = GridLayoutManager(
                this,
                resources.getInteger(R.integer.images_column_count))

            recyclerView?.layoutManager = gridLayoutManager
            recyclerView?.adapter = adapter
        }
        else {
            // Lazy, so the lookup runs only once even though conversation is read several times
            // below.
            val conversation by lazy {
                DataSource.getConversation(this, conversationId)
            }
            val messages by lazy {
                // Only read inside the branch where conversation is non-null, so the !! holds
                // there.
                DataSource.getMediaMessages(this, conversation!!.id)
            }

            // An id that does not resolve to a conversation falls through to the file-gallery
            // branch.
            if (conversation != null) {
                conversationTitle = conversation!!.title.toString()
                title = String.format(getString(R.string.conversation_gallery), conversation!!.title)

                // Adapter for recylcerview.
                adapter = MediaGridAdapter(messages, this)

                conversationId = conversation!!.id
                val gridLayoutManager = GridLayoutManager(
                    this,
                    resources.getInteger(R.integer.images_column_count))

                recyclerView?.layoutManager = gridLayoutManager
                recyclerView?.adapter = adapter

            }
            // Otherwise gallery...
            else {
                // The file list is kept in a ViewModel, which survives configuration changes.
                // GalleryAdapter is given the same listOfFiles holder.
                val model =
                    ViewModelProvider(this).get(com.zenrilor.messaging.ui.gallery.GalleryViewModel::class.java)

                val listOfFiles = model.listOfFiles

                val galleryDir = intent.getStringExtra("gallery_dir") ?: ""

                val directory = getDirectory(galleryDir)
                val path = directory.absolutePath
                listOfFiles.value = getFilesFromGallery(path)

                val adapter = GalleryAdapter(this, model.listOfFiles)

                recyclerView!!.setHasFixedSize(true)

                title = "Gallery"

                // The file grid uses a fixed four columns, while the message grids read the column
                // count from resources.
                val layoutManager = GridLayoutManager(applicationContext, 4)
                recyclerView!!.layoutManager = layoutManager
                recyclerView!!.adapter = adapter

                pAdapter = adapter
            }
        }

        showBackButton(true)
        showTokenBalance(show = false, animate = false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            // The two checks are independent, and only one adapter exists in each mode. There is
            // no return, so handling continues into super.
            R.id.gallery_delete -> {
                if (selectIsActive) {
                    val dialog = CADialog()
                    dialog.setContext(this)
                    val selectedCount = adapter?.messages?.count { it.selected }
                    dialog.setMessage(String.format("Do you want to delete these media messages?", selectedCount))
                    dialog.setPositiveButton(R.string.confirm, onClick = {
                        deleteSelected()
                    })
                    dialog.setNegativeButton(R.string.no, { })
                    dialog.show()
                }

                if (pAdapter?.selectMode == true) {
                    val dialog = CADialog()
                    dialog.setContext(this)
                    dialog.setMessage("Do you want to delete these files?")
                    dialog.setPositiveButton(R.string.confirm, onClick = {
                        pAdapter!!.deleteSelected()
                    })
                    dialog.setNegativeButton(R.string.no, { })
                    dialog.show()
                }
            }
            // shareSelected runs in every mode. In file mode adapter is null, so list is null and
            // uriList stays empty, and the call does nothing.
            R.id.gallery_share -> {
                if (pAdapter?.selectMode == true)
                    pAdapter!!.shareSelected(this)

                shareSelected()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Menu items are inflated only in select mode, so outside it the toolbar shows just the
        // title. With three items selected, the count string "3" goes into
        // title_conversations_selected.
        title = if (selectIsActive) {
            menuInflater.inflate(R.menu.gallery_menu, menu)
            getString(R.string.title_conversations_selected, adapter?.messages?.count {
                it.selected
            }.toString())
        }
        else {
            String.format(getString(R.string.conversation_gallery), conversationTitle)
        }

        // Gives the file adapter the current menu on each rebuild.
        pAdapter?.pMenu = menu

        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Runs whenever the menu is prepared, so icons are tinted again after every
        // invalidateOptionsMenu.
        colorMenuIcons(menu,
            ThemeManager.getTextOnColorPrimary())
        return super.onPrepareOptionsMenu(menu)
    }

    override fun colorMenuIcons(menu: Menu, color: Int) {
        // Back button
        val drawable = mToolbar?.navigationIcon
        if (drawable != null) {
            // SRC_ATOP keeps the icon's alpha shape and replaces its colour. The drawable is
            // assigned back so the toolbar shows the tinted version.
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            if (mToolbar != null) {
                mToolbar!!.navigationIcon = drawable
            }
        }

        val n = menu.size()

        for (i in 0 until n) {
            val item = menu.getItem(i)

            val icon = item.icon
            if (icon != null) {
                // The tinted icon is set back on the item so the change takes effect.
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                item.icon = icon
            }
        }
    }

    override fun onBackPressed() {
        // In select mode the first back press only clears the selection, and a second press leaves
        // the screen.
        if (selectIsActive) {
            destroyActionMode()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRestart() {
        super.onRestart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSelected(messageList: List<MediaMessage>, selectedPosition: Int) {
        if (selectIsActive) {
            // Toggles the tapped item. anySelected is read from messageList afterwards, so
            // clearing the last selected item leaves select mode. The menu is then rebuilt to
            // refresh the count.
            adapter?.setSelected(selectedPosition, !messageList[selectedPosition].selected)
            val anySelected = messageList.any {
                it.selected
            }
            if (!anySelected) {
                activateSelectMode(false)
            }

            invalidateOptionsMenu()
        } else {
            // Images and videos open in FullscreenViewer. Audio, vCard and every other type go to
            // an external chooser instead.
            val uri: Uri? = Uri.parse(messageList[selectedPosition].message.data)
            val mimeType: String? = messageList[selectedPosition].message.mimeType

            if (uri != null && mimeType != null && mimeType.startsWith("image/")) {
                val intent2 = Intent(this, FullscreenViewer::class.java)
                intent2.setDataAndType(Uri.parse(messageList[selectedPosition].message.data),
                        messageList[selectedPosition].message.mimeType)
                startActivity(intent2)
            /* ElseIf MimeType is audio. */
            } else if (uri != null && mimeType != null && mimeType.startsWith("audio/")) {
                val intent2 = Intent(Intent.ACTION_VIEW, uri)
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser = Intent.createChooser(intent2, "Select an App")
                // The chooser starts only if some app can handle the view intent. Otherwise a
                // themed toast is shown.
                if (intent2.resolveActivity(packageManager) != null) {
                    startActivity(chooser)
                } else {
                    Console.toastThemed(getString(R.string.no_activity_found), true, Toast.LENGTH_LONG)
                }
            } else if (uri != null && mimeType != null && mimeType.startsWith("video/")) {
                val intent2 = Intent(this, FullscreenViewer::class.java)
                intent2.setDataAndType(Uri.parse(messageList[selectedPosition].message.data),
                        messageList[selectedPosition].message.mimeType)
                startActivity(intent2)
            } else if (uri != null && mimeType != null && MimeType.isVcard(mimeType) == true) {
                val intent2 = Intent(Intent.ACTION_VIEW, uri)
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser = Intent.createChooser(intent2, "Select an App")
                if (intent2.resolveActivity(packageManager) != null) {
                    startActivity(chooser)
                } else {
                    Console.toastThemed(getString(R.string.no_activity_found), true, Toast.LENGTH_LONG)
                }
            } else {
                // This branch also catches a null mime type, and it grants read access the same
                // way as the audio and vCard branches.
                val intent2 = Intent(Intent.ACTION_VIEW, uri)
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                val chooser = Intent.createChooser(intent2, "Select an App")
                if (intent2.resolveActivity(packageManager) != null) {
                    startActivity(chooser)
                } else {
                    Console.toastThemed(getString(R.string.no_activity_found), true, Toast.LENGTH_LONG)
                }
            }
        }
    }

    /**
     * Enters select mode, then starts drag range-selection from the pressed index.
     */
    override fun onStartDrag(index: Int) {
        activateSelectMode(true)
        recyclerView?.setDragSelectActive(true, index)
    }

    /**
     * Called directly, from activateSelectMode(false), and before sharing. It resets every item
     * flag and the mode flag, then refreshes the list and the menu.
     */
    fun destroyActionMode() {
        adapter?.messages?.forEach {
            it.selected = false
        }
        adapter?.notifyDataSetChanged()
        selectIsActive = false
        invalidateOptionsMenu()
    }

    private fun deleteSelected() {
        // Rows are deleted from the database before the list is filtered, because the filter drops
        // the selected items and their ids would be lost.
        adapter?.messages?.let { messages ->
            messages.filter {
                it.selected
            }.forEach {
                DataSource.deleteMessage(this, it.message.id)
            }
        }

        if (adapter?.messages != null) {

            adapter?.messages = adapter?.messages!!.filter {
                !it.selected
            }

            adapter?.notifyDataSetChanged()
        }

        selectIsActive = false
        invalidateOptionsMenu()

        // Sticky posts are also delivered to subscribers that register later. mConversationId is
        // -1 when deleting from the all-media view.
        EventBus.getDefault().postSticky(UpdateMessageListEvent(mConversationId))
        EventBus.getDefault().postSticky(UpdateConversationListEvent(mConversationId, null))
    }

    fun shareSelected() {
        val intent = Intent()

        // Grab filtered list of selected messages
        val list = adapter?.messages?.filter { mediaMessage ->
            mediaMessage.selected
        }

        // Parallel lists: index i in each comes from the same selected message.
        val uriList = ArrayList<Uri>()
        val mimeList = ArrayList<String?>()

        list?.forEach { mediaMessage ->
            uriList.add(Uri.parse(mediaMessage.message.data))
            mimeList.add(mediaMessage.message.mimeType)
        }

        // If any selected messages contain media information (data uri) then share intent.
        if (uriList.isNotEmpty()) {
            // If more that 1 attachment then set as multiple messages. Else set as single stream
            // to extra key.
            if (uriList.size > 1) {
                intent.action = Intent.ACTION_SEND_MULTIPLE

                // mimeList is declared as nullable strings, and the cast lets it pass as
                // List<String> to combineMimeTypes without checking its elements.
                @Suppress("UNCHECKED_CAST")
                intent.type = combineMimeTypes(mimeList.toList() as List<String>)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList)

                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            else {
                // With exactly one item, a single stream is sent, typed with that item's mime
                // type.
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uriList[0])
                intent.type = mimeList[0]
            }

            // The selection is cleared before the chooser opens, so returning from the share shows
            // an unselected grid.
            destroyActionMode()

            startActivity(Intent.createChooser(intent, "Share file(s) to ..."))
        }
    }

    /**
     * Deactivating calls stopMultiSelect and then destroyActionMode, which clears every item flag
     * and sets selectIsActive to false again.
     */
    private fun activateSelectMode(activate: Boolean) {
        selectIsActive = activate

        if (activate) {
            startMultiSelect()
        } else {
            stopMultiSelect()
            destroyActionMode()
        }

        invalidateOptionsMenu()
    }

    /**
     * Only refreshes the menu. Select mode itself is switched on through selectIsActive.
     */
    fun startMultiSelect() {
        invalidateOptionsMenu()
    }

    /**
     * Only refreshes the menu. Clearing the items is left to destroyActionMode.
     */
    fun stopMultiSelect() {
        invalidateOptionsMenu()
    }

    companion object {
        /**
         * Intent extra key read in onCreate. A missing key gives -1, the all-media mode.
         */
        val EXTRA_CONVERSATION_ID = "conversation_id"
    }
}
