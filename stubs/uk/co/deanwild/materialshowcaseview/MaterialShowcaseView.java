// Stands in for the material showcase view library (uk.co.deanwild.materialshowcaseview), which
// the registries here don't serve.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.CircleShape;
import uk.co.deanwild.materialshowcaseview.shape.Shape;
import uk.co.deanwild.materialshowcaseview.target.Target;

/**
 * A full-screen overlay, added to the activity's decor view, that dims everything except a hole
 * around one target view and shows an explaining text above or below that hole. It swallows all
 * touches while shown; with dismiss-on-touch a tap anywhere removes it. Built with {@link Builder}
 * and shown by a {@link MaterialShowcaseSequence}.
 */
public class MaterialShowcaseView extends FrameLayout {

    private static final long ANIMATION_DURATION = 300;
    private static final int TEXT_MARGIN_DP = 16;

    private final Activity activity;
    private final TextView contentTextView;
    private final Paint eraser;
    private final int textMargin;

    private View targetView;
    private Target target;
    private Shape shape;
    private boolean rectangleShape;
    private int shapePadding;
    // Null until the builder picks a colour; the sequence's config, then the default, fill in.
    private Integer maskColour;
    private int configMaskColour = ShowcaseConfig.DEFAULT_MASK_COLOUR;
    private boolean dismissOnTouch;
    private long delay;
    private IAnimationFactory animationFactory = new FadeAnimationFactory();

    private Runnable onDismissed;
    private boolean dismissing;
    private Rect lastHoleBounds;
    private Bitmap maskBitmap;
    private Canvas maskCanvas;

    private final Runnable revealRunnable = new Runnable() {
        @Override
        public void run() {
            reveal();
        }
    };

    // Re-lays out the text when the target moves (scrolling, layout changes) while shown.
    private final ViewTreeObserver.OnPreDrawListener targetTracker =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    Rect bounds = holeBounds();
                    if (bounds == null ? lastHoleBounds != null : !bounds.equals(lastHoleBounds)) {
                        requestLayout();
                        invalidate();
                    }
                    return true;
                }
            };

    private MaterialShowcaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setVisibility(INVISIBLE);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    hide();
                }
            }
        });

        eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        textMargin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                TEXT_MARGIN_DP, activity.getResources().getDisplayMetrics()));
        contentTextView = new TextView(activity);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        contentTextView.setVisibility(GONE);
        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP);
        textParams.setMargins(textMargin, 0, textMargin, 0);
        addView(contentTextView, textParams);
    }

    /** Takes the sequence-wide settings; a mask colour set on the builder still wins. */
    void applyConfig(ShowcaseConfig config) {
        delay = config.getDelay();
        configMaskColour = config.getMaskColor();
    }

    /**
     * Adds the overlay over the whole activity and reveals it after the configured delay.
     * onDismissed runs once the user has dismissed it and it has been removed.
     */
    void show(Runnable onDismissed) {
        this.onDismissed = onDismissed;
        dismissing = false;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        setVisibility(INVISIBLE);
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        postDelayed(revealRunnable, delay);
    }

    private void reveal() {
        if (!isAttachedToWindow() || dismissing) {
            return;
        }
        if (!isLaidOut()) {
            post(revealRunnable);
            return;
        }
        animationFactory.animateInView(this, holeCenter(), ANIMATION_DURATION, null);
    }

    /** Animates the overlay away, removes it, then tells whoever showed it. */
    void hide() {
        if (dismissing) {
            return;
        }
        dismissing = true;
        removeCallbacks(revealRunnable);
        animationFactory.animateOutView(this, holeCenter(), ANIMATION_DURATION, new Runnable() {
            @Override
            public void run() {
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(MaterialShowcaseView.this);
                }
                Runnable callback = onDismissed;
                onDismissed = null;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(targetTracker);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(targetTracker);
        removeCallbacks(revealRunnable);
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
            maskCanvas = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeContentText(bottom - top);
    }

    // Puts the text on whichever side of the hole has more room; centered when there is no hole.
    private void placeContentText(int height) {
        Rect bounds = holeBounds();
        lastHoleBounds = bounds;
        if (contentTextView.getVisibility() == GONE) {
            return;
        }
        int textHeight = contentTextView.getMeasuredHeight();
        int y;
        if (bounds == null) {
            y = (height - textHeight) / 2;
        } else if (height - bounds.bottom >= bounds.top) {
            y = bounds.bottom + textMargin;
        } else {
            y = bounds.top - textMargin - textHeight;
        }
        y = Math.max(0, Math.min(y, height - textHeight));
        contentTextView.layout(contentTextView.getLeft(), y, contentTextView.getRight(),
                y + textHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (maskBitmap == null || maskBitmap.getWidth() != width
                || maskBitmap.getHeight() != height) {
            if (maskBitmap != null) {
                maskBitmap.recycle();
            }
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
        }
        maskBitmap.eraseColor(maskColour != null ? maskColour : configMaskColour);
        if (shape != null) {
            shape.draw(maskCanvas, eraser);
        }
        canvas.drawBitmap(maskBitmap, 0, 0, null);
    }

    private Rect holeBounds() {
        return shape != null ? shape.getBounds() : null;
    }

    private Point holeCenter() {
        return target != null ? target.getPoint() : null;
    }

    /** Locates the target view relative to this overlay, wherever either sits in the window. */
    private static class OverlayViewTarget implements Target {

        private final View view;
        private final View overlay;

        OverlayViewTarget(View view, View overlay) {
            this.view = view;
            this.overlay = overlay;
        }

        @Override
        public Point getPoint() {
            Rect bounds = getBounds();
            return new Point(bounds.centerX(), bounds.centerY());
        }

        @Override
        public Rect getBounds() {
            int[] viewLocation = new int[2];
            int[] overlayLocation = new int[2];
            view.getLocationInWindow(viewLocation);
            overlay.getLocationInWindow(overlayLocation);
            int left = viewLocation[0] - overlayLocation[0];
            int top = viewLocation[1] - overlayLocation[1];
            return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
        }
    }

    /** The target's own rectangle grown by the padding on every side. */
    private static class RectangleShape implements Shape {

        private final Target target;
        private int padding;

        RectangleShape(Target target) {
            this.target = target;
        }

        @Override
        public void setPadding(int padding) {
            this.padding = padding;
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.drawRect(getBounds(), paint);
        }

        @Override
        public Rect getBounds() {
            Rect bounds = target.getBounds();
            bounds.inset(-padding, -padding);
            return bounds;
        }
    }

    /**
     * Collects the settings of one showcase. The target view need not be laid out yet: its place is
     * read each time the overlay draws.
     */
    public static class Builder {

        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new MaterialShowcaseView(activity);
        }

        /** The view to highlight; null leaves the whole screen dimmed with the text centered. */
        public Builder setTarget(View target) {
            showcaseView.targetView = target;
            return this;
        }

        /** Highlights the target's rectangle instead of the default circle. */
        public Builder withRectangleShape() {
            showcaseView.rectangleShape = true;
            return this;
        }

        /** Pixels of free space between the target and the edge of the hole. */
        public Builder setShapePadding(int padding) {
            showcaseView.shapePadding = padding;
            return this;
        }

        /** ARGB colour dimming the rest of the screen. */
        public Builder setMaskColour(int maskColour) {
            showcaseView.maskColour = maskColour;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            showcaseView.contentTextView.setText(text);
            showcaseView.contentTextView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
            return this;
        }

        /** Size of the content text in scaled pixels (sp). */
        public Builder setContentTextSize(float sizeSp) {
            showcaseView.contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
            return this;
        }

        public Builder setContentTextColor(int textColour) {
            showcaseView.contentTextView.setTextColor(textColour);
            return this;
        }

        /** Whether a tap anywhere on the overlay dismisses it. */
        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            showcaseView.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public MaterialShowcaseView build() {
            MaterialShowcaseView view = showcaseView;
            if (view.targetView != null) {
                view.target = new OverlayViewTarget(view.targetView, view);
                view.shape = view.rectangleShape
                        ? new RectangleShape(view.target) : new CircleShape(view.target);
                view.shape.setPadding(view.shapePadding);
            }
            return view;
        }
    }
}
