/*
 * Shows the delete-account screen, asks for confirmation and runs one of two remote deletions
 * depending on stored flags. When the whole database has been uploaded once,
 * WebService.deleteAccount is started and a progress dialog shown; otherwise, if the data-message
 * login flag is set, deleteDataMessageAccount posts the user's identifiers to the delete endpoint
 * and handles the JSON reply itself. The instance and its progress dialog sit in static fields, so
 * the host activity can hide the dialog, disable the button or start the second deletion after the
 * first succeeds.
 */
package com.zenrilor.messaging.ui.delete_account;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.api.QuickCommonAPIs;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.crushh.utillities.UploadUtil;
import com.zenrilor.messaging.database.ContactsDatabase;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.model.CUser;
import com.zenrilor.messaging.ui.base.CAFragment;
import com.zenrilor.messaging.ui.dialog.CADialog;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.utils.ApiErrorUtils;
import com.zenrilor.personality.WebService;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccountFragment extends CAFragment {
    public static String TAG = DeleteAccountFragment.class.getSimpleName();
    /**
     * Static so hideDialog works when reached through getInstance(); it is rebuilt on every
     * onCreateView, replacing any earlier dialog.
     */
    private static ProgressDialog dialog;
    @BindView(R.id.btn_delete_account)
    AppCompatButton deleteAccountButton;
    @BindView(R.id.deleting_your_account_help)
    CATextView deletingAccountList;
    Unbinder unbinder;
    @BindView(R.id.once_delete_list_help)
    CATextView onceDeleteList;
    @BindView(R.id.input_container)
    LinearLayout inputLayout;
    /**
     * Set in onCreate and read by getInstance(); holds the most recently created instance and is
     * null before that.
     */
    public static DeleteAccountFragment deleteAccountFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deleteAccountFragment = this;
        setHasOptionsMenu(true);
        // The cast requires the host to be DeleteAccountActivity; any other host throws
        // ClassCastException here.
        mContext = (DeleteAccountActivity) getActivity();
        mContext.setTitle(R.string.title_activity_delete_account);
    }

    @Override
    public void bindBackground() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_delete_account, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The button is enabled only when at least one of the two deletion paths in onDelete can
        // run; with both flags false, confirming would do nothing.
        deleteAccountButton.setEnabled(CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE) || CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN));

        dialog = new ProgressDialog(mContext);
        dialog.setIndeterminate(true);
        // Not cancelable, so it closes only through the dismiss calls in the response handlers,
        // hideDialog or onDestroy.
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.deleting_wait));
        inputLayout.getBackground().setColorFilter(ColorUtils.lighten(ThemeManager.getColor()), PorterDuff.Mode.SRC_ATOP); // Input Controls

        // Ripple drawables exist from API 21, so older versions get a shape drawable for pressed
        // feedback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            deleteAccountButton.setBackground(ThemeManager.getPressedColorRippleDrawableButton());
        } else {
            deleteAccountButton.setBackground(ThemeManager.getPressedColorShapeDrawableButton(deleteAccountButton.getWidth(), deleteAccountButton.getHeight()));
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick
    public void onDeleteButtonClick() {
        onDelete();
    }

    /**
     * Builds the yes/cancel confirmation; no request is sent until yes is pressed, and cancel has
     * no listener of its own.
     */
    void onDelete() {
        CADialog builder = new CADialog();
        builder.setContext(mContext);
        builder.setTitle(R.string.delete_account_confirm);
        builder.setMessage(getText(R.string.delete_account_confirmation));
        builder.setPositiveButton(R.string.yes, v -> {
            // The upload flag takes precedence: with both flags set, only WebService.deleteAccount
            // starts here, and the data-message deletion follows later through the activity's
            // onDeleteSuccess.
            if (CAPreferences.getBoolean(CAPreference.IS_WHOLE_DATABASE_UPLOADED_ONCE)) {
                WebService ws = WebService.getInstance();
                ws.init(mContext);
                ws.deleteAccount();
                if (dialog != null && !dialog.isShowing()) {
                    // The message is reset each time because the same dialog also serves the
                    // data-message deletion with a different text.
                    dialog.setMessage(getString(R.string.deleting_mei_assistant_account));
                    dialog.show();
                }
            } else if (CAPreferences.getBoolean(CAPreference.MEI_DATA_LOGGED_IN)) {
                deleteDataMessageAccount();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Sends the delete request for the active data-message user with its user ID, API key and the
     * stored hashed and encrypted IDs, then reports the outcome by toast. Only a reply whose state
     * is exactly "Success" sets RESULT_OK, logs out and leaves the screen; other states, malformed
     * JSON and HTTP failures keep the screen open.
     */
    public void deleteDataMessageAccount() {
        ContactsDatabase contactsDatabase = new ContactsDatabase(mContext);

        CUser cUser = contactsDatabase.getMyActiveUserInfo();

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userID", cUser.getUserID());
        params.put("apiKey", cUser.getApiKey());
        params.put(QuickCommonAPIs.HASHED_USER_ID, CAPreferences.getString(CAPreference.HASHED_USER_ID));
        params.put(QuickCommonAPIs.ENCRYPTED_USER_ID, CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID));

        if (dialog != null) {
            dialog.setMessage(getString(R.string.deleting_mei_account));
            // The isShowing check avoids calling show on a dialog that is already open.
            if (!dialog.isShowing())
                dialog.show();
        }

        client.post(QuickCommonAPIs.DELETE_USER_ACCOUNT, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Disabled on any HTTP success, even when the reply reports failure or cannot be
                // parsed, so the button stays off until onCreateView runs again.
                deleteAccountButton.setEnabled(false);
                try {
                    String str = new String(response, StandardCharsets.UTF_8);
                    JSONObject obj = new JSONObject(str);
                    String state = obj.getString("state");
                    // Required fields; a missing one counts as a malformed response
                    obj.getString("data");
                    obj.getInt("errorCode");

                    // Case-sensitive comparison; for example, "success" leads to the failure
                    // toast.
                    if (state.equals("Success")) {
                        Intent data1 = new Intent();
                        mContext.setResult(Activity.RESULT_OK, data1);
                        UploadUtil.logout(mContext, "deleteDataMessageAccount in " + TAG);
                        Toast.makeText(mContext, mContext.getString(R.string.account_deleted), Toast.LENGTH_SHORT).show();
                        mContext.onBackPressed();
                    } else {
                        Toast.makeText(mContext, mContext.getString(R.string.account_deletion_failed_api_key), Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // Any missing or mistyped required field, or a body that is not a JSON object,
                    // ends here.
                    Toast.makeText(mContext, mContext.getString(R.string.account_deletion_failed_exception), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // ApiErrorUtils turns the throwable and status code into text, which is appended
                // to the localized prefix.
                String errorMessage = new ApiErrorUtils().getErrorMessage(e, statusCode);
                Toast.makeText(mContext, mContext.getString(R.string.account_deletion_failed_reason_) + errorMessage, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Lets the activity close the dialog; does nothing when the dialog was never built or is
     * already hidden.
     */
    public void hideDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a still-visible dialog when the fragment is destroyed, since it was built on the
        // activity's context.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    /**
     * The activity calls this after a successful deletion.
     */
    public void disableButton() {
        deleteAccountButton.setEnabled(false);
    }

    /**
     * Returns the last instance registered in onCreate, or null if none has been created yet.
     */
    public static DeleteAccountFragment getInstance() {
        return deleteAccountFragment;
    }
}
