/*
 * Shows one poll respondent's gender, age and answer on a themed card, and lets the user ask for a
 * follow-on conversation with that respondent under a nickname typed into input_title. launch
 * writes the respondent and the poll id as intent extras. onCreate reads them before setData fills
 * the views, so the respondent extra must be present or the cast in onCreate throws. A FAB tap
 * runs requestInitiateChat, which posts the ids and nickname and keeps a progress dialog up until
 * a callback hides it. On a SUCCESS status it records an opt-in preference and hands over to
 * MainActivity. LiveViewManager callbacks repaint the background and the FAB when those
 * preferences change.
 */
package com.zenrilor.poll.activities

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.loopj.android.http.JsonHttpResponseHandler
import com.loopj.android.http.RequestParams
import com.zenrilor.ThemeManager
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.common.LiveViewManager
import com.zenrilor.messaging.common.utils.ColorUtils
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.LiveView
import com.zenrilor.messaging.ui.activities.MainActivity
import com.zenrilor.messaging.ui.base.CACompatActivity
import com.zenrilor.messaging.utils.ApiErrorUtils
import com.zenrilor.messaging.utils.Console
import com.zenrilor.personality.WebService
import com.zenrilor.poll.models.RespondentsItem
import cz.msebera.android.httpclient.Header
import kotlinx.android.synthetic.main.activity_poll_request_follow_conversation.*
import org.json.JSONObject

class RequestFollowConversation : CACompatActivity() {

    /**
     * Used only by the success log line.
     */
    private val TAG = RequestFollowConversation::class.java.simpleName

    /**
     * Stays 0 when the intent carries no poll_id extra, and is sent as-is in the request.
     */
    private var pollId: Int = 0
    /**
     * Holds the last avatar drawable chosen by setData; it stays null when the gender matches none
     * of the four known values.
     */
    private var mDefaultDrawable: Drawable? = null
    /**
     * Assigned in onCreate before setData or any FAB click can read it; an earlier read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var recipientItem: RespondentsItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poll_request_follow_conversation)
        setTitle(R.string.initiate_follow_chat)

        showBackButton(true)
        showTokenBalance(true, false)

        // The extra keys must match the ones launch writes, or the poll id falls back to 0.
        pollId = intent.getIntExtra("poll_id", 0)
        recipientItem = intent.getSerializableExtra("respondent_item") as RespondentsItem

        setData()
        fab.setOnClickListener {
            requestInitiateChat()
        }

        // The callback receives the changed key but ignores it and simply reapplies the current
        // background color to root.
        LiveViewManager.registerView(CAPreference.BACKGROUND, this, object : LiveView {
            override fun refresh(key: String) {
                root.setBackgroundColor(ThemeManager.getBackgroundColor())
            }
        })

        // From Lollipop on the FAB gets a ripple drawable. Below that it gets a pressed-state
        // shape built from the FAB's current width and height, so its size depends on whether
        // layout has run when refresh is called.
        LiveViewManager.registerView(CAPreference.THEME, this, object : LiveView {
            override fun refresh(key: String) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    fab.background = ThemeManager.getPressedColorRippleDrawable()
                } else {
                    fab.background =
                            ThemeManager.getPressedColorShapeDrawable(fab.width, fab.height)
                }
            }
        })
    }

    /**
     * Builds the intent with the two extras onCreate expects. The no-animation flag only
     * suppresses the opening transition, and the activity is started from the given context.
     */
    fun launch(
        context: CACompatActivity,
        respondentsItem: RespondentsItem,
        pollId: Int,
        refreshWithoutAnimation: Boolean
    ) {
        val intent = Intent(context, RequestFollowConversation::class.java)
        intent.putExtra("poll_id", pollId)
        intent.putExtra("respondent_item", respondentsItem)
        if (refreshWithoutAnimation)
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        context.startActivity(intent)
    }

    private fun requestInitiateChat() {
        // The nickname is the only field checked. When it is empty a themed toast is shown and the
        // method returns before the progress dialog, so no request is sent.
        if (input_title.text!!.isEmpty()) {
            Console.toastThemed(getString(R.string.enter_all_fields), true, 1)
            return
        }

        // Every one of the three response callbacks below calls hideProgressDialog first, so the
        // dialog closes whichever way the request ends.
        showProgressDialog()
        setProgressMessage(getString(R.string.requesting_initiate_chat))

        val params = RequestParams()

        // The current user is identified by two stored preference values, the hashed id and the
        // encrypted id.
        params.put("user_id", CAPreferences.getString(CAPreference.HASHED_USER_ID))
        params.put(
            "encrypted_user_id",
            CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
        )
        params.put("recipient_user_id", recipientItem.hashedUserId)
        params.put("poll_id", pollId)

        params.put("recipient_nickname", input_title.text.toString())

        // The post is asynchronous; the handler's callbacks run after this method has returned.
        getAsyncHttpClient2().post(
            WebService.INITIATE_POLL_FOLLOW_ON_DISCUSSION,
            params,
            object : JsonHttpResponseHandler() {

                // Reached for a successful response parsed as JSON. The status and message keys
                // are tried first, then an error key, and otherwise a generic unknown-error toast
                // is shown. For example, {"status":"FAILED","message":"Try later"} toasts "Try
                // later" and leaves the screen open so the user can retry.
                override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) {
                    super.onSuccess(statusCode, headers, response)

                    hideProgressDialog()

                    Log.d(
                        TAG,
                        "Initiate Follow On Conversation -> Success"
                    )

                    if (response != null && response.has("status") && response.has(
                            "message"
                        )
                    ) {
                        val responseStatus = response.get("status").toString()
                        val responseMessage = response.get("message").toString()

                        // Exact, case-sensitive match, so "success" falls into the else branch.
                        if (responseStatus == "SUCCESS") {
                            Console.toastThemed(responseMessage, true, 1)
                            // Stores true under this preference before leaving the screen.
                            CAPreferences.setBoolean(
                                CAPreference.OPT_INTO_INITIATE_A_DISCUSSION_POLLING,
                                true
                            )
                            // The intent is built first, then this activity finishes with a fade.
                            // Only after that is MainActivity started, with show_poll_discussions
                            // set.
                            val intent =
                                Intent(this@RequestFollowConversation, MainActivity::class.java)
                            intent.putExtra("show_poll_discussions", true)
                            finish()
                            overridePendingTransition(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out
                            )
                            startActivity(intent)

                        } else {
                            Console.toastThemed(responseMessage, true, 1)
                        }

                    } else if (response != null && response.has("error")) {
                        Console.toastThemed(
                            response.get("error").toString(),
                            true,
                            1
                        )
                    } else {
                        Console.toastThemed(
                            getString(R.string.unknown_error),
                            true,
                            1
                        )
                    }
                }

                // Failure whose body parsed as JSON; the body is ignored, and the text comes from
                // ApiErrorUtils using the throwable and status code.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, e: Throwable, response: JSONObject?) {
                    super.onFailure(statusCode, headers, e, response)

                    hideProgressDialog()

                    Console.toastThemed(
                        ApiErrorUtils().getErrorMessage(e, statusCode),
                        true,
                        1
                    )
                }

                // Failure whose body was plain text or unparsable; it is handled the same way, so
                // the user sees the same kind of message in both failure paths.
                override fun onFailure(statusCode: Int, headers: Array<Header>?, responseString: String?, e: Throwable) {
                    super.onFailure(statusCode, headers, responseString, e)

                    hideProgressDialog()

                    Console.toastThemed(
                        ApiErrorUtils().getErrorMessage(e, statusCode),
                        true,
                        1
                    )
                }
            })
    }

    /**
     * Each optional field either fills its value view or hides both its label and its value, so no
     * empty rows appear on the card.
     */
    private fun setData() {
        val gender = recipientItem.gender
        // The gender is compared case-insensitively, so "Female" picks the female icon. On
        // versions above M the icon loads through Resources.getDrawable, otherwise through
        // VectorDrawableCompat.create, which may return null, hence the null check before tinting.
        // SRC_ATOP paints the theme color only where the icon has pixels.
        if ("female".equals(gender, ignoreCase = true)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mDefaultDrawable =
                        resources.getDrawable(R.drawable.ic_female_icon_01, theme)
            } else {
                mDefaultDrawable = VectorDrawableCompat.create(
                    resources, R.drawable.ic_female_icon_01, theme
                )
            }

            if (mDefaultDrawable != null) {
                mDefaultDrawable!!.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            }
            avatar.setImageDrawable(mDefaultDrawable)
        } else if ("male".equals(recipientItem.gender, ignoreCase = true)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mDefaultDrawable = resources.getDrawable(R.drawable.ic_contacts, theme)
            } else {
                mDefaultDrawable = VectorDrawableCompat.create(
                    resources, R.drawable.ic_contacts, theme
                )
            }

            if (mDefaultDrawable != null) {
                mDefaultDrawable!!.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            }
            avatar.setImageDrawable(mDefaultDrawable)
        } else if ("trans".equals(recipientItem.gender, ignoreCase = true)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mDefaultDrawable =
                        resources.getDrawable(R.drawable.ic_trans_icon_01, theme)
            } else {
                mDefaultDrawable = VectorDrawableCompat.create(
                    resources, R.drawable.ic_trans_icon_01, theme
                )
            }

            if (mDefaultDrawable != null) {
                mDefaultDrawable!!.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            }
            avatar.setImageDrawable(mDefaultDrawable)
        } else if ("binary".equals(recipientItem.gender, ignoreCase = true)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                mDefaultDrawable =
                        resources.getDrawable(R.drawable.ic_nonbinary_gender_symbol_01, theme)
            } else {
                mDefaultDrawable = VectorDrawableCompat.create(
                    resources,
                    R.drawable.ic_nonbinary_gender_symbol_01, theme
                )
            }

            if (mDefaultDrawable != null) {
                mDefaultDrawable!!.setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_ATOP)
            }
            avatar.setImageDrawable(mDefaultDrawable)
        } else {
            avatar.setImageDrawable(null)
        }

        // TextUtils.isEmpty treats both null and "" as empty. The shown text is the raw value, so
        // "FEMALE" appears in capitals.
        if (!TextUtils.isEmpty(recipientItem.gender)) {
            gender_value.text = recipientItem.gender
        } else {
            gender_label.visibility = View.GONE
            gender_value.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(recipientItem.age)) {
            age_value.text = recipientItem.age
        } else {
            age_value.visibility = View.GONE
            age_label.visibility = View.GONE
        }

        //Setting theme text colors
        input_title.setTextColor(ThemeManager.getTextOnBackgroundPrimary())
        input_title.setHintTextColor(ThemeManager.getTextOnBackgroundPrimary())

        //update card theme
        if (ThemeManager.getTheme() == ThemeManager.Theme.ENHANCED) {
            card_view.background.setColorFilter(
                ColorUtils.darken(
                    ThemeManager.getBackgroundColor()
                ), PorterDuff.Mode.DARKEN
            )
        } else if (ThemeManager.getTheme() == ThemeManager.Theme.BALANCED) {
            card_view.background.setColorFilter(
                ColorUtils.lighten(
                    ThemeManager.getBackgroundColor()
                ),
                PorterDuff.Mode.LIGHTEN
            )
        } else {
            card_view.background.setColorFilter(
                ColorUtils.darken(
                    ThemeManager.getBackgroundColor()
                ),
                PorterDuff.Mode.DARKEN
            )
        }

        // A null answer and an empty answer both hide the answer and its label.
        if (recipientItem.answerText != null && recipientItem.answerText.isNotEmpty()) {
            recipient_answer.text = recipientItem.answerText
        } else {
            recipient_answer.visibility = View.GONE
            recipient_answer_label.visibility = View.GONE
        }
    }

    /**
     * The action-bar home button behaves like the back button; every other item goes to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
