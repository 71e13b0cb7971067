/*
 * Draws an animated chart of five concentric 240° arcs, each filling to a fraction and labelled
 * with a percent bubble and a curved title, around a pulsing gradient ball. The ball holds a
 * tinted logo bitmap, a circle-clipped contact photo or contact initials. The constructor builds
 * every paint from the screen density and a width-based size multiplier. onLayout then fixes the
 * center, ball radius and arc bounds once, until ResetLayout clears the flag. startTraitN and
 * startBallAnimation drive the public and private setters through ObjectAnimator; each setter
 * invalidates, so onDraw repaints from the shared fields, and ACTION_DOWN touches are matched to
 * rings by distance from the center and passed to the listener.
 */
package com.zenrilor.personality;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zenrilor.ThemeManager;
import com.zenrilor.messages.improved.R;
import com.zenrilor.messaging.common.utils.ImageUtils;

public class PersonalityView extends View {

    /**
     * Display density that dip multiplies dp values by to get pixels.
     */
    float scale;
    Context context;

    public int width;
    public int height;

    /**
     * Color of the full 240° background track that each filled arc is drawn over.
     */
    private int unfilledSectionColor = Color.parseColor("#777777");


    /**
     * Fill fraction of each ring, animated from 0 by startTraitN; the sweep is 240*unit degrees
     * and the bubble shows (int)(unit*100) percent, so 0.73 gives a 175.2° sweep and "73%".
     */
    private float trait1Unit = 0;
    private float trait2Unit = 0;
    private float trait3Unit = 0;
    private float trait4Unit = 0;
    private float trait5Unit = 0;

    /**
     * Label alpha from 0 to 255, animated by the text fade in startTraitN and copied into the
     * matching text paint on every onDraw.
     */
    private int trait1TextUnit = 0;
    private int trait2TextUnit = 0;
    private int trait3TextUnit = 0;
    private int trait4TextUnit = 0;
    private int trait5TextUnit = 0;

    /**
     * Gates the arc and its percent bubble for each ring; set to true only when that ring's label
     * fade ends.
     */
    private boolean showTrait1 = false;
    private boolean showTrait2 = false;
    private boolean showTrait3 = false;
    private boolean showTrait4 = false;
    private boolean showTrait5 = false;


    /**
     * Stroke width in dp for all arcs, multiplied by MULTIPLIER and converted by dip when the
     * paints are built.
     */
    float traitValueStrokeWidth = 8;

    private int ballUnit = 0;
    /**
     * Pulse factor applied to ballRadius in drawBall, animated between 1.0 and 0.6; while it is
     * still 0 the ball circle is drawn with zero radius.
     */
    private float ballScale = 0;
    private int centerx = 0;
    private int centery = 0;

    /**
     * Set in onLayout to 20% of the view width, in pixels.
     */
    private double ballRadius;
    private int ballx = 0;
    private int bally = 0;
    private ObjectAnimator ballAnimator;

    /**
     * Milliseconds used both for each arc fill and for each half cycle of the ball pulse; it only
     * affects animators created after it is set.
     */
    private int traitAnimationTime = 1000;
    private Interpolator traitAnimationInterpolator;



    private static final String TAG = PersonalityView.class.getSimpleName();

    /**
     * Static, so it is shared by every instance; the constructor may overwrite it, and sizes read
     * it either when paints are built or live in onLayout, onDraw and onTouchEvent.
     */
    static float MULTIPLIER = 1.12f;
    private final Paint ball;


    private final Paint traitEndCirclePaint;
    private final Paint traitEndCircleTextPaint;
    private final Paint linePaint;
    private final Paint traitValueUnfilled;
    private final Paint trait1Shade;
    private final Paint trait2Shade;
    private final Paint trait3Shade;
    private final Paint trait4Shade;
    private final Paint trait5Shade;
    private final Paint trait1Paint;
    private final Paint trait2Paint;
    private final Paint trait3Paint;
    private final Paint trait4Paint;
    private final Paint trait5Paint;

    private final Paint trait1TextPaint;
    private final Paint trait2TextPaint;
    private final Paint trait3TextPaint;
    private final Paint trait4TextPaint;
    private final Paint trait5TextPaint;

    public RectF trait1Rect;
    public RectF trait1TextRect;
    public RectF trait2Rect;
    public RectF trait2TextRect;
    public RectF trait3Rect;
    public RectF trait3TextRect;
    public RectF trait4Rect;
    public RectF trait4TextRect;
    public RectF trait5Rect;
    public RectF trait5TextRect;
    private Path trait1path;
    private Path trait2path;
    private Path trait3path;
    private Path trait4path;
    private Path trait5path;
    /**
     * Logo bitmap drawn inside the ball when neither initials nor a contact photo have been set.
     */
    private Bitmap mei_image;
    private Bitmap contact_image;
    private String contact_initials;

    private Paint contactInitialsPaint;
    private Rect contact_initials_bounds;

    /**
     * Source and destination rects for drawBitmap; the destination is the square computed in
     * onLayout, and it is shared by the logo, the contact photo and the initials centering.
     */
    Rect mei_image_src_rect;
    Rect mei_image_dest_rect;
    private Rect contact_image_src_rect;

    private MyEventListener myEventListener;
    /**
     * One-shot guard so onLayout computes geometry only once; ResetLayout clears it.
     */
    boolean layoutCreated = false;


    /**
     * drawBall checks the initials flag first, then this one, then falls back to the logo; neither
     * flag is ever set back to false here.
     */
    public boolean isContactImage = false;
    private boolean isContactInitials = false;


    /**
     * Builds every paint, rect and path once, so onDraw allocates only the ball gradient; sizes
     * are fixed here from the density and MULTIPLIER.
     */
    public PersonalityView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Width in dp is widthPixels divided by density; at 500 dp or more the multiplier becomes
        // 1.19, at 320 dp or less 0.80, and between those it keeps its current static value (for
        // example 1080 px at density 3 is 360 dp and leaves it unchanged).
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        scale = context.getResources().getDisplayMetrics().density;

        int height = dm.heightPixels;

        float dpi = dm.density;
        float width = dm.widthPixels/dpi;

        if(width >= 500){
            MULTIPLIER = 1.19f;
        } else if(width <= 320){
            MULTIPLIER = 0.80f;
        }


        Log.d(TAG, "PieChart: " + dm.densityDpi + "  --  " + dm.widthPixels);
        Log.d(TAG, "PieChart: " + width);



        ball = new Paint();
        ball.setAntiAlias(true);
        ball.setStyle(Paint.Style.FILL);
        ball.setColor(ThemeManager.getColor());

        contact_initials_bounds = new Rect();
        contactInitialsPaint = new Paint();
        contactInitialsPaint.setAntiAlias(true);
        contactInitialsPaint.setStyle(Paint.Style.FILL);
        contactInitialsPaint.setColor(ThemeManager.getTextOnColorPrimary());
        contactInitialsPaint.setTextAlign(Paint.Align.CENTER);
        // Initials scale with MULTIPLIER, unlike the 12 dp percent text below.
        contactInitialsPaint.setTextSize(dip(24*MULTIPLIER));

        // circle at end of trait line
        traitEndCirclePaint = new Paint();
        traitEndCirclePaint.setAntiAlias(true);
        traitEndCirclePaint.setStyle(Paint.Style.FILL);
        traitEndCirclePaint.setColor(ThemeManager.getColor());


        // text at end of trait
        traitEndCircleTextPaint = new Paint();
        traitEndCircleTextPaint.setAntiAlias(true);
        traitEndCircleTextPaint.setStyle(Paint.Style.FILL);
        traitEndCircleTextPaint.setTextAlign(Paint.Align.CENTER);
        traitEndCircleTextPaint.setTextSize(dip(12));
        traitEndCircleTextPaint.setColor(ThemeManager.getTextOnColorPrimary());


        // straight line
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        linePaint.setColor(ThemeManager.getColor());


        //unfilled part of trait bar
        traitValueUnfilled = new Paint();
        traitValueUnfilled.setAntiAlias(true);
        traitValueUnfilled.setStyle(Paint.Style.STROKE);
        traitValueUnfilled.setStrokeCap(Paint.Cap.ROUND);
        traitValueUnfilled.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        traitValueUnfilled.setColor(unfilledSectionColor);


        //load mei image
        Drawable drawable;
        // The theme-aware getDrawable overload exists only from Lollipop on, so older releases use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = context.getResources().getDrawable(R.drawable.ic_mei_logo_plain_text_old, context.getTheme());
        } else {
            drawable = context.getResources().getDrawable(R.drawable.ic_mei_logo_plain_text_old);
        }
        //Tint drawable
        drawable.setColorFilter(ThemeManager.getTextOnColorPrimary(), PorterDuff.Mode.SRC_ATOP);
        // Rasterized once at 250×250 px and later scaled into the ball-sized destination rect.
        mei_image = ImageUtils.drawableToBitmap(drawable,250,250);

        mei_image_src_rect = new Rect(0,0,mei_image.getWidth()-1,mei_image.getHeight()-1);


        // color shade
        trait1Shade = new Paint();
        trait1Shade.setAntiAlias(true);
        trait1Shade.setStyle(Paint.Style.STROKE);
        trait1Shade.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait1Shade.setColor(ThemeManager.getColor());
        // Each shade paint draws the same arc as its fill paint with a normal blur, which produces
        // a glow around the filled part.
        trait1Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        trait2Shade = new Paint();
        trait2Shade.setAntiAlias(true);
        trait2Shade.setStyle(Paint.Style.STROKE);
        trait2Shade.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait2Shade.setColor(ThemeManager.getColor());
        trait2Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        trait3Shade = new Paint();
        trait3Shade.setAntiAlias(true);
        trait3Shade.setStyle(Paint.Style.STROKE);
        trait3Shade.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait3Shade.setColor(ThemeManager.getColor());
        trait3Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        trait4Shade = new Paint();
        trait4Shade.setAntiAlias(true);
        trait4Shade.setStyle(Paint.Style.STROKE);
        trait4Shade.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait4Shade.setColor(ThemeManager.getColor());
        trait4Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

        trait5Shade = new Paint();
        trait5Shade.setAntiAlias(true);
        trait5Shade.setStyle(Paint.Style.STROKE);
        trait5Shade.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait5Shade.setColor(ThemeManager.getColor());
        // The outermost ring's glow uses a density-scaled blur radius, while the other rings use a
        // fixed 15 px.
        trait5Shade.setMaskFilter(new BlurMaskFilter(dip(8), BlurMaskFilter.Blur.NORMAL));



        // filled (loaded) part of trait bar
        trait1Paint = new Paint();
        trait1Paint.setAntiAlias(true);
        trait1Paint.setStyle(Paint.Style.STROKE);
        trait1Paint.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait1Paint.setColor(ThemeManager.getColor());
        // Round caps give the filled arc rounded ends, matching the round-capped grey track under
        // it.
        trait1Paint.setStrokeCap(Paint.Cap.ROUND);

        // trait 1 text
        trait1TextPaint = new Paint();
        trait1TextPaint.setAntiAlias(true);

        trait1TextPaint.setTextAlign(Paint.Align.CENTER);
        trait1TextPaint.setTextSize(dip(15 * MULTIPLIER));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            trait1TextPaint.setLetterSpacing((float)0.1);
        }
        trait1TextPaint.setStyle(Paint.Style.FILL);
        trait1TextPaint.setColor(ThemeManager.getColor());
        // The alpha starts at 0, so labels stay invisible until their fade animation runs.
        trait1TextPaint.setAlpha(trait1TextUnit);
        // A zero-offset shadow in the theme color gives the title text a glow.
        trait1TextPaint.setShadowLayer(8, 0, 0, ThemeManager.getColor());



        trait2TextPaint = new Paint();
        trait2TextPaint.setAntiAlias(true);
        trait2TextPaint.setTextAlign(Paint.Align.CENTER);
        trait2TextPaint.setTextSize(dip(15 * MULTIPLIER));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            trait2TextPaint.setLetterSpacing((float)0.1);
        }
        trait2TextPaint.setStyle(Paint.Style.FILL);
        trait2TextPaint.setColor(ThemeManager.getColor());
        trait2TextPaint.setAlpha(trait2TextUnit);
        trait2TextPaint.setShadowLayer(8, 0, 0, ThemeManager.getColor());


        trait3TextPaint = new Paint();
        trait3TextPaint.setAntiAlias(true);
        trait3TextPaint.setTextAlign(Paint.Align.CENTER);
        trait3TextPaint.setTextSize(dip(15 * MULTIPLIER));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            trait3TextPaint.setLetterSpacing((float)0.1);
        }
        trait3TextPaint.setStyle(Paint.Style.FILL);
        trait3TextPaint.setColor(ThemeManager.getColor());
        trait3TextPaint.setAlpha(trait3TextUnit);
        trait3TextPaint.setShadowLayer(8, 0, 0, ThemeManager.getColor());


        trait4TextPaint = new Paint();
        trait4TextPaint.setAntiAlias(true);
        trait4TextPaint.setTextAlign(Paint.Align.CENTER);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            trait4TextPaint.setLetterSpacing((float)0.1);
        }
        // The fourth title is 14 dp against 15 dp for the others.
        trait4TextPaint.setTextSize(dip(14 * MULTIPLIER));
        trait4TextPaint.setStyle(Paint.Style.FILL);
        trait4TextPaint.setColor(ThemeManager.getColor());
        trait4TextPaint.setAlpha(trait4TextUnit);
        trait4TextPaint.setShadowLayer(8, 0, 0, ThemeManager.getColor());

        trait5TextPaint = new Paint();
        trait5TextPaint.setAntiAlias(true);
        trait5TextPaint.setTextAlign(Paint.Align.CENTER);
        trait5TextPaint.setTextSize(dip(15 * MULTIPLIER));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            trait5TextPaint.setLetterSpacing((float)0.1);
        }
        trait5TextPaint.setStyle(Paint.Style.FILL);
        trait5TextPaint.setColor(ThemeManager.getColor());
        trait5TextPaint.setAlpha(trait5TextUnit);
        trait5TextPaint.setShadowLayer(8, 0, 0, ThemeManager.getColor());



        //trait2
        trait2Paint = new Paint();
        trait2Paint.setAntiAlias(true);
        trait2Paint.setStyle(Paint.Style.STROKE);
        trait2Paint.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait2Paint.setColor(ThemeManager.getColor());
        trait2Paint.setStrokeCap(Paint.Cap.ROUND);

        //trait3
        trait3Paint = new Paint();
        trait3Paint.setAntiAlias(true);
        trait3Paint.setStyle(Paint.Style.STROKE);
        trait3Paint.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait3Paint.setColor(ThemeManager.getColor());
        trait3Paint.setStrokeCap(Paint.Cap.ROUND);

        //trait4
        trait4Paint = new Paint();
        trait4Paint.setAntiAlias(true);
        trait4Paint.setStyle(Paint.Style.STROKE);
        trait4Paint.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait4Paint.setColor(ThemeManager.getColor());
        trait4Paint.setStrokeCap(Paint.Cap.ROUND);

        //trait5Paint
        trait5Paint = new Paint();
        trait5Paint.setAntiAlias(true);
        trait5Paint.setStyle(Paint.Style.STROKE);
        trait5Paint.setStrokeWidth(dip(traitValueStrokeWidth * MULTIPLIER));
        trait5Paint.setColor(ThemeManager.getColor());
        trait5Paint.setStrokeCap(Paint.Cap.ROUND);

        // Only allocated here; onLayout fills them once the view size is known, and onDraw needs
        // them filled before it can draw anything meaningful.
        trait1Rect = new RectF();
        trait1TextRect = new RectF();
        trait2TextRect = new RectF();
        trait3TextRect = new RectF();
        trait4TextRect = new RectF();
        trait5TextRect = new RectF();
        trait2Rect = new RectF();
        trait3Rect = new RectF();
        trait4Rect = new RectF();
        trait5Rect = new RectF();

        trait1path = new Path();
        trait2path = new Path();
        trait3path = new Path();
        trait4path = new Path();
        trait5path = new Path();


        // Default easing for arc fills; setTraitAnimationInterpolator only affects startTraitN
        // calls made after it.
        traitAnimationInterpolator = new LinearInterpolator();


    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Geometry is computed once, so later size changes keep the old center and radii until
        // ResetLayout is called and another layout pass runs.
        if(!layoutCreated) {
            Log.d(TAG, "onLayout: width set = " + getWidth());
            width = getWidth();
            height = getHeight();

            bally = height / 2;
            ballx = width / 2;
            centerx = width / 2;
            centery = height / 2;

            int minCircleRadius = Math.min(width, height);
            // ball radius is 20% of the view width
            ballRadius = (double) width * 0.20;

            //set mei dest rect to ball bounds
            mei_image_dest_rect = new Rect(centerx - (int) ballRadius / 2, centery - (int) ballRadius / 2, centerx + (int) ballRadius / 2, centery + (int) ballRadius / 2);


            //set trait Rects
            trait1Rect.set(centerx - dip(60 * MULTIPLIER), centery - dip(60 * MULTIPLIER), centerx + dip(60 * MULTIPLIER), centery + dip(60 * MULTIPLIER));
            trait1TextRect.set(centerx - dip(65 * MULTIPLIER), centery - dip(65 * MULTIPLIER), centerx + dip(65 * MULTIPLIER), centery + dip(65 * MULTIPLIER));

            trait2Rect.set(centerx - dip(80 * MULTIPLIER), centery - dip(80 * MULTIPLIER), centerx + dip(80 * MULTIPLIER), centery + dip(80 * MULTIPLIER));
            trait2TextRect.set(centerx - dip(85 * MULTIPLIER), centery - dip(85 * MULTIPLIER), centerx + dip(85 * MULTIPLIER), centery + dip(85 * MULTIPLIER));

            trait3Rect.set(centerx - dip(100 * MULTIPLIER), centery - dip(100 * MULTIPLIER), centerx + dip(100 * MULTIPLIER), centery + dip(100 * MULTIPLIER));
            trait3TextRect.set(centerx - dip(105 * MULTIPLIER), centery - dip(105 * MULTIPLIER), centerx + dip(105 * MULTIPLIER), centery + dip(105 * MULTIPLIER));

            trait4Rect.set(centerx - dip(120 * MULTIPLIER), centery - dip(120 * MULTIPLIER), centerx + dip(120 * MULTIPLIER), centery + dip(120 * MULTIPLIER));
            trait4TextRect.set(centerx - dip(125 * MULTIPLIER), centery - dip(125 * MULTIPLIER), centerx + dip(125 * MULTIPLIER), centery + dip(125 * MULTIPLIER));

            trait5Rect.set(centerx - dip(140 * MULTIPLIER), centery - dip(140 * MULTIPLIER), centerx + dip(140 * MULTIPLIER), centery + dip(140 * MULTIPLIER));
            trait5TextRect.set(centerx - dip(145 * MULTIPLIER), centery - dip(145 * MULTIPLIER), centerx + dip(145 * MULTIPLIER), centery + dip(145 * MULTIPLIER));


            layoutCreated = true;
        }
    }

    /**
     * Only recenters the ball on the current size and logs; it starts no animation.
     */
    public void start(){

        ballx = getWidth() / 2;
        bally = getHeight() / 2;

        Log.d(TAG, "start: " + getWidth());

        Log.d(TAG, "onDraw: Start");
    }

    /**
     * Cancels any earlier pulse so only one animator drives ballScale, then pulses 1.0→0.6 and
     * back forever, each half lasting traitAnimationTime; the "ballScale" property name resolves
     * to setBallScale.
     */
    public void startBallAnimation(){

        bally = getHeight() / 2;

        Log.d(TAG, "start: " + getWidth());

        Log.d(TAG, "onDraw: Start");

        if (ballAnimator != null) {
            ballAnimator.cancel();
        }
        ObjectAnimator ball = ObjectAnimator.ofFloat(PersonalityView.this, "ballScale", 1.0f, 0.6f);
        ball.setDuration(traitAnimationTime);
        ball.setRepeatCount(ObjectAnimator.INFINITE);
        ball.setRepeatMode(ObjectAnimator.REVERSE);
        ball.start();
        ballAnimator = ball;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts a pulse that was cancelled when the view was detached; isStarted keeps a
        // running animator from being restarted.
        if (ballAnimator != null && !ballAnimator.isStarted()) {
            ballAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels before detaching so the infinite pulse stops calling invalidate on a view that
        // is off screen.
        if (ballAnimator != null) {
            ballAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }
    /**
     * The sequence is a 500 ms delay, a 500 ms label fade from alpha 0 to 255, then the arc is
     * shown and fills from 0 to the value over traitAnimationTime. A value of 0.5 ends at a 120°
     * sweep and "50%", and values above 1 sweep beyond the 240° track. Each call creates new
     * animators and restarts the fill from 0.
     */
    public void startTrait1(double trait1value){
        final ObjectAnimator anim_trait1 = ObjectAnimator.ofFloat(PersonalityView.this, "trait1Unit", 0.0f, (float) trait1value);
        anim_trait1.setDuration(traitAnimationTime);
        anim_trait1.setInterpolator(traitAnimationInterpolator);

        // The listener below can be added after start because the 500 ms start delay postpones
        // every callback.
        ObjectAnimator textAnimator = ObjectAnimator.ofInt(PersonalityView.this, "trait1TextUnit", 0, 255);
        textAnimator.setDuration(500);
        textAnimator.setStartDelay(500);
        textAnimator.start();
        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showTrait1 = true;
                // The fill animator runs only from this callback, so the arc never grows before
                // its label has fully faded in.
                anim_trait1.start();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Same fade-then-fill sequence as startTrait1, for the 80 dp ring.
     */
    public void startTrait2(double trait2value){
        final ObjectAnimator anim_trait2 = ObjectAnimator.ofFloat(PersonalityView.this, "trait2Unit", 0.0f, (float) trait2value);
        anim_trait2.setDuration(traitAnimationTime);
        anim_trait2.setInterpolator(traitAnimationInterpolator);

        ObjectAnimator textAnimator = ObjectAnimator.ofInt(PersonalityView.this, "trait2TextUnit", 0, 255);
        textAnimator.setDuration(500);
        textAnimator.setStartDelay(500);
        textAnimator.start();
        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showTrait2 = true;
                anim_trait2.start();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Same fade-then-fill sequence as startTrait1, for the 100 dp ring.
     */
    public void startTrait3(double trait3value){
        final ObjectAnimator anim_trait3 = ObjectAnimator.ofFloat(PersonalityView.this, "trait3Unit", 0.0f, (float) trait3value);
        anim_trait3.setDuration(traitAnimationTime);
        anim_trait3.setInterpolator(traitAnimationInterpolator);

        ObjectAnimator textAnimator = ObjectAnimator.ofInt(PersonalityView.this, "trait3TextUnit", 0, 255);
        textAnimator.setDuration(500);
        textAnimator.setStartDelay(500);
        textAnimator.start();
        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showTrait3 = true;
                anim_trait3.start();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    /**
     * Same fade-then-fill sequence as startTrait1, for the 120 dp ring.
     */
    public void startTrait4(double trait4value){
        final ObjectAnimator anim_trait4 = ObjectAnimator.ofFloat(PersonalityView.this, "trait4Unit", 0.0f, (float) trait4value);
        anim_trait4.setDuration(traitAnimationTime);
        anim_trait4.setInterpolator(traitAnimationInterpolator);

        ObjectAnimator textAnimator = ObjectAnimator.ofInt(PersonalityView.this, "trait4TextUnit", 0, 255);
        textAnimator.setDuration(500);
        textAnimator.setStartDelay(500);
        textAnimator.start();
        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showTrait4 = true;
                anim_trait4.start();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Same fade-then-fill sequence as startTrait1, for the outermost 140 dp ring.
     */
    public void startTrait5(double trait5value){
        final ObjectAnimator anim_trait5 = ObjectAnimator.ofFloat(PersonalityView.this, "trait5Unit", 0.0f,  (float) trait5value);
        anim_trait5.setDuration(traitAnimationTime);
        anim_trait5.setInterpolator(traitAnimationInterpolator);

        ObjectAnimator textAnimator = ObjectAnimator.ofInt(PersonalityView.this, "trait5TextUnit", 0, 255);
        textAnimator.setDuration(500);
        textAnimator.setStartDelay(500);
        textAnimator.start();
        textAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                showTrait5 = true;
                anim_trait5.start();

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }


    /**
     * Paint order sets the layering: the ball first, then each visible ring with its percent
     * bubble, and the curved titles last so they sit on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawBall(canvas);

        // rebuild text paths each frame instead of piling up arcs
        trait1path.reset();
        // An arc starting at 180° with a −180° sweep runs from the left point through the bottom
        // to the right, which is the 120° gap the trait arcs leave open; with center alignment the
        // title is centered on that path.
        trait1path.addArc(trait1TextRect,180,-180);
        trait2path.reset();
        trait2path.addArc(trait2TextRect,180,-180);
        trait3path.reset();
        trait3path.addArc(trait3TextRect,180,-180);
        trait4path.reset();
        trait4path.addArc(trait4TextRect,180,-180);
        trait5path.reset();
        trait5path.addArc(trait5TextRect,180,-180);



        if(showTrait1) {
            drawTrait1(canvas);


            // The bubble sits at the fill's end angle, 150 + 240*unit degrees, on the ring radius;
            // at unit 0.5 the angle is 270°, so the bubble is straight above the center.
            float leftCircleX = (float) ((double) centerx + (double) dip(60 * MULTIPLIER) * Math.cos(Math.toRadians((double) (150 + 240*trait1Unit))));
            float leftCircleY = (float) ((double) centery + (double) dip(60 * MULTIPLIER) * Math.sin(Math.toRadians((double) (150 + 240*trait1Unit))));
            canvas.drawCircle(leftCircleX, leftCircleY, dip(12*MULTIPLIER), traitEndCirclePaint);
            // The cast truncates, so 0.999 shows "99%"; the 4 dp drop roughly centers the 12 dp
            // digits vertically in the 12 dp bubble.
            canvas.drawText((int) (trait1Unit *100)+"%", leftCircleX, leftCircleY+dip(4*MULTIPLIER), traitEndCircleTextPaint);

        }
        if(showTrait2) {
            drawTrait2(canvas);


            float leftCircleX = (float) ((double) centerx + (double) dip(80 * MULTIPLIER) * Math.cos(Math.toRadians((double) (150 + 240*trait2Unit))));
            float leftCircleY = (float) ((double) centery + (double) dip(80 * MULTIPLIER) * Math.sin(Math.toRadians((double) (150 + 240*trait2Unit))));
            canvas.drawCircle(leftCircleX, leftCircleY, dip(12*MULTIPLIER), traitEndCirclePaint);
            canvas.drawText((int) (trait2Unit *100)+"%",leftCircleX, leftCircleY+dip(4*MULTIPLIER),traitEndCircleTextPaint);
        }

        if(showTrait3) {
            drawTrait3(canvas);

            float leftCircleX = (float) ((double) centerx + (double) dip(100 * MULTIPLIER) * Math.cos(Math.toRadians((double) (150 + 240*trait3Unit))));
            float leftCircleY = (float) ((double) centery + (double) dip(100 * MULTIPLIER) * Math.sin(Math.toRadians((double) (150 + 240*trait3Unit))));
            canvas.drawCircle(leftCircleX, leftCircleY, dip(12*MULTIPLIER), traitEndCirclePaint);
            canvas.drawText((int) (trait3Unit *100)+"%",leftCircleX, leftCircleY+dip(4*MULTIPLIER),traitEndCircleTextPaint);
        }
        if(showTrait4) {
            drawTrait4(canvas);


            float leftCircleX = (float) ((double) centerx + (double) dip(120 * MULTIPLIER) * Math.cos(Math.toRadians((double) (150 + 240*trait4Unit))));
            float leftCircleY = (float) ((double) centery + (double) dip(120 * MULTIPLIER) * Math.sin(Math.toRadians((double) (150 + 240*trait4Unit))));
            canvas.drawCircle(leftCircleX, leftCircleY, dip(12*MULTIPLIER), traitEndCirclePaint);
            canvas.drawText((int) (trait4Unit *100)+"%",leftCircleX, leftCircleY+dip(4*MULTIPLIER),traitEndCircleTextPaint);
        }
        if(showTrait5) {
            drawTrait5(canvas);


            float leftCircleX = (float) ((double) centerx + (double) dip(140 * MULTIPLIER) * Math.cos(Math.toRadians((double) (150 + 240*trait5Unit))));
            float leftCircleY = (float) ((double) centery + (double) dip(140 * MULTIPLIER) * Math.sin(Math.toRadians((double) (150 + 240*trait5Unit))));
            canvas.drawCircle(leftCircleX, leftCircleY, dip(12*MULTIPLIER), traitEndCirclePaint);
            canvas.drawText((int) (trait5Unit *100)+"%",leftCircleX, leftCircleY+dip(4*MULTIPLIER),traitEndCircleTextPaint);

        }

        // Alpha is set from the animated field on every frame because the setters only store the
        // value and invalidate.
        trait1TextPaint.setAlpha(trait1TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.openness_title),trait1path,0,0,trait1TextPaint);
        trait2TextPaint.setAlpha(trait2TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.emotional_title),trait2path,0,0,trait2TextPaint);
        trait3TextPaint.setAlpha(trait3TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.extraversion_title),trait3path,0,0,trait3TextPaint);
        trait4TextPaint.setAlpha(trait4TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.agreeableness_title), trait4path, 0, 0, trait4TextPaint);
        trait5TextPaint.setAlpha(trait5TextUnit);
        canvas.drawTextOnPath(context.getString(R.string.conscientiousness_title), trait5path, 0, 0, trait5TextPaint);

    }

    /**
     * Changes the shared static multiplier; paint sizes built in the constructor keep their old
     * value, while onLayout, onDraw and the touch bands use the new one.
     */
    public void setMultiplier(float number){
        MULTIPLIER = number;
    }

    /**
     * Draws the pulsing ball and then one kind of content inside the fixed square from onLayout;
     * that square does not shrink with ballScale.
     */
    private void drawBall(Canvas canvas){


        // A new gradient is needed every frame because its center and radius follow ballx and
        // ballScale; it holds the theme color to 20% and fades to the background color by 90%, and
        // its radius is 10 px larger than the circle drawn.
        ball.setShader(new RadialGradient(ballx, bally, (10+(float)(ballRadius * (double) ballScale)), new int[]{ThemeManager.getColor(), ThemeManager.getColor(), ThemeManager.getBackgroundColor(), ThemeManager.getBackgroundColor()}, new float[]{0.0f, 0.2f, 0.9f, 1.0f}, Shader.TileMode.REPEAT));
        canvas.drawCircle(ballx, bally,(float)(ballRadius * (double) ballScale), ball);
        if(isContactInitials){
            // Text bounds are measured relative to the baseline, with top negative, so subtracting
            // their center moves the baseline down to center the glyphs; with bounds from −50 to 0
            // the baseline lands 25 px below the center.
            canvas.drawText(contact_initials,mei_image_dest_rect.centerX(),mei_image_dest_rect.centerY()-contact_initials_bounds.centerY(),contactInitialsPaint);
        } else if(isContactImage){
            canvas.drawBitmap(contact_image, contact_image_src_rect, mei_image_dest_rect, null);
        }else {
            canvas.drawBitmap(mei_image, mei_image_src_rect, mei_image_dest_rect, null);
        }
    }

    /**
     * Draws three arcs on the same rect from 150°: the full 240° grey track, the filled part, and
     * a blurred copy of the filled part for the glow.
     */
    private void drawTrait1(Canvas canvas){

        canvas.drawArc(trait1Rect,150,240,false,traitValueUnfilled);
        canvas.drawArc(trait1Rect,150,240*trait1Unit,false,trait1Paint);
        canvas.drawArc(trait1Rect, 150, 240*trait1Unit, false, trait1Shade);


    }

    private void drawTrait2(Canvas canvas){

        canvas.drawArc(trait2Rect,150,240*1,false,traitValueUnfilled);
        canvas.drawArc(trait2Rect,150,240*trait2Unit,false,trait2Paint);
        canvas.drawArc(trait2Rect, 150, 240*trait2Unit, false, trait2Shade);

    }

    private void drawTrait3(Canvas canvas){

        canvas.drawArc(trait3Rect,150,240*1,false,traitValueUnfilled);
        canvas.drawArc(trait3Rect,150,240*trait3Unit,false,trait3Paint);
        canvas.drawArc(trait3Rect, 150, 240*trait3Unit, false, trait3Shade);

    }

    private void drawTrait4(Canvas canvas){

        canvas.drawArc(trait4Rect,150,240*1,false,traitValueUnfilled);
        canvas.drawArc(trait4Rect,150,240*trait4Unit,false,trait4Paint);
        canvas.drawArc(trait4Rect, 150, 240*trait4Unit, false, trait4Shade);

    }

    private void drawTrait5(Canvas canvas){

        canvas.drawArc(trait5Rect,150,240*1,false,traitValueUnfilled);
        canvas.drawArc(trait5Rect,150,240*trait5Unit,false,trait5Paint);
        canvas.drawArc(trait5Rect, 150, 240*trait5Unit, false, trait5Shade);

    }

    public int getBallUnit() {
        return ballUnit;
    }

    public void setBallUnit(int ballUnit) {
        this.ballUnit = ballUnit;
    }

    private void setBallScale(float ballScale) {
        this.ballScale = ballScale;
        invalidate();
    }

    /**
     * Converts dp to pixels as dp*density+0.5 and keeps the result as a float; 60 dp at density 2
     * gives 120.5.
     */
    private float dip(float dp)
    {
        return (float) (dp * scale + 0.5f);
    }

    /**
     * Called by the fill animator on every frame through the "trait1Unit" property name;
     * invalidate schedules the redraw that moves the arc and its bubble.
     */
    public void setTrait1Unit(float trait1Unit) {
        this.trait1Unit = trait1Unit;
        invalidate();
    }

    public void setTrait2Unit(float trait2Unit) {
        this.trait2Unit = trait2Unit;
        invalidate();
    }

    public void setTrait3Unit(float trait3Unit) {
        this.trait3Unit = trait3Unit;
        invalidate();
    }

    public void setTrait4Unit(float trait4Unit) {
        this.trait4Unit = trait4Unit;
        invalidate();
    }

    public void setTrait5Unit(float trait5Unit) {
        this.trait5Unit = trait5Unit;
        invalidate();
    }

    /**
     * Called by the label fade animator with alpha values from 0 to 255; onDraw applies the value
     * to the text paint.
     */
    public void setTrait1TextUnit(int trait1TextUnit) {
        this.trait1TextUnit = trait1TextUnit;
        invalidate();
    }

    public void setTrait2TextUnit(int trait2TextUnit) {
        this.trait2TextUnit = trait2TextUnit;
        invalidate();
    }

    public void setTrait3TextUnit(int trait3TextUnit) {
        this.trait3TextUnit = trait3TextUnit;
        invalidate();
    }

    public void setTrait4TextUnit(int trait4TextUnit) {
        this.trait4TextUnit = trait4TextUnit;
        invalidate();
    }

    public void setTrait5TextUnit(int trait5TextUnit) {
        this.trait5TextUnit = trait5TextUnit;
        invalidate();
    }

    /**
     * Moves only the gradient circle horizontally; the logo, photo or initials stay in the rect
     * onLayout placed at the center.
     */
    public void setBallx(int ballx) {
        this.ballx = ballx;
        invalidate();
    }

    public void setTraitAnimationTime(int traitAnimationTime) {
        this.traitAnimationTime = traitAnimationTime;
    }

    public void setTraitAnimationInterpolator(Interpolator traitAnimationInterpolator) {
        this.traitAnimationInterpolator = traitAnimationInterpolator;
    }


    /**
     * Only ACTION_DOWN is examined, and the result of the base class is returned. A ring counts as
     * hit when the touch lies within dip(traitValueStrokeWidth) of its radius, a band that ignores
     * MULTIPLIER. At density 3 and MULTIPLIER 1.12, ring 1 spans 202.1±24.5 px, about 177.6 to
     * 226.6. Hits do not check showTrait or the open bottom gap, and setListener must have been
     * called before a ring can be touched.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(event.getAction() == android.view.MotionEvent.ACTION_DOWN){
            Log.d(TAG, "onTouchEvent: Touch coordinates : " + String.valueOf(event.getX()) + "x" + String.valueOf(event.getY()) + " d from c="+ distanceFromCenter(event.getX(),event.getY()) + " c="+(width/2));

            if( distanceFromCenter(event.getX(),event.getY()) > dip(60*MULTIPLIER) - (dip(traitValueStrokeWidth)/1.0f) && distanceFromCenter(event.getX(),event.getY()) < dip(60*MULTIPLIER) + (dip(traitValueStrokeWidth)/1.0f)){
                Log.d(TAG, "onTouchEvent: Touch in trait1!");
                myEventListener.onTrait1Touched();
            }

            if( distanceFromCenter(event.getX(),event.getY()) > dip(80*MULTIPLIER) - (dip(traitValueStrokeWidth)/1.0f) && distanceFromCenter(event.getX(),event.getY()) < dip(80*MULTIPLIER) + (dip(traitValueStrokeWidth)/1.0f)){
                Log.d(TAG, "onTouchEvent: Touch in trait2!");
                myEventListener.onTrait2Touched();
            }

            if( distanceFromCenter(event.getX(),event.getY()) > dip(100*MULTIPLIER) - (dip(traitValueStrokeWidth)/1.0f) && distanceFromCenter(event.getX(),event.getY()) < dip(100*MULTIPLIER) + (dip(traitValueStrokeWidth)/1.0f)){
                Log.d(TAG, "onTouchEvent: Touch in trait3!");
                myEventListener.onTrait3Touched();
            }

            if( distanceFromCenter(event.getX(),event.getY()) > dip(120*MULTIPLIER) - (dip(traitValueStrokeWidth)/1.0f) && distanceFromCenter(event.getX(),event.getY()) < dip(120*MULTIPLIER) + (dip(traitValueStrokeWidth)/1.0f)){
                Log.d(TAG, "onTouchEvent: Touch in trait4!");
                myEventListener.onTrait4Touched();
            }

            if( distanceFromCenter(event.getX(),event.getY()) > dip(140*MULTIPLIER) - (dip(traitValueStrokeWidth)/1.0f) && distanceFromCenter(event.getX(),event.getY()) < dip(140*MULTIPLIER) + (dip(traitValueStrokeWidth)/1.0f)){
                Log.d(TAG, "onTouchEvent: Touch in trait5!");
                myEventListener.onTrait5Touched();
            }

        }
        return super.onTouchEvent(event);
    }

    /**
     * Euclidean distance from the center fixed in onLayout, in pixels.
     */
    private double distanceFromCenter(float x, float y){
        return Math.sqrt((Math.pow((x - centerx),2) + Math.pow((y - centery),2)));
    }

    /**
     * Stores the single listener that onTouchEvent calls for every ring hit.
     */
    public void setListener(MyEventListener listener) {
        this.myEventListener = listener;
    }

    /**
     * Applies only to the five curved titles; the percent bubbles and initials keep their default
     * typeface.
     */
    public void setTypeface(Typeface typeface){
        trait1TextPaint.setTypeface(typeface);
        trait2TextPaint.setTypeface(typeface);
        trait3TextPaint.setTypeface(typeface);
        trait4TextPaint.setTypeface(typeface);
        trait5TextPaint.setTypeface(typeface);

    }

    /**
     * Stores a circle-clipped copy, so the photo appears round inside the ball; if initials are
     * also set, drawBall shows the initials instead.
     */
    public void setContactImage(Bitmap bitmap){

        contact_image = GetBitmapClippedCircle(bitmap);
        contact_image_src_rect = new Rect(0,0,contact_image.getWidth()-1,contact_image.getHeight()-1);

        isContactImage = true;
        invalidate();
    }

/**
 * Measures the initials once with the current paint; drawBall reuses these bounds to center the
 * text vertically.
 */
public void setContactInitials(String initials){
        contact_initials = initials ;

        contactInitialsPaint.getTextBounds(contact_initials,0,contact_initials.length(),contact_initials_bounds);


        isContactInitials = true;
        invalidate();
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size, with the source drawn through a circular
     * clip so the pixels outside the circle stay transparent; for 300×200 px the circle is
     * centered at (150,100) with radius 100.
     */
    public static Bitmap GetBitmapClippedCircle(Bitmap bitmap) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Path path = new Path();
        path.addCircle((float) (width / 2),
                (float) (height / 2), (float) Math.min(width / 2, (height / 2)), Path.Direction.CCW);

        final Canvas canvas = new Canvas(outputBitmap);
        canvas.clipPath(path);
        canvas.drawBitmap(bitmap, 0, 0, null);
        return outputBitmap;
    }


    /**
     * Only clears the guard, so the geometry is recomputed on the next onLayout pass and not right
     * away.
     */
    public void ResetLayout(){
        layoutCreated = false;
    }

    /**
     * One callback per ring, from the innermost (60 dp) to the outermost (140 dp), each fired from
     * onTouchEvent on a hit.
     */
    public interface MyEventListener{
        void onTrait1Touched();
        void onTrait2Touched();
        void onTrait3Touched();
        void onTrait4Touched();
        void onTrait5Touched();
    }
}
