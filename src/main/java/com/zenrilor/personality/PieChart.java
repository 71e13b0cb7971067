/*
 * Draws five concentric white rings around one center, each swept from the left (180°) by an angle
 * in degrees, plus a bar on the left that ends at a shaded ball. Callers drive the picture only
 * through setters. Each setter stores a value and calls invalidate(), and onDraw reads all stored
 * state on every pass. Ring geometry is computed once, in the first onLayout that sees a zero
 * width, and is reused by drawing and by touch hit-testing. An ACTION_DOWN on a ring's stroke band
 * is passed on to the listener registered with setListener.
 */
package com.zenrilor.personality;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.zenrilor.messages.improved.R;

public class PieChart extends View
{
	private MyEventListener myEventListener;
	/**
	 * Scale factor for ring radii, stroke widths and text sizes. It is static, so the value the
	 * constructor picks is shared by every instance created afterwards.
	 */
	static float MULTIPLIER=1.12f;
	/**
	 * Screen density in pixels per dp, read by dip() to turn dp values into pixels.
	 */
	float scale;
	private int ballUnit;
	private float ballScale;
	private double ballRadius;
	private int ballx;
	private int bally;
	private final Paint ball;
	/**
	 * Side in pixels of the square the chart occupies, which is the shorter view side. It stays 0
	 * until the first layout, and onLayout uses that 0 as its "not yet computed" flag.
	 */
	int width;
	private final Paint traitEndCirclePaint;
	private final Paint traitEndCircleTextPaint;
	private final Paint linePaint;
	private final Paint trait1Shade, trait2Shade, trait3Shade, trait4Shade, trait5Shade;
	private final Paint trait1Paint, trait2Paint, trait3Paint, trait4Paint, trait5Paint;
	private RectF trait1Rect, trait1TextRect, trait2TextRect, trait3TextRect, trait4TextRect, trait5TextRect, trait2Rect, trait3Rect, trait4Rect, trait5Rect;

	/**
	 * Sweep angles in degrees for the five rings. A value of 360 closes the ring, and the end
	 * marker reads 135 as 0% and 360 as 100%.
	 */
	private float trait1Unit = 0f;
	private float trait2Unit = 0f;
	private float trait3Unit = 0f;
	private float trait4Unit = 0f;
	private float trait5Unit = 0f;
	/**
	 * Label alpha for each ring, passed to Paint.setAlpha, so 0 is invisible and 255 is opaque.
	 * Labels start hidden.
	 */
	private int trait1TextUnit = 0;
	private int trait2TextUnit = 0;
	private int trait3TextUnit = 0;
	private int trait4TextUnit = 0;
	private int trait5TextUnit = 0;
	private boolean showTrait1=false, showTrait2=false, showTrait3=false, showTrait4=false, showTrait5=false;

	private final Paint trait1TextPaint, trait2TextPaint, trait3TextPaint, trait4TextPaint, trait5TextPaint;
	private Path trait1path, trait2path, trait3path, trait4path, trait5path;
	/**
	 * Ring stroke width in dp, before dip() scaling. The touch band for each ring is also this
	 * wide.
	 */
	float traitStrokeWidth=14;
	public PieChart(Context context, AttributeSet atr)
	{
		super(context, atr);
		// On a 1080-pixel-wide screen at density 3.0, displayX is 360 dp. That is below 500, so
		// MULTIPLIER stays 1.12.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		scale = context.getResources().getDisplayMetrics().density;
		int height = metrics.heightPixels;
		float density=metrics.density;
		// screen width in dp; wide screens get a larger chart
		float displayX = metrics.widthPixels/density;
		if (displayX>=500){
			MULTIPLIER=1.19f;
		}
		Log.d("devtag", "PieChart: "+metrics.densityDpi+"  --  "+metrics.widthPixels);
		Log.d("devtag", "PieChart: "+displayX);
		ball = new Paint();
		ball.setAntiAlias(true);
		ball.setStyle(Paint.Style.FILL);
		ball.setColor(Color.WHITE);

		traitEndCirclePaint = new Paint();
		traitEndCirclePaint.setAntiAlias(true);
		traitEndCirclePaint.setStyle(Paint.Style.FILL);
		traitEndCirclePaint.setColor(Color.WHITE);

		traitEndCircleTextPaint = new Paint();
		traitEndCircleTextPaint.setAntiAlias(true);
		traitEndCircleTextPaint.setStyle(Paint.Style.FILL);
		traitEndCircleTextPaint.setTextAlign(Paint.Align.CENTER);
		traitEndCircleTextPaint.setTextSize(dip(12));
		traitEndCircleTextPaint.setColor(Color.BLACK);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(dip(traitStrokeWidth));
		linePaint.setColor(Color.WHITE);

		trait1Shade = new Paint();
		trait1Shade.setAntiAlias(true);
		trait1Shade.setStyle(Paint.Style.STROKE);
		// The first ring's stroke and glow are widened by MULTIPLIER. The main strokes of rings
		// two to five use the unscaled width.
		trait1Shade.setStrokeWidth(dip(traitStrokeWidth*MULTIPLIER));
		trait1Shade.setColor(Color.WHITE);
		// Paired with trait1Paint, this gives a blurred copy of the same arc and so a soft glow
		// around the white stroke.
		trait1Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

		trait2Shade = new Paint();
		trait2Shade.setAntiAlias(true);
		trait2Shade.setStyle(Paint.Style.STROKE);
		trait2Shade.setStrokeWidth(dip(traitStrokeWidth*MULTIPLIER));
		trait2Shade.setColor(Color.WHITE);
		trait2Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

		trait3Shade = new Paint();
		trait3Shade.setAntiAlias(true);
		trait3Shade.setStyle(Paint.Style.STROKE);
		trait3Shade.setStrokeWidth(dip(traitStrokeWidth*MULTIPLIER));
		trait3Shade.setColor(Color.WHITE);
		trait3Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

		trait4Shade = new Paint();
		trait4Shade.setAntiAlias(true);
		trait4Shade.setStyle(Paint.Style.STROKE);
		trait4Shade.setStrokeWidth(dip(traitStrokeWidth*MULTIPLIER));
		trait4Shade.setColor(Color.WHITE);
		trait4Shade.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));

		trait5Shade = new Paint();
		trait5Shade.setAntiAlias(true);
		trait5Shade.setStyle(Paint.Style.STROKE);
		trait5Shade.setStrokeWidth(dip(traitStrokeWidth*MULTIPLIER));
		trait5Shade.setColor(Color.WHITE);
		// Unlike rings one to four, this glow's blur radius is given in dp and converted through
		// dip(), so it scales with screen density.
		trait5Shade.setMaskFilter(new BlurMaskFilter(dip(8), BlurMaskFilter.Blur.NORMAL));



		trait1Paint = new Paint();
		trait1Paint.setAntiAlias(true);
		trait1Paint.setStyle(Paint.Style.STROKE);
		trait1Paint.setStrokeWidth(dip(traitStrokeWidth*MULTIPLIER));
		trait1Paint.setColor(Color.WHITE);


		trait1TextPaint = new Paint();
		trait1TextPaint.setAntiAlias(true);
		trait1TextPaint.setTextAlign(Paint.Align.CENTER);
		trait1TextPaint.setTextSize(dip(15*MULTIPLIER));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			trait1TextPaint.setLetterSpacing(0.1f);
		trait1TextPaint.setStyle(Paint.Style.FILL);
		trait1TextPaint.setColor(Color.BLACK);
		// Starts at alpha 0 so no label shows until a caller sets its text unit.
		trait1TextPaint.setAlpha(trait1TextUnit);

		trait2TextPaint = new Paint();
		trait2TextPaint.setAntiAlias(true);
		trait2TextPaint.setTextAlign(Paint.Align.CENTER);
		trait2TextPaint.setTextSize(dip(15*MULTIPLIER));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		trait2TextPaint.setLetterSpacing(0.1f);
		trait2TextPaint.setStyle(Paint.Style.FILL);
		trait2TextPaint.setColor(Color.BLACK);
		trait2TextPaint.setAlpha(trait2TextUnit);

		trait3TextPaint = new Paint();
		trait3TextPaint.setAntiAlias(true);
		trait3TextPaint.setTextAlign(Paint.Align.CENTER);
		trait3TextPaint.setTextSize(dip(15*MULTIPLIER));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		trait3TextPaint.setLetterSpacing(0.1f);
		trait3TextPaint.setStyle(Paint.Style.FILL);
		trait3TextPaint.setColor(Color.BLACK);
		trait3TextPaint.setAlpha(trait3TextUnit);

		trait4TextPaint = new Paint();
		trait4TextPaint.setAntiAlias(true);
		trait4TextPaint.setTextAlign(Paint.Align.CENTER);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		trait4TextPaint.setLetterSpacing(0.1f);
		trait4TextPaint.setTextSize(dip(14*MULTIPLIER));
		trait4TextPaint.setStyle(Paint.Style.FILL);
		trait4TextPaint.setColor(Color.BLACK);
		trait4TextPaint.setAlpha(trait4TextUnit);

		trait5TextPaint = new Paint();
		trait5TextPaint.setAntiAlias(true);
		trait5TextPaint.setTextAlign(Paint.Align.CENTER);
		trait5TextPaint.setTextSize(dip(15*MULTIPLIER));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		trait5TextPaint.setLetterSpacing(0.1f);
		trait5TextPaint.setStyle(Paint.Style.FILL);
		trait5TextPaint.setColor(Color.BLACK);
		trait5TextPaint.setAlpha(trait5TextUnit);

		trait2Paint = new Paint();
		trait2Paint.setAntiAlias(true);
		trait2Paint.setStyle(Paint.Style.STROKE);
		trait2Paint.setStrokeWidth(dip(traitStrokeWidth));
		trait2Paint.setColor(Color.WHITE);

		trait3Paint = new Paint();
		trait3Paint.setAntiAlias(true);
		trait3Paint.setStyle(Paint.Style.STROKE);
		trait3Paint.setStrokeWidth(dip(traitStrokeWidth));
		trait3Paint.setColor(Color.WHITE);

		trait4Paint = new Paint();
		trait4Paint.setAntiAlias(true);
		trait4Paint.setStyle(Paint.Style.STROKE);
		trait4Paint.setStrokeWidth(dip(traitStrokeWidth));
		trait4Paint.setColor(Color.WHITE);

		trait5Paint = new Paint();
		trait5Paint.setAntiAlias(true);
		trait5Paint.setStyle(Paint.Style.STROKE);
		trait5Paint.setStrokeWidth(dip(traitStrokeWidth));
		trait5Paint.setColor(Color.WHITE);

		// These rectangles are left empty here and filled in onLayout once the view size is known.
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

		Interpolator interpolator = new LinearInterpolator();
	}


	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Geometry is computed only on the first layout with a nonzero size. A later resize keeps
		// the old square, center and radii.
		if (width == 0)
		{
			Log.d("devtag", "onLayout: width set = "+getWidth());
			// the chart is drawn in a square of the shorter side
			width = getWidth()>getHeight() ? getHeight() : getWidth();
			// The ball sits on the horizontal center line. Its starting x is 12% of the side, and
			// its radius is 20% of the side.
			bally=width/2;
			ballx=(int)(width*0.12);
			ballRadius=width*0.2;
			// Ring radii are 60, 80, 100, 120 and 140 dp times MULTIPLIER, so neighbouring rings
			// are 20 dp apart. Each text rectangle sits 5 dp further out so its label runs just
			// outside its ring. With density 2 and MULTIPLIER 1.12, ring one's radius is
			// 60·1.12·2+0.5 = 134.9 px.
			trait1Rect.set(width/2-dip(60*MULTIPLIER), width/2-dip(60*MULTIPLIER), width/2+dip(60*MULTIPLIER), width/2+dip(60*MULTIPLIER));
			trait1TextRect.set(width/2-dip(65*MULTIPLIER), width/2-dip(65*MULTIPLIER), width/2+dip(65*MULTIPLIER), width/2+dip(65*MULTIPLIER));
			trait2Rect.set(width/2-dip(80*MULTIPLIER), width/2-dip(80*MULTIPLIER), width/2+dip(80*MULTIPLIER), width/2+dip(80*MULTIPLIER));
			trait2TextRect.set(width/2-dip(85*MULTIPLIER), width/2-dip(85*MULTIPLIER), width/2+dip(85*MULTIPLIER), width/2+dip(85*MULTIPLIER));
			trait3Rect.set(width/2-dip(100*MULTIPLIER), width/2-dip(100*MULTIPLIER), width/2+dip(100*MULTIPLIER), width/2+dip(100*MULTIPLIER));
			trait3TextRect.set(width/2-dip(105*MULTIPLIER), width/2-dip(105*MULTIPLIER), width/2+dip(105*MULTIPLIER), width/2+dip(105*MULTIPLIER));
			trait4Rect.set(width/2-dip(120*MULTIPLIER), width/2-dip(120*MULTIPLIER), width/2+dip(120*MULTIPLIER), width/2+dip(120*MULTIPLIER));
			trait4TextRect.set(width/2-dip(125*MULTIPLIER), width/2-dip(125*MULTIPLIER), width/2+dip(125*MULTIPLIER), width/2+dip(125*MULTIPLIER));
			trait5Rect.set(width/2-dip(140*MULTIPLIER), width/2-dip(140*MULTIPLIER), width/2+dip(140*MULTIPLIER), width/2+dip(140*MULTIPLIER));
			trait5TextRect.set(width/2-dip(145*MULTIPLIER), width/2-dip(145*MULTIPLIER), width/2+dip(145*MULTIPLIER), width/2+dip(145*MULTIPLIER));
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// The ball and bar are drawn first so the rings and labels paint over them.
		drawBall(canvas);
		drawTrait1(canvas);
		drawTrait2(canvas);
		drawTrait3(canvas);
		drawTrait4(canvas);
		drawTrait5(canvas);
		// Each label path is an arc that starts at 9 o'clock and sweeps 180° through 6 o'clock.
		// The label therefore follows the lower half of a circle just outside its ring.
		trait1path.addArc(trait1TextRect, 180, -180);
		trait2path.addArc(trait2TextRect, 180, -180);
		trait3path.addArc(trait3TextRect, 180, -180);
		trait4path.addArc(trait4TextRect, 180, -180);
		trait5path.addArc(trait5TextRect, 180, -180);
		// end-of-arc marker; a sweep of 135..360 degrees maps to 0..100%
		if(showTrait1){
			// The marker sits at the end of the sweep, at angle 180−unit on the ring radius, with
			// y growing downward. For unit 90 the angle is 90°, which puts the marker directly
			// below the center. For unit 180 the angle is 0°, so it sits on the right.
			float traitX= (float) (Math.cos(Math.toRadians(180-trait1Unit)) * dip(60*MULTIPLIER) + (width / 2));
			float traitY=(float) (Math.sin(Math.toRadians(180-trait1Unit)) * dip(60*MULTIPLIER) + (width / 2));
			canvas.drawCircle(traitX, traitY, dip(12*MULTIPLIER),traitEndCirclePaint);
			// Sweeps of 135° to 360° map linearly onto 0 to 100%, and anything below 135 is
			// clamped to 0. For example, 247.5 gives (112.5·100)/225 = 50%.
			int percentage=Math.max((int)((trait1Unit -135f)*100/225),0);
			// The text is pushed down 4 dp so it sits roughly centered in the 12 dp marker circle.
			canvas.drawText(percentage+"%",traitX,traitY+dip(4*MULTIPLIER),traitEndCircleTextPaint);
		}
		if(showTrait2){
			float traitX= (float) (Math.cos(Math.toRadians(180-trait2Unit)) * dip(80*MULTIPLIER) + (width / 2));
			float traitY=(float) (Math.sin(Math.toRadians(180-trait2Unit)) * dip(80*MULTIPLIER) + (width / 2));
			canvas.drawCircle(traitX, traitY, dip(12*MULTIPLIER),traitEndCirclePaint);
			int percentage=Math.max((int)((trait2Unit -135f)*100/225),0);
			canvas.drawText(percentage+"%",traitX,traitY+dip(4*MULTIPLIER),traitEndCircleTextPaint);
		}
		if(showTrait3){
			float traitX= (float) (Math.cos(Math.toRadians(180-trait3Unit)) * dip(100*MULTIPLIER) + (width / 2));
			float traitY=(float) (Math.sin(Math.toRadians(180-trait3Unit)) * dip(100*MULTIPLIER) + (width / 2));
			canvas.drawCircle(traitX, traitY, dip(12*MULTIPLIER),traitEndCirclePaint);
			int percentage=Math.max((int)((trait3Unit -135f)*100/225),0);
			canvas.drawText(percentage+"%",traitX,traitY+dip(4*MULTIPLIER),traitEndCircleTextPaint);
		}
		if(showTrait4){
			float traitX= (float) (Math.cos(Math.toRadians(180-trait4Unit)) * dip(120*MULTIPLIER) + (width / 2));
			float traitY=(float) (Math.sin(Math.toRadians(180-trait4Unit)) * dip(120*MULTIPLIER) + (width / 2));
			canvas.drawCircle(traitX, traitY, dip(12*MULTIPLIER),traitEndCirclePaint);
			int percentage=Math.max((int)((trait4Unit -135f)*100/225),0);
			canvas.drawText(percentage+"%",traitX,traitY+dip(4*MULTIPLIER),traitEndCircleTextPaint);
		}
		if(showTrait5){
			float traitX= (float) (Math.cos(Math.toRadians(180-trait5Unit)) * dip(140*MULTIPLIER) + (width / 2));
			float traitY=(float) (Math.sin(Math.toRadians(180-trait5Unit)) * dip(140*MULTIPLIER) + (width / 2));
			canvas.drawCircle(traitX, traitY, dip(12*MULTIPLIER),traitEndCirclePaint);
			int percentage=Math.max((int)((trait5Unit -135f)*100/225),0);
			canvas.drawText(percentage+"%",traitX,traitY+dip(4*MULTIPLIER),traitEndCircleTextPaint);
		}
		// The alpha is applied again on each draw because the text units can change after the
		// paints are built.
		trait1TextPaint.setAlpha(trait1TextUnit);
		canvas.drawTextOnPath(getContext().getString(R.string.openness),trait1path,0,0,trait1TextPaint);
		trait2TextPaint.setAlpha(trait2TextUnit);
		canvas.drawTextOnPath(getContext().getString(R.string.neuroticism),trait2path,0,0,trait2TextPaint);
		trait3TextPaint.setAlpha(trait3TextUnit);
		canvas.drawTextOnPath(getContext().getString(R.string.extraversion),trait3path,0,0,trait3TextPaint);
		trait4TextPaint.setAlpha(trait4TextUnit);
		canvas.drawTextOnPath(getContext().getString(R.string.agreeableness),trait4path,0,0,trait4TextPaint);
		trait5TextPaint.setAlpha(trait5TextUnit);
		canvas.drawTextOnPath(getContext().getString(R.string.conscientiousness),trait5path,0,0,trait5TextPaint);
	}


	private void drawBall(Canvas canvas)
	{
		float lineHeight=5f;
		// The bar starts 150 dp (scaled) left of the center. It stops at the ball's x while the
		// ball is more than 45 dp left of the center. Otherwise it stops at 50 dp (scaled) left of
		// the center, just outside the first ring.
		float lineStart=width/2-dip(150*MULTIPLIER);
		float lineEnd=ballx<width/2-dip(45) ? ballx : width/2-dip(50*MULTIPLIER);
		// lineHeight is in raw pixels, not dp, so the bar is 10 px thick at any density.
		canvas.drawRect(lineStart, width/2-lineHeight, lineEnd, width/2+lineHeight, linePaint);
		// The gradient reaches 10 px further than the drawn circle, so only part of the
		// white-to-black ramp shows. ballScale shrinks the gradient and the circle by
		// dip(ballScale·20) each. At ballScale 0 the radius is exactly 20% of the side.
		ball.setShader(new RadialGradient(ballx,bally,(float)ballRadius+10+(-dip(ballScale*20)),new int[] {Color.WHITE,Color.WHITE,Color.BLACK,Color.BLACK},new float[] {0,0.1f,0.9f,1}, Shader.TileMode.REPEAT));
		canvas.drawCircle(ballx, bally, (float)ballRadius+(-dip(ballScale*20)), ball);
	}

	private void drawTrait1(Canvas canvas){
		// A negative sweep goes counterclockwise on screen, so each ring grows from 9 o'clock down
		// through 6 o'clock. The blurred shade is drawn over the same arc afterwards to add the
		// glow.
		canvas.drawArc(trait1Rect,180,-trait1Unit,false,trait1Paint);
		canvas.drawArc(trait1Rect,180,-trait1Unit,false,trait1Shade);
	}
	private void drawTrait2(Canvas canvas){
		canvas.drawArc(trait2Rect,180,-trait2Unit,false,trait2Paint);
		canvas.drawArc(trait2Rect,180,-trait2Unit,false,trait2Shade);
	}
	private void drawTrait3(Canvas canvas){
		canvas.drawArc(trait3Rect,180,-trait3Unit,false,trait3Paint);
		canvas.drawArc(trait3Rect,180,-trait3Unit,false,trait3Shade);
	}
	private void drawTrait4(Canvas canvas){
		canvas.drawArc(trait4Rect,180,-trait4Unit,false,trait4Paint);
		canvas.drawArc(trait4Rect,180,-trait4Unit,false,trait4Shade);
	}
	private void drawTrait5(Canvas canvas){
		canvas.drawArc(trait5Rect,180,-trait5Unit,false,trait5Paint);
		canvas.drawArc(trait5Rect,180,-trait5Unit,false,trait5Shade);
	}

	/**
	 * ballUnit is only stored and returned. Nothing in drawing reads it.
	 */
	public int getBallUnit()
	{
		return ballUnit;
	}

	public void setBallUnit(int ballUnit)
	{
		this.ballUnit = ballUnit;
	}

	private void setBallScale(float ballScale)
	{
		this.ballScale=ballScale;
		invalidate();
	}
	/**
	 * Converts dp to pixels and adds 0.5 for rounding, but returns a float rather than an integer.
	 * With density 3, 14 dp gives 42.5.
	 */
	private float dip(float dip){
		float pix=dip*scale;
		return pix+0.5f;
	}
	/**
	 * The value is a sweep in degrees. Above 360 the arc stays a full ring, while the percentage
	 * on the marker keeps rising.
	 */
	public void setTrait1Unit(float v)
	{
		trait1Unit = v;
		invalidate();
	}

	public void setTrait2Unit(float v)
	{
		trait2Unit = v;
		invalidate();
	}

	public void setTrait3Unit(float v)
	{
		trait3Unit = v;
		invalidate();
	}

	public void setTrait4Unit(float v)
	{
		trait4Unit = v;
		invalidate();
	}

	public void setTrait5Unit(float v)
	{
		trait5Unit = v;
		invalidate();
	}
	/**
	 * Expects 0–255, since onDraw passes the value straight to setAlpha for this ring's label.
	 */
	public void setTrait1TextUnit(int unit)
	{
		trait1TextUnit = unit;
		invalidate();
	}

	public void setTrait2TextUnit(int unit)
	{
		trait2TextUnit = unit;
		invalidate();
	}

	public void setTrait3TextUnit(int unit)
	{
		trait3TextUnit = unit;
		invalidate();
	}

	public void setTrait4TextUnit(int unit)
	{
		trait4TextUnit = unit;
		invalidate();
	}

	public void setTrait5TextUnit(int unit)
	{
		trait5TextUnit = unit;
		invalidate();
	}

	/**
	 * Moving the ball also moves the end of the bar, as long as the ball stays more than 45 dp
	 * left of the center.
	 */
	public void setBallx(int v){
		ballx=v;
		invalidate();
	}

	public void setTraitAnimationTime(int time){

	}
	public void setTraitAnimationInterpolator(Interpolator interpolator){

	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{

		// Only the initial press is tested. Moves and releases go straight to the superclass.
		if (event.getAction()==MotionEvent.ACTION_DOWN){
			Log.d("devtag", "onTouchEvent: Touch coordinates : " +
					String.valueOf(event.getX()) + "x" + String.valueOf(event.getY())+" d from c="+distanceFromCenter(event.getX(),event.getY())+" c="+width/2);
			// A touch counts for a ring when its distance from the center falls strictly inside
			// radius ± half the stroke width. The test ignores angle, so even the unswept part of
			// a ring responds. Rings are 20 dp·MULTIPLIER apart and bands are 14 dp wide, so one
			// press matches at most one ring. The listener is called without a null check, so
			// setListener must come before the first touch on a ring.
			if (distanceFromCenter(event.getX(),event.getY())>(dip(60*MULTIPLIER)-dip(traitStrokeWidth)/2f) && distanceFromCenter(event.getX(),event.getY())<(dip(60*MULTIPLIER)+dip(traitStrokeWidth)/2f)){
				Log.d("devtag", "onTouchEvent: Touch in trait1!");
				myEventListener.onTrait1Touched();
			}
			if (distanceFromCenter(event.getX(),event.getY())>(dip(80*MULTIPLIER)-dip(traitStrokeWidth)/2f) && distanceFromCenter(event.getX(),event.getY())<(dip(80*MULTIPLIER)+dip(traitStrokeWidth)/2f)){
				Log.d("devtag", "onTouchEvent: Touch in trait2!");
				myEventListener.onTrait2Touched();
			}
			if (distanceFromCenter(event.getX(),event.getY())>(dip(100*MULTIPLIER)-dip(traitStrokeWidth)/2f) && distanceFromCenter(event.getX(),event.getY())<(dip(100*MULTIPLIER)+dip(traitStrokeWidth)/2f)){
				Log.d("devtag", "onTouchEvent: Touch in trait3!");
				myEventListener.onTrait3Touched();
			}
			if (distanceFromCenter(event.getX(),event.getY())>(dip(120*MULTIPLIER)-dip(traitStrokeWidth)/2f) && distanceFromCenter(event.getX(),event.getY())<(dip(120*MULTIPLIER)+dip(traitStrokeWidth)/2f)){
				Log.d("devtag", "onTouchEvent: Touch in trait4!");
				myEventListener.onTrait4Touched();
			}
			if (distanceFromCenter(event.getX(),event.getY())>(dip(140*MULTIPLIER)-dip(traitStrokeWidth)/2f) && distanceFromCenter(event.getX(),event.getY())<(dip(140*MULTIPLIER)+dip(traitStrokeWidth)/2f)){
				Log.d("devtag", "onTouchEvent: Touch in trait5!");
				myEventListener.onTrait5Touched();
			}
		}
		// The result of the superclass decides whether later events of this gesture reach the
		// view.
		return super.onTouchEvent(event);
	}
	/**
	 * The center is (width/2, width/2) with integer division, which matches the center used in
	 * onLayout and onDraw. The result is a Euclidean distance in pixels.
	 */
	private double distanceFromCenter(float x,float y){
		return Math.sqrt(Math.pow(x-(width/2),2) + Math.pow(y-(width/2),2));
	}
	public void setListener(MyEventListener e)
	{ myEventListener = e;}
	/**
	 * Callback for presses that land on a ring band. At most one method fires per ACTION_DOWN,
	 * numbered in ring order from the innermost ring outward.
	 */
	public static interface MyEventListener{
		void onTrait1Touched();
		void onTrait2Touched();
		void onTrait3Touched();
		void onTrait4Touched();
		void onTrait5Touched();
	}
}
