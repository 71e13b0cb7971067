package com.zenrilor.messaging.common.utils;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard. A null context or view makes each call do nothing, so
 * callers holding a detached fragment's activity need no check of their own.
 */
public class KeyboardUtils {

    /**
     * Hides the keyboard opened for the window that holds the view.
     */
    public static void hide(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        hideFromWindow(context, view.getWindowToken());
    }

    /**
     * Hides the keyboard of the activity, whichever of its views has the focus.
     */
    public static void hide(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        IBinder token = focused != null
                ? focused.getWindowToken()
                : activity.getWindow().getDecorView().getWindowToken();
        hideFromWindow(activity, token);
    }

    /**
     * Gives the view the focus and asks for the keyboard, which the system may decline (for
     * instance with a hardware keyboard).
     */
    public static void showAndFocus(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Opens the keyboard for a view that already has the focus, even where an implicit request
     * would be declined.
     */
    public static void showReal(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    private static void hideFromWindow(Context context, IBinder windowToken) {
        if (windowToken == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(windowToken, 0);
        }
    }
}
