package com.zenrilor.messaging.ui.view.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.locks.Lock;

/**
 * Glide transformation that rounds the corners of the image, all four or only the top two, and
 * leaves a transparent margin around it. Radius and margin are in pixels of the bitmap.
 */
public class RoundedCornersTransformation extends BitmapTransformation {
    private static final String ID =
            "com.zenrilor.messaging.ui.view.transformations.RoundedCornersTransformation";

    public enum CornerType {
        ALL,
        /**
         * Top left and top right; the bottom corners stay square.
         */
        TOP
    }

    private final int mRadius;
    private final int mMargin;
    private final CornerType mCornerType;

    /**
     * Rounds all four corners. The context is not used by the transformation; Glide supplies
     * what it needs at transform time.
     */
    public RoundedCornersTransformation(Context context, int radius, int margin) {
        this(context, radius, margin, CornerType.ALL);
    }

    public RoundedCornersTransformation(Context context, int radius, int margin, CornerType cornerType) {
        mRadius = radius;
        mMargin = margin;
        mCornerType = cornerType;
    }

    /**
     * The result keeps the input's size; the image is drawn inside the margin with rounded
     * corners, and everything outside is transparent.
     */
    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform,
                               int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        RectF rect = new RectF(mMargin, mMargin, width - mMargin, height - mMargin);
        float r = mRadius;
        float[] radii = mCornerType == CornerType.TOP
                ? new float[]{r, r, r, r, 0, 0, 0, 0}
                : new float[]{r, r, r, r, r, r, r, r};
        Path path = new Path();
        path.addRoundRect(rect, radii, Path.Direction.CW);

        // Glide's own transformations draw under this lock to work around canvas problems on some
        // devices.
        Lock lock = TransformationUtils.getBitmapDrawableLock();
        lock.lock();
        try {
            Canvas canvas = new Canvas(result);
            canvas.drawPath(path, paint);
            canvas.setBitmap(null);
        } finally {
            lock.unlock();
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(StandardCharsets.UTF_8));
        messageDigest.update(ByteBuffer.allocate(12)
                .putInt(mRadius).putInt(mMargin).putInt(mCornerType.ordinal()).array());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RoundedCornersTransformation)) return false;
        RoundedCornersTransformation other = (RoundedCornersTransformation) o;
        return mRadius == other.mRadius && mMargin == other.mMargin && mCornerType == other.mCornerType;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() + 31 * (mRadius + 31 * (mMargin + 31 * mCornerType.ordinal()));
    }
}
