/*
 * Draws a bar chart on a SurfaceView: a title and date range at top left, three labels on the
 * right half, and a baseline. It also draws one bar per added value, scaled so the largest reaches
 * a band below the title, plus a line at the average and two bottom labels. onDraw first copies
 * the canvas size into width and height, and every draw helper lays out from those two values. The
 * setters only store values, and none of them triggers a redraw. Text sizes and label spacing
 * shrink when the display's smaller side is under 400 pixels, which is measured once at
 * construction.
 */
package com.lorlero.simplywalking.statistics

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.WindowManager

import java.text.DateFormat
import java.util.Date

class StatisticsChartsCanvas : SurfaceView {

    /**
     * Holds values in the order they were added, which is also the bar order; nothing in this
     * class removes them.
     */
    private val data = ArrayList<Float>(0)
    private var title = "Title not set"
    private var label1 = "label one"
    private var label2 = "label two"
    private var label3 = "label three"
    private var labelBottomLeft = "left"
    private var labelBottomRight = "right"
    private var width: Float = 0f
    private var height: Float = 0f
    private var startDate: Long = 0
    private var endDate: Long = 0
    private var minDimension: Int = 0
    private var size: Point? = null

    constructor(context: Context?) : super(context) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        setup()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setup()
    }

    // common initialization code
    private fun setup() {
        // A SurfaceView skips onDraw by default, so clearing willNotDraw lets the view's own
        // drawing run. The surface is placed above the window with a transparent pixel format.
        setWillNotDraw(false)
        setZOrderOnTop(true)
        holder.setFormat(PixelFormat.TRANSPARENT)
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        size = Point()
        // This measures the whole display, not the view, so the small-screen sizes depend on the
        // device rather than the layout.
        wm.defaultDisplay.getSize(size)
        minDimension = getMinDimension()
    }

    private fun getMinDimension(): Int {
        return Math.min(size!!.x, size!!.y)
    }

    fun setLabel1(sValue: String) {
        label1 = sValue
    }

    fun setLabel2(sValue: String) {
        label2 = sValue
    }

    fun setLabel3(sValue: String) {
        label3 = sValue
    }

    fun setBottomLeft(sValue: String) {
        labelBottomLeft = sValue
    }

    fun setBottomRight(sValue: String) {
        labelBottomRight = sValue
    }

    fun setStartDate(dateStart: Long) {
        startDate = dateStart
    }

    fun setEndDate(dateEnd: Long) {
        endDate = dateEnd
    }

    private fun getDateRange(): String {
        val dateStart = Date(startDate)
        val dateEnd = Date(endDate)
        // Both dates are epoch milliseconds, formatted in the default locale's default date style;
        // while unset they stay 0.
        return DateFormat.getDateInstance().format(dateStart) + " - " +
                DateFormat.getDateInstance().format(dateEnd)
    }

    fun addData(value: Float) {
        data.add(value)
    }

    fun setTitle(title: String) {
        this.title = title
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        height = canvas.height.toFloat()
        width = canvas.width.toFloat()
        canvas.drawRect(0f, 0f, width, height, getBackgroundPaint())
        drawTitle(canvas)
        drawDateRange(canvas)
        drawBaseline(canvas)
        drawBlocks(canvas)
        drawLabels(canvas)
        drawBottomLabels(canvas)
    }


    private fun drawTitle(canvas: Canvas) {
        val offsetx = width / 20
        val offsety = 20.0f // margin
        val paintTextTitle = getTextPaint()
        // text aligned left, at top vertically
        val rectTitle = Rect()
        paintTextTitle.getTextBounds(title, 0, title.length, rectTitle)
        val rectTitleHeight = rectTitle.height()
        // drawText takes y as the baseline, so adding the measured text height puts the glyph tops
        // about 20 px below the top edge. The x position is 5% of the width.
        canvas.drawText(title, offsetx, offsety + rectTitleHeight, paintTextTitle)
    }

    private fun drawLabels(canvas: Canvas) {
        val offsetx = width / 2 + 20
        val offsety = 20.0f // margin

        val paintTextLabels = getLabelPaint()
        val rectLabels = Rect()
        paintTextLabels.getTextBounds(label1, 0, label1.length, rectLabels)
        // Lines sit at one, two and three times this step, measured from label1 only. For example,
        // a 14 px label gives baselines at 34, 68 and 102, or at 24, 48 and 72 on a small screen.
        var lineHeightPixels = offsety + rectLabels.height()

        // SMALL LCD GRAPH
        if (minDimension < 400) {
            lineHeightPixels = rectLabels.height() + 10f
        }

        canvas.drawText(label1, offsetx, lineHeightPixels, paintTextLabels)
        canvas.drawText(label2, offsetx, lineHeightPixels + lineHeightPixels, paintTextLabels)
        canvas.drawText(
                label3,
                offsetx,
                lineHeightPixels + lineHeightPixels + lineHeightPixels,
                paintTextLabels
        )
    }

    private fun drawDateRange(canvas: Canvas) {
        val offsetx = width / 20

        val paintTextTitle = getTextPaint()
        val rectTitle = Rect()
        paintTextTitle.getTextBounds(title, 0, title.length, rectTitle)


        val paintTextDateRange = getTextDatePaint()
        val rectRange = Rect()
        val rangeStr = getDateRange()
        paintTextDateRange.getTextBounds(rangeStr, 0, rangeStr.length, rectRange)
        // Puts the date baseline below the title's by stacking both text heights under a 30 px
        // margin, which is 10 px more than the title's own margin.
        val offsety = 30 + rectRange.height() + rectTitle.height()
        canvas.drawText(rangeStr, offsetx, offsety.toFloat(), paintTextDateRange)
    }

    private fun drawBaseline(canvas: Canvas) {
        val s = "Height:" + height
        println(s)
        val offsetLeft = width / 20

        val startPointX = offsetLeft
        val endPointX = width - offsetLeft
        val startPointY = height - height / 10 // 10% above the bottom

        // The line runs from endPointX to width - endPointX, which equals offsetLeft, so it spans
        // 5% to 95% of the width at 90% of the height.
        canvas.drawLine(endPointX, startPointY, width - endPointX, startPointY, getBaselinePaint())
    }

    private fun drawBlocks(canvas: Canvas) {

        val amountBlocks = data.size
        if (amountBlocks == 0) // nothing to do here
            return

        val paintTextTitle = getTextPaint()
        val rectTitle = Rect()
        paintTextTitle.getTextBounds(title, 0, title.length, rectTitle)
        val distFromTitle = rectTitle.height() * 4f

        // Bars stand 2 px above the baseline, and the tallest reaches four title heights below the
        // top.
        val yPositionStart = height - (height / 10 + 2) // bottom of the chart

        // Each block will be xx % of the horizontal space
        // with a 5px separation between each other
        val yPositionEnd = distFromTitle
        var xPositionStart = 30 + width / 20

        val xPositionEnd = width - xPositionStart
        var blockWidth = xPositionEnd - xPositionStart
        // Each bar gets an even share of the space between the margins after 5 px per bar is taken
        // out. For example, with width 1000 and 4 bars, start is 80 and end is 920, so (840 - 20)
        // / 4 = 205 px. The bars then start at 80, 290, 500 and 710.
        blockWidth -= amountBlocks * 5
        blockWidth /= amountBlocks

        // divide el tamano vertical disponible entre el valor mas alto de los datos
        // y multiplica cada dato individual por esa razon.
        val paintRect = getPaintBlocks()
        val range = yPositionStart - yPositionEnd
        // The largest value maps to the full range. With height 600 and a 20 px title, range = 538
        // - 80 = 458, and a max of 10 gives 45.8 px per unit, so a value of 5 tops out at y = 309.
        val pixelsPerUnit = range / getMaxValue()

        // Average...
        val numberElements = data.size
        val avg = getAverage()
        // This uses the same bottom as the bars, so the line meets the top of any bar whose value
        // equals the average.
        val yavg = height - (height / 10 + 2) - avg * pixelsPerUnit
        // Draw the line...
        canvas.drawLine(
                xPositionStart,
                yavg,
                xPositionEnd,
                yavg,
                getPaintAverage()
                ) // get different color and stroke

        // Displays each block separated by 5px
        for (i in 0 until numberElements) {
            val value = data[i]
            canvas.drawRect(
                    xPositionStart,
                    yPositionStart - value * pixelsPerUnit,
                    xPositionStart + blockWidth,
                    yPositionStart,
                    paintRect
                    )
            xPositionStart += blockWidth + 5
        }
    }
    /*
     * Draws dataset labels
     * */

    private fun drawBottomLabels(canvas: Canvas) {
        val bottomRectsPadding = 50 // dejemos lugar para el bottom
        val bottomRectsPadding2 = 55 // dejemos lugar para el bottom
        val bottomRectsHeightPadding = 5 // dejemos lugar para el bottom

        val paintTxt = getBottomLabelPaint()
        val rectText = Rect()

        // draw text left bottom
        paintTxt.getTextBounds(labelBottomLeft, 0, labelBottomLeft.length, rectText)
        // The baseline sits the text height minus 5 px above the bottom edge, with a fixed 50 px
        // inset from the left.
        canvas.drawText(
                labelBottomLeft,
                bottomRectsPadding.toFloat(),
                height - (rectText.height() - bottomRectsHeightPadding),
                paintTxt
                )

        // draw text right bottom
        paintTxt.getTextBounds(labelBottomRight, 0, labelBottomRight.length, rectText)
        // Subtracting the measured width makes the label's right end land 55 px from the right
        // edge.
        canvas.drawText(
                labelBottomRight,
                width - (rectText.width() + bottomRectsPadding2),
                height - (rectText.height() - bottomRectsHeightPadding),
                paintTxt
                )
    }

    /*
     * Gives text formatting
     * */
    private fun getTextPaint(): Paint {
        val p = Paint()
        // Each call builds a new paint from fixed values. The text size uses the same 400 px
        // small-screen threshold as the other text paints.
        p.color = Color.parseColor("#DD333333")
        p.isAntiAlias = true
        p.strokeWidth = 1f
        p.textSize = 24f
        // SMALL LCD GRAPH

        if (minDimension < 400) {
            p.textSize = 16f
        }

        p.isFakeBoldText = true
        p.style = Paint.Style.FILL_AND_STROKE
        p.strokeJoin = Paint.Join.ROUND
        return p
    }

    /*
     * a lighter text
     * */
    private fun getTextDatePaint(): Paint {
        val p = Paint()
        p.color = Color.parseColor("#AA444444")
        p.isAntiAlias = true
        p.strokeWidth = 1f
        p.textSize = 18f
        // SMALL LCD GRAPH

        if (minDimension < 400) {
            p.textSize = 12f
        }


        p.style = Paint.Style.FILL_AND_STROKE
        p.strokeJoin = Paint.Join.ROUND
        return p
    }

    private fun getLabelPaint(): Paint {
        val p = Paint()
        p.color = Color.parseColor("#AA666666")
        p.isAntiAlias = true
        p.strokeWidth = 1f
        p.textSize = 18f
        // SMALL LCD GRAPH

        if (minDimension < 400) {
            p.textSize = 8f
        }

        p.style = Paint.Style.FILL_AND_STROKE
        p.strokeJoin = Paint.Join.ROUND
        return p
    }

    private fun getBottomLabelPaint(): Paint {
        val p = Paint()
        p.color = Color.parseColor("#DD889988")
        p.isAntiAlias = true
        p.strokeWidth = 1f
        p.textSize = 18f
        // SMALL LCD GRAPH

        if (minDimension < 400) {
            p.textSize = 8f
        }

        p.style = Paint.Style.FILL_AND_STROKE
        p.strokeJoin = Paint.Join.ROUND
        return p
    }


    /*
     * background more opaque than other
     * */
    private fun getBackgroundPaint(): Paint {
        val p = Paint()
        p.color = Color.parseColor("#DDEEEEEE")
        p.isAntiAlias = true
        p.strokeWidth = 4f
        p.style = Paint.Style.FILL_AND_STROKE
        p.strokeJoin = Paint.Join.ROUND
        return p
    }

    /*
     * the line which gives the minimum of the chart
     * */
    private fun getBaselinePaint(): Paint {
        val p = Paint()
        p.color = Color.parseColor("#FF778877")
        p.isAntiAlias = true
        p.strokeWidth = 2f
        p.style = Paint.Style.FILL_AND_STROKE
        p.strokeJoin = Paint.Join.ROUND
        return p
    }


    private fun getPaintBlocks(): Paint {
        val p = Paint()
        p.color = Color.parseColor("#FFAABBAA")
        p.isAntiAlias = true
        p.strokeWidth = 1f
        p.isFakeBoldText = true
        p.style = Paint.Style.FILL_AND_STROKE
        p.strokeJoin = Paint.Join.ROUND

        return p
    }

    // dark green color, partially transparent
    private fun getPaintAverage(): Paint {
        val p = Paint()
        p.color = Color.parseColor("#334433")
        p.isAntiAlias = true
        p.strokeWidth = 2f // thicker
        // Setting alpha after the color replaces the full opacity that parseColor gives a
        // six-digit color, leaving 100 of 255.
        p.alpha = 100
        p.style = Paint.Style.FILL_AND_STROKE
        p.strokeJoin = Paint.Join.ROUND

        return p
    }

    /**
     * Starts from 0, so it returns 0 for an empty list or one with no value above zero.
     */
    fun getMaxValue(): Float {
        var max = 0f
        for (i: Float in data) {
            if (max < i) max = i
        }
        return max
    }

    fun getAverage(): Float {
        var total = 0.0f
        for (i in data)
            total += i
        // An empty list gives 0f / 0, which is NaN; drawBlocks returns before calling this when
        // there is no data.
        return total / data.size
    }

    fun getMedian(): Float {
        if (data.size == 0) return 0.0f
        val length = data.size
        // Sorting a copy leaves data, and so the bar order, unchanged. For [3, 1, 4, 2] the copy
        // becomes [1, 2, 3, 4] and the median is (3 + 2) / 2 = 2.5; for [5, 1, 3] it is copy[1] =
        // 3.
        val copy = data.toTypedArray()
        copy.sort()
        var median = 0f
        if (length % 2 == 0) {
            median = (copy[length / 2] + copy[length / 2 - 1]) / 2
        } else {
            median = copy[length / 2]
        }
        return median
    }
}
