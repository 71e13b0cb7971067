package com.zenrilor.messaging.ui.base;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.data.Contact;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.interfaces.BalanceCreditsResponseListener;
import com.zenrilor.messaging.interfaces.DialogOnConfigurationChanged;
import com.zenrilor.messaging.ui.credits.CreditBalanceActivity;
import com.zenrilor.messaging.ui.credits.CreditsUtil;
import com.zenrilor.messaging.ui.credits.SubscriptionActivity;
import com.zenrilor.messaging.ui.view.AvatarView;
import com.zenrilor.messaging.ui.view.BallView;
import com.zenrilor.messaging.ui.view.CATextView;
import com.zenrilor.messaging.ui.view.SciProgress;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity of every screen. It applies the chosen theme, binds the shared toolbar views
 * (title, profile picture, Mei ball, credits badge, upload progress) after each setContentView,
 * keeps the credits badge in step with the balance on the server, and holds the shared loopj
 * HTTP clients used across the app.
 */
public class CACompatActivity extends AppCompatActivity implements TokenBalanceHost {

    private static final String TAG = CACompatActivity.class.getSimpleName();

    /**
     * Connect and response timeouts, in ms, of requests that carry media parts (message parts,
     * poll pictures). Also the defaults of the upload client (3) and of the message download
     * client (sync 4).
     */
    public static final int mConnectTimeout = 20000;
    public static final int mResponseTimeout = 60000;

    /**
     * The long timeouts, in ms, used by full contact syncs, which double the response timeout.
     */
    public static final int mConnectTimeout2 = 30000;
    public static final int mResponseTimeout2 = 120000;

    /**
     * Defaults of the general clients (1 and 2): 10 s to connect and 30 s for the response.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int DEFAULT_RESPONSE_TIMEOUT = 30000;

    // Each client is a separate instance, so a caller that changes the timeouts of one (contact
    // sync on 1, uploads on 3) does not change the others. The async clients deliver their
    // callbacks on the calling thread's looper; the sync ones run the request on the calling
    // thread, for threads without a looper.
    private static AsyncHttpClient sAsyncHttpClient;
    private static AsyncHttpClient sAsyncHttpClient2;
    private static AsyncHttpClient sAsyncHttpClient3;
    private static SyncHttpClient sSyncHttpClient;
    private static SyncHttpClient sSyncHttpClient2;
    private static SyncHttpClient sSyncHttpClient3;
    private static SyncHttpClient sSyncHttpClient4;

    // Toolbar views, set by CACompatActivity_ViewBinding. Only the toolbar is required; the
    // others stay null when the layout lacks them.
    protected Toolbar mToolbar;
    protected CATextView mTitle;
    protected CATextView mSubTitle;
    protected AvatarView mProfileImage;
    protected BallView ballView;
    protected LinearLayout tokenContainer;
    protected ProgressBar animatedTokenRefresh;
    protected CATextView meiCreditsValue;
    protected CATextView meiCreditsTitle;

    // Upload progress views
    protected ConstraintLayout pBarLayout;
    protected SciProgress pBar;
    protected CATextView sciText;

    private boolean mTitleCentered = false;
    private boolean mThemeRegistered = false;

    private ProgressDialog mProgressDialog;
    private String mProgressMessage;

    private WeakReference<DialogOnConfigurationChanged> mDialogConfigurationListener;

    public static synchronized AsyncHttpClient getAsyncHttpClient() {
        if (sAsyncHttpClient == null) {
            sAsyncHttpClient = new AsyncHttpClient();
            applyTimeouts(sAsyncHttpClient, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT);
        }
        return sAsyncHttpClient;
    }

    public static synchronized AsyncHttpClient getAsyncHttpClient2() {
        if (sAsyncHttpClient2 == null) {
            sAsyncHttpClient2 = new AsyncHttpClient();
            applyTimeouts(sAsyncHttpClient2, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT);
        }
        return sAsyncHttpClient2;
    }

    public static synchronized AsyncHttpClient getAsyncHttpClient3() {
        if (sAsyncHttpClient3 == null) {
            sAsyncHttpClient3 = new AsyncHttpClient();
            applyTimeouts(sAsyncHttpClient3, mConnectTimeout, mResponseTimeout);
        }
        return sAsyncHttpClient3;
    }

    public static synchronized SyncHttpClient getSyncHttpClient() {
        if (sSyncHttpClient == null) {
            sSyncHttpClient = new SyncHttpClient();
            applyTimeouts(sSyncHttpClient, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT);
        }
        return sSyncHttpClient;
    }

    public static synchronized SyncHttpClient getSyncHttpClient2() {
        // The response handler that the caller makes next asks for a looper on its thread, even in synchronous mode.
        if (Looper.myLooper() == null) Looper.prepare();
        if (sSyncHttpClient2 == null) {
            sSyncHttpClient2 = new SyncHttpClient();
            applyTimeouts(sSyncHttpClient2, DEFAULT_CONNECT_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT);
        }
        return sSyncHttpClient2;
    }

    public static synchronized SyncHttpClient getSyncHttpClient3() {
        if (sSyncHttpClient3 == null) {
            sSyncHttpClient3 = new SyncHttpClient();
            applyTimeouts(sSyncHttpClient3, mConnectTimeout, mResponseTimeout);
        }
        return sSyncHttpClient3;
    }

    public static synchronized SyncHttpClient getSyncHttpClient4() {
        // As getSyncHttpClient2: the download retry job calls it from a worker thread.
        if (Looper.myLooper() == null) Looper.prepare();
        if (sSyncHttpClient4 == null) {
            sSyncHttpClient4 = new SyncHttpClient();
            applyTimeouts(sSyncHttpClient4, mConnectTimeout, mResponseTimeout);
        }
        return sSyncHttpClient4;
    }

    private static void applyTimeouts(AsyncHttpClient client, int connectTimeout, int responseTimeout) {
        client.setConnectTimeout(connectTimeout);
        client.setResponseTimeout(responseTimeout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before the window and the AppCompat delegate are created.
        setTheme(getThemeRes());
        super.onCreate(savedInstanceState);
    }

    /**
     * The style of the chosen theme. Subclasses with another window kind (popups) return their
     * own variants. These styles have no window action bar, because the toolbar of each layout is
     * made the action bar.
     */
    protected int getThemeRes() {
        switch (ThemeManager.getTheme()) {
            case DARK: return R.style.AppThemeDark;
            case BLACK: return R.style.AppThemeDarkAmoled;
            default: return R.style.AppThemeLight;
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        bindBaseViews();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        bindBaseViews();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        bindBaseViews();
    }

    /**
     * Binds the toolbar views of the new content (a second setContentView rebinds to its views),
     * makes the toolbar the action bar and applies the theme colours to it.
     */
    private void bindBaseViews() {
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (mTitle != null) {
            // The title is shown by the toolbar's own title view, not by the action bar.
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
            mTitle.setText(getTitle());
            if (mTitleCentered) {
                centerTitle();
            }
        }

        if (tokenContainer != null) {
            tokenContainer.setOnClickListener(v -> startActivity(CreditBalanceActivity.class));
        }

        // The live views are registered once per activity; they read the fields when they run,
        // so later content gets the current colours applied directly.
        if (mThemeRegistered) {
            applyToolbarTheme();
            applyBackgroundTheme();
        } else {
            mThemeRegistered = true;
            LiveViewManager.registerView(CAPreference.THEME, this, value -> applyToolbarTheme());
            LiveViewManager.registerView(CAPreference.BACKGROUND, this, value -> applyBackgroundTheme());
        }
    }

    private void applyToolbarTheme() {
        int onColor = ThemeManager.getTextOnColorPrimary();
        if (mToolbar != null) {
            mToolbar.setBackgroundColor(ThemeManager.getColor());
            mToolbar.setTitleTextColor(onColor);
            tintNavigationIcon();
            Drawable overflow = mToolbar.getOverflowIcon();
            if (overflow != null) {
                overflow.setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
            }
        }
        if (mTitle != null) {
            mTitle.setTextColor(onColor);
        }
        if (mSubTitle != null) {
            mSubTitle.setTextColor(ThemeManager.getTextOnColorSecondary());
        }
        if (meiCreditsValue != null) {
            meiCreditsValue.setTextColor(onColor);
        }
        if (meiCreditsTitle != null) {
            meiCreditsTitle.setTextColor(onColor);
        }
        if (animatedTokenRefresh != null && animatedTokenRefresh.getIndeterminateDrawable() != null) {
            animatedTokenRefresh.getIndeterminateDrawable().setColorFilter(onColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void applyBackgroundTheme() {
        // Floating (dialog-like) windows keep their own frame.
        if (!getWindow().isFloating()) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getBackgroundColor()));
        }
    }

    private void tintNavigationIcon() {
        if (mToolbar != null && mToolbar.getNavigationIcon() != null) {
            mToolbar.getNavigationIcon().setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Shows the text under the toolbar title, or hides the subtitle for an empty text.
     */
    public void setSubTitle(String subTitle) {
        if (mSubTitle != null) {
            mSubTitle.setText(subTitle);
            mSubTitle.setVisibility(subTitle == null || subTitle.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Centres the title in the toolbar. It may be called before setContentView; the title is then
     * centred once the toolbar is bound.
     */
    public void setTitleCentered() {
        mTitleCentered = true;
        if (mTitle != null) {
            centerTitle();
        }
    }

    private void centerTitle() {
        mTitle.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params = mTitle.getLayoutParams();
        if (params instanceof ActionBar.LayoutParams) {
            ((ActionBar.LayoutParams) params).gravity = Gravity.CENTER;
            mTitle.setLayoutParams(params);
        }
    }

    /**
     * Shows or hides the up arrow in the toolbar. A tap on it goes back (see
     * onOptionsItemSelected), unless the subclass handles android.R.id.home itself.
     */
    public void showBackButton(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
            actionBar.setHomeButtonEnabled(show);
        }
        if (show) {
            tintNavigationIcon();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tints the icon of every item of the menu with the colour; SRC_ATOP keeps each icon's shape.
     */
    public void colorMenuIcons(Menu menu, int color) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                item.setIcon(icon);
            }
        }
    }

    /**
     * Passes a configuration change on to the dialog that registered last, so it can resize.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DialogOnConfigurationChanged listener = mDialogConfigurationListener == null
                ? null : mDialogConfigurationListener.get();
        if (listener != null) {
            listener.onConfigurationChanged();
        }
    }

    /**
     * Only the latest dialog is told about configuration changes. It is held weakly, so a dialog
     * that is gone is not kept alive.
     */
    public void setOnDialogConfigurationChanged(DialogOnConfigurationChanged listener) {
        mDialogConfigurationListener = new WeakReference<>(listener);
    }

    @Override
    protected void onDestroy() {
        // Closed directly rather than through dismissProgressDialog, which subclasses override, so
        // the window is never leaked.
        closeProgressDialog();
        super.onDestroy();
    }

    /**
     * The app's default shared preferences.
     */
    public SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    public void startActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    /**
     * Whether the device is interactive (screen on), so work meant for a user looking at the
     * screen can be skipped otherwise.
     */
    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    public String getProgressMessage() {
        return mProgressMessage;
    }

    /**
     * The message of the progress dialog; a dialog already showing is updated. After the dialog
     * is dismissed the message goes back to the default "loading" text.
     */
    public void setProgressMessage(String message) {
        mProgressMessage = message;
        runOnUiThread(() -> {
            if (mProgressDialog != null) {
                mProgressDialog.setMessage(message);
            }
        });
    }

    /**
     * Shows a non-cancelable progress dialog. Safe to call from any thread; nothing is shown while
     * the activity is finishing.
     */
    public void showProgressDialog() {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.setCancelable(false);
            }
            mProgressDialog.setMessage(mProgressMessage != null
                    ? mProgressMessage : getString(R.string.loading_please_wait));
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        });
    }

    public void hideProgressDialog() {
        dismissProgressDialog();
    }

    public void dismissProgressDialog() {
        runOnUiThread(this::closeProgressDialog);
    }

    private void closeProgressDialog() {
        mProgressMessage = null;
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            try {
                mProgressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already removed with the activity.
                Log.w(TAG, "Progress dialog already detached", e);
            }
        }
    }

    public void showProfileView(boolean show) {
        if (mProfileImage != null) {
            mProfileImage.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts a picture in the toolbar's profile view. With a null image the owner's own contact
     * card is loaded off the main thread and shown, with the owner's name; assignContact also
     * links the view to that card.
     */
    public void setProfileImage(@Nullable Drawable image, boolean show, boolean assignContact) {
        if (mProfileImage == null) {
            return;
        }
        showProfileView(show);
        if (image != null) {
            mProfileImage.setImageDrawable(image);
            return;
        }
        final AvatarView avatar = mProfileImage;
        MessagingApp.getApplication().mExecutor.execute(() -> {
            // Off the main thread the profile may be read right away.
            final Contact me = Contact.getMe(true, false);
            runOnUiThread(() -> {
                if (isDestroyed()) {
                    return;
                }
                avatar.setImageDrawable(me.getAvatar(this, null));
                avatar.setContactName(me.getName());
                if (assignContact) {
                    avatar.assignContactUri(me.getUri());
                }
            });
        });
    }

    public void showBallView(boolean show) {
        if (ballView == null) {
            return;
        }
        if (show) {
            // The animation is started when the ball appears, not again while it is shown.
            if (ballView.getVisibility() != View.VISIBLE) {
                ballView.setVisibility(View.VISIBLE);
                ballView.start();
            }
        } else {
            ballView.setVisibility(View.GONE);
        }
    }

    public void setTextBallView(String text) {
        if (ballView != null) {
            ballView.setShowUnreadText(true);
            ballView.setUnreadCountText(text);
        }
    }

    public void clearTextBallView() {
        if (ballView != null) {
            ballView.setShowUnreadText(false);
            ballView.setUnreadCountText("");
        }
    }

    /**
     * The "thinking" animation of the ball, shown while a request for Mei runs.
     */
    public void startBallViewAnimation() {
        if (ballView != null) {
            ballView.startLine1Animation();
            ballView.startLine2Animation();
        }
    }

    public void stopBallLineAnimation() {
        if (ballView != null) {
            ballView.stopLine1Animation();
        }
    }

    /**
     * Shows the badge with the stored balance and asks the server for the current one; hiding it
     * makes no request. A tap on the badge opens the credits screen.
     */
    @Override
    public void showTokenBalance(boolean show, boolean animate) {
        if (tokenContainer == null) {
            return;
        }
        if (!show) {
            tokenContainer.animate().cancel();
            tokenContainer.setVisibility(View.GONE);
            return;
        }
        showBalanceValue(CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE));
        if (animate && tokenContainer.getVisibility() != View.VISIBLE) {
            tokenContainer.setAlpha(0f);
            tokenContainer.setVisibility(View.VISIBLE);
            tokenContainer.animate().alpha(1f).setDuration(300).start();
        } else {
            tokenContainer.setAlpha(1f);
            tokenContainer.setVisibility(View.VISIBLE);
        }
        getMyTokens();
    }

    public void updateTokenBalance() {
        getMyTokens();
    }

    /**
     * Fetches the balance from the server, stores it (with the consecutive days and the
     * subscription state the reply carries) and shows it in the badge. Subclasses with their own
     * balance view override this.
     */
    public void getMyTokens() {
        setBalanceRefreshing(true);
        try {
            CreditsUtil.getTokensBalance(new BalanceCreditsResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    final String balance = storeBalance(response);
                    runOnUiThread(() -> {
                        setBalanceRefreshing(false);
                        if (balance != null) {
                            showBalanceValue(balance);
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    Log.d(TAG, "Balance query failed: " + error);
                    runOnUiThread(() -> setBalanceRefreshing(false));
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Balance query not sent", e);
            setBalanceRefreshing(false);
        }
    }

    /**
     * Refreshes the balance after credits were spent or earned and shows the change in the badge.
     * The reason names the transaction in the log.
     */
    public void updateTransactionBalance(String reason) {
        Log.d(TAG, "Balance refresh after transaction: " + reason);
        final String previous = CAPreferences.getString(CAPreference.TOKEN_BALANCE_VALUE);
        setBalanceRefreshing(true);
        try {
            CreditsUtil.getTokensBalance(new BalanceCreditsResponseListener() {
                @Override
                public void onSuccess(JSONObject response) {
                    final String current = storeBalance(response);
                    if (current == null) {
                        runOnUiThread(() -> setBalanceRefreshing(false));
                        return;
                    }
                    // An unknown previous balance ("-") gives no difference to show.
                    Double before = parseCredits(previous);
                    Double after = parseCredits(current);
                    double diff = before == null || after == null ? 0 : after - before;
                    updateTransactionBalance(diff, current);
                }

                @Override
                public void onFailure(String error) {
                    Log.d(TAG, "Balance query failed after " + reason + ": " + error);
                    runOnUiThread(() -> setBalanceRefreshing(false));
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Balance query not sent after " + reason, e);
            setBalanceRefreshing(false);
        }
    }

    /**
     * Shows a balance change: the badge briefly shows the signed difference (for example "-5")
     * with a pulse, then the new balance. The new balance is stored.
     */
    public void updateTransactionBalance(double diff, String currentValue) {
        if (currentValue == null) {
            return;
        }
        CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, currentValue);
        runOnUiThread(() -> {
            setBalanceRefreshing(false);
            if (meiCreditsValue == null || tokenContainer == null) {
                return;
            }
            if (diff == 0) {
                showBalanceValue(currentValue);
                return;
            }
            meiCreditsValue.setText((diff > 0 ? "+" : "") + formatCredits(diff));
            final View badge = tokenContainer;
            badge.animate().scaleX(1.25f).scaleY(1.25f).setDuration(250)
                    .withEndAction(() -> badge.animate().scaleX(1f).scaleY(1f).setDuration(250).start())
                    .start();
            meiCreditsValue.postDelayed(() -> showBalanceValue(currentValue), 2000);
        });
    }

    /**
     * Stores what a balance reply carries and returns the balance, or null for an error reply or
     * one without a balance. "error" wins when both keys are present.
     */
    @Nullable
    private String storeBalance(JSONObject response) {
        try {
            if (response.has("error")) {
                Log.d(TAG, "Balance query error: " + response.getString("error"));
                return null;
            }
            if (!response.has("balance")) {
                return null;
            }
            String balance = response.getString("balance");
            CAPreferences.setString(CAPreference.TOKEN_BALANCE_VALUE, balance);
            if (response.has("consecutive_days")) {
                CAPreferences.setString(CAPreference.CONSECUTIVE_DAYS, response.getString("consecutive_days"));
            }
            SubscriptionActivity.updateSubscriptionInfo(response);
            return balance;
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable balance reply", e);
            return null;
        }
    }

    /**
     * The badge shows whole credits, as the balance checks elsewhere compare them; "-" (unknown)
     * is shown as is.
     */
    private void showBalanceValue(String balance) {
        if (meiCreditsValue == null || balance == null) {
            return;
        }
        Double credits = parseCredits(balance);
        meiCreditsValue.setText(credits == null ? balance : formatCredits(Math.floor(credits)));
    }

    private void setBalanceRefreshing(boolean refreshing) {
        runOnUiThread(() -> {
            if (animatedTokenRefresh != null) {
                animatedTokenRefresh.setVisibility(refreshing ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Nullable
    private static Double parseCredits(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Whole values without a decimal part ("250"), others as they are ("0.5").
     */
    private static String formatCredits(double value) {
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.valueOf(value);
    }
}
