/*
 * Tints the compose view's two message inputs with a verdict colour after a theoretical-send
 * evaluation, then fades them back. A plain-text verdict and a JSON reply arrive through separate
 * onSuccess overloads. Each matches RED, GREEN or WHITE case-insensitively, notifies the view's
 * theoretical-send listener, and animates messageEditText and messageEditTextFake from
 * originalBGColor to the verdict colour. It then records the verdict in the view's
 * isNegativeState, isNeutralState and backGroundStateChanged flags, and those shared flags drive a
 * reset posted 2000 ms later. The first verdict of each colour also shows an explainer snackbar
 * once, guarded by a stored preference.
 */
package com.zenrilor.messaging.ui.view

import android.os.Handler
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.utils.AnimatorUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.TheoreticalResponseListener
import com.zenrilor.messaging.utils.Console
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no state of its own beyond the two constructor values. originalBGColor is both the start
 * colour of every tint and the colour the reset fades back to. This instance is handed to each
 * explainer action and to the reset runnable.
 */
class SendTheoreticalMessageListener(
    override val composeView: ComposeView,
    override val originalBGColor: Int

) : TheoreticalResponseListener, SendTheoreticalMessageCallback {

    /**
     * Matching ignores case, so "red" and "Red" both take the first branch. Any other text,
     * including an empty string, skips every branch and leaves the view's flags as they were, so
     * only the checkMei exit animation plays.
     */
    override fun onSuccess(responseText: String) {
        // Plays the indicator's exit animation before the verdict is examined, so it runs whatever
        // the response is.
        composeView.checkMei?.startAnimation(composeView.viewOut)

        if (responseText.equals("RED", ignoreCase = true)) {
            if (composeView.mOnTheoreticalSendListener != null) {
                composeView.mOnTheoreticalSendListener?.onTheoreticalSuccess()
            }
            AnimatorUtils.changeColor(
                composeView.context,
                composeView.messageEditText,
                originalBGColor,
                ContextCompat.getColor(composeView.context, R.color.red_dark)
            )
            AnimatorUtils.changeColor(
                composeView.context,
                composeView.messageEditTextFake,
                originalBGColor,
                ContextCompat.getColor(composeView.context, R.color.red_dark)
            )
            // Records the negative verdict and flags that the background now needs a reset.
            composeView.isNegativeState = true
            composeView.backGroundStateChanged = true

            // The explainer appears only while this preference is true; clearing it right
            // afterwards makes later RED results skip the snackbar.
            if (CAPreferences.getBoolean(CAPreference.FIRST_TIME_CHECK_MEI_RED)) {
                // The snackbar's details button gets an action built from this listener.
                Console.showSnackBar(
                    composeView.mContext,
                    composeView.mContext?.getString(R.string.check_mei_red_explainer),
                    5,
                    true,
                    composeView.mContext?.getString(R.string.details_action),
                    RedExplainerAction(this),
                    composeView.upperInputLayout
                )
                CAPreferences.setBoolean(CAPreference.FIRST_TIME_CHECK_MEI_RED, false)
            }
        } else if (responseText.equals("GREEN", ignoreCase = true)) {
            if (composeView.mOnTheoreticalSendListener != null) {
                composeView.mOnTheoreticalSendListener?.onTheoreticalSuccess()
            }
            AnimatorUtils.changeColor(
                composeView.context,
                composeView.messageEditText,
                originalBGColor,
                ContextCompat.getColor(composeView.context, R.color.green_light)
            )
            AnimatorUtils.changeColor(
                composeView.context,
                composeView.messageEditTextFake,
                originalBGColor,
                ContextCompat.getColor(composeView.context, R.color.green_light)
            )
            // Clearing both the negative and neutral flags is what makes a later reset choose
            // green as its start colour.
            composeView.isNegativeState = false
            composeView.isNeutralState = false
            composeView.backGroundStateChanged = true

            if (CAPreferences.getBoolean(CAPreference.FIRST_TIME_CHECK_MEI_GREEN)) {
                Console.showSnackBar(
                    composeView.mContext,
                    composeView.mContext?.getString(R.string.check_mei_green_explainer),
                    5,
                    true,
                    composeView.mContext?.getString(R.string.details_action),
                    GreenExplainerAction(this),
                    composeView.upperInputLayout
                )
                CAPreferences.setBoolean(CAPreference.FIRST_TIME_CHECK_MEI_GREEN, false)
            }
        } else if (responseText.equals("WHITE", ignoreCase = true)) {
            // WHITE sets its flags before notifying the listener; the other two branches notify
            // first.
            composeView.isNeutralState = true
            composeView.isNegativeState = false
            if (composeView.mOnTheoreticalSendListener != null) {
                composeView.mOnTheoreticalSendListener?.onTheoreticalSuccess()
            }
            AnimatorUtils.changeColor(
                composeView.context,
                composeView.messageEditText,
                originalBGColor,
                ContextCompat.getColor(composeView.context, R.color.grey_light_ultra)
            )
            AnimatorUtils.changeColor(
                composeView.context,
                composeView.messageEditTextFake,
                originalBGColor,
                ContextCompat.getColor(composeView.context, R.color.grey_light_ultra)
            )
            composeView.backGroundStateChanged = true

            if (CAPreferences.getBoolean(CAPreference.FIRST_TIME_CHECK_MEI_NEUTRAL)) {
                Console.showSnackBar(
                    composeView.mContext,
                    composeView.mContext?.getString(R.string.check_mei_neutral_explainer),
                    5,
                    true,
                    composeView.mContext?.getString(R.string.details_action),
                    NeutralExplainerAction(this),
                    composeView.upperInputLayout
                )
                CAPreferences.setBoolean(CAPreference.FIRST_TIME_CHECK_MEI_NEUTRAL, false)
            }
        }

        // The fade back is scheduled only when a colour branch, or an earlier result that was
        // never reset, left the flag set.
        if (composeView.backGroundStateChanged) {
            // A no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one; the runnable fires 2000 ms later.
            var handler = Handler()
            handler.postDelayed(ResetBackgroundStateRunnable(
                this), 2000)
        }
    }

    /**
     * Handles a JSON reply. An "error" key is reported in a snackbar. A "color" key is handled
     * like the bare verdict, but with the JSON explainer actions, and the fade back is done inline
     * instead of by a separate runnable.
     */
    override fun onSuccess(responseObj: JSONObject) {
        composeView.checkMei?.startAnimation(composeView.viewOut)
        // Logs the raw reply under ComposeView.TAG.
        Log.d(ComposeView.TAG, responseObj.toString())

        try {
            // The branch is chosen by searching the serialized JSON for the quoted key followed by
            // a colon. A nested object with that key also matches, and getString then throws
            // JSONException for the missing top-level key; the catch below absorbs it.
            val responseText: String?

            if (responseObj.toString().contains("\"error\":")) {
                composeView.checkMei?.startAnimation(composeView.viewOut)
                responseText = responseObj.getString("error")
                // TimeUnit.SECONDS.toMillis(5) yields 5000, which Snackbar takes as a custom
                // duration in milliseconds.
                Snackbar.make(
                    composeView,
                    composeView.mContext?.getString(R.string.evaluate_draft_messages_error) + " " + responseText,
                    TimeUnit.SECONDS.toMillis(5).toInt()
                )
                    .show()
            } else if (responseObj.toString().contains("\"color\":")) {
                responseText = responseObj.getString("color")
                if (responseText.equals("RED", ignoreCase = true)) {
                    if (composeView.mOnTheoreticalSendListener != null) {
                        composeView.mOnTheoreticalSendListener?.onTheoreticalSuccess()
                    }
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditText,
                        originalBGColor,
                        ContextCompat.getColor(composeView.context, R.color.red_dark)
                    )
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditTextFake,
                        originalBGColor,
                        ContextCompat.getColor(composeView.context, R.color.red_dark)
                    )
                    composeView.isNegativeState = true
                    composeView.backGroundStateChanged = true

                    // Same one-time guard as in the string overload, sharing the same preference,
                    // so a RED seen by either path suppresses the explainer in both.
                    if (CAPreferences.getBoolean(CAPreference.FIRST_TIME_CHECK_MEI_RED)) {
                        Console.showSnackBar(
                            composeView.mContext,
                            composeView.mContext?.getString(R.string.check_mei_red_explainer),
                            5,
                            true,
                            composeView.mContext?.getString(R.string.details_action),
                            JsonRedExplainerAction(this),
                            composeView.upperInputLayout
                        )
                        CAPreferences.setBoolean(CAPreference.FIRST_TIME_CHECK_MEI_RED, false)
                    }
                } else if (responseText.equals("GREEN", ignoreCase = true)) {
                    if (composeView.mOnTheoreticalSendListener != null) {
                        composeView.mOnTheoreticalSendListener?.onTheoreticalSuccess()
                    }
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditText,
                        originalBGColor,
                        ContextCompat.getColor(composeView.context, R.color.green_light)
                    )
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditTextFake,
                        originalBGColor,
                        ContextCompat.getColor(composeView.context, R.color.green_light)
                    )
                    composeView.isNegativeState = false
                    composeView.isNeutralState = false
                    composeView.backGroundStateChanged = true

                    if (CAPreferences.getBoolean(CAPreference.FIRST_TIME_CHECK_MEI_GREEN)) {
                        Console.showSnackBar(
                            composeView.mContext,
                            composeView.mContext?.getString(R.string.check_mei_green_explainer),
                            5,
                            true,
                            composeView.mContext?.getString(R.string.details_action),
                            JsonGreenExplainerAction(this),
                            composeView.upperInputLayout
                        )
                        CAPreferences.setBoolean(CAPreference.FIRST_TIME_CHECK_MEI_GREEN, false)
                    }
                } else if (responseText.equals("WHITE", ignoreCase = true)) {
                    // As in the string overload, WHITE sets its flags before notifying the
                    // listener.
                    composeView.isNeutralState = true
                    composeView.isNegativeState = false
                    if (composeView.mOnTheoreticalSendListener != null) {
                        composeView.mOnTheoreticalSendListener?.onTheoreticalSuccess()
                    }
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditText,
                        originalBGColor,
                        ContextCompat.getColor(composeView.context, R.color.grey_light_ultra)
                    )
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditTextFake,
                        originalBGColor,
                        ContextCompat.getColor(composeView.context, R.color.grey_light_ultra)
                    )
                    composeView.backGroundStateChanged = true

                    if (CAPreferences.getBoolean(CAPreference.FIRST_TIME_CHECK_MEI_NEUTRAL)) {
                        Console.showSnackBar(
                            composeView.mContext,
                            composeView.mContext?.getString(R.string.check_mei_neutral_explainer),
                            5,
                            true,
                            composeView.mContext?.getString(R.string.details_action),
                            JsonNeutralExplainerAction(this),
                            composeView.upperInputLayout
                        )
                        CAPreferences.setBoolean(CAPreference.FIRST_TIME_CHECK_MEI_NEUTRAL, false)
                    }
                }
            }
        } catch (e: JSONException) {
            // A parse failure is only printed. The flags keep their earlier values, so the reset
            // below can still run from a previous result.
            e.printStackTrace()
        }

        // The error branch never sets backGroundStateChanged, so an error reply alone schedules no
        // fade.
        if (composeView.backGroundStateChanged) {
            var handler = Handler()
            handler.postDelayed({
                // Picks the start colour from the flags in order: negative first, then neutral,
                // else green. After WHITE, isNegativeState is false and isNeutralState is true, so
                // grey_light_ultra fades back to originalBGColor. After GREEN both are false, so
                // the green branch runs.
                if (composeView.isNegativeState) {
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditText,
                        ContextCompat.getColor(composeView.context, R.color.red_dark),
                        originalBGColor
                    )
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditTextFake,
                        ContextCompat.getColor(composeView.context, R.color.red_dark),
                        originalBGColor
                    )
                } else if (composeView.isNeutralState) {
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditText,
                        ContextCompat.getColor(composeView.context, R.color.grey_light_ultra),
                        originalBGColor
                    )
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditTextFake,
                        ContextCompat.getColor(composeView.context, R.color.grey_light_ultra),
                        originalBGColor
                    )
                } else {
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditText,
                        ContextCompat.getColor(composeView.context, R.color.green_light),
                        originalBGColor
                    )
                    AnimatorUtils.changeColor(
                        composeView.context,
                        composeView.messageEditTextFake,
                        ContextCompat.getColor(composeView.context, R.color.green_light),
                        originalBGColor
                    )
                }
                // Clearing the flag once the fade starts lets the next result schedule its own
                // reset.
                composeView.backGroundStateChanged = false
            }, 2000)
        }
    }

    /**
     * Hides the checking indicator and shows the error text after the localized prefix for 5000
     * ms; the flags and colours stay untouched.
     */
    override fun onFailure(error: String) {
        composeView.checkMei?.startAnimation(composeView.viewOut)
        Snackbar.make(
            composeView,
            composeView.mContext?.getString(R.string.evaluate_draft_messages_error) + " " + error,
            TimeUnit.SECONDS.toMillis(5).toInt()
        )
            .show()
    }
}
