package com.zenrilor.messaging.ui.stream

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import androidx.core.content.ContextCompat
import com.google.firebase.analytics.FirebaseAnalytics
import com.zenrilor.databinding.FragmentStreamNewBinding
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.DatabaseSync
import com.zenrilor.messaging.common.utils.KeyboardUtils
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.settings.SettingsActivity
import com.zenrilor.messaging.ui.settings.SettingsFragment
import com.zenrilor.messaging.utils.Console
import com.zenrilor.messaging.utils.Permissions
import com.zenrilor.messaging.utils.Utils
import com.zenrilor.messaging.utils.ViewUtil

/**
 * Wires the click, refresh and radio-group listeners and the keyboard state for the stream
 * fragment. Call init() once the binding's views exist.
 */
class ViewInitializerDeferred(
    private val fragment: StreamListFragment,
    private val binding: FragmentStreamNewBinding
) {

    /**
     * The lazy delegate caches the first read of fragment.activity, including null. If that read
     * happens before the fragment is attached, every later read still yields null.
     */
    private val activity by lazy {
        fragment.activity
    }

    fun init() {
        binding.emptyStateAction.setOnClickListener {
            fragment.onActionClick()
        }

        binding.hideButton.setOnClickListener {
            binding.hideRadioButton.isChecked = true
        }

        binding.enableButton.setOnClickListener {
            binding.enableRadioButton.isChecked = true
        }
        binding.swipeToRefresh.setOnRefreshListener {
            // loadMore() runs on a new thread, so the refresh callback returns at once. Each pull
            // starts another thread.
            Thread(Runnable { fragment.streamLoader.loadMore() }).start()
        }

        binding.radioGroup
            .setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.enable_radio_button -> {
                        if (activity is MainActivity) {
                            val mainActivity = activity as MainActivity
                            // An already-synced database skips the default-SMS and READ_SMS checks
                            // and starts the progress bar at 90 instead of 5.
                            if (CAPreferences.getBoolean(CAPreference.IS_DATABASE_SYNCED)) {
                                // Show Progress view
                                ViewUtil.hideViews(
                                    binding.previewRootParent,
                                    binding.bottomBar
                                )
                                ViewUtil.showViews(binding.progressOptimization)
                                binding.progressOptimization.setProgress(90, true)
                                binding.emptyStateText.text = "Enabling the stream experience"

                                // This path passes false as the last argument. The unsynced path
                                // passes true.
                                UploadUtil.uploadAndInsertDummySms(mainActivity, object: OptPollingResponseListener{
                                    override fun onSuccess(message: String) {
                                        // On success, opt-out polling and the stream are switched
                                        // on and the pre-showcase is turned off. On failure, the
                                        // first two are reset to false, and the pre-showcase stays
                                        // off on both outcomes.
                                        StreamListFragment.enabledFromPreview = true
                                        CAPreferences.setBoolean(
                                            CAPreference.MEI_OPT_OUT_POLLING_FEATURE,
                                            true
                                        )
                                        CAPreferences.setBoolean(
                                            CAPreference.MESSAGING_STREAM,
                                            true
                                        )
                                        CAPreferences.setBoolean(
                                            CAPreference.SHOW_STREAM_PRE_SHOWCASE,
                                            false
                                        )

                                        // The progress bar goes from 90 to 95 just before the sync
                                        // starts.
                                        binding.progressOptimization.setProgress(95, true)
                                        binding.emptyStateText.text = "Initializing the stream"

                                        fragment.startDataBaseSync()
                                    }

                                    override fun onFailure(message: String) {
                                        CAPreferences.setBoolean(
                                            CAPreference.MESSAGING_STREAM,
                                            false
                                        )
                                        CAPreferences.setBoolean(
                                            CAPreference.MEI_OPT_OUT_POLLING_FEATURE,
                                            false
                                        )
                                        CAPreferences.setBoolean(
                                            CAPreference.SHOW_STREAM_PRE_SHOWCASE,
                                            false
                                        )

                                        // Unchecking the button and restoring the preview and
                                        // bottom bar puts the screen back as it was before the
                                        // tap, so the user can try again.
                                        binding.enableRadioButton.isChecked = false
                                        ViewUtil.showViews(
                                            binding.previewRootParent,
                                            binding.bottomBar
                                        )
                                        ViewUtil.hideViews(binding.progressOptimization)
                                        Console.showSnackBar(mainActivity, message, 5, false, null, null)
                                    }
                                }, false)
                            } else if (!Utils.isDefaultSmsApp(activity)) {
                                if (activity is MainActivity) {
                                    (activity as MainActivity).askDefaultSMS()
                                }
                                // Enabling stops here while the default-SMS request is shown. The
                                // button is unchecked, so the user must select it again
                                // afterwards.
                                binding.enableRadioButton.isChecked = false
                            } else {
                                if (ContextCompat.checkSelfPermission(
                                        mainActivity,
                                        Manifest.permission.READ_SMS
                                    ) == PackageManager.PERMISSION_GRANTED
                                ) {

                                    // Show Progress view
                                    ViewUtil.hideViews(
                                        binding.previewRootParent,
                                        binding.bottomBar
                                    )
                                    ViewUtil.showViews(binding.progressOptimization)
                                    binding.progressOptimization.setProgress(5, true)
                                    binding.emptyStateText.text = "Enabling the stream experience"

                                    UploadUtil.uploadAndInsertDummySms(mainActivity, object: OptPollingResponseListener{
                                        override fun onSuccess(message: String) {
                                            StreamListFragment.enabledFromPreview = true
                                            CAPreferences.setBoolean(
                                                CAPreference.MEI_OPT_OUT_POLLING_FEATURE,
                                                true
                                            )
                                            CAPreferences.setBoolean(
                                                CAPreference.MESSAGING_STREAM,
                                                true
                                            )
                                            CAPreferences.setBoolean(
                                                CAPreference.SHOW_STREAM_PRE_SHOWCASE,
                                                false
                                            )
                                            // Here the bar goes from 5 to 10. It stays at 10 while
                                            // the sync runs, and only the text changes.
                                            binding.progressOptimization.setProgress(10, true)
                                            binding.emptyStateText.text = "Initializing the stream"

                                            fragment.startDataBaseSync()
                                            // The text only switches to "Optimizing" if the sync
                                            // reports it is running right after it starts.
                                            if (DatabaseSync.isRunning) {
                                                binding.progressOptimization.setProgress(10, true)
                                                binding.emptyStateText.text =
                                                    "Optimizing your stream experience"
                                            }
                                        }

                                        override fun onFailure(message: String) {
                                            CAPreferences.setBoolean(
                                                CAPreference.MESSAGING_STREAM,
                                                false
                                            )
                                            CAPreferences.setBoolean(
                                                CAPreference.MEI_OPT_OUT_POLLING_FEATURE,
                                                false
                                            )
                                            CAPreferences.setBoolean(
                                                CAPreference.SHOW_STREAM_PRE_SHOWCASE,
                                                false
                                            )

                                            binding.enableRadioButton.isChecked = false
                                            ViewUtil.showViews(
                                                binding.previewRootParent,
                                                binding.bottomBar
                                            )
                                            ViewUtil.hideViews(binding.progressOptimization)
                                            Console.showSnackBar(mainActivity, message, 5, false, null, null)
                                        }
                                    }, true)
                                } else {
                                    // Without READ_SMS nothing is enabled. The snackbar action
                                    // only requests the permission, so the user must select enable
                                    // again once it is granted.
                                    binding.enableRadioButton.isChecked = false
                                    Console.showSnackBar(
                                        mainActivity,
                                        mainActivity.getString(R.string.read_sms_permission),
                                        5,
                                        false,
                                        mainActivity.getString(R.string.mGrantPermissions),
                                        {
                                            val permissions = Permissions(activity)
                                            permissions.requestReadSMSPermission()
                                        })
                                }
                            }

                            // The "stream_enabled" event is logged on every enable selection made
                            // from a MainActivity. This happens whichever branch ran above and
                            // before any upload result arrives.
                            val bundle = Bundle()
                            bundle.putInt("value", 1)
                            activity?.let {
                                FirebaseAnalytics.getInstance(it)
                                    .logEvent("stream_enabled", bundle)
                            }
                        }
                    }
                    R.id.hide_radio_button -> {
                        // These preferences are cleared even when the host is not a MainActivity.
                        // The snackbar and reload below only run for MainActivity.
                        CAPreferences.setBoolean(CAPreference.MESSAGING_STREAM, false)
                        CAPreferences.setBoolean(CAPreference.SHOW_STREAM_PRE_SHOWCASE, false)

                        // Handler() binds to the current thread's looper. This listener runs on
                        // the main thread, so the delayed reload runs there too.
                        val handler = Handler()
                        if (activity is MainActivity) {
                            val mainActivity = activity as MainActivity
                            Console.showSnackBar(
                                mainActivity,
                                mainActivity.getString(R.string.stream_hidden_successfully),
                                3,
                                false,
                                mainActivity.getString(R.string.change_in_settings),
                                {
                                    // These extras open settings on the settings_crushh category
                                    // with the stream entry highlighted.
                                    val intent = Intent(mainActivity, SettingsActivity::class.java)
                                    intent.putExtra(
                                        "category",
                                        R.xml.settings_crushh
                                    )
                                    intent.putExtra(
                                        SettingsFragment.ARG_POSITION_TO_HIGHLIGHT,
                                        SettingsFragment.HIGHLIGHT_STREAM
                                    )
                                    mainActivity.startActivity(intent)
                                })
                            // The reload is deferred by 3050 ms instead of running at once, which
                            // leaves the snackbar and its action on screen until then.
                            handler.postDelayed({
                                mainActivity.reloadViewFragment()
                            }, 3050)
                        }
                    }
                }
            }
        // The keyboard is hidden whenever shouldOpenKeyboard is true. When it is false, it is
        // hidden only on devices whose manufacturer is "blackberry" in any letter case, and left
        // alone everywhere else.
        if (!fragment.argManager.shouldOpenKeyboard) {
            if (Build.MANUFACTURER.lowercase() == "blackberry") {
                KeyboardUtils.hide(activity, binding.streamContentPreview)
            } else {
                return
            }
        } else {
            KeyboardUtils.hide(activity, binding.streamContentPreview)
        }
    }

}
