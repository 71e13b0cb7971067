package com.zenrilor.messaging.common;

import android.content.Context;
import android.graphics.Typeface;

import com.zenrilor.ThemeManager;
import com.zenrilor.messaging.enums.CAPreference;

/**
 * Text colour, typeface and size for each kind (type) of text in the app. The app's text views
 * read their type from the "type" attribute and ask here, so the font settings (family, weight,
 * size) and the theme apply to every text at once.
 */
public class FontManager {

    // Text types, as given by the "type" attribute of the app's text views.
    /** Headings, such as the first row of a table. */
    public static final int TEXT_TYPE_HEADER = 0;
    /** Body text. The default type. */
    public static final int TEXT_TYPE_PRIMARY = 1;
    /** Secondary lines, such as a contact's number under the name. */
    public static final int TEXT_TYPE_SECONDARY = 2;
    /** Small print, such as timestamps. */
    public static final int TEXT_TYPE_TERTIARY = 3;
    /** Category and section titles, in the theme colour. */
    public static final int TEXT_TYPE_CATEGORY = 4;
    public static final int TEXT_TYPE_DIALOG_TITLE = 5;
    public static final int TEXT_TYPE_DIALOG_MESSAGE = 6;
    /** Dialog buttons; shown upper-cased. */
    public static final int TEXT_TYPE_DIALOG_BUTTON = 7;
    /** Toolbar titles, on the theme colour. */
    public static final int TEXT_TYPE_TOOLBAR = 8;
    /** Labels of buttons filled with the theme colour. */
    public static final int TEXT_TYPE_BUTTON = 9;
    /** Toolbar subtitles, on the theme colour. */
    public static final int TEXT_TYPE_TOOLBAR_SUBTITLE = 10;
    /** Body text in the theme colour, such as links and highlights. */
    public static final int TEXT_TYPE_THEMED = 11;
    /** Flat buttons in the theme colour; shown upper-cased. */
    public static final int TEXT_TYPE_THEMED_BUTTON = 12;

    // Values of the font family setting (CAPreference.FONT_FAMILY).
    /** The app's font, which TypefaceManager puts in place of the serif typeface at start. */
    public static final int FONT_FAMILY_APP = 0;
    /** The system's sans-serif font. */
    public static final int FONT_FAMILY_SYSTEM = 1;

    // Values of the font weight setting (CAPreference.FONT_WEIGHT).
    public static final int FONT_WEIGHT_NORMAL = 2;
    public static final int FONT_WEIGHT_BOLD = 3;

    /**
     * Index of the "normal" entry of the font size setting (CAPreference.FONT_SIZE). Each step
     * away from it changes every text size by 2sp.
     */
    private static final int FONT_SIZE_NORMAL = 1;

    /**
     * The typeface for body text.
     */
    public static Typeface getFont(Context context) {
        return getFont(context, TEXT_TYPE_PRIMARY);
    }

    /**
     * The typeface of the chosen font family. Headings, titles and buttons are always bold; the
     * other types are bold only when the bold weight is chosen.
     */
    public static Typeface getFont(Context context, int type) {
        final Typeface family = Integer.parseInt(CAPreferences.getString(CAPreference.FONT_FAMILY)) == FONT_FAMILY_SYSTEM
                ? Typeface.SANS_SERIF
                : Typeface.SERIF;
        final boolean bold = isHeavyType(type)
                || Integer.parseInt(CAPreferences.getString(CAPreference.FONT_WEIGHT)) == FONT_WEIGHT_BOLD;
        return Typeface.create(family, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Size in sp: the type's size at the normal setting, moved 2sp per step of the font size
     * setting. Example: body text (16sp) at the setting after normal is 18sp.
     */
    public static int getTextSize(Context context, int type) {
        final int sizeStep = Integer.parseInt(CAPreferences.getString(CAPreference.FONT_SIZE)) - FONT_SIZE_NORMAL;
        return getNormalTextSize(type) + sizeStep * 2;
    }

    /**
     * Text on the theme colour (toolbars, filled buttons) follows the theme colour's brightness;
     * category and themed text is drawn in the theme colour; the rest follows the background
     * theme.
     */
    public static int getTextColor(Context context, int type) {
        switch (type) {
            case TEXT_TYPE_TOOLBAR:
            case TEXT_TYPE_BUTTON:
                return ThemeManager.getTextOnColorPrimary();
            case TEXT_TYPE_TOOLBAR_SUBTITLE:
                return ThemeManager.getTextOnColorSecondary();
            case TEXT_TYPE_CATEGORY:
            case TEXT_TYPE_THEMED:
            case TEXT_TYPE_THEMED_BUTTON:
                return ThemeManager.getColor();
            case TEXT_TYPE_SECONDARY:
            case TEXT_TYPE_TERTIARY:
            case TEXT_TYPE_DIALOG_MESSAGE:
                return ThemeManager.getTextOnBackgroundSecondary();
            default:
                return ThemeManager.getTextOnBackgroundPrimary();
        }
    }

    private static boolean isHeavyType(int type) {
        switch (type) {
            case TEXT_TYPE_HEADER:
            case TEXT_TYPE_CATEGORY:
            case TEXT_TYPE_DIALOG_TITLE:
            case TEXT_TYPE_DIALOG_BUTTON:
            case TEXT_TYPE_TOOLBAR:
            case TEXT_TYPE_BUTTON:
            case TEXT_TYPE_THEMED_BUTTON:
                return true;
            default:
                return false;
        }
    }

    private static int getNormalTextSize(int type) {
        switch (type) {
            case TEXT_TYPE_HEADER:
                return 18;
            case TEXT_TYPE_SECONDARY:
            case TEXT_TYPE_CATEGORY:
            case TEXT_TYPE_DIALOG_BUTTON:
            case TEXT_TYPE_BUTTON:
            case TEXT_TYPE_TOOLBAR_SUBTITLE:
            case TEXT_TYPE_THEMED_BUTTON:
                return 14;
            case TEXT_TYPE_TERTIARY:
                return 12;
            case TEXT_TYPE_DIALOG_TITLE:
            case TEXT_TYPE_TOOLBAR:
                return 20;
            default:
                // Body, dialog message and themed text.
                return 16;
        }
    }
}
