package com.zenrilor.messaging.common;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

/**
 * Puts the app's own font files in the place of the system typefaces, so that every view asking
 * for one of those typefaces (in code or with android:typeface / android:fontFamily) draws with
 * the app's font instead.
 */
public class TypefaceManager {

    private static final String TAG = "TypefaceManager";

    /**
     * Loads fontAssetName from the app's assets and makes it the typeface that the static field
     * Typeface.<staticTypefaceFieldName> ("DEFAULT", "SANS_SERIF", "SERIF", "MONOSPACE") and the
     * matching system family name ("serif" for "SERIF") stand for. Example: overrideFont(context,
     * "SERIF", "fonts/proxima-nova-regular.ttf"). A font that cannot be loaded or a typeface
     * that cannot be replaced is logged, and the system typeface stays in place.
     */
    public static void overrideFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface customFont;
        try {
            customFont = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        } catch (RuntimeException e) {
            // createFromAsset throws when the asset is missing or is not a font.
            Log.e(TAG, "Cannot load font " + fontAssetName, e);
            return;
        }
        replaceStaticField(staticTypefaceFieldName, customFont);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            replaceSystemFamily(staticTypefaceFieldName, customFont);
        }
    }

    /**
     * Replaces the value of the public static Typeface field, read by Typeface.create(Typeface,
     * int) and by code that uses the field directly.
     */
    private static void replaceStaticField(String staticTypefaceFieldName, Typeface newTypeface) {
        try {
            final Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            field.setAccessible(true);
            field.set(null, newTypeface);
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            Log.e(TAG, "Cannot replace Typeface." + staticTypefaceFieldName, e);
        }
    }

    /**
     * From Lollipop, family names given in layouts are looked up in the system font map, so the
     * family that the static field stands for is replaced there too. "SANS_SERIF" becomes
     * "sans-serif".
     */
    @SuppressWarnings("unchecked")
    private static void replaceSystemFamily(String staticTypefaceFieldName, Typeface newTypeface) {
        final String familyName = "DEFAULT".equals(staticTypefaceFieldName)
                ? "sans-serif"
                : staticTypefaceFieldName.toLowerCase(Locale.ROOT).replace('_', '-');
        try {
            final Field field = Typeface.class.getDeclaredField("sSystemFontMap");
            field.setAccessible(true);
            final Map<String, Typeface> systemFontMap = (Map<String, Typeface>) field.get(null);
            if (systemFontMap != null) {
                systemFontMap.put(familyName, newTypeface);
            }
        } catch (NoSuchFieldException | IllegalAccessException | RuntimeException e) {
            // Newer releases may hide or freeze the map; the static field replacement still holds.
            Log.e(TAG, "Cannot replace the system font family " + familyName, e);
        }
    }
}
