// Stand-in for MPAndroidChart (not served here): a chart that joins its values with lines.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

/**
 * Draws each line data set as a straight or curved line through its points, with optional point
 * circles, and a crosshair at a highlighted point.
 */
public class LineChart extends BarLineChartBase<LineData> {

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Screen points {x0, y0, x1, y1, ...} of the entries the x animation shows.
     */
    private float[] points(LineDataSet set) {
        int count = visibleCount(set);
        float[] pts = new float[count * 2];
        for (int j = 0; j < count; j++) {
            Entry e = set.getEntryForIndex(j);
            pts[2 * j] = pixelX(e.getXIndex());
            pts[2 * j + 1] = pixelY(e.getVal() * mPhaseY, mAxisLeft);
        }
        return pts;
    }

    @Override
    protected void drawData(Canvas canvas) {
        Paint paint = mRenderer.getPaintRender();
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            float[] pts = points(set);
            int n = pts.length / 2;
            if (n == 0) {
                continue;
            }
            Path path = new Path();
            path.moveTo(pts[0], pts[1]);
            for (int j = 1; j < n; j++) {
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Control points follow the neighbours' direction, which smooths the joins.
                    int prevPrev = Math.max(j - 2, 0);
                    int next = Math.min(j + 1, n - 1);
                    float intensity = 0.2f;
                    float c1x = pts[2 * (j - 1)] + (pts[2 * j] - pts[2 * prevPrev]) * intensity;
                    float c1y = pts[2 * (j - 1) + 1] + (pts[2 * j + 1] - pts[2 * prevPrev + 1]) * intensity;
                    float c2x = pts[2 * j] - (pts[2 * next] - pts[2 * (j - 1)]) * intensity;
                    float c2y = pts[2 * j + 1] - (pts[2 * next + 1] - pts[2 * (j - 1) + 1]) * intensity;
                    path.cubicTo(c1x, c1y, c2x, c2y, pts[2 * j], pts[2 * j + 1]);
                } else {
                    path.lineTo(pts[2 * j], pts[2 * j + 1]);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.getLineWidth());
            paint.setColor(set.getColor());
            canvas.drawPath(path, paint);
            if (set.isDrawCirclesEnabled()) {
                float radius = Utils.convertDpToPixel(4f);
                mCirclePaint.setStyle(Paint.Style.FILL);
                for (int j = 0; j < n; j++) {
                    mCirclePaint.setColor(set.getColor(j));
                    canvas.drawCircle(pts[2 * j], pts[2 * j + 1], radius, mCirclePaint);
                }
            }
        }
    }

    @Override
    protected void drawHighlights(Canvas canvas) {
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setPathEffect(null);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
        mLinePaint.setColor(HIGHLIGHT_COLOR);
        for (Highlight h : mIndicesToHighlight) {
            LineDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) {
                continue;
            }
            Entry e = set.getEntryForXIndex(h.getXIndex());
            if (e == null) {
                continue;
            }
            float x = pixelX(e.getXIndex());
            float y = pixelY(e.getVal() * mPhaseY, mAxisLeft);
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mLinePaint);
            if (set.isHorizontalHighlightIndicatorEnabled()) {
                canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
            }
        }
    }

    @Override
    protected void drawValues(Canvas canvas) {
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            LineDataSet set = mData.getDataSetByIndex(i);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            applyValueTextStyle(set);
            float[] pts = points(set);
            float lift = Utils.convertDpToPixel(set.isDrawCirclesEnabled() ? 7f : 4f);
            for (int j = 0; j < pts.length / 2; j++) {
                if (!mViewPortHandler.isInBounds(pts[2 * j], pts[2 * j + 1])) {
                    continue;
                }
                Entry e = set.getEntryForIndex(j);
                canvas.drawText(formatValue(set, e.getVal(), e, i), pts[2 * j], pts[2 * j + 1] - lift, mTextPaint);
            }
        }
    }
}
