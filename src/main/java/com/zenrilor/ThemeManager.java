package com.zenrilor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.CAPreferences;
import com.zenrilor.messaging.common.LiveViewManager;
import com.zenrilor.messaging.common.utils.ColorUtils;
import com.zenrilor.messaging.common.utils.Units;
import com.zenrilor.messaging.enums.CAPreference;
import com.zenrilor.messaging.jobs.ChangeIconColorJob;
import com.zenrilor.messaging.receiver.IconColorReceiver;
import com.zenrilor.messaging.ui.dialog.BubblePreferenceDialog;
import com.zenrilor.messaging.ui.view.colorpicker.ColorPickerDialog;
import com.zenrilor.messaging.ui.view.colorpicker.ColorPickerSwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's theme: the theme colour chosen by the user (CAPreference.THEME), the background theme
 * (CAPreference.BACKGROUND), the background image, the bubble colours and styles, and the
 * colours, drawables and colour lists derived from them. Values are read from the preferences on
 * every call, so a change is seen at once by the views that LiveViewManager refreshes for it.
 */
public class ThemeManager {

    private static final String TAG = "ThemeManager";

    /**
     * The theme colour until the user picks one: the default of CAPreference.THEME.
     */
    public static final int DEFAULT_COLOR = 0xFF2196F3;

    // SettingsFragment.onActivityResult hands results with this request code to
    // onBackgroundResult.
    private static final int REQUEST_BACKGROUND_IMAGE = 476;
    // Background images are copied into this folder under the app's files.
    private static final String BACKGROUND_IMAGE_DIR = "background_image";

    // Launcher icons are activity-aliases named this prefix plus a colour name, e.g. IconDefault.
    private static final String ICON_ALIAS_PREFIX = "com.zenrilor.messaging.ui.activities.Icon";
    // Read by IconColorReceiver, which enables the component and then restarts the app with it.
    private static final String ACTION_PENDING_PACKAGE_CHANGE = "com.zenrilor.messaging.action.PENDING_PACKAGE_CHANGE";
    private static final String EXTRA_COMPONENT_NAME = "com.zenrilor.messaging.extra.EXTRA_COMPONENT_NAME";

    // ColorPickerDialog arguments, as SettingsFragment passes them for its LED colour picker.
    private static final int PICKER_COLUMNS = 4;
    private static final int PICKER_SWATCH_SIZE = 2;

    /**
     * The background themes, each with the value it is stored as in CAPreference.BACKGROUND.
     * ENHANCED and BALANCED are light (off-white and light grey), DARK and BLACK are dark.
     */
    public enum Theme {
        ENHANCED("enhanced"),
        BALANCED("balanced"),
        DARK("dark"),
        BLACK("black");

        private final String mValue;

        Theme(String value) {
            mValue = value;
        }

        /**
         * The theme stored as value, ignoring case. Unknown values give ENHANCED, the default
         * theme.
         */
        public static Theme fromString(String value) {
            for (Theme theme : values()) {
                if (theme.mValue.equalsIgnoreCase(value)) {
                    return theme;
                }
            }
            return ENHANCED;
        }
    }

    /**
     * A rounded, bordered background in the current background colour (see
     * getRoundBorderedBackground), renewed on every background change from init on. The one
     * instance is shared by every view it is set on; views that tint their background should use
     * getRoundBorderedBackground, which makes a new drawable for each call.
     */
    public static Drawable roundBorderedBackground;

    private static volatile Context sContext;

    /**
     * Called once at start. Keeps the application context for the theme resources and keeps
     * roundBorderedBackground in step with the background theme.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        LiveViewManager.registerView(CAPreference.BACKGROUND, null,
                key -> roundBorderedBackground = getRoundBorderedBackground());
    }

    // Theme and colours

    public static Theme getTheme() {
        return Theme.fromString(CAPreferences.getString(CAPreference.BACKGROUND));
    }

    /**
     * Stores the background theme; the views registered for CAPreference.BACKGROUND refresh.
     */
    public static void setTheme(Theme theme) {
        CAPreferences.setString(CAPreference.BACKGROUND, theme.mValue);
    }

    /**
     * The theme colour (primary colour), stored as the decimal text of an ARGB int.
     */
    public static int getColor() {
        return Integer.parseInt(CAPreferences.getString(CAPreference.THEME));
    }

    /**
     * The theme colour chosen in the settings. Views that blend it with a conversation's own
     * colour take it from here.
     */
    public static int getThemeColor() {
        return getColor();
    }

    /**
     * Eight upper-case hex digits, alpha first. Example: 0xFF2196F3 gives "#FF2196F3".
     */
    public static String getColorString(int color) {
        return String.format("#%08x", color).toUpperCase(Locale.ROOT);
    }

    /**
     * The colour with its alpha multiplied by factor. Example: opaque red at 0.8 gives alpha 204.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int getBackgroundColor() {
        switch (getTheme()) {
            case BALANCED:
                return getResourceColor(R.color.theme_balanced_background);
            case DARK:
                return getResourceColor(R.color.theme_dark_background);
            case BLACK:
                return getResourceColor(R.color.theme_black_background);
            default:
                return getResourceColor(R.color.theme_enhanced_background);
        }
    }

    public static int getTextOnBackgroundPrimary() {
        return getResourceColor(isDarkTheme() ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary);
    }

    public static int getTextOnBackgroundSecondary() {
        return getResourceColor(isDarkTheme() ? R.color.theme_dark_text_secondary : R.color.theme_light_text_secondary);
    }

    /**
     * Light text on a dark theme colour, dark text on a light one.
     */
    public static int getTextOnColorPrimary() {
        return getResourceColor(ColorUtils.isDark(getColor()) ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary);
    }

    public static int getTextOnColorSecondary() {
        return getResourceColor(ColorUtils.isDark(getColor()) ? R.color.theme_dark_text_secondary : R.color.theme_light_text_secondary);
    }

    // Bubbles

    /**
     * The colour of bubbles that are not drawn in the theme colour: a shade set off from the
     * background.
     */
    public static int getNeutralBubbleColor() {
        switch (getTheme()) {
            case BALANCED:
                return getResourceColor(R.color.theme_balanced_neutral_bubble);
            case DARK:
                return getResourceColor(R.color.theme_dark_neutral_bubble);
            case BLACK:
                return getResourceColor(R.color.theme_black_neutral_bubble);
            default:
                return getResourceColor(R.color.theme_enhanced_neutral_bubble);
        }
    }

    /**
     * The theme colour when sent bubbles are coloured, else the neutral bubble colour.
     */
    public static int getSentBubbleColor() {
        return CAPreferences.getBoolean(CAPreference.COLOR_SENT) ? getColor() : getNeutralBubbleColor();
    }

    /**
     * The theme colour when received bubbles are coloured, else the neutral bubble colour.
     */
    public static int getReceivedBubbleColor() {
        return CAPreferences.getBoolean(CAPreference.COLOR_RECEIVED) ? getColor() : getNeutralBubbleColor();
    }

    public static void setSentBubbleColored(boolean colored) {
        CAPreferences.setBoolean(CAPreference.COLOR_SENT, colored);
    }

    public static void setReceivedBubbleColored(boolean colored) {
        CAPreferences.setBoolean(CAPreference.COLOR_RECEIVED, colored);
    }

    /**
     * The bubble with a tip, for the first message of a run, in the chosen bubble style.
     */
    public static int getSentBubbleRes() {
        return getBubbleRes(R.drawable.message_sent_2, R.drawable.message_sent, R.drawable.message_sent_3);
    }

    /**
     * The bubble without a tip, for the following messages of a run.
     */
    public static int getSentBubbleAltRes() {
        return getBubbleRes(R.drawable.message_sent_alt_2, R.drawable.message_sent_alt, R.drawable.message_sent_alt_3);
    }

    public static int getReceivedBubbleRes() {
        return getBubbleRes(R.drawable.message_received_2, R.drawable.message_received, R.drawable.message_received_3);
    }

    public static int getReceivedBubbleAltRes() {
        return getBubbleRes(R.drawable.message_received_alt_2, R.drawable.message_received_alt, R.drawable.message_received_alt_3);
    }

    /**
     * The bubble of notes and other messages from neither side. The clean and none styles draw a
     * plain background.
     */
    public static int getNeutralBubbleRes() {
        String style = getBubbleStyle();
        if (style.equals(BubblePreferenceDialog.BUBBLE_CLEAN_STYLE) || style.equals(BubblePreferenceDialog.BUBBLE_NONE_STYLE)) {
            return R.drawable.bg_message;
        }
        return R.drawable.message_neutral_2;
    }

    // Drawables

    /**
     * A bounded ripple for list rows, in a translucent shade of the text colour; no fill.
     */
    public static Drawable getRippleBackground() {
        return new RippleDrawable(ColorStateList.valueOf(adjustAlpha(getTextOnBackgroundPrimary(), 0.2f)),
                null, new ColorDrawable(Color.WHITE));
    }

    /**
     * A round button (such as a floating action button) in the theme colour, rippling in a darker
     * shade of it.
     */
    public static Drawable getPressedColorRippleDrawable() {
        return new RippleDrawable(ColorStateList.valueOf(getPressedColor()),
                createShape(GradientDrawable.OVAL, getColor(), -1, -1), null);
    }

    /**
     * The pre-ripple form of getPressedColorRippleDrawable: a width by height oval that turns
     * darker while pressed.
     */
    public static Drawable getPressedColorShapeDrawable(int width, int height) {
        return createPressedStateList(GradientDrawable.OVAL, getPressedColor(), getColor(), width, height);
    }

    /**
     * A rounded rectangular button in the theme colour, rippling in a darker shade of it.
     */
    public static Drawable getPressedColorRippleDrawableButton() {
        return new RippleDrawable(ColorStateList.valueOf(getPressedColor()),
                createShape(GradientDrawable.RECTANGLE, getColor(), -1, -1), null);
    }

    public static Drawable getPressedColorShapeDrawableButton(int width, int height) {
        return createPressedStateList(GradientDrawable.RECTANGLE, getPressedColor(), getColor(), width, height);
    }

    /**
     * A rounded button in the theme colour for dialogs and other surfaces in the background
     * colour: it ripples in a shade of the text colour, which shows on any theme colour.
     */
    public static Drawable getPressedColorRippleDrawableButtonOnBackgroundPrimary() {
        return new RippleDrawable(ColorStateList.valueOf(adjustAlpha(getTextOnBackgroundPrimary(), 0.3f)),
                createShape(GradientDrawable.RECTANGLE, getColor(), -1, -1), null);
    }

    public static Drawable getPressedColorShapeDrawableButtonOnBackGroundPrimary(int width, int height) {
        int pressed = androidx.core.graphics.ColorUtils.blendARGB(getColor(), getTextOnBackgroundPrimary(), 0.3f);
        return createPressedStateList(GradientDrawable.RECTANGLE, pressed, getColor(), width, height);
    }

    /**
     * A new rounded rectangle in the background colour with a thin border, for cards and alert
     * boxes.
     */
    public static Drawable getRoundBorderedBackground() {
        GradientDrawable drawable = createShape(GradientDrawable.RECTANGLE, getBackgroundColor(), -1, -1);
        drawable.setCornerRadius(Units.dpToPx(getContext(), 8));
        drawable.setStroke(Units.dpToPx(getContext(), 1), adjustAlpha(getTextOnBackgroundSecondary(), 0.5f));
        return drawable;
    }

    /**
     * The pointer under an alert box: a square in the same colours and border as
     * getRoundBorderedBackground, shown turned by 45 degrees so one corner points at the anchor.
     */
    public static Drawable getArrowDipBackground() {
        GradientDrawable drawable = createShape(GradientDrawable.RECTANGLE, getBackgroundColor(), -1, -1);
        drawable.setCornerRadius(Units.dpToPx(getContext(), 2));
        drawable.setStroke(Units.dpToPx(getContext(), 1), adjustAlpha(getTextOnBackgroundSecondary(), 0.5f));
        return drawable;
    }

    /**
     * The background image chosen in the settings, or Uri.EMPTY when there is none.
     */
    public static Uri getBackgroundUri() {
        String background = CAPreferences.getString(CAPreference.BACKGROUND_IMAGE);
        if (background == null || background.isEmpty()) {
            return Uri.EMPTY;
        }
        return Uri.parse(background);
    }

    // Colour state lists

    /**
     * Check box and radio button tint: the theme colour when checked, the secondary text colour
     * otherwise.
     */
    public static ColorStateList getPressedThemedColorSelector() {
        return createCheckedStateList(getColor(), getTextOnBackgroundSecondary());
    }

    /**
     * Check box and radio button tint in grey only, for options that look locked.
     */
    public static ColorStateList getPressedGreyedColorSelector() {
        int grey = getTextOnBackgroundSecondary();
        return createCheckedStateList(grey, adjustAlpha(grey, 0.5f));
    }

    /**
     * Check box tint for boxes on the theme colour: the text-on-colour colours.
     */
    public static ColorStateList getPressedColorSelector() {
        return createCheckedStateList(getTextOnColorPrimary(), getTextOnColorSecondary());
    }

    /**
     * Check box tint for boxes on the background: color when checked, the secondary text colour
     * otherwise.
     */
    public static ColorStateList getPressedColorSelector(int color) {
        return createCheckedStateList(color, getTextOnBackgroundSecondary());
    }

    /**
     * Background tint (the underline) of a text field on the theme colour.
     */
    public static ColorStateList getEditTextOnColorThemed() {
        return createFocusedStateList(getTextOnColorPrimary(), getTextOnColorSecondary());
    }

    /**
     * Background tint of a text field on a colour that is dark (isDarkMode) or light.
     */
    public static ColorStateList getEditTextOnColorThemed(boolean isDarkMode) {
        return createFocusedStateList(
                getResourceColor(isDarkMode ? R.color.theme_dark_text_primary : R.color.theme_light_text_primary),
                getResourceColor(isDarkMode ? R.color.theme_dark_text_secondary : R.color.theme_light_text_secondary));
    }

    /**
     * Background tint of a text field on the background: the theme colour while focused.
     */
    public static ColorStateList getEditTextThemedOnBackGround() {
        return createFocusedStateList(getColor(), getTextOnBackgroundSecondary());
    }

    /**
     * Background tint of a text field on the background in text colours only.
     */
    public static ColorStateList getEditTextThemedOnBackGroundNeutral() {
        return createFocusedStateList(getTextOnBackgroundPrimary(), getTextOnBackgroundSecondary());
    }

    /**
     * Background tint of buttons in the theme colour: darker while pressed, grey when disabled.
     */
    public static ColorStateList getButtonColorStateList(Context context) {
        return createButtonStateList(ContextCompat.getColor(context, R.color.grey_light), getPressedColor(), getColor());
    }

    /**
     * Background tint of white buttons: light grey while pressed, grey when disabled.
     */
    public static ColorStateList getWhiteButtonColorStateList(Context context) {
        return createButtonStateList(ContextCompat.getColor(context, R.color.grey_light),
                ContextCompat.getColor(context, R.color.grey_light_ultra),
                ContextCompat.getColor(context, R.color.white_pure));
    }

    // Views

    /**
     * Colours the hint of a TextInputLayout while it floats above the field.
     */
    public static void setUpperHintColor(TextInputLayout textInputLayout, int color) {
        textInputLayout.setHintTextColor(ColorStateList.valueOf(color));
    }

    /**
     * Gives the text cursor the colour. Before Android 10 a cursor cannot be set from code, and
     * the field keeps the cursor of its theme.
     */
    public static void setEditTextCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GradientDrawable cursor = new GradientDrawable();
            cursor.setShape(GradientDrawable.RECTANGLE);
            cursor.setColor(color);
            cursor.setSize(Units.dpToPx(editText.getContext(), 2), 0);
            editText.setTextCursorDrawable(cursor);
        }
    }

    /**
     * The dialog theme for a DatePickerDialog shown in color: the entry of R.array.date_picker_styles
     * at the position of the R.array.theme_colors colour nearest to color.
     */
    public static int getDatePickerStyle(int color) {
        Resources resources = getContext().getResources();
        TypedArray colors = resources.obtainTypedArray(R.array.theme_colors);
        TypedArray styles = resources.obtainTypedArray(R.array.date_picker_styles);
        int nearest = 0;
        double nearestDistance = Double.MAX_VALUE;
        int count = Math.min(colors.length(), styles.length());
        for (int i = 0; i < count; i++) {
            double distance = ColorUtils.colorDistance(colors.getColor(i, 0), color);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        int style = styles.getResourceId(nearest, 0);
        colors.recycle();
        styles.recycle();
        return style;
    }

    /**
     * Colours the activity's status bar with a darker shade of the theme colour, or black when
     * the tint is off.
     */
    public static void setStatusBarTintEnabled(Activity activity, boolean enabled) {
        activity.getWindow().setStatusBarColor(enabled ? getPressedColor() : Color.BLACK);
    }

    /**
     * Colours the activity's navigation bar with a darker shade of the theme colour, or black
     * when the tint is off.
     */
    public static void setNavigationBarTintEnabled(Activity activity, boolean enabled) {
        activity.getWindow().setNavigationBarColor(enabled ? getPressedColor() : Color.BLACK);
    }

    // Dialogs

    /**
     * Lets the user pick the theme colour from R.array.theme_colors.
     */
    public static void showColorPickerDialog(Activity activity) {
        showThemeColorPicker(activity, R.string.pref_theme, getThemeColors(activity), getColor());
    }

    /**
     * Offers the colour predicted for the user, first and selected, before the usual theme
     * colours. The prediction counts as seen once offered.
     */
    public static void showColorPredictedPickerDialog(Activity activity, int predictedColor) {
        List<Integer> colors = new ArrayList<>();
        colors.add(predictedColor);
        for (int color : getThemeColors(activity)) {
            if (color != predictedColor) {
                colors.add(color);
            }
        }
        int[] palette = new int[colors.size()];
        for (int i = 0; i < palette.length; i++) {
            palette[i] = colors.get(i);
        }
        showThemeColorPicker(activity, R.string.pref_theme_predicted, palette, predictedColor);
        CAPreferences.setBoolean(CAPreference.COLOR_PREDICTION_SEEN, true);
    }

    /**
     * Offers to pick a background image from the gallery or to remove the current one. The
     * picked image comes back to the activity with request code 476, for onBackgroundResult.
     */
    public static void showBackgroundImageDialog(final Activity activity) {
        CharSequence[] items = {
                activity.getString(R.string.background_image_pick),
                activity.getString(R.string.background_image_remove)
        };
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pref_background_image)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("image/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        activity.startActivityForResult(intent, REQUEST_BACKGROUND_IMAGE);
                    } else {
                        removeBackgroundImage();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Copies the image picked in showBackgroundImageDialog into the app's files, off the main
     * thread, and makes it the background image. Each pick is a new file, so the stored uri
     * changes and the views registered for CAPreference.BACKGROUND_IMAGE refresh. The previous
     * image is deleted. If the copy fails, the previous image stays.
     */
    public static void onBackgroundResult(Intent data) {
        if (data == null || data.getData() == null) {
            return;
        }
        final Uri picked = data.getData();
        final Context context = getContext();
        new Thread(() -> {
            File dir = new File(context.getFilesDir(), BACKGROUND_IMAGE_DIR);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "Cannot create " + dir);
                return;
            }
            File image = new File(dir, "background_" + System.currentTimeMillis());
            try (InputStream in = context.getContentResolver().openInputStream(picked);
                 OutputStream out = new FileOutputStream(image)) {
                if (in == null) {
                    throw new IOException("No content at " + picked);
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException | SecurityException e) {
                Log.e(TAG, "Cannot copy the background image", e);
                image.delete();
                return;
            }
            deleteBackgroundImages(dir, image);
            CAPreferences.setString(CAPreference.BACKGROUND_IMAGE, Uri.fromFile(image).toString());
        }).start();
    }

    // Launcher icon

    /**
     * Switches the launcher icon to the activity-alias ICON_ALIAS_PREFIX + backGroundColor (for
     * "Default": com.zenrilor.messaging.ui.activities.IconDefault): the other icon aliases are
     * disabled, and IconColorReceiver enables the chosen one. Nothing changes when the app has no
     * such alias.
     */
    public static void changeIcon(Context context, String backGroundColor) {
        String target = ICON_ALIAS_PREFIX + backGroundColor;
        PackageManager packageManager = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? PackageManager.MATCH_DISABLED_COMPONENTS
                : PackageManager.GET_DISABLED_COMPONENTS;
        List<String> otherIcons = new ArrayList<>();
        boolean targetFound = false;
        for (ResolveInfo info : packageManager.queryIntentActivities(launcher, flags)) {
            String name = info.activityInfo.name;
            if (name.equals(target)) {
                targetFound = true;
            } else if (name.startsWith(ICON_ALIAS_PREFIX)) {
                otherIcons.add(name);
            }
        }
        if (!targetFound) {
            Log.w(TAG, "No launcher icon " + target);
            return;
        }
        for (String name : otherIcons) {
            packageManager.setComponentEnabledSetting(new ComponentName(context, name),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        Intent pending = new Intent(ACTION_PENDING_PACKAGE_CHANGE);
        pending.setClass(context, IconColorReceiver.class);
        pending.putExtra(EXTRA_COMPONENT_NAME, target);
        context.sendBroadcast(pending);
    }

    // Helpers

    /**
     * The application context; before init has run (it runs on a start-up thread), the
     * application itself.
     */
    private static Context getContext() {
        Context context = sContext;
        return context != null ? context : MessagingApp.getApplication();
    }

    private static int getResourceColor(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    private static boolean isDarkTheme() {
        Theme theme = getTheme();
        return theme == Theme.DARK || theme == Theme.BLACK;
    }

    /**
     * The theme colour as shown while pressed.
     */
    private static int getPressedColor() {
        return ColorUtils.darken(getColor());
    }

    private static String getBubbleStyle() {
        return CAPreferences.getString(CAPreference.BUBBLES_STYLE).toLowerCase(Locale.ROOT);
    }

    /**
     * Picks the drawable of the chosen bubble style; the clean and none styles, and unknown
     * styles, draw a plain background.
     */
    private static int getBubbleRes(int newStyleRes, int classicStyleRes, int whatsappStyleRes) {
        String style = getBubbleStyle();
        if (style.equals(BubblePreferenceDialog.BUBBLE_NEW_STYLE)) {
            return newStyleRes;
        } else if (style.equals(BubblePreferenceDialog.BUBBLE_CLASSIC_STYLE)) {
            return classicStyleRes;
        } else if (style.equals(BubblePreferenceDialog.BUBBLE_WHATSAPP_STYLE)) {
            return whatsappStyleRes;
        }
        return R.drawable.bg_message;
    }

    /**
     * A filled shape; rectangles get rounded corners. A width or height of -1 leaves the size to
     * the view.
     */
    private static GradientDrawable createShape(int shape, int color, int width, int height) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(shape);
        drawable.setColor(color);
        if (shape == GradientDrawable.RECTANGLE) {
            drawable.setCornerRadius(Units.dpToPx(getContext(), 4));
        }
        drawable.setSize(width, height);
        return drawable;
    }

    private static StateListDrawable createPressedStateList(int shape, int pressedColor, int color, int width, int height) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, createShape(shape, pressedColor, width, height));
        drawable.addState(new int[]{}, createShape(shape, color, width, height));
        return drawable;
    }

    private static ColorStateList createCheckedStateList(int checkedColor, int color) {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {android.R.attr.state_pressed}, {}},
                new int[]{checkedColor, checkedColor, color});
    }

    private static ColorStateList createFocusedStateList(int focusedColor, int color) {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_focused}, {}},
                new int[]{focusedColor, color});
    }

    private static ColorStateList createButtonStateList(int disabledColor, int pressedColor, int color) {
        return new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                new int[]{disabledColor, pressedColor, color});
    }

    private static int[] getThemeColors(Context context) {
        TypedArray array = context.getResources().obtainTypedArray(R.array.theme_colors);
        int[] colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = array.getColor(i, DEFAULT_COLOR);
        }
        array.recycle();
        return colors;
    }

    /**
     * A pick stores the colour; the views registered for CAPreference.THEME refresh.
     */
    private static void showThemeColorPicker(Activity activity, int titleRes, int[] colors, int selectedColor) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.initialize(titleRes, colors, selectedColor, PICKER_COLUMNS, PICKER_SWATCH_SIZE);
        dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                CAPreferences.setString(CAPreference.THEME, String.valueOf(color));
                String iconColor = getIconColorName(activity, color);
                if (iconColor != null) {
                    ChangeIconColorJob.scheduleChangeIconColorJob(iconColor, color);
                }
            }
        });
        dialog.show(activity.getFragmentManager(), "colorpicker");
    }

    /**
     * The launcher icon's name for a theme colour: "Default" for the default colour, else its
     * palette entry's name ("palette_teal" gives "Teal"); null for a colour outside the palette.
     */
    private static String getIconColorName(Context context, int color) {
        if (color == DEFAULT_COLOR) {
            return "Default";
        }
        TypedArray array = context.getResources().obtainTypedArray(R.array.theme_colors);
        try {
            for (int i = 0; i < array.length(); i++) {
                if (array.getColor(i, DEFAULT_COLOR) == color) {
                    String name = context.getResources().getResourceEntryName(array.getResourceId(i, 0)).substring("palette_".length());
                    return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
                }
            }
            return null;
        } finally {
            array.recycle();
        }
    }

    private static void removeBackgroundImage() {
        deleteBackgroundImages(new File(getContext().getFilesDir(), BACKGROUND_IMAGE_DIR), null);
        CAPreferences.setString(CAPreference.BACKGROUND_IMAGE, "");
    }

    private static void deleteBackgroundImages(File dir, File keep) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.equals(keep)) {
                file.delete();
            }
        }
    }
}
