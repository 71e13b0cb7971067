// Stand-in for the vectorchildfinder library (not served here): a vector drawable whose paths stay reachable by name.
package com.devs.vectorchildfinder;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Xml;

import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Draws a &lt;vector&gt; drawable resource (groups with their transforms, clip paths and filled or
 * stroked paths) read from its XML. Paths are drawn with their current colours on every draw, so
 * a colour changed through VFullPath shows at the next redraw.
 */
public class VectorDrawableCompat extends Drawable {

    /**
     * One &lt;path&gt; of the vector: its name, shape and paint settings.
     */
    public static class VFullPath {
        private final String mName;
        private final Path mPath;
        private int mFillColor;
        private final float mFillAlpha;
        private final int mStrokeColor;
        private final float mStrokeAlpha;
        private final float mStrokeWidth;
        private final boolean mEvenOdd;

        VFullPath(String name, Path path, int fillColor, float fillAlpha, int strokeColor,
                  float strokeAlpha, float strokeWidth, boolean evenOdd) {
            mName = name;
            mPath = path;
            mFillColor = fillColor;
            mFillAlpha = fillAlpha;
            mStrokeColor = strokeColor;
            mStrokeAlpha = strokeAlpha;
            mStrokeWidth = strokeWidth;
            mEvenOdd = evenOdd;
        }

        public int getFillColor() {
            return mFillColor;
        }

        public void setFillColor(int fillColor) {
            mFillColor = fillColor;
        }
    }

    /** A drawing step: a group transform, a clip or a path, in document order. */
    private static final class Node {
        final Matrix groupMatrix;
        final List<Node> children;
        final Path clipPath;
        final VFullPath path;

        Node(Matrix groupMatrix, List<Node> children, Path clipPath, VFullPath path) {
            this.groupMatrix = groupMatrix;
            this.children = children;
            this.clipPath = clipPath;
            this.path = path;
        }
    }

    private static final int[] VECTOR_ATTRS = sorted(android.R.attr.width, android.R.attr.height,
            android.R.attr.viewportWidth, android.R.attr.viewportHeight, android.R.attr.alpha);
    private static final int[] GROUP_ATTRS = sorted(android.R.attr.rotation, android.R.attr.pivotX,
            android.R.attr.pivotY, android.R.attr.scaleX, android.R.attr.scaleY,
            android.R.attr.translateX, android.R.attr.translateY);
    private static final int[] PATH_ATTRS = sorted(android.R.attr.name, android.R.attr.pathData,
            android.R.attr.fillColor, android.R.attr.fillAlpha, android.R.attr.strokeColor,
            android.R.attr.strokeAlpha, android.R.attr.strokeWidth, android.R.attr.fillType);

    private final List<Node> mRoot = new ArrayList<>();
    private final List<VFullPath> mPaths = new ArrayList<>();
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mWidth;
    private int mHeight;
    private float mViewportWidth = 1f;
    private float mViewportHeight = 1f;
    private float mRootAlpha = 1f;
    private int mAlpha = 255;

    private VectorDrawableCompat() {
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Reads the vector drawable resource; theme attributes resolve against theme when given.
     */
    public static VectorDrawableCompat create(Resources res, int resId, Resources.Theme theme) {
        VectorDrawableCompat drawable = new VectorDrawableCompat();
        try (XmlResourceParser parser = res.getXml(resId)) {
            drawable.inflate(res, parser, theme);
        } catch (XmlPullParserException | IOException e) {
            throw new Resources.NotFoundException("Cannot read vector drawable " + resId + ": " + e);
        }
        return drawable;
    }

    /**
     * The path with the given name, or null.
     */
    VFullPath findPath(String name) {
        for (VFullPath path : mPaths) {
            if (name != null && name.equals(path.mName)) {
                return path;
            }
        }
        return null;
    }

    private static int[] sorted(int... attrs) {
        int[] copy = attrs.clone();
        Arrays.sort(copy);
        return copy;
    }

    private static int index(int[] attrs, int attr) {
        return Arrays.binarySearch(attrs, attr);
    }

    private static TypedArray obtain(Resources res, Resources.Theme theme, AttributeSet attrs, int[] wanted) {
        return theme != null ? theme.obtainStyledAttributes(attrs, wanted, 0, 0) : res.obtainAttributes(attrs, wanted);
    }

    private void inflate(Resources res, XmlResourceParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        List<List<Node>> stack = new ArrayList<>();
        stack.add(mRoot);
        int type;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                List<Node> current = stack.get(stack.size() - 1);
                switch (parser.getName()) {
                    case "vector": {
                        TypedArray a = obtain(res, theme, attrs, VECTOR_ATTRS);
                        mWidth = (int) a.getDimension(index(VECTOR_ATTRS, android.R.attr.width), 0f);
                        mHeight = (int) a.getDimension(index(VECTOR_ATTRS, android.R.attr.height), 0f);
                        mViewportWidth = a.getFloat(index(VECTOR_ATTRS, android.R.attr.viewportWidth), mWidth);
                        mViewportHeight = a.getFloat(index(VECTOR_ATTRS, android.R.attr.viewportHeight), mHeight);
                        mRootAlpha = a.getFloat(index(VECTOR_ATTRS, android.R.attr.alpha), 1f);
                        a.recycle();
                        break;
                    }
                    case "group": {
                        TypedArray a = obtain(res, theme, attrs, GROUP_ATTRS);
                        float pivotX = a.getFloat(index(GROUP_ATTRS, android.R.attr.pivotX), 0f);
                        float pivotY = a.getFloat(index(GROUP_ATTRS, android.R.attr.pivotY), 0f);
                        Matrix matrix = new Matrix();
                        matrix.postTranslate(-pivotX, -pivotY);
                        matrix.postScale(a.getFloat(index(GROUP_ATTRS, android.R.attr.scaleX), 1f),
                                a.getFloat(index(GROUP_ATTRS, android.R.attr.scaleY), 1f));
                        matrix.postRotate(a.getFloat(index(GROUP_ATTRS, android.R.attr.rotation), 0f));
                        matrix.postTranslate(a.getFloat(index(GROUP_ATTRS, android.R.attr.translateX), 0f) + pivotX,
                                a.getFloat(index(GROUP_ATTRS, android.R.attr.translateY), 0f) + pivotY);
                        a.recycle();
                        List<Node> children = new ArrayList<>();
                        current.add(new Node(matrix, children, null, null));
                        stack.add(children);
                        break;
                    }
                    case "clip-path": {
                        TypedArray a = obtain(res, theme, attrs, PATH_ATTRS);
                        String data = a.getString(index(PATH_ATTRS, android.R.attr.pathData));
                        a.recycle();
                        if (data != null) {
                            current.add(new Node(null, null, PathParser.createPathFromPathData(data), null));
                        }
                        break;
                    }
                    case "path": {
                        TypedArray a = obtain(res, theme, attrs, PATH_ATTRS);
                        String data = a.getString(index(PATH_ATTRS, android.R.attr.pathData));
                        if (data != null) {
                            VFullPath path = new VFullPath(
                                    a.getString(index(PATH_ATTRS, android.R.attr.name)),
                                    PathParser.createPathFromPathData(data),
                                    a.getColor(index(PATH_ATTRS, android.R.attr.fillColor), Color.TRANSPARENT),
                                    a.getFloat(index(PATH_ATTRS, android.R.attr.fillAlpha), 1f),
                                    a.getColor(index(PATH_ATTRS, android.R.attr.strokeColor), Color.TRANSPARENT),
                                    a.getFloat(index(PATH_ATTRS, android.R.attr.strokeAlpha), 1f),
                                    a.getFloat(index(PATH_ATTRS, android.R.attr.strokeWidth), 0f),
                                    a.getInt(index(PATH_ATTRS, android.R.attr.fillType), 0) == 1);
                            mPaths.add(path);
                            current.add(new Node(null, null, null, path));
                        }
                        a.recycle();
                        break;
                    }
                    default:
                        break;
                }
            } else if (type == XmlPullParser.END_TAG && "group".equals(parser.getName())) {
                stack.remove(stack.size() - 1);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty() || mViewportWidth <= 0f || mViewportHeight <= 0f) {
            return;
        }
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / mViewportWidth, bounds.height() / mViewportHeight);
        drawNodes(canvas, mRoot);
        canvas.restore();
    }

    private void drawNodes(Canvas canvas, List<Node> nodes) {
        canvas.save();
        for (Node node : nodes) {
            if (node.children != null) {
                canvas.save();
                canvas.concat(node.groupMatrix);
                drawNodes(canvas, node.children);
                canvas.restore();
            } else if (node.clipPath != null) {
                // A clip applies to the paths after it in the same group.
                canvas.clipPath(node.clipPath);
            } else {
                drawPath(canvas, node.path);
            }
        }
        canvas.restore();
    }

    private void drawPath(Canvas canvas, VFullPath path) {
        path.mPath.setFillType(path.mEvenOdd ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
        float alpha = mRootAlpha * mAlpha / 255f;
        if (Color.alpha(path.mFillColor) != 0) {
            mFillPaint.setColor(path.mFillColor);
            mFillPaint.setAlpha(Math.round(Color.alpha(path.mFillColor) * path.mFillAlpha * alpha));
            canvas.drawPath(path.mPath, mFillPaint);
        }
        if (Color.alpha(path.mStrokeColor) != 0 && path.mStrokeWidth > 0f) {
            mStrokePaint.setColor(path.mStrokeColor);
            mStrokePaint.setAlpha(Math.round(Color.alpha(path.mStrokeColor) * path.mStrokeAlpha * alpha));
            mStrokePaint.setStrokeWidth(path.mStrokeWidth);
            canvas.drawPath(path.mPath, mStrokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mFillPaint.setColorFilter(colorFilter);
        mStrokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
