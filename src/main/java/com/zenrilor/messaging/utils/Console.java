/*
 * Shows short feedback through toasts, error log lines and snackbars, most of them coloured from
 * ThemeManager. Both snackbar methods first drop the call when the context is null or is a
 * finishing or destroyed activity. They then convert a duration given in seconds to milliseconds
 * unless it is one of Snackbar's length constants. Next they optionally theme the view and add an
 * action button before showing it. They differ only in where the snackbar attaches: the activity's
 * content view or a given anchor view.
 */
package com.zenrilor.messaging.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.zenrilor.MessagingApp;
import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ColorUtils;

import java.util.concurrent.TimeUnit;

public class Console {

    /**
     * Short standard toast
     */
    public static void t(String msg) {
        // Concatenating with an empty string lets a null msg show as the text "null" instead of
        // failing.
        Toast.makeText(MessagingApp.getApplication().getApplicationContext(), ("" + msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Error log message
     */
    public static void l(final String codeLocation, final String msg) {
        Log.e(codeLocation, msg);
    }

    /**
     * Toast that uses app theme
     */
    public static void toastThemed(final String msg, boolean center, final int showToastAtTime) {
        // showToastAtTime is passed straight through as the toast duration, so it is expected to
        // be Toast.LENGTH_SHORT or Toast.LENGTH_LONG rather than a time.
        Toast t = Toast.makeText(MessagingApp.getApplication().getApplicationContext(), ("" + msg), showToastAtTime);

        if (center) {
            t.setGravity(Gravity.CENTER, 0, 0);
        }

        View view = t.getView();

        try {
            // Tints the toast background with the theme colour; the catch lets the toast still
            // show when the view or its background is null.
            view.getBackground().setColorFilter(ThemeManager.getColor(), PorterDuff.Mode.SRC_IN);
        } catch (NullPointerException ignored) {
            // Not possible on some devices?
        }

        try {
            //Get the text Views
            TextView text = view.findViewById(android.R.id.message);
            text.setTextColor(ThemeManager.getTextOnColorPrimary());
        } catch (NullPointerException ignored) {
            // Not possible on some devices?
        }

        //Show the toast
        t.show();
    }

    /**
     * Snackbar with custom time to show in seconds, optionally themed
     */
    public static void showSnackBar(Context context, String message, int showForSeconds, boolean themeSnackbar, String actionButtonText, final View.OnClickListener buttonEvent) {

        if (!isValidContext(context))
            return;

        // Defaults
        if (showForSeconds != Snackbar.LENGTH_INDEFINITE && showForSeconds != Snackbar.LENGTH_LONG && showForSeconds != Snackbar.LENGTH_SHORT) {
            // Time from seconds to milliseconds
            showForSeconds = (int) TimeUnit.SECONDS.toMillis(showForSeconds);
        }

        // A value such as 5 has already become 5000 ms, while the length constants pass through
        // unchanged, so a seconds value equal to a constant is read as that constant. The context
        // must be an Activity, since it is cast to find its content view.
        Snackbar snackbar = Snackbar.make(((Activity) context).findViewById(android.R.id.content), message, showForSeconds);
        View snackBarView = snackbar.getView();

        // Allow the user to click anywhere to exit the snackbar
        if (showForSeconds == Snackbar.LENGTH_INDEFINITE && buttonEvent == null) {
            // This applies only when there is no button, because an indefinite snackbar would
            // otherwise stay on screen until dismissed in code.
            snackBarView.setOnClickListener(v -> snackbar.dismiss());
        }

        if (themeSnackbar) {
            // The action text colour is chosen by ColorUtils.autoContrast from the theme colour
            // and the primary text-on-background colour. The bar inverts the usual scheme, with
            // background-coloured text on a bar tinted in the text colour.
            snackbar.setActionTextColor(ColorUtils.autoContrast(ThemeManager.getColor(), ThemeManager.getTextOnBackgroundPrimary()));
            TextView textView = snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(ThemeManager.getBackgroundColor());
            snackBarView.getBackground().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_IN);
        }

        // The action is added only when both a non-empty label and a listener are given; either
        // one alone is ignored.
        if (actionButtonText != null && !actionButtonText.isEmpty() && buttonEvent != null) {
            snackbar.setAction(actionButtonText, buttonEvent);
        }

        snackbar.show();
    }

    /**
     * Snackbar with custom time to show in seconds, optionally themed, anchored to the given view
     */
    public static void showSnackBar(Context context, String message, int showForSeconds, boolean themeSnackbar, String actionButtonText, final View.OnClickListener buttonEvent, View anchorView) {

        if (!isValidContext(context))
            return;

        // Same seconds-to-milliseconds rule as the first overload.
        if (showForSeconds != Snackbar.LENGTH_INDEFINITE && showForSeconds != Snackbar.LENGTH_LONG && showForSeconds != Snackbar.LENGTH_SHORT) {
            // Time from seconds to milliseconds
            showForSeconds = (int) TimeUnit.SECONDS.toMillis(showForSeconds);
        }

        // make searches upward from anchorView for a parent to attach to, and setAnchorView keeps
        // the bar positioned above that view.
        Snackbar snackbar = Snackbar.make(anchorView, message, showForSeconds);
        snackbar.setAnchorView(anchorView);
        View snackBarView = snackbar.getView();

        // Allow the user to click anywhere to exit the snackbar
        if (showForSeconds == Snackbar.LENGTH_INDEFINITE && buttonEvent == null) {
            snackBarView.setOnClickListener(v -> snackbar.dismiss());
        }

        if (themeSnackbar) {
            snackbar.setActionTextColor(ColorUtils.autoContrast(ThemeManager.getColor(), ThemeManager.getTextOnBackgroundPrimary()));
            TextView textView = snackBarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(ThemeManager.getBackgroundColor());
            snackBarView.getBackground().setColorFilter(ThemeManager.getTextOnBackgroundPrimary(), PorterDuff.Mode.SRC_IN);
        }

        if (actionButtonText != null && !actionButtonText.isEmpty() && buttonEvent != null) {
            snackbar.setAction(actionButtonText, buttonEvent);
        }

        snackbar.show();
    }

    /**
     * Non-activity contexts, such as the application context, count as valid; an activity counts
     * only while it is neither finishing nor destroyed.
     */
    public static boolean isValidContext(Context context) {

        if (context == null)
            return false;

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }

        return true;
    }
}
