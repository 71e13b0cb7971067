/*
 * Derives lighter, darker and contrasting colors from packed ARGB ints, converts between hex
 * strings and HSL, and measures brightness and color distance. The brightness checks isDark and
 * isGoodContrastColor drive the loops in getTheBestBackgroundContrast and autoContrast, which keep
 * adjusting a color until the contrast test passes. Lightening scales RGB channels, and darkening
 * scales the HSV value. Results built with Color.argb(255, ...) or HSVToColor without an alpha
 * argument are opaque.
 */
package com.zenrilor.messaging.common.utils;

import android.animation.ArgbEvaluator;
import android.graphics.Color;

import androidx.annotation.ColorInt;

import java.util.ArrayList;

public class ColorUtils {

    public static int lighten(int theColor)
    {
        return lighten(theColor, 0.10);
    }

    /**
     * Scales each RGB channel by 1 + fraction; for example, (200,100,50) at 0.10 becomes
     * (220,110,55). The input alpha is dropped.
     */
    public static int lighten(int theColor, double fraction)
    {
        double red = Color.red(theColor);
        double green = Color.green(theColor);
        double blue = Color.blue(theColor);

        double factor = fraction + 1.0;
        red = red * factor;
        green = green * factor;
        blue = blue * factor;

        double max = Math.max(red, Math.max(green, blue));
        // When a channel overflows, the channels are rescaled toward white so the largest lands at
        // 255.999 while their sum stays unchanged. Truncating to int then turns 255.999 into 255.
        if (max > 255.999) {
            // redistribute the overflow over all channels
            double total = red + green + blue;
            // A sum at or above three full channels cannot be kept without exceeding 255 per
            // channel, so plain white is returned.
            if (total >= 767.997) {
                return Color.WHITE;
            }
            double scale = (767.997 - total) / (3.0 * max - total);
            double offset = 255.999 - max * scale;
            red = red * scale + offset;
            green = green * scale + offset;
            blue = offset + scale * blue;
        }

        return Color.argb(255, (int) red, (int) green, (int) blue);
    }

    public static int doubleLighten(int theColor)
    {
        double red = Color.red(theColor);
        double green = Color.green(theColor);
        double blue = Color.blue(theColor);

        // Uses a fixed factor of 1.8 with the same overflow handling as lighten. For example,
        // (200,100,50) becomes (360,180,90), overflows, and is rebalanced with a scale of about
        // 0.307 and an offset of about 145.6 to (255,200,173).
        red = red * 1.8;
        green = green * 1.8;
        blue = blue * 1.8;

        double max = Math.max(red, Math.max(green, blue));
        if (max > 255.999) {
            // redistribute the overflow over all channels
            double total = red + green + blue;
            if (total >= 767.997) {
                return Color.WHITE;
            }
            double scale = (767.997 - total) / (3.0 * max - total);
            double offset = 255.999 - max * scale;
            red = red * scale + offset;
            green = green * scale + offset;
            blue = offset + scale * blue;
        }

        return Color.argb(255, (int) red, (int) green, (int) blue);
    }

    public static int darken(int theColor)
    {
        // Keeps hue and saturation and multiplies the HSV value by 0.85, so the result is 15%
        // darker and opaque.
        float[] hsv = new float[3];
        Color.colorToHSV(theColor, hsv);
        hsv[2] *= 0.85f; // value component
        theColor = Color.HSVToColor(hsv);

        return theColor;
    }

    /**
     * p_factor is the fraction removed from the HSV value, so 0.2 keeps 80% of the brightness.
     */
    public static int darken(int theColor, float p_factor)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(theColor, hsv);
        hsv[2] *= (1f - p_factor);
        return Color.HSVToColor(hsv);
    }

    public static int doubleDarken(int theColor)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(theColor, hsv);
        hsv[2] *= 0.6f; // value component
        theColor = Color.HSVToColor(hsv);

        return theColor;
    }

    /**
     * color float 0-1
     * @return float[0] h, float[1] s, float[2] l
     */
    public static float[] colorToHsl(String hexColor) {
        // The masks read only RGB, so any alpha in the parsed string is ignored.
        int color = Color.parseColor(hexColor);
        float r = ((color & 0xff0000) >> 16) / 255.0f;
        float g = ((color & 0xff00) >> 8) / 255.0f;
        float b = (color & 0xff) / 255.0f;
        float max = Math.max(Math.max(r, g), b);
        float min = Math.min(Math.min(r, g), b);
        // For grays, max equals min, so hue and saturation stay 0. For example, "#FF0000" gives l
        // 0.5, s 1 and h 0, returned as {0, 1, 0.5}.
        float h = 0, s = 0, l = (max + min) * 0.5f;
        float deltaMaxMin = max - min;
        if (deltaMaxMin != 0f) {
            //saturation
            s = deltaMaxMin / (1f - Math.abs(2f * l - 1f));
            //hue
            if (max == r) {
                h = ((g - b) / deltaMaxMin);
                if(h < 0){
                    h += 6;
                }
            } else if (max == g) {
                h = ((b - r) / deltaMaxMin) + 2;
            } else if (max == b) {
                h = ((r - g) / deltaMaxMin) + 4;
            }
        }
        return new float[]{h * 60, s, l};
    }

    /**
     * H 0-360
     * S 0-1
     * L 0-1
     */
    public static String hslToColor(int alpha, float H, float S, float L) {
        // Converts HSL to HSV before calling the platform. For H 0, S 1, L 0.5: L becomes 1, S
        // stays 1, S2 is 2, S1 is 1 and L1 is 1. That gives HSV(0,1,1), which is "#FFFF0000" for
        // alpha 255.
        L *= 2f;
        S = S * (L <= 1f ? L : (2f - L));
        float S2 = L + S;
        float S1;    // actual saturation of pixel
        if (S2 == 0)
            S1 = 0;    // avoid divide by 0 error
        else
            S1 = 2f * S / S2;
        float L1 = S2 / 2f;
        float[] hsv = {H, S1, L1};
        // %08x prints eight hex digits with alpha first, and the result is then uppercased.
        return String.format("#%08x",(0xFFFFFFFF & Color.HSVToColor(alpha, hsv))).toUpperCase();
    }

    /**
     * Returns a one-element list holding either the original string, if it already contrasts, or
     * an adjusted "#AARRGGBB". Each round moves saturation and lightness by rate times their
     * current value, or by rate*0.1 when they are zero. The direction is up for dark text and down
     * for light text. The rate grows 0.1, 0.3, 0.5 and so on.
     */
    public static ArrayList<String> getTheBestBackgroundContrast(String textHex, String backgroundHex){
        boolean ok = false;
        ArrayList<String> results = new ArrayList<>();
        results.add(backgroundHex);

        float rate = 0.1f;
        while(!ok){
            ok = isGoodContrastColor(Color.parseColor(textHex), Color.parseColor(backgroundHex));
            if(!ok){
                float[] hsl = colorToHsl(backgroundHex);
                if(isDark(Color.parseColor(textHex))){
                    backgroundHex = hslToColor(255, hsl[0], hsl[1]+(hsl[1]>0?hsl[1]*rate:rate*0.1f), Math.min(1f, hsl[2]+(hsl[2]>0?hsl[2]*rate:rate*0.1f)));
                }else{
                    backgroundHex = hslToColor(255, hsl[0], hsl[1]-(hsl[1]>0?hsl[1]*rate:rate*0.1f), Math.max(0f, hsl[2]-(hsl[2]>0?hsl[2]*rate:rate*0.1f)));
                }
                hsl = colorToHsl(backgroundHex);
                results.clear();
                results.add(backgroundHex);
                ok = isGoodContrastColor(Color.parseColor(textHex), Color.parseColor(backgroundHex));
                rate += 0.2f;
            }
        }
        return results;
    }

    /**
     * Weighted RGB distance in which the red mean sets the red and blue weights; >>8 divides by
     * 256 in integer math. Black against white gives about 764.8.
     */
    public static double colorDistance(@ColorInt int c1, @ColorInt int c2) {
        int red1 = Color.red(c1);
        int red2 = Color.red(c2);
        int rmean = (red1 + red2) >> 1;
        int r = red1 - red2;
        int g = Color.green(c1) - Color.green(c2);
        int b = Color.blue(c1) - Color.blue(c2);
        return Math.sqrt((((512+rmean)*r*r)>>8) + 4*g*g + (((767-rmean)*b*b)>>8));
    }


    public static boolean isDark(@ColorInt int color) {
        // A color counts as dark when its weighted luma over 255 is at most 0.5, so gray 127 is
        // dark and gray 128 is not.
        return !(((0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255) > 0.5);
    }

    public static boolean isGoodContrastColor(@ColorInt int color, @ColorInt int backgroundColor) {
        double o1 = (299 * Color.red(color) +
                587 * Color.green(color) + 114 * Color.blue(color)) / 1000f;

        double o2 = (299 * Color.red(backgroundColor) +
                587 * Color.green(backgroundColor) + 114 * Color.blue(backgroundColor)) / 1000f;

        // Both values are lumas on a 0-255 scale. Contrast is good only when they differ by more
        // than 95; for example, white on gray 150 passes with 105.
        return (Math.abs(o1 - o2) > 95);
    }

    public static int autoContrast(@ColorInt int color, float range) {
        if (!isDark(color)) {
            return interpolateColor(color, Color.BLACK, range);
        } else {
            return interpolateColor(color, Color.WHITE, range);
        }
    }

    public static int autoContrast(@ColorInt int color, @ColorInt int backgroundColor) {
        if (isGoodContrastColor(color, backgroundColor)) {
            return color;
        }
        float range = 0.2f;
        // Each pass mixes 20% of the remaining gap toward white on dark backgrounds or toward
        // black on light ones, so after n passes 0.8^n of the gap is left. The method returns the
        // first color that passes.
        while (true) {
            color = interpolateColor(color, isDark(backgroundColor) ? Color.WHITE : Color.BLACK, range);
            if (isGoodContrastColor(color, backgroundColor)) {
                return color;
            }
        }
    }

    /**
     * Opposite of the range overload of autoContrast: dark colors move further toward black, and
     * light ones toward white.
     */
    public static int autoEnhance(@ColorInt int color, float range) {
        if (isDark(color)) {
            return interpolateColor(color, Color.BLACK, range);
        } else {
            return interpolateColor(color, Color.WHITE, range);
        }
    }

    /**
     * A fraction of 0 returns color1 and 1 returns color2; alpha is interpolated too.
     */
    private static int interpolateColor(@ColorInt int color1, @ColorInt int color2, float fraction) {
        return (int) new ArgbEvaluator().evaluate(fraction, color1, color2);
    }
}
