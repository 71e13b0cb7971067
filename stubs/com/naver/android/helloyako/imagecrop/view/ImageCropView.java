// Stand-in for the helloyako imagecrop library (not served here): an image view with a fixed crop frame.
package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted into the view under a centred crop frame of a fixed aspect ratio. The
 * image can be zoomed (between the given minimum and maximum, 1 being fitted) and moved, and is
 * kept covering the frame; getCroppedImage returns the part of the bitmap inside the frame.
 */
public class ImageCropView extends ImageView {

    private Bitmap mBitmap;
    private float mMinZoom = 1f;
    private float mMaxZoom = 3f;
    private int mAspectX = 1;
    private int mAspectY = 1;
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final RectF mCropRect = new RectF();
    private final Paint mOutsidePaint = new Paint();
    private final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public ImageCropView(Context context) {
        this(context, null);
    }

    public ImageCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setScaleType(ScaleType.MATRIX);
        mOutsidePaint.setColor(Color.argb(153, 0, 0, 0));
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(Color.WHITE);
        mFramePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float zoom = currentZoom();
                float target = Math.max(mMinZoom, Math.min(mMaxZoom, zoom * detector.getScaleFactor()));
                mSuppMatrix.postScale(target / zoom, target / zoom, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    /**
     * Shows the bitmap fitted into the view; zooming is limited to minZoom..maxZoom times that.
     */
    public void setImageBitmap(Bitmap bitmap, float minZoom, float maxZoom) {
        mBitmap = bitmap;
        mMinZoom = minZoom;
        mMaxZoom = Math.max(minZoom, maxZoom);
        super.setImageBitmap(bitmap);
        mSuppMatrix.reset();
        layoutImage();
    }

    /**
     * Shape of the crop frame, e.g. (1, 1) for a square.
     */
    public void setAspectRatio(int aspectX, int aspectY) {
        mAspectX = aspectX;
        mAspectY = aspectY;
        layoutImage();
    }

    /**
     * The part of the bitmap inside the crop frame, or null without a bitmap. Before the view has
     * a size, the largest centred part of the frame's shape is taken.
     */
    public Bitmap getCroppedImage() {
        if (mBitmap == null) {
            return null;
        }
        Rect area;
        if (getWidth() == 0 || getHeight() == 0) {
            RectF fitted = largestFrame(mBitmap.getWidth(), mBitmap.getHeight());
            area = new Rect(Math.round(fitted.left), Math.round(fitted.top),
                    Math.round(fitted.right), Math.round(fitted.bottom));
        } else {
            Matrix inverse = new Matrix();
            mDisplayMatrix.invert(inverse);
            RectF source = new RectF(mCropRect);
            inverse.mapRect(source);
            area = new Rect(Math.round(source.left), Math.round(source.top),
                    Math.round(source.right), Math.round(source.bottom));
        }
        if (!area.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight()) || area.isEmpty()) {
            return mBitmap;
        }
        return Bitmap.createBitmap(mBitmap, area.left, area.top, area.width(), area.height());
    }

    /**
     * The largest rectangle of the frame's shape centred in a width x height area.
     */
    private RectF largestFrame(float width, float height) {
        float ratio = mAspectX <= 0 || mAspectY <= 0 ? width / height : (float) mAspectX / mAspectY;
        float w = width;
        float h = w / ratio;
        if (h > height) {
            h = height;
            w = h * ratio;
        }
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /**
     * Fits the bitmap into the view and places the crop frame inside the fitted image.
     */
    private void layoutImage() {
        if (mBitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min(viewW / mBitmap.getWidth(), viewH / mBitmap.getHeight());
        float imageW = mBitmap.getWidth() * scale;
        float imageH = mBitmap.getHeight() * scale;
        float left = getPaddingLeft() + (viewW - imageW) / 2f;
        float top = getPaddingTop() + (viewH - imageH) / 2f;
        mBaseMatrix.reset();
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate(left, top);
        RectF frame = largestFrame(imageW, imageH);
        frame.offset(left, top);
        mCropRect.set(frame);
        applyMatrix();
    }

    private float currentZoom() {
        float[] values = new float[9];
        mSuppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Shows the image with the current zoom and move, moved back where it would leave part of the
     * frame uncovered.
     */
    private void applyMatrix() {
        if (mBitmap == null) {
            return;
        }
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mDisplayMatrix.mapRect(image);
        float dx = 0f;
        float dy = 0f;
        if (image.width() >= mCropRect.width()) {
            if (image.left > mCropRect.left) {
                dx = mCropRect.left - image.left;
            } else if (image.right < mCropRect.right) {
                dx = mCropRect.right - image.right;
            }
        } else {
            dx = mCropRect.centerX() - image.centerX();
        }
        if (image.height() >= mCropRect.height()) {
            if (image.top > mCropRect.top) {
                dy = mCropRect.top - image.top;
            } else if (image.bottom < mCropRect.bottom) {
                dy = mCropRect.bottom - image.bottom;
            }
        } else {
            dy = mCropRect.centerY() - image.centerY();
        }
        mSuppMatrix.postTranslate(dx, dy);
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDisplayMatrix);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBitmap == null) {
            return super.onTouchEvent(event);
        }
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmap == null || mCropRect.isEmpty()) {
            return;
        }
        // Dims everything around the frame, then outlines it.
        canvas.drawRect(0, 0, getWidth(), mCropRect.top, mOutsidePaint);
        canvas.drawRect(0, mCropRect.bottom, getWidth(), getHeight(), mOutsidePaint);
        canvas.drawRect(0, mCropRect.top, mCropRect.left, mCropRect.bottom, mOutsidePaint);
        canvas.drawRect(mCropRect.right, mCropRect.top, getWidth(), mCropRect.bottom, mOutsidePaint);
        canvas.drawRect(mCropRect, mFramePaint);
    }
}
