/*
 * Draws a horizontal progress bar: a full-width rectangle in the unfilled colour, then a rectangle
 * from the left edge whose width is the progress share of the view width, then an optional label
 * vertically centred at the left padding. setProgress either stores the value and redraws, or runs
 * a 700 ms decelerating animator that feeds interpolated values back through the direct path. Two
 * repeating property animators start in init and are restarted on attach and cancelled on detach;
 * only the first one triggers redraws. Progress is kept across state saving in a Bundle that wraps
 * the superclass state.
 */
package com.zenrilor.messaging.ui.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator

import com.github.lzyzsd.circleprogress.Utils
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.FontManager

class HorizontalBarChart(context: Context) : View(context) {

    enum class IndicatorType {
        Line, Circle, Square
    }


    /**
     * Display density, assigned in the init block before init(null) runs, so dip() can be used
     * from then on.
     */
    var scale: Float

    /**
     * Converts dp to pixels and adds 0.5 so that truncating the result rounds it, e.g. 2 dp at
     * density 3 gives 6.5.
     */
    fun dip(px: Float):Float {
        return (px * scale) + 0.5f
    }


    /**
     * Runs from the init block, which comes after the colour properties in declaration order, so
     * the paints start with those default colours.
     */
    private fun init(attrs: AttributeSet?) {
        progressPaint = Paint()
        with(progressPaint) {
            style = Paint.Style.FILL
            color = progressColor
            setShadowLayer(10f,0f,0f, resources.getColor(R.color.white))
        }
        progressBasePaint = Paint()
        with(progressBasePaint) {
            style = Paint.Style.FILL
            color = unfilledSectionColor
        }

        // Its update listener invalidates on every frame, repeating every 500 ms, so the view
        // redraws continuously while it runs.
        objAnimator = ObjectAnimator.ofFloat(this, "unit", 0f, 0.9f).apply {
            duration = 500
            repeatCount = ObjectAnimator.INFINITE
            addUpdateListener {
                invalidate()
            }
            start()
        }
        objAnimator2 = ObjectAnimator.ofFloat(this, "unit2", 0f, 100f).apply {
            duration = 1000
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
        textPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
            textSize = Utils.sp2px(resources, FontManager.getTextSize(mContext, 1).toFloat())
            typeface = FontManager.getFont(mContext)
            style = Paint.Style.FILL
            color = textColor
            setShadowLayer(8f,0f,0f, textColor )
        }
        defaultTextBounds = Rect()

        // Gives the lateinit barAnimator a value before any setProgress call; each animated
        // setProgress replaces it.
        barAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
    }

    // Target of the "unit" property animator; intentionally does nothing.
    fun setUnit(unit: Float) {
    }

    // Target of the "unit2" property animator; intentionally does nothing.
    fun setUnit2(unit2: Float) {
    }

    lateinit var progressPaint: Paint
    lateinit var progressBasePaint: Paint
    lateinit var textPaint: Paint

    private var progress: Int = 0
    private var text="";

    lateinit var mInflater: LayoutInflater
    private var max: Int = 100
    private var progressColor = resources.getColor(R.color.red_dark)
    private var unfilledSectionColor = resources.getColor(R.color.blue_dark)
    private var textColor = resources.getColor(R.color.yellow_dark)


    lateinit var mContext: Context

    init {
        val resources = context.resources
        scale = resources.displayMetrics.density
        mContext = context
        init(null)
    }

    /**
     * Only progress is saved; max, colours and text go back to their defaults after recreation.
     */
    override fun onSaveInstanceState(): Parcelable {
        val bundle = Bundle()
        bundle.putInt("progress", progress)
        bundle.putParcelable("superState", super.onSaveInstanceState())
        return bundle
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        var state: Parcelable? = state
        if (state is Bundle) {
            val bundle = state
            // Goes through the animated overload, so the bar grows from the current progress to
            // the restored value.
            setProgress(bundle.getInt("progress"))
            state = bundle.getParcelable("superState")
        }
        super.onRestoreInstanceState(state)
    }


    lateinit var objAnimator : ObjectAnimator

    lateinit var objAnimator2 : ObjectAnimator

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both animators were already started in init, so this only restarts them after a detach
        // cancelled them.
        if (!objAnimator.isStarted) {
            objAnimator.start()
        }
        if (!objAnimator2.isStarted) {
            objAnimator2.start()
        }
    }

    override fun onDetachedFromWindow() {
        objAnimator.cancel()
        objAnimator2.cancel()
        super.onDetachedFromWindow()
    }


    protected override fun onDraw(canvas: Canvas) {
        // Integer arithmetic, e.g. width 300, progress 40, max 100 gives a 120 px filled section.
        val width2 = (width*progress)/max

        progressBasePaint!!.color = unfilledSectionColor
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(),progressBasePaint)

        progressPaint!!.strokeWidth = dip(2f)
        progressPaint!!.color = progressColor
        canvas.drawRect(0f, 0f, width2.toFloat(), height.toFloat(), progressPaint)

        val paddingLeft: Float = paddingLeft.toFloat()

        // Ascent is negative, so this sum is negative, and subtracting it lowers the baseline;
        // e.g. height 60, ascent -20, descent 5 gives a baseline of 37.5.
        val textHeight = textPaint!!.descent() + textPaint!!.ascent()
        val textBaseline = (height - textHeight) / 2
        textPaint!!.getTextBounds(text, 0, text.length, defaultTextBounds)
        textPaint!!.setColor(textColor);
        textPaint!!.setShadowLayer(8f,0f,0f, textColor );
        if (!TextUtils.isEmpty(text)) {
            canvas.drawText(text, paddingLeft, textBaseline, textPaint!!)
        }

    }

    fun setProgress(progress: Int) {
        setProgress(progress, true)
    }

    fun setText(text: String) {
        this.text = text;
    }

    /**
     * oldProgress is captured once, and each frame sets old + (new - old) * fraction, truncated;
     * e.g. going from 20 to 80 at fraction 0.5 gives 50. The direct branch uses postInvalidate, so
     * it can be called from any thread.
     */
    fun setProgress(newProgress: Int, animate: Boolean) {
        val oldProgress = progress
        if (animate) {
            barAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
            barAnimator!!.duration = 700
            barAnimator!!.interpolator = DecelerateInterpolator()
            barAnimator!!.addUpdateListener { animation ->
                val value = animation.animatedValue as Float
                val currentProgress = oldProgress + (newProgress - oldProgress) * value
                setProgress(currentProgress.toInt(), false)
            }
            if (!barAnimator!!.isStarted) {
                barAnimator!!.start()
            }
        } else {
            this.progress = newProgress
            postInvalidate()
        }
    }

    /**
     * The setters below do not invalidate; the new value appears on the next draw, which the
     * running "unit" animator requests.
     */
    fun setMax(max: Int) {
        this.max = max
    }

    fun setUnfilledSectionColor(unfilledSectionColor: Int) {
        this.unfilledSectionColor = unfilledSectionColor
    }

    fun setTextColor(textColor: Int) {
        this.textColor = textColor
    }

    fun setProgressColor(progressColor: Int) {
        this.progressColor =  progressColor;
    }

    fun setIndicatorType(indicatorType: IndicatorType) {
        this.postInvalidate()
    }

    lateinit var defaultTextBounds: Rect
    lateinit var barAnimator: ValueAnimator

}
