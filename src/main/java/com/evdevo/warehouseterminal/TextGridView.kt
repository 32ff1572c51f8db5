/*
 * Draws a terminal screen as a grid of fixed-size character cells from server-sent text items, an
 * input line, an underline and a block cursor. Callers set texts and the cursor and underline
 * fields, then onDraw sizes the cells from the canvas, paints each visible row and overlays the
 * underline and cursor. Only hintBottomHalfObscured triggers a redraw when set; the other setters
 * leave that to the caller. screenColumns and screenRows are refreshed on each draw, so they
 * reflect the last drawn size.
 */
package com.evdevo.warehouseterminal

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.bridatra.networking.DisplayState

import kotlin.math.max

/**
 * Reference grid used to derive the cell size; the real number of columns and rows drawn can be
 * larger.
 */
const val COLS: Int = 21
const val ROWS: Int = 16

/**
 * Эмуляция экрана терминала
 */

class TextGridView(context: Context, attributeSet: AttributeSet) :
    View(context, attributeSet) {

    var texts : List<DisplayState.DisplayText> = emptyList()
    private var inputText : DisplayState.DisplayText? = null
    private var underlineRow: Int = 0
    private var underlineCol: Int = 0
    private var underlineWidth: Int = 0
    private var cursorRow: Int = 0
    private var cursorCol: Int = 0
    private var cursorOn = false

    /**
     * When true and the cursor sits in the lower half, the view scrolls by half a screen so the
     * cursor stays in the upper half; postInvalidate allows setting it off the UI thread.
     */
    var hintBottomHalfObscured: Boolean = false
        set(value) {
            field = value
            postInvalidate()
        }

    var screenColumns = COLS
        private set
    var screenRows = ROWS
        private set

    private val bgPaint: Paint
    private val textPaint: Paint

    fun getInputText() : DisplayState.DisplayText? {
        return inputText
    }

    fun setInputText(text: DisplayState.DisplayText?) {
        inputText = text
    }

    fun getUnderlineCol(): Int {
        return underlineCol
    }

    fun setUnderlineCol(pos: Int) {
        underlineCol = pos
    }

    fun getUnderlineRow(): Int {
        return underlineRow
    }

    fun setUnderlineRow(row: Int) {
        underlineRow = row
    }

    fun getUnderlineWidth(): Int {
        return underlineWidth
    }

    fun setUnderlineWidth(pos: Int) {
        underlineWidth = pos
    }

    fun getCursorCol(): Int {
        return cursorCol
    }

    fun setCursorCol(pos: Int) {
        cursorCol = pos
    }

    fun getCursorRow(): Int {
        return cursorRow
    }

    fun setCursorRow(pos: Int) {
        cursorRow = pos
    }

    fun getCursorOn(): Boolean {
        return cursorOn
    }

    fun setCursorOn(on: Boolean) {
        cursorOn = on
    }

    init {
        bgPaint = Paint()
        bgPaint.style = Paint.Style.FILL
        bgPaint.isAntiAlias = false

        textPaint = Paint()
        textPaint.style = Paint.Style.FILL
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = ResourcesCompat.getFont(context, R.font.courierprime_regular)
        textPaint.isAntiAlias = true
    }

    /**
     * Expects a hex color without the leading #; an empty or unparsable string gives the default.
     */
    private fun colorFromString(str: String, default: Int): Int {
        var col = default
        if( str != "" ) {
            try {
                col = Color.parseColor("#" + str)
            } catch (_: Exception) {
            }
        }
        return col
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if( canvas == null ) return

        if( canvas.width <= 0 || canvas.height <= 0) { return }

        // Базовый фон кадра
        canvas.drawColor(Color.WHITE)

        // Вычисление размеров ячейки
        var cellWidth: Int = canvas.width / COLS
        // The larger of ww and hh is cut down so 17 cells across span about as much as 9 cells
        // down. Example: a 1080x1920 canvas gives cells of 51x120, ww 867 and hh 1080, so the
        // height shrinks to 867/9 = 96, leaving 21 columns and 20 rows.
        var cellHeight: Int = canvas.height / ROWS
        val ww: Int = cellWidth * (COLS - 4)
        val hh: Int = cellHeight * (ROWS - 7)
        val changeW = ww > hh
        if( changeW ) {
            cellWidth = hh / (COLS - 4)
        }
        if( !changeW ) {
            cellHeight = ww / (ROWS - 7)
        }

        // Реальный размер экрана
        screenColumns = canvas.width / cellWidth
        screenRows = canvas.height / cellHeight

        // Размер шрифта - 14/17 высоты ячейки
        textPaint.textSize = cellHeight.toFloat() * 14.0f / 17.0f

        val textWidth: Float = cellWidth.toFloat()
        val textHeight: Float = cellHeight.toFloat()

        val text = inputText

        // Example: with 20 rows and the hint on, a cursor on row 15 gives topRow 10, so row 15 is
        // drawn at row 5; drawText applies the same offset.
        val topRow: Int = if (hintBottomHalfObscured && cursorRow > screenRows / 2)
            screenRows/2 else 0

        if( topRow <= screenRows ) {
            for (row in topRow..screenRows) {
                // Сначала строка ввода, затем тексты в обратном порядке
                usedCols.clear()
                if ( text != null && text.row == row) {
                    drawText(text, canvas, textWidth, textHeight)
                }
                val texts = texts.reversed()
                for (t in texts)  {
                    if (t.row == row) {
                        drawText(t, canvas, textWidth, textHeight)
                    }
                }
            }
        }

        if( underlineWidth > 0 ) {
            bgPaint.color = Color.BLACK
            // The underline is a bar over the bottom 7% of the cell; rows above topRow are clamped
            // to row 0.
            canvas.drawRect(underlineCol * textWidth,
                (max(0, underlineRow-topRow) + 0.93f) * textHeight,
                (underlineCol + underlineWidth) * textWidth,
                (max(0, underlineRow-topRow) + 1) * textHeight,
                bgPaint)
        }

        if( cursorOn ) {
            bgPaint.color = Color.BLACK
            canvas.drawRect(cursorCol * textWidth,
                max(0, cursorRow - topRow) * textHeight,
                (cursorCol + 1) * textWidth,
                (max(0, cursorRow - topRow) + 1) * textHeight,
                bgPaint)
        }
    }

    // Занятые ячейки
    private val usedCols = HashSet<Int>()

    /**
     * Draws one character per cell so each can be skipped if its column is already used; the glyph
     * is centred in the cell with its baseline at 70% of the cell height.
     */
    private fun drawText(text: DisplayState.DisplayText, canvas: Canvas, cellWidth : Float, cellHeight : Float) {
        for(i in 0 until text.text.length) {
            val rowCorrection : Int = if (hintBottomHalfObscured && cursorRow > screenRows/2) {
                screenRows/2
            } else {
                0
            }
            val row = text.row - rowCorrection

            // Нельзя выводить перед уже выведенным
            if (!usedCols.contains(text.col + i)) {
                usedCols.add (text.col+i)

                // Фон
                bgPaint.color = colorFromString(text.backgroundRGB, Color.WHITE)
                canvas.drawRect(
                    (text.col + i).toFloat() * cellWidth,
                    row.toFloat() * cellHeight,
                    (text.col + i + 1).toFloat() * cellWidth,
                    (row + 1).toFloat() * cellHeight,
                    bgPaint)

                // Только текст
                textPaint.color = colorFromString(text.foregroundRGB, Color.BLACK)
                canvas.drawText(
                    text.text,
                    i,
                    i+1,
                    (text.col + 0.5f + i) * cellWidth,
                    (row + 0.7f) * cellHeight,
                    textPaint
                )
            }
        }
    }
}
