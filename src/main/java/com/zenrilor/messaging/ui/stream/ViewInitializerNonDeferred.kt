/*
 * Sets up the stream list fragment's screen when it is created, then shows the progress of a
 * background database sync on it. init picks one empty-state message by checking, in order,
 * whether the app is the default SMS handler and whether the contact, SMS and phone-state
 * permissions are granted; otherwise it shows a loading text. It also themes the preview and
 * bottom bar and fills two sample rich cards. It registers itself with DatabaseSync, whose
 * progress callbacks reach the UI thread through onProgressChanged. onDone records the sync in
 * preferences and, when the stream is enabled, asks the fragment's stream loader to load messages.
 */
package com.zenrilor.messaging.ui.stream

import android.annotation.SuppressLint
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.zenrilor.ThemeManager
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.crushh.models.RichCard
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.interfaces.ProgressUpdateListener
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil

class ViewInitializerNonDeferred(
    private val fragment: StreamListFragment,
    private val binding: FragmentStreamNewBinding
) : ProgressUpdateListener {

    /**
     * Kotlin lazy caches its first result, so if the fragment is detached when this is first read,
     * the value stays null for good and every later UI post through it is skipped.
     */
    private val activity: FragmentActivity? by lazy { fragment.activity }

    @SuppressLint("RestrictedApi")
    fun init(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // only set up the recycler on a fresh start, not when restoring state
            fragment.streamLoader.initRecycler()
        }

        // Local copy that the anonymous theme listener below captures and refers to directly.
        val binding = this.binding

        // On each theme change the empty-state icon is recoloured with the current theme's text
        // colour; the passed value is not read.
        LiveViewManager.registerView(CAPreference.THEME, binding, object : LiveView {
            override fun refresh(newValue: String) {
                binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            }
        })

        // Exactly one branch runs, and the default-handler check comes first, so an app that is
        // not the default handler and also lacks permissions still shows the default-handler
        // prompt.
        if (!Utils.isDefaultSmsApp(activity)) {
            binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            binding.emptyStateText.setText(R.string.mei_default_handler)
            binding.emptyStateAction.setText(R.string.set_default)
            ViewUtil.showViews(
                binding.emptyStateAction,
                binding.emptyStateIcon,
                binding.emptyStateText
            )
        } else if (!fragment.permissionHelper.hasPermissionsToReadContacts() || !fragment.permissionHelper.hasPermissionsToReadSMS() || !fragment.permissionHelper.hasPermissionsToReadPhoneState()) {
            // Reached when any one of the three read permissions is missing; the action button is
            // shown here as well.
            binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            binding.emptyStateText.setText(R.string.read_sms_permission)
            binding.emptyStateAction.setText(R.string.grant_permissions)
            ViewUtil.showViews(
                binding.emptyStateText,
                binding.emptyStateIcon,
                binding.emptyStateAction
            )
        } else {
            // All checks passed, so no action button is shown, only the icon and the loading text.
            binding.emptyStateIcon.setColorFilter(ThemeManager.getTextOnBackgroundPrimary())
            binding.emptyStateText.setText(R.string.loading_feed)
            ViewUtil.showViews(binding.emptyStateIcon, binding.emptyStateText)
        }


        binding.previewRoot.setBackgroundColor(ColorUtils.lighten(ThemeManager.getColor()))
        binding.progressOptimization.setUnfilledSectionColor(ThemeManager.getTextOnColorPrimary())
        binding.progressOptimization.setProgressColor(ThemeManager.getColor())

        // A sync that is already running is shown at once with progress 10 and the optimizing
        // text, which replaces the empty-state text set above.
        if (DatabaseSync.isRunning) {
            binding.progressOptimization.setProgress(10, true)
            binding.emptyStateText.setText("Optimizing your stream experience")
        }
        // Creates a DatabaseSync bound to this object as its ProgressUpdateListener, whose
        // callbacks are onProgressUpdate and onDone below.
        DatabaseSync(this).setListener()

        // The progress bar is shown only while the stream is enabled and the database is not yet
        // marked as synced; with the stream disabled, its visibility is left as inflated.
        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
            if (!CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                ViewUtil.showViews(binding.progressOptimization)
            } else {
                ViewUtil.hideViews(binding.progressOptimization)
            }
        }

        // Two fixed sample cards fill the preview, each rendered by generateRichCard into its own
        // container.
        val richCard = RichCard()
        richCard.title = "Mei: Messaging Improved"
        richCard.content =
            "The first mobile messaging app to come with artificial intelligence (AI) to help with personal relationships and communications."
        richCard.footer = "messenger.example"
        richCard.setSuccess(true)
        richCard.linkThumbnail = "https://i.ytimg.com/vi/J_eF0DwI09M/maxresdefault.jpg"
        com.zenrilor.surveyui.common.Utils.generateRichCard(activity, richCard, binding.richCardContainer)

        val richCard2 = RichCard()
        richCard2.title = "25 Best things to do in Rome"
        richCard2.content =
            "Jump to Where to eat in Rome: Have lunch in a trattoria! - You will get rebates on more than 40 attractions + free public transport. I have personally ..."
        richCard2.footer = "voyagetips.com"
        richCard2.setSuccess(true)
        richCard2.linkThumbnail =
            "https://www.fodors.com/wp-content/uploads/2018/10/HERO_UltimateRome_Hero_shutterstock789412159.jpg"
        com.zenrilor.surveyui.common.Utils.generateRichCard(activity, richCard2, binding.richCardContainer2)

        // bottom bar
        binding.bottomBar.setBackgroundColor(ColorUtils.darken(ThemeManager.getColor()))
        binding.hideButton.setTextColor(ThemeManager.getTextOnColorSecondary())
        binding.enableButton.setTextColor(ThemeManager.getTextOnColorPrimary())
        binding.enableRadioButton.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector())
        binding.hideRadioButton.setSupportButtonTintList(ThemeManager.getPressedThemedColorSelector())
        binding.titleStreamPreview.textSize = 25f

        // One preference shows or hides the preview and the bottom bar together.
        if (CAPreferences.getBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE)) {
            ViewUtil.showViews(binding.previewRootParent, binding.bottomBar)
        } else {
            ViewUtil.hideViews(binding.previewRootParent, binding.bottomBar)
        }
    }

    /**
     * Posts its work to the UI thread, so it can be called from a worker thread; when the activity
     * is null the update is dropped. It shows the bar, text and icon even if they were hidden.
     */
    fun onProgressChanged(progress: Int, message: String) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                binding.progressOptimization.setProgress(progress, true)
                binding.emptyStateText.setText(message)
                ViewUtil.showViews(
                    binding.progressOptimization,
                    binding.emptyStateText,
                    binding.emptyStateIcon
                )
            }
        })
    }

    /**
     * The fixed message replaces any current text; the nested runOnUiThread inside
     * onProgressChanged runs at once, because this runnable is already on the UI thread.
     */
    override fun onProgressUpdate(progress: Int) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                onProgressChanged(progress, "Optimizing your stream experience")
            }
        })
    }

    /**
     * The synced flag is written before any UI work, so a later init hides the progress bar; the
     * screen then shows 90 with its closing message.
     */
    override fun onDone() {
        CAPreferences.setBoolean(CAPreference.IS_DATABASE_SYNCED, true)
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                onProgressChanged(90, "Almost Done")
            }
        })
        // Message loading is posted after the progress runnable on the same UI thread, so it runs
        // after the update to 90.
        if (CAPreferences.getBoolean(CAPreference.MESSAGING_STREAM)) {
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    fragment.streamLoader.loadMessages()
                }
            })
        }
    }
}
