package com.zenrilor.messaging.common;

import android.graphics.Color;

/**
 * Blends two colours (e.g. a conversation's colour and the theme colour) through the CIE LCh
 * space, so the colours in between keep their lightness and saturation instead of going grey as
 * a plain ARGB mix does. Hue takes the shorter way round the colour wheel.
 */
public class CIELChEvaluator {

    // D65 white point
    private static final double XN = 0.95047;
    private static final double YN = 1.0;
    private static final double ZN = 1.08883;

    private final int mStartAlpha;
    private final int mEndAlpha;
    private final double[] mStart;
    private final double[] mEnd;

    public CIELChEvaluator(int startColor, int endColor) {
        mStartAlpha = Color.alpha(startColor);
        mEndAlpha = Color.alpha(endColor);
        mStart = toLch(startColor);
        mEnd = toLch(endColor);
    }

    /**
     * The colour at the fraction of the way from the start colour (0) to the end colour (1).
     */
    public int evaluate(float fraction) {
        double l = mStart[0] + (mEnd[0] - mStart[0]) * fraction;
        double c = mStart[1] + (mEnd[1] - mStart[1]) * fraction;
        double dh = mEnd[2] - mStart[2];
        if (dh > 180) {
            dh -= 360;
        } else if (dh < -180) {
            dh += 360;
        }
        double h = mStart[2] + dh * fraction;
        int alpha = Math.round(mStartAlpha + (mEndAlpha - mStartAlpha) * fraction);
        return fromLch(alpha, l, c, h);
    }

    private static double[] toLch(int color) {
        double r = toLinear(Color.red(color) / 255.0);
        double g = toLinear(Color.green(color) / 255.0);
        double b = toLinear(Color.blue(color) / 255.0);

        double x = 0.4124564 * r + 0.3575761 * g + 0.1804375 * b;
        double y = 0.2126729 * r + 0.7151522 * g + 0.0721750 * b;
        double z = 0.0193339 * r + 0.1191920 * g + 0.9503041 * b;

        double fx = labF(x / XN);
        double fy = labF(y / YN);
        double fz = labF(z / ZN);

        double l = 116 * fy - 16;
        double a = 500 * (fx - fy);
        double bb = 200 * (fy - fz);

        double c = Math.sqrt(a * a + bb * bb);
        double h = Math.toDegrees(Math.atan2(bb, a));
        if (h < 0) {
            h += 360;
        }
        return new double[]{l, c, h};
    }

    private static int fromLch(int alpha, double l, double c, double h) {
        double a = c * Math.cos(Math.toRadians(h));
        double bb = c * Math.sin(Math.toRadians(h));

        double fy = (l + 16) / 116;
        double fx = fy + a / 500;
        double fz = fy - bb / 200;

        double x = XN * labFInverse(fx);
        double y = YN * labFInverse(fy);
        double z = ZN * labFInverse(fz);

        double r = 3.2404542 * x - 1.5371385 * y - 0.4985314 * z;
        double g = -0.9692660 * x + 1.8760108 * y + 0.0415560 * z;
        double b = 0.0556434 * x - 0.2040259 * y + 1.0572252 * z;

        return Color.argb(alpha, toChannel(r), toChannel(g), toChannel(b));
    }

    private static double toLinear(double channel) {
        return channel <= 0.04045 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    private static int toChannel(double linear) {
        double srgb = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
        return (int) Math.round(Math.max(0, Math.min(1, srgb)) * 255);
    }

    private static double labF(double t) {
        double delta = 6.0 / 29;
        return t > delta * delta * delta ? Math.cbrt(t) : t / (3 * delta * delta) + 4.0 / 29;
    }

    private static double labFInverse(double t) {
        double delta = 6.0 / 29;
        return t > delta ? t * t * t : 3 * delta * delta * (t - 4.0 / 29);
    }
}
