// Stand-in for the douglasjunior androidSimpleTooltip library (not served here): a hint popup beside a view.
package io.github.douglasjunior.androidSimpleTooltip;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup with a text (in a default text view or a given layout) and an arrow pointing at an
 * anchor view, placed on the side the gravity names. It can be dismissed by touches inside or
 * outside it, can block the screen behind it while shown (modal) and can bob towards the anchor.
 */
public class SimpleTooltip implements PopupWindow.OnDismissListener {

    /**
     * Told once the tooltip has been dismissed.
     */
    public interface OnDismissListener {
        void onDismiss(SimpleTooltip tooltip);
    }

    private final Builder mBuilder;
    private final PopupWindow mPopupWindow;
    private final LinearLayout mContainer;
    private final View mContentView;
    private final int mSide;
    private View mOverlay;
    private ObjectAnimator mAnimator;

    private SimpleTooltip(Builder builder) {
        mBuilder = builder;
        Context context = builder.context;
        mSide = Gravity.getAbsoluteGravity(builder.gravity, builder.anchorView.getLayoutDirection())
                & (Gravity.HORIZONTAL_GRAVITY_MASK | Gravity.VERTICAL_GRAVITY_MASK);

        View content;
        if (builder.contentLayoutRes != 0) {
            content = LayoutInflater.from(context).inflate(builder.contentLayoutRes, null, false);
            TextView textView = content.findViewById(builder.textViewId);
            if (textView != null) {
                textView.setText(builder.text);
                textView.setTextColor(builder.textColor);
            }
        } else {
            TextView textView = new TextView(context);
            int padding = dp(context, 8);
            textView.setPadding(padding, padding, padding, padding);
            textView.setText(builder.text);
            textView.setTextColor(builder.textColor);
            textView.setBackgroundColor(builder.backgroundColor);
            content = textView;
        }
        mContentView = content;

        View arrow = new ArrowView(context, builder.arrowColor, mSide);
        int arrowSize = dp(context, 10);
        mContainer = new LinearLayout(context);
        boolean horizontal = mSide == Gravity.LEFT || mSide == Gravity.RIGHT;
        mContainer.setOrientation(horizontal ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        mContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams arrowParams = horizontal
                ? new LinearLayout.LayoutParams(arrowSize, arrowSize * 2)
                : new LinearLayout.LayoutParams(arrowSize * 2, arrowSize);
        // The arrow sits on the side facing the anchor.
        if (mSide == Gravity.LEFT || mSide == Gravity.TOP) {
            mContainer.addView(content);
            mContainer.addView(arrow, arrowParams);
        } else {
            mContainer.addView(arrow, arrowParams);
            mContainer.addView(content);
        }

        mPopupWindow = new PopupWindow(mContainer, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, builder.focusable);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.setOutsideTouchable(builder.dismissOnOutsideTouch);
        mPopupWindow.setClippingEnabled(false);
        mPopupWindow.setOnDismissListener(this);
        mPopupWindow.setTouchInterceptor((v, event) -> {
            boolean inside = event.getX() >= 0 && event.getY() >= 0
                    && event.getX() <= v.getWidth() && event.getY() <= v.getHeight();
            boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE
                    || (event.getAction() == MotionEvent.ACTION_DOWN && !inside);
            if (outside) {
                if (mBuilder.dismissOnOutsideTouch) {
                    dismiss();
                }
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP && mBuilder.dismissOnInsideTouch) {
                dismiss();
                return true;
            }
            return false;
        });
    }

    private static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A view inside the tooltip, or null.
     */
    public View findViewById(int id) {
        return mContainer.findViewById(id);
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    /**
     * Shows the tooltip beside the anchor, as soon as the anchor is attached to a window.
     */
    public void show() {
        View anchor = mBuilder.anchorView;
        if (anchor.isAttachedToWindow()) {
            showNow();
        } else {
            anchor.post(this::showNow);
        }
    }

    private void showNow() {
        View anchor = mBuilder.anchorView;
        if (mBuilder.modal) {
            View root = anchor.getRootView();
            if (root instanceof ViewGroup) {
                mOverlay = new View(anchor.getContext());
                // Touches behind a modal tooltip are taken by this overlay.
                mOverlay.setOnTouchListener((v, event) -> {
                    if (event.getAction() == MotionEvent.ACTION_UP && mBuilder.dismissOnOutsideTouch) {
                        dismiss();
                    }
                    return true;
                });
                ((ViewGroup) root).addView(mOverlay, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mContainer.measure(unspecified, unspecified);
        int width = mContainer.getMeasuredWidth();
        int height = mContainer.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        int x;
        int y;
        switch (mSide) {
            case Gravity.LEFT:
                x = location[0] - width;
                y = location[1] + (anchor.getHeight() - height) / 2;
                break;
            case Gravity.RIGHT:
                x = location[0] + anchor.getWidth();
                y = location[1] + (anchor.getHeight() - height) / 2;
                break;
            case Gravity.TOP:
                x = location[0] + (anchor.getWidth() - width) / 2;
                y = location[1] - height;
                break;
            default:
                x = location[0] + (anchor.getWidth() - width) / 2;
                y = location[1] + anchor.getHeight();
                break;
        }
        mPopupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        if (mBuilder.animated) {
            startBobbing();
        }
    }

    /**
     * Moves the tooltip back and forth towards the anchor until it is dismissed.
     */
    private void startBobbing() {
        float distance = dp(mContainer.getContext(), 6);
        boolean horizontal = mSide == Gravity.LEFT || mSide == Gravity.RIGHT;
        float toward = (mSide == Gravity.LEFT || mSide == Gravity.TOP) ? distance : -distance;
        mAnimator = ObjectAnimator.ofFloat(mContainer, horizontal ? "translationX" : "translationY", 0f, toward);
        mAnimator.setDuration(mBuilder.animationDuration);
        mAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.start();
    }

    /**
     * Closes the tooltip if it is shown; onDismiss follows.
     */
    public void dismiss() {
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Called by the popup once it is gone: stops the animation, removes the modal overlay and
     * tells the listener.
     */
    @Override
    public void onDismiss() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        if (mOverlay != null) {
            ViewGroup parent = (ViewGroup) mOverlay.getParent();
            if (parent != null) {
                parent.removeView(mOverlay);
            }
            mOverlay = null;
        }
        if (mBuilder.onDismissListener != null) {
            mBuilder.onDismissListener.onDismiss(this);
        }
    }

    /**
     * A triangle pointing from the tooltip towards the anchor.
     */
    private static final class ArrowView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mSide;

        ArrowView(Context context, int color, int side) {
            super(context);
            mPaint.setColor(color);
            mSide = side;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            Path path = new Path();
            switch (mSide) {
                case Gravity.LEFT:
                    // Tooltip left of the anchor: the arrow points right.
                    path.moveTo(0, 0);
                    path.lineTo(w, h / 2f);
                    path.lineTo(0, h);
                    break;
                case Gravity.RIGHT:
                    path.moveTo(w, 0);
                    path.lineTo(0, h / 2f);
                    path.lineTo(w, h);
                    break;
                case Gravity.TOP:
                    path.moveTo(0, 0);
                    path.lineTo(w / 2f, h);
                    path.lineTo(w, 0);
                    break;
                default:
                    path.moveTo(0, h);
                    path.lineTo(w / 2f, 0);
                    path.lineTo(w, h);
                    break;
            }
            path.close();
            canvas.drawPath(path, mPaint);
        }
    }

    /**
     * Collects the tooltip's settings; build() creates it.
     */
    public static class Builder {
        private final Context context;
        private View anchorView;
        private CharSequence text = "";
        private int gravity = Gravity.BOTTOM;
        private boolean dismissOnOutsideTouch = true;
        private boolean dismissOnInsideTouch = true;
        private int arrowColor = Color.BLACK;
        private int backgroundColor = Color.BLACK;
        private int textColor = Color.WHITE;
        private boolean modal;
        private boolean animated;
        private long animationDuration = 800L;
        private int contentLayoutRes;
        private int textViewId;
        private boolean focusable;
        private OnDismissListener onDismissListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        public Builder text(int textRes) {
            this.text = context.getString(textRes);
            return this;
        }

        /**
         * Side of the anchor the tooltip goes on (START, END, LEFT, RIGHT, TOP or BOTTOM).
         */
        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder dismissOnOutsideTouch(boolean dismiss) {
            this.dismissOnOutsideTouch = dismiss;
            return this;
        }

        public Builder dismissOnInsideTouch(boolean dismiss) {
            this.dismissOnInsideTouch = dismiss;
            return this;
        }

        public Builder arrowColor(int color) {
            this.arrowColor = color;
            return this;
        }

        /**
         * Background of the default text view.
         */
        public Builder backgroundColor(int color) {
            this.backgroundColor = color;
            return this;
        }

        public Builder textColor(int color) {
            this.textColor = color;
            return this;
        }

        /**
         * When true, the screen behind the tooltip takes no touches while it is shown.
         */
        public Builder modal(boolean modal) {
            this.modal = modal;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * Length of one move of the animation, in milliseconds.
         */
        public Builder animationDuration(long duration) {
            this.animationDuration = duration;
            return this;
        }

        /**
         * Uses the layout as content, with the text shown in its text view textViewId.
         */
        public Builder contentView(int layoutRes, int textViewId) {
            this.contentLayoutRes = layoutRes;
            this.textViewId = textViewId;
            return this;
        }

        public Builder focusable(boolean focusable) {
            this.focusable = focusable;
            return this;
        }

        public Builder onDismissListener(OnDismissListener listener) {
            this.onDismissListener = listener;
            return this;
        }

        /**
         * Needs an anchor view.
         */
        public SimpleTooltip build() {
            if (anchorView == null) {
                throw new IllegalArgumentException("Anchor view not specified.");
            }
            return new SimpleTooltip(this);
        }
    }
}
