package com.zenrilor.messaging.ui.popupreply;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.zenrilor.messages.improved.R;

/**
 * Frame that holds an activity's whole window content and lets the user drag it off the screen
 * from one of its edges (left, right or bottom) to close the activity. A drag that passes a third
 * of the way, or a fling in the closing direction, slides the content out and finishes the
 * activity; a shorter one springs back. While the content moves, a shadow follows its leading
 * edge and the uncovered part is dimmed, fading as the content leaves.
 *
 * Attributes of the SwipeBackLayout styleable, by index: 0 edge flag (which edges start a drag:
 * left 1, right 2, bottom 8, all 11; left when unset), 1 edge size (width of the touch band along
 * an edge; 20dp when unset), 2 to 4 the shadow drawables drawn beside the bottom, left and right
 * edge of the content (a soft gradient when unset).
 */
public class SwipeBackLayout extends FrameLayout {

    private static final int EDGE_LEFT = ViewDragHelper.EDGE_LEFT;
    private static final int EDGE_RIGHT = ViewDragHelper.EDGE_RIGHT;
    private static final int EDGE_BOTTOM = ViewDragHelper.EDGE_BOTTOM;

    private static final int DEFAULT_EDGE_SIZE_DP = 20;
    private static final int DEFAULT_SHADOW_SIZE_DP = 12;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    /**
     * Part of the way out past which a released drag closes the activity.
     */
    private static final float CLOSE_THRESHOLD = 0.3f;

    /**
     * Alpha of the dim over the uncovered part when the drag starts.
     */
    private static final int BASE_SCRIM_ALPHA = 0x99;

    private final ViewDragHelper mDragHelper;
    private final int mEdgeFlags;
    private final int mEdgeSize;
    private final Drawable mShadowBottom;
    private final Drawable mShadowLeft;
    private final Drawable mShadowRight;

    private Activity mActivity;
    private View mContentView;

    /**
     * The edge the current drag started from, or 0 while no drag is possible.
     */
    private int mTrackingEdge;

    /**
     * How far the content is out, from 0 (in place) to 1 (gone).
     */
    private float mScrollPercent;

    /**
     * Offset of the content from its laid out place, kept so a layout pass during a drag does not
     * snap it back.
     */
    private int mOffsetLeft;
    private int mOffsetTop;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;

        TypedArray styled = context.obtainStyledAttributes(attrs, R.styleable.SwipeBackLayout);
        mEdgeFlags = styled.getInt(0, EDGE_LEFT);
        mEdgeSize = styled.getDimensionPixelSize(1, Math.round(DEFAULT_EDGE_SIZE_DP * density));
        int shadowSize = Math.round(DEFAULT_SHADOW_SIZE_DP * density);
        Drawable shadowBottom = styled.getDrawable(2);
        Drawable shadowLeft = styled.getDrawable(3);
        Drawable shadowRight = styled.getDrawable(4);
        styled.recycle();

        // Each default shadow is darkest next to the content and fades away from it.
        mShadowBottom = shadowBottom != null ? shadowBottom
                : createShadow(GradientDrawable.Orientation.BOTTOM_TOP, 0, shadowSize);
        mShadowLeft = shadowLeft != null ? shadowLeft
                : createShadow(GradientDrawable.Orientation.LEFT_RIGHT, shadowSize, 0);
        mShadowRight = shadowRight != null ? shadowRight
                : createShadow(GradientDrawable.Orientation.RIGHT_LEFT, shadowSize, 0);

        mDragHelper = ViewDragHelper.create(this, new DragCallback());
        mDragHelper.setMinVelocity(MIN_FLING_VELOCITY_DP * density);
    }

    private static Drawable createShadow(GradientDrawable.Orientation orientation, int width, int height) {
        GradientDrawable shadow = new GradientDrawable(orientation, new int[]{Color.TRANSPARENT, 0x44000000});
        shadow.setSize(width, height);
        return shadow;
    }

    /**
     * Moves the activity's window content into this layout and puts this layout in its place.
     * The window background goes with the content, and the window itself becomes transparent, so
     * what lies behind shows as the content is dragged away. Called once the content is set.
     */
    void attachToActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        if (decor.getChildCount() == 0 || decor.getChildAt(0) == this) {
            return;
        }
        View decorChild = decor.getChildAt(0);
        Drawable windowBackground = decor.getBackground();
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (decorChild.getBackground() == null && windowBackground != null) {
            decorChild.setBackground(windowBackground);
        }
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The enabled edge whose touch band holds the point, or 0.
     */
    private int edgeAt(float x, float y) {
        if ((mEdgeFlags & EDGE_LEFT) != 0 && x <= mEdgeSize) {
            return EDGE_LEFT;
        }
        if ((mEdgeFlags & EDGE_RIGHT) != 0 && x >= getWidth() - mEdgeSize) {
            return EDGE_RIGHT;
        }
        if ((mEdgeFlags & EDGE_BOTTOM) != 0 && y >= getHeight() - mEdgeSize) {
            return EDGE_BOTTOM;
        }
        return 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mContentView == null) {
            return super.onInterceptTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && mDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            mTrackingEdge = edgeAt(event.getX(), event.getY());
        }
        if (mTrackingEdge == 0) {
            return false;
        }
        try {
            return mDragHelper.shouldInterceptTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            // A pointer the helper did not see go down (multi-touch edge cases) ends the drag.
            mDragHelper.cancel();
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mContentView == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                && mDragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            mTrackingEdge = edgeAt(event.getX(), event.getY());
        }
        if (mTrackingEdge == 0) {
            return super.onTouchEvent(event);
        }
        try {
            mDragHelper.processTouchEvent(event);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            mDragHelper.cancel();
            return false;
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mContentView != null && (mOffsetLeft != 0 || mOffsetTop != 0)) {
            mContentView.offsetLeftAndRight(mOffsetLeft);
            mContentView.offsetTopAndBottom(mOffsetTop);
        }
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (child == mContentView && mScrollPercent > 0
                && mDragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            drawScrim(canvas, child);
            drawShadow(canvas, child);
        }
        return result;
    }

    private void drawScrim(Canvas canvas, View child) {
        int alpha = (int) (BASE_SCRIM_ALPHA * (1 - mScrollPercent));
        canvas.save();
        if (mTrackingEdge == EDGE_LEFT) {
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
        } else if (mTrackingEdge == EDGE_RIGHT) {
            canvas.clipRect(child.getRight(), 0, getWidth(), getHeight());
        } else {
            canvas.clipRect(0, child.getBottom(), getWidth(), getHeight());
        }
        canvas.drawColor(alpha << 24);
        canvas.restore();
    }

    private void drawShadow(Canvas canvas, View child) {
        Drawable shadow;
        if (mTrackingEdge == EDGE_LEFT) {
            shadow = mShadowLeft;
            shadow.setBounds(child.getLeft() - shadow.getIntrinsicWidth(), child.getTop(),
                    child.getLeft(), child.getBottom());
        } else if (mTrackingEdge == EDGE_RIGHT) {
            shadow = mShadowRight;
            shadow.setBounds(child.getRight(), child.getTop(),
                    child.getRight() + shadow.getIntrinsicWidth(), child.getBottom());
        } else {
            shadow = mShadowBottom;
            shadow.setBounds(child.getLeft(), child.getBottom(), child.getRight(),
                    child.getBottom() + shadow.getIntrinsicHeight());
        }
        shadow.setAlpha((int) (255 * (1 - mScrollPercent)));
        shadow.draw(canvas);
    }

    /**
     * Finishes the activity without a closing animation, since the content has already left.
     */
    private void finishActivity() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mActivity.finish();
            mActivity.overridePendingTransition(0, 0);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mContentView && mTrackingEdge != 0;
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            return (mTrackingEdge & (EDGE_LEFT | EDGE_RIGHT)) != 0 ? getWidth() : 0;
        }

        @Override
        public int getViewVerticalDragRange(View child) {
            return mTrackingEdge == EDGE_BOTTOM ? getHeight() : 0;
        }

        /**
         * From the left edge the content moves right only, from the right edge left only; it
         * stays in its column otherwise.
         */
        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            int rest = child.getLeft() - mOffsetLeft;
            if (mTrackingEdge == EDGE_LEFT) {
                return Math.max(rest, Math.min(left, rest + child.getWidth()));
            }
            if (mTrackingEdge == EDGE_RIGHT) {
                return Math.min(rest, Math.max(left, rest - child.getWidth()));
            }
            return rest;
        }

        /**
         * From the bottom edge the content moves up only.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int rest = child.getTop() - mOffsetTop;
            if (mTrackingEdge == EDGE_BOTTOM) {
                return Math.min(rest, Math.max(top, rest - child.getHeight()));
            }
            return rest;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mOffsetLeft += dx;
            mOffsetTop += dy;
            if (mTrackingEdge == EDGE_BOTTOM) {
                mScrollPercent = Math.abs((float) mOffsetTop)
                        / (changedView.getHeight() + mShadowBottom.getIntrinsicHeight());
            } else {
                Drawable shadow = mTrackingEdge == EDGE_LEFT ? mShadowLeft : mShadowRight;
                mScrollPercent = Math.abs((float) mOffsetLeft)
                        / (changedView.getWidth() + shadow.getIntrinsicWidth());
            }
            invalidate();
            if (mScrollPercent >= 1f) {
                finishActivity();
            }
        }

        /**
         * Settles the content out past its edge (with room for the shadow) or back in place.
         */
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int restLeft = releasedChild.getLeft() - mOffsetLeft;
            int restTop = releasedChild.getTop() - mOffsetTop;
            int width = releasedChild.getWidth();
            int height = releasedChild.getHeight();
            int left = restLeft;
            int top = restTop;
            if (mTrackingEdge == EDGE_LEFT) {
                if (xvel > 0 || (xvel == 0 && mScrollPercent > CLOSE_THRESHOLD)) {
                    left = restLeft + width + mShadowLeft.getIntrinsicWidth();
                }
            } else if (mTrackingEdge == EDGE_RIGHT) {
                if (xvel < 0 || (xvel == 0 && mScrollPercent > CLOSE_THRESHOLD)) {
                    left = restLeft - width - mShadowRight.getIntrinsicWidth();
                }
            } else if (mTrackingEdge == EDGE_BOTTOM) {
                if (yvel < 0 || (yvel == 0 && mScrollPercent > CLOSE_THRESHOLD)) {
                    top = restTop - height - mShadowBottom.getIntrinsicHeight();
                }
            }
            mDragHelper.settleCapturedViewAt(left, top);
            invalidate();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            if (state == ViewDragHelper.STATE_IDLE) {
                if (mScrollPercent >= 1f) {
                    finishActivity();
                } else if (mOffsetLeft == 0 && mOffsetTop == 0) {
                    mScrollPercent = 0;
                    mTrackingEdge = 0;
                }
            }
        }
    }
}
