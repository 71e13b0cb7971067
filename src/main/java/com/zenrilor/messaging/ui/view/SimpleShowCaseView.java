package com.zenrilor.messaging.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.zenrilor.messaging.interfaces.ISimpleShowCaseListener;

import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.FadeAnimationFactory;
import uk.co.deanwild.materialshowcaseview.IAnimationFactory;
import uk.co.deanwild.materialshowcaseview.shape.Shape;
import uk.co.deanwild.materialshowcaseview.target.Target;

/**
 * The app's own showcase overlay, placed full screen in a layout (below the arc menus, so their
 * items stay tappable). While shown it dims everything under it except a hole cut by its shape
 * around the target, swallows touches, and dismisses itself on a tap anywhere or on the target,
 * as configured. It is reused: initialize() clears the previous showcase before a new one is set
 * up and shown.
 */
public class SimpleShowCaseView extends FrameLayout {

    private static final long ANIMATION_DURATION = 300;
    /**
     * Translucent black, used until a mask colour is set.
     */
    private static final int DEFAULT_MASK_COLOUR = 0xDD000000;

    private final List<ISimpleShowCaseListener> listeners = new ArrayList<>();
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Target target;
    private Shape shape;
    private int shapePadding;
    private int maskColour = DEFAULT_MASK_COLOUR;
    private boolean dismissOnTouch;
    private boolean dismissOnTargetTouch;
    private IAnimationFactory animationFactory = new FadeAnimationFactory();
    private boolean showing;

    private Bitmap maskBitmap;
    private Canvas maskCanvas;
    private Rect lastHoleBounds;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            show();
        }
    };

    /**
     * Redraws the hole when the target moves while the overlay is shown.
     */
    private final ViewTreeObserver.OnPreDrawListener targetTracker =
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (showing) {
                        Rect bounds = shape != null ? shape.getBounds() : null;
                        if (bounds == null ? lastHoleBounds != null : !bounds.equals(lastHoleBounds)) {
                            invalidate();
                        }
                    }
                    return true;
                }
            };

    public SimpleShowCaseView(Context context) {
        super(context);
        init();
    }

    public SimpleShowCaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleShowCaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setVisibility(INVISIBLE);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Forgets the previous showcase: target, shape, padding, colour, dismiss settings and listeners.
     */
    public void initialize() {
        removeCallbacks(showRunnable);
        listeners.clear();
        target = null;
        shape = null;
        shapePadding = 0;
        maskColour = DEFAULT_MASK_COLOUR;
        dismissOnTouch = false;
        dismissOnTargetTouch = false;
        lastHoleBounds = null;
        invalidate();
    }

    /**
     * Pixels of free space between the target and the edge of the hole.
     */
    public void setShapePadding(int padding) {
        shapePadding = padding;
        if (shape != null) {
            shape.setPadding(padding);
        }
        invalidate();
    }

    /**
     * What the reveal animation grows from and a target tap is checked against.
     */
    public void setTarget(Target target) {
        this.target = target;
        invalidate();
    }

    /**
     * The hole cut into the mask; it takes the padding set on this view.
     */
    public void setShape(Shape shape) {
        this.shape = shape;
        if (shape != null) {
            shape.setPadding(shapePadding);
        }
        invalidate();
    }

    /**
     * ARGB colour dimming everything but the hole.
     */
    public void setMaskColour(int maskColour) {
        this.maskColour = maskColour;
        invalidate();
    }

    /**
     * Whether a tap anywhere on the overlay dismisses it.
     */
    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    /**
     * Whether a tap on the target dismisses the overlay.
     */
    public void setDismissOnTargetTouch(boolean dismissOnTargetTouch) {
        this.dismissOnTargetTouch = dismissOnTargetTouch;
    }

    public void addShowcaseListener(ISimpleShowCaseListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * How the overlay appears and goes away.
     */
    public void setAnimationFactory(IAnimationFactory animationFactory) {
        this.animationFactory = animationFactory != null ? animationFactory : new FadeAnimationFactory();
    }

    /**
     * Animates the overlay in from the target once it is laid out, then tells the listeners.
     */
    public void show() {
        removeCallbacks(showRunnable);
        if (!isLaidOut()) {
            post(showRunnable);
            return;
        }
        boolean wasShowing = showing;
        showing = true;
        invalidate();
        // A hide still fading out leaves the overlay visible; animating in again cancels it.
        if (wasShowing && getVisibility() == VISIBLE) {
            notifyDisplayed();
            return;
        }
        animationFactory.animateInView(this, targetPoint(), ANIMATION_DURATION, new Runnable() {
            @Override
            public void run() {
                if (showing) {
                    notifyDisplayed();
                }
            }
        });
    }

    /**
     * Animates the overlay out towards the target, then tells the listeners. Does nothing when it
     * is not shown.
     */
    public void hide() {
        removeCallbacks(showRunnable);
        if (!showing) {
            return;
        }
        showing = false;
        animationFactory.animateOutView(this, targetPoint(), ANIMATION_DURATION, new Runnable() {
            @Override
            public void run() {
                if (!showing) {
                    setVisibility(INVISIBLE);
                    notifyDismissed();
                }
            }
        });
    }

    private void notifyDisplayed() {
        for (ISimpleShowCaseListener listener : new ArrayList<>(listeners)) {
            listener.onShowcaseDisplayed(this);
        }
    }

    private void notifyDismissed() {
        for (ISimpleShowCaseListener listener : new ArrayList<>(listeners)) {
            listener.onShowcaseDismissed(this);
        }
    }

    private Point targetPoint() {
        return target != null ? target.getPoint() : null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!showing) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            boolean onTarget = target != null
                    && target.getBounds().contains((int) event.getX(), (int) event.getY());
            if (dismissOnTouch || (dismissOnTargetTouch && onTarget)) {
                hide();
            }
        }
        // Touches never reach the views under the overlay while it is shown.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(targetTracker);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(targetTracker);
        removeCallbacks(showRunnable);
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
            maskCanvas = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        if (maskBitmap == null || maskBitmap.getWidth() != width || maskBitmap.getHeight() != height) {
            if (maskBitmap != null) {
                maskBitmap.recycle();
            }
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas = new Canvas(maskBitmap);
        }
        maskBitmap.eraseColor(maskColour);
        if (shape != null) {
            shape.draw(maskCanvas, eraser);
            lastHoleBounds = shape.getBounds();
        } else {
            lastHoleBounds = null;
        }
        canvas.drawBitmap(maskBitmap, 0, 0, null);
    }
}
