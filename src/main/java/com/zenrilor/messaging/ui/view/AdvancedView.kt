/*
 * Drives the advanced-message panel of the compose screen. The panel offers a scheduled, expiring
 * or disappearing message type, an absolute date and time or a relative delay, and a SIM choice.
 * init must run first: it builds the bottom sheet, hides the panel, wires the close and cancel
 * buttons and registers theme and background recolouring. initializeAdvancedLayout then resets the
 * calendar held on the root view, fills the date and time fields, and attaches the radio, spinner,
 * picker and SIM listeners. Choices go into shared state (the ComposeView.hasChangedAdvDate and
 * hasChangedAdvTimer flags, plus the root view's advancedMessage, myCalendar and indicator), which
 * cancelAdvancedFeatures clears.
 */
package com.zenrilor.messaging.ui.view

import android.animation.Animator
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.telephony.SubscriptionInfo
import android.text.InputType
import android.telephony.SubscriptionManager
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewAnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatSpinner
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.AnimatorUtils
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.submanagement.SubscriptionUtils
import com.zenrilor.messaging.ui.adapter.RelativeTimesListAdapter
import com.zenrilor.messaging.utils.DateFormatter
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.hypot

/**
 * Wraps one ComposeView. rootView is nullable, but the non-null lazy views below need it to be
 * present.
 */
class AdvancedView(
    val rootView: ComposeView?,
) {

    /**
     * Assigned only by init from the result of setupBottomSheet. It stays null until init runs and
     * can only be read from outside.
     */
    var sheetBehavior: BottomSheetBehavior<*>? = null
        private set

    /**
     * Nullable lookup that yields null when rootView is null or the id is missing, so every use
     * goes through a safe call.
     */
    val advancedLayout: ConstraintLayout? by lazy { rootView?.findViewById(R.id.advancedLayout) }

    /**
     * Each non-null view below is resolved on first access and cached. The as-cast throws if
     * rootView is null or holds no view with that id, so these must not be touched before the
     * layout exists.
     */
    val dateTextView: MAEditText by lazy { rootView?.findViewById<MAEditText>(R.id.advDate) as MAEditText }
    val timeTextView: MAEditText by lazy { rootView?.findViewById<MAEditText>(R.id.advTime) as MAEditText }
    val dateInputLayout: TextInputLayout by lazy { rootView?.findViewById<TextInputLayout>(R.id.dateLayout) as TextInputLayout }
    val timeInputLayout: TextInputLayout by lazy { rootView?.findViewById<TextInputLayout>(R.id.timeLayout) as TextInputLayout }
    val timeImageView: ImageView by lazy { rootView?.findViewById<ImageView>(R.id.timeImageButton) as ImageView }
    val dateImageView: ImageView by lazy { rootView?.findViewById<ImageView>(R.id.dateImageButton) as ImageView }
    val advTextView: CATextView by lazy { rootView?.findViewById<CATextView>(R.id.advText) as CATextView }
    val relativeTimeLabel: CATextView by lazy { rootView?.findViewById<CATextView>(R.id.relativeTime) as CATextView }
    val advSpinner: AppCompatSpinner by lazy { rootView?.findViewById<AppCompatSpinner>(R.id.relative_time_spinner) as AppCompatSpinner }
    val closeAdvancedButton: AppCompatImageButton by lazy { rootView?.findViewById<AppCompatImageButton>(R.id.closeButton) as AppCompatImageButton }
    val cancelAdvancedButton: AppCompatButton by lazy { rootView?.findViewById<AppCompatButton>(R.id.cancel_button) as AppCompatButton }
    val radioGroup: RadioGroup by lazy { rootView?.findViewById<RadioGroup>(R.id.messageTypeRadioGroup) as RadioGroup }
    val scheduledRadioButton: AppCompatRadioButton by lazy { rootView?.findViewById<AppCompatRadioButton>(R.id.scheduledRadioButton) as AppCompatRadioButton }
    val expiringRadioButton: AppCompatRadioButton by lazy { rootView?.findViewById<AppCompatRadioButton>(R.id.expiringRadioButton) as AppCompatRadioButton }
    val disappearingRadioButton: AppCompatRadioButton by lazy { rootView?.findViewById<AppCompatRadioButton>(R.id.disappearingRadioButton) as AppCompatRadioButton }

    /**
     * SIM buttons, which initializeAdvancedLayout either wires or hides.
     */
    val sim1: Button by lazy { rootView?.findViewById<Button>(R.id.sim1_button) as Button }
    val sim2: Button by lazy { rootView?.findViewById<Button>(R.id.sim2_button) as Button }

    fun init() {
        // setupBottomSheet receives the compose view's input, attachment and send views together
        // with advancedLayout, and its result is kept as sheetBehavior.
        sheetBehavior = setupBottomSheet(
            rootView,
            rootView?.linearLayout,
            rootView?.messageEditText,
            rootView?.messageEditTextFake,
            rootView?.dragBar,
            rootView?.upperInputLayout,
            rootView?.imageLayout,
            advancedLayout,
            rootView?.attatchmentLayout,
            rootView?.extra_layout_wrapper,
            rootView?.quickAttachmentToggle,
            rootView?.sendButton
        )

        // The panel starts hidden, and toggleRevealAdvancedLayout makes it visible before
        // animating.
        advancedLayout?.visibility = GONE

        closeAdvancedButton.setOnClickListener {
            toggleRevealAdvancedLayout()
        }

        // Cancel clears the advanced state first, then closes the panel through the same toggle
        // the close button uses.
        cancelAdvancedButton.setOnClickListener {
            cancelAdvancedFeatures()
            toggleRevealAdvancedLayout()
        }

        // Registered against THEME with this object as the key. The block tints the close, time
        // and date icons, the three radio buttons, both field hints and the relative-time label
        // with ThemeManager's current colour.
        LiveViewManager.registerView(CAPreference.THEME, this) {
            closeAdvancedButton.drawable.setColorFilter(
                ThemeManager.getColor(),
                PorterDuff.Mode.SRC_ATOP
            )
            timeImageView.drawable.setColorFilter(
                ThemeManager.getColor(),
                PorterDuff.Mode.SRC_ATOP
            )
            dateImageView.drawable.setColorFilter(
                ThemeManager.getColor(),
                PorterDuff.Mode.SRC_ATOP
            )
            expiringRadioButton.supportButtonTintList =
                ThemeManager.getPressedThemedColorSelector()
            disappearingRadioButton.supportButtonTintList =
                ThemeManager.getPressedThemedColorSelector()
            scheduledRadioButton.supportButtonTintList =
                ThemeManager.getPressedThemedColorSelector()

            ThemeManager.setUpperHintColor(dateInputLayout, ThemeManager.getColor())
            ThemeManager.setUpperHintColor(timeInputLayout, ThemeManager.getColor())

            relativeTimeLabel.setTextColor(ThemeManager.getColor())
        }

        LiveViewManager.registerView(CAPreference.BACKGROUND, this) {
            // The background is the first entry that getTheBestBackgroundContrast returns for the
            // theme colour and the neutral bubble colour, both passed as colour strings.
            val backgroundColor: Int
            backgroundColor =
                Color.parseColor(

                    ColorUtils.getTheBestBackgroundContrast(
                        ThemeManager.getColorString(ThemeManager.getColor()),
                        ThemeManager.getColorString(ThemeManager.getNeutralBubbleColor())
                    )[0]
                )
            // isDark of that background picks dark-theme or light-theme primary text for the three
            // radio buttons and both fields.
            val isDarkMode = ColorUtils.isDark(backgroundColor)


            closeAdvancedButton.background.setColorFilter(
                backgroundColor,
                PorterDuff.Mode.SRC_ATOP
            )

            advancedLayout?.background?.setColorFilter(
                backgroundColor,
                PorterDuff.Mode.SRC_ATOP
            )

            (if (isDarkMode) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                R.color.theme_light_text_primary
            ))?.let { expiringRadioButton.setTextColor(it) }

            (if (isDarkMode) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                R.color.theme_light_text_primary
            ))?.let { disappearingRadioButton.setTextColor(it) }

            (if (isDarkMode) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                R.color.theme_light_text_primary
            ))?.let { scheduledRadioButton.setTextColor(it) }

            (if (isDarkMode) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                R.color.theme_light_text_primary
            ))?.let { dateTextView.setTextColor(it) }

            (if (isDarkMode) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                R.color.theme_light_text_primary
            ))?.let { timeTextView.setTextColor(it) }

            // Hints take the background colour itself.
            dateTextView.setHintTextColor(
                backgroundColor
            )

            timeTextView.setHintTextColor(
                backgroundColor
            )

            // The field tint follows the same dark or light decision.
            dateTextView.setSupportBackgroundTintList(ThemeManager.getEditTextOnColorThemed(isDarkMode))
            timeTextView.setSupportBackgroundTintList(ThemeManager.getEditTextOnColorThemed(isDarkMode))

            // TYPE_NULL opens no keyboard for these fields, so their text comes only from
            // the pickers.
            dateTextView.setInputType(InputType.TYPE_NULL)
            timeTextView.setInputType(InputType.TYPE_NULL)
        }
    }

    /**
     * Reverts the panel's effect on the compose view: both change flags become false, the
     * indicator is hidden but keeps its space (INVISIBLE), and advancedMessage is turned off.
     * myCalendar, the spinner position and the checked radio button are left as they are.
     */
    fun cancelAdvancedFeatures() {
        ComposeView.hasChangedAdvDate = false
        ComposeView.hasChangedAdvTimer = false
        rootView?.advancedIndicator?.visibility = INVISIBLE
        rootView?.advancedMessage = false
    }

    /**
     * Resets the shared calendar to the current moment and shows it in both fields. The time uses
     * a 12-hour pattern with an AM/PM marker, so 14:05 shows as 02:05 PM, with the marker text
     * taken from the default locale.
     */
    fun initializeAdvancedLayout() {
        rootView?.myCalendar = Calendar.getInstance()
        dateTextView.setText(DateFormatter.getAdvFeatureTimeStamp(rootView?.context, rootView?.myCalendar))
        dateTextView.setHintTextColor(ThemeManager.getColor())
        val sdf = SimpleDateFormat("hh:mm aa", Locale.getDefault())
        timeTextView.setText(sdf.format(rootView?.myCalendar?.time))
        timeTextView.setHintTextColor(ThemeManager.getColor())

        // Three SIM cases. With more than one subscription, sim1 and sim2 map to slots 0 and 1.
        // Otherwise, a virtual subscription with the second-number preference on wires sim1 to the
        // default SIM and relabels sim2 SIMV. In every other case both buttons are hidden.
        if (rootView?.context != null && SubscriptionUtils.hasOtherSubscriptions(rootView.context!!)) {
            // Looks up the active subscription in slot 0 and stores its id under pref_key_sub_id
            // in the conversation preferences. It then passes the id to the subscription view and
            // to the fragment.
            sim1.setOnClickListener {
                val sManager =
                    rootView.context?.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                val dManager = sManager as SubscriptionManager
                val subInfo: SubscriptionInfo = dManager.getActiveSubscriptionInfoForSimSlotIndex(0)
                val subscriptionId = subInfo.subscriptionId

                rootView.mConversationPrefs?.putInt("pref_key_sub_id", subscriptionId)

                rootView.subscriptionView?.setSubscriptionId(subscriptionId)
                rootView.mFragment?.activateThisSim(subscriptionId)
            }

            // Same flow as sim1, but for slot 1.
            sim2.setOnClickListener {
                val sManager =
                    rootView.context?.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)
                val dManager = sManager as SubscriptionManager
                val subInfo: SubscriptionInfo = dManager.getActiveSubscriptionInfoForSimSlotIndex(1)
                val subscriptionId = subInfo.subscriptionId

                rootView.mConversationPrefs?.putInt("pref_key_sub_id", subscriptionId)

                rootView.subscriptionView?.setSubscriptionId(subscriptionId)
                rootView.mFragment?.activateThisSim(subscriptionId)
            }
        } else if (SubscriptionUtils.hasVirtualSubscription() && CAPreferences.getBoolean(
                CAPreference.IS_SECOND_NUMBER_ENABLED,
            )
        ) {
            sim1.setOnClickListener {
                rootView?.activateDefaultSim()
            }

            sim2.text = "SIMV"
            sim2.setOnClickListener {
                rootView?.activateSecondNumber()
            }
        } else {
            sim1.visibility = GONE
            sim2.visibility = GONE
        }

        // One listener handles all three types. It advances or resets a hidden step sequence, sets
        // the help text, then enables or disables the date and time fields. lastRadioChecked
        // starts at DEFAULT_TYPE, which equals SCHEDULED_TYPE, so the first switch from the
        // initial state already counts as leaving Scheduled.
        radioGroup.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            private var lastRadioChecked = DEFAULT_TYPE

            // Progress through a hidden sequence of type switches that unlocks the theoretical feature
            private var firstStepDone = false
            private var secondStepDone = false
            private var thirdStepDone = false
            private var fourthStepDone = false
            private var fifthStepDone = false

            @SuppressLint("SetTextI18n")
            override fun onCheckedChanged(group: RadioGroup, checked: Int) {
                // Worked trace from Scheduled: Expiring sets firstStepDone, Disappearing sets
                // secondStepDone, Expiring again sets thirdStepDone, and Disappearing again sets
                // fourthStepDone. Scheduled then sets fifthStepDone and unlocks. A switch that
                // matches no branch clears all five flags, so the run starts over.
                when (checked) {
                    SCHEDULED_TYPE -> {
                        when {
                            // Final step, which persists THEORETICAL_UNLOCKED. An empty message
                            // box gets the congratulation string; otherwise its current text is
                            // written back unchanged.
                            lastRadioChecked == DISAPPEARING_TYPE && !fifthStepDone && fourthStepDone -> {
                                fifthStepDone = true
                                CAPreferences.setBoolean(CAPreference.THEORETICAL_UNLOCKED, true)
                                if (rootView?.messageEditText?.text.toString().isEmpty()) {
                                    rootView?.messageEditText?.setText(rootView?.context?.getString(R.string.congrats_theoretical_unlocked))
                                } else {
                                    rootView?.messageEditText?.setText(rootView?.messageEditText?.text)
                                }
                            }
                            else -> {
                                // Any other arrival at Scheduled, including one after the unlock,
                                // restarts the sequence.
                                firstStepDone = false
                                secondStepDone = false
                                thirdStepDone = false
                                fourthStepDone = false
                                fifthStepDone = false
                            }
                        }

                        // Each type shows its own help string in advTextView.
                        advTextView.visibility = VISIBLE
                        advTextView.text = rootView?.context?.getString(R.string.scheduled_help)
                    }
                    DISAPPEARING_TYPE -> {
                        when {
                            // Steps two and four both arrive from Expiring. On step four
                            // secondStepDone is already true, so the first branch fails and the
                            // second branch takes the step.
                            lastRadioChecked == EXPIRING_TYPE && !secondStepDone && firstStepDone -> {
                                secondStepDone = true
                            }
                            lastRadioChecked == EXPIRING_TYPE && !fourthStepDone && thirdStepDone -> {
                                fourthStepDone = true
                            }
                            else -> {
                                firstStepDone = false
                                secondStepDone = false
                                thirdStepDone = false
                                fourthStepDone = false
                                fifthStepDone = false
                            }
                        }

                        advTextView.visibility = VISIBLE
                        advTextView.text = rootView?.context?.getString(R.string.disappearing_help)
                    }
                    else -> {
                        when {
                            // This branch covers Expiring and any id other than Scheduled or
                            // Disappearing. Step one needs a previous Scheduled with firstStepDone
                            // still false. Step three needs a previous Disappearing after step
                            // two.
                            lastRadioChecked == SCHEDULED_TYPE && !firstStepDone -> {
                                firstStepDone = true
                            }
                            lastRadioChecked == DISAPPEARING_TYPE && secondStepDone -> {
                                thirdStepDone = true
                            }
                            else -> {
                                firstStepDone = false
                                secondStepDone = false
                                thirdStepDone = false
                                fourthStepDone = false
                                fifthStepDone = false
                            }
                        }

                        advTextView.visibility = VISIBLE
                        advTextView.text = rootView?.context?.getString(R.string.expiring_help)
                    }
                }

                // This pass is separate from the step tracking and only enables or disables the
                // absolute date and time fields. Disappearing messages take no date or time, so
                // both fields are greyed out. Every other type, unless a relative timer is set,
                // restores the text colour with the same contrast rule as the BACKGROUND handler.
                when (checked) {
                    DISAPPEARING_TYPE -> {
                        dateTextView.isEnabled = false
                        dateImageView.isEnabled = false
                        dateTextView.setTextColor(Color.GRAY)
                        timeTextView.isEnabled = false
                        timeImageView.isEnabled = false
                        timeTextView.setTextColor(Color.GRAY)
                    }
                    else -> if (!ComposeView.hasChangedAdvTimer) {
                        dateTextView.isEnabled = true
                        dateImageView.isEnabled = true
                        timeImageView.isEnabled = true
                        val backgroundColor = Color.parseColor(

                            ColorUtils.getTheBestBackgroundContrast(
                                ThemeManager.getColorString(ThemeManager.getColor()),
                                ThemeManager.getColorString(ThemeManager.getNeutralBubbleColor())
                            )[0]
                        )
                        val isDark =
                            ColorUtils.isDark(backgroundColor)
                        (if (isDark) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                            R.color.theme_light_text_primary
                        ))?.let { dateTextView.setTextColor(it) }
                        timeTextView.isEnabled = true
                        (if (isDark) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                            R.color.theme_light_text_primary
                        ))?.let { timeTextView.setTextColor(it) }
                    }
                }

                // Recorded last, so the next call compares against this choice.
                lastRadioChecked = checked
            }

        })

        // The buttons get the companion constants as ids so that checked in onCheckedChanged
        // matches them. The scheduled button is then checked as the default type.
        scheduledRadioButton.id = SCHEDULED_TYPE
        scheduledRadioButton.isChecked = true
        expiringRadioButton.id = EXPIRING_TYPE
        disappearingRadioButton.id = DISAPPEARING_TYPE

        // setMinimumHeight takes pixels, so 50 is not scaled by screen density.
        advSpinner.minimumHeight = 50
        // Spinner entries come from the drunk_delay_array resource. The adapter is built only when
        // both the context and the array exist; otherwise it stays null.
        val timesArray = rootView?.context?.resources?.getStringArray(R.array.drunk_delay_array)
        val timesList = timesArray?.let { ArrayList(listOf(*it)) }
        val timesAdapter = rootView?.context?.let {
            timesList?.let { it1 ->
                RelativeTimesListAdapter(
                    it,
                    android.R.layout.simple_spinner_item,
                    it1
                )
            }
        }
        timesAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        advSpinner.adapter = timesAdapter
        advSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // Position 0 means no relative delay. Any other position sets hasChangedAdvTimer,
                // greys out and disables both absolute fields and their icons, and shows the
                // indicator. The radio listener reads the same flag before re-enabling them.
                if (position != 0) {
                    ComposeView.hasChangedAdvTimer = true
                    dateTextView.isEnabled = false
                    dateImageView.isEnabled = false
                    dateTextView.setTextColor(Color.GRAY)
                    timeTextView.isEnabled = false
                    timeImageView.isEnabled = false
                    timeTextView.setTextColor(Color.GRAY)
                    rootView?.advancedIndicator?.visibility = VISIBLE
                    rootView?.advancedMessage = true
                } else {
                    // Choosing position 0 clears the timer flag and the indicator. It re-enables
                    // the date field, the time field and both icons.
                    ComposeView.hasChangedAdvTimer = false
                    dateTextView.isEnabled = true
                    dateImageView.isEnabled = true
                    // Text colour is restored with the same contrast rule as the BACKGROUND
                    // handler.
                    val backgroundColor = Color.parseColor(

                        ColorUtils.getTheBestBackgroundContrast(
                            ThemeManager.getColorString(ThemeManager.getColor()),
                            ThemeManager.getColorString(ThemeManager.getNeutralBubbleColor())
                        )[0]
                    )
                    val isDark = ColorUtils.isDark(backgroundColor)
                    (if (isDark) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                        R.color.theme_light_text_primary
                    ))?.let { dateTextView.setTextColor(it) }
                    timeImageView.isEnabled = true
                    timeTextView.isEnabled = true
                    (if (isDark) rootView?.context?.resources?.getColor(R.color.theme_dark_text_primary) else rootView?.context?.resources?.getColor(
                        R.color.theme_light_text_primary
                    ))?.let { timeTextView.setTextColor(it) }
                    rootView?.advancedIndicator?.visibility = INVISIBLE
                    rootView?.advancedMessage = false
                }
            }

            // Nothing selected leaves the current state untouched.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }

        // Writes the chosen day into the shared calendar, leaving its time of day as it was, then
        // refreshes the date field. monthOfYear is zero-based, as Calendar.MONTH is.
        val date = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
                rootView?.myCalendar?.set(Calendar.YEAR, year)
                rootView?.myCalendar?.set(Calendar.MONTH, monthOfYear)
                rootView?.myCalendar?.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                updateLabel()
            }

            private fun updateLabel() {
                dateTextView.setText(DateFormatter.getAdvFeatureTimeStamp(rootView?.context, rootView?.myCalendar))
            }
        }

        // Writes hour and minute and zeroes seconds and milliseconds, so the chosen moment falls
        // on a whole minute: picking 9:30 gives 09:30:00.000.
        val time = object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                rootView?.myCalendar?.set(Calendar.HOUR_OF_DAY, hourOfDay)
                rootView?.myCalendar?.set(Calendar.MINUTE, minute)
                rootView?.myCalendar?.set(Calendar.SECOND, 0)
                rootView?.myCalendar?.set(Calendar.MILLISECOND, 0)

                updateLabel()
            }

            private fun updateLabel() {
                // Same hh:mm aa pattern as the initial label, so 21:15 shows as 09:15 PM.
                val format = SimpleDateFormat("hh:mm aa", Locale.US)
                timeTextView.setText(format.format(rootView?.myCalendar?.time))
            }
        }

        // Opens a 12-hour time picker seeded from the shared calendar, falling back to 1:00 when
        // the calendar is null. The change flag and the indicator are set as soon as the dialog is
        // shown, before any time is confirmed.
        timeTextView.setOnClickListener {
            TimePickerDialog(
                rootView?.context,
                ThemeManager.getDatePickerStyle(ThemeManager.getColor()),
                time,
                rootView?.myCalendar?.get(Calendar.HOUR_OF_DAY) ?: 1,
                rootView?.myCalendar?.get(Calendar.MINUTE) ?: 0,
                false
            ).show()

            ComposeView.hasChangedAdvDate = true
            rootView?.advancedIndicator?.visibility = VISIBLE
            rootView?.advancedMessage = true
        }

        // A click on the icon runs the field's click handler.
        timeImageView.setOnClickListener {
            timeTextView.performClick()
        }

        // The dialog is built only when both the calendar and the context exist. Otherwise nothing
        // opens, yet the flags below are still set.
        dateTextView.setOnClickListener {
            val today = Calendar.getInstance()
            val datePickerDialog = rootView?.myCalendar?.let { calendar ->
                rootView?.context?.let { context ->
                    DatePickerDialog(
                        context,
                        ThemeManager.getDatePickerStyle(ThemeManager.getColor()),
                        date,
                        calendar.get(Calendar.YEAR),
                        rootView?.myCalendar?.get(Calendar.MONTH) ?: 1,
                        rootView?.myCalendar?.get(Calendar.DAY_OF_MONTH) ?: 1
                    )
                }
            }

            // minDate is the current moment, so days before today cannot be picked.
            datePickerDialog?.datePicker?.minDate = today.time.time

            datePickerDialog?.show()

            ComposeView.hasChangedAdvDate = true
            rootView?.advancedIndicator?.visibility = VISIBLE
            rootView?.advancedMessage = true
        }

        dateImageView.setOnClickListener {
            dateTextView.performClick()
        }
    }

    /**
     * Opens the panel when isAdvancedOpen is false and closes it otherwise; a null rootView takes
     * the closing path. The layout is made visible first so the opening reveal has something to
     * show.
     */
    fun toggleRevealAdvancedLayout() {
        advancedLayout?.visibility = VISIBLE
        if (rootView != null && !rootView.isAdvancedOpen) {
            // The opening radius is the layout's diagonal. For a 300 by 400 layout, hypot(300,
            // 400) gives 500, so the circle grows from the right and bottom coordinates until it
            // covers every corner.
            val finalRadius =
                hypot(advancedLayout?.width?.toDouble() ?: 0.0, advancedLayout?.height?.toDouble() ?: 0.0)
                    .toInt()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val anim = ViewAnimationUtils.createCircularReveal(
                    advancedLayout,
                    advancedLayout?.right ?: 0,
                    advancedLayout?.bottom ?: 0,
                    0f,
                    finalRadius.toFloat()
                )
                anim.duration = 350
                anim.start()
            } else {
                // On API levels below LOLLIPOP, a slide animation replaces the circular reveal.
                AnimatorUtils.slideToTop(advancedLayout, 0)
            }
            // Marked open at once, without waiting for the animation to end.
            rootView.isAdvancedOpen = true
        } else {
            // The closing radius is the larger side, so 400 for a 300 by 400 layout. It falls back
            // to 0 when advancedLayout is null.
            val initialRadius = advancedLayout?.width?.coerceAtLeast(advancedLayout?.height ?: 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val anim = ViewAnimationUtils.createCircularReveal(
                    advancedLayout,
                    advancedLayout?.right ?: 0,
                    advancedLayout?.bottom ?: 0,
                    initialRadius?.toFloat() ?: 0f,
                    0f
                )
                anim.duration = 350
                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                        // NOP
                    }

                    // The layout is hidden only when the shrink finishes; hiding it earlier would
                    // cut the animation short.
                    override fun onAnimationEnd(animation: Animator) {
                        advancedLayout?.visibility = GONE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                        // NOP
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                        // NOP
                    }
                })
                anim.start()
            } else {
                AnimatorUtils.slideToBottom(advancedLayout, GONE)
            }
            rootView?.isAdvancedOpen = false
        }
    }

    companion object {
        /**
         * DEFAULT_TYPE and SCHEDULED_TYPE share the value 100, so the listener treats the default
         * as Scheduled in all its comparisons.
         */
        private const val DEFAULT_TYPE = 100
        private const val EXPIRING_TYPE = 101
        private const val DISAPPEARING_TYPE = 102
        private const val SCHEDULED_TYPE = 100
    }

}
