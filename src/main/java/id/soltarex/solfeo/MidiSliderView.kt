/*
 * A custom Android view that shows either nine vertical drawbars or eight toggle buttons, and
 * turns touches into control values passed out through callbacks. All drawing and hit-testing use
 * a fixed design space of 1080 by 2340 units, swapped when the view is wider than tall.
 * onSizeChanged builds a fit-center matrix and its inverse: onDraw applies the forward matrix, and
 * onTouchEvent maps touch points back through the inverse. Each finger claims one slot, updates
 * drawbarValues, reports slot index + 70 with an inverted value through onControlChange, and
 * refreshes the text sent by notifyCurrentValues. When MainActivity.currentPage is 2, slots 3 to 8
 * act as rotary pots with 0..127 values and animated knob angles instead of 0..8 drawbars.
 */
package id.soltarex.solfeo

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.SparseIntArray
import android.util.TypedValue
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import id.soltarex.diamondra_controller.MainActivity
import id.soltarex.diamondra_controller.R
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

class MidiSliderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Pairs a label with the drawable rasterized for it; the position in the list is also the
     * index into drawbarBitmaps.
     */
    private data class DrawbarConfig(val label: String, val drawableRes: Int)

    // ==== Kanvas desain (koordinat tetap) ====
    private val PORTRAIT_W = 1080f
    private val PORTRAIT_H = 2340f
    /**
     * Swapped with designH in onSizeChanged for landscape views, so every layout value derived
     * below is in these units.
     */
    private var designW = PORTRAIT_W
    private var designH = PORTRAIT_H
    private val designRect = RectF(0f, 0f, designW, designH)
    // Transform kanvas desain → view (dihitung di onSizeChanged)
    private val drawMatrix = Matrix()
    /**
     * Inverse of drawMatrix, used by mapToDesign to turn view pixels into design units; both stay
     * identity until the first onSizeChanged.
     */
    private val invMatrix = Matrix()

    /**
     * Fifteen entries: 0 to 8 are the drawbar slots, and 9 to 14 are the pot images and labels
     * that slots 3 to 8 borrow on page 2 through index + 6, e.g. slot 3 uses entry 9, Vibrato.
     */
    private val drawbarConfigs = listOf(
        DrawbarConfig("16'", R.drawable.drawbar_brown),
        DrawbarConfig("5' 1/3", R.drawable.drawbar_brown),
        DrawbarConfig("8'", R.drawable.drawbar_white),
        DrawbarConfig("4'", R.drawable.drawbar_white),
        DrawbarConfig("2' 2/3", R.drawable.drawbar_black),
        DrawbarConfig("2'", R.drawable.drawbar_white),
        DrawbarConfig("1' 3/5", R.drawable.drawbar_black),
        DrawbarConfig("1' 1/3", R.drawable.drawbar_black),
        DrawbarConfig("1'", R.drawable.drawbar_white),
        DrawbarConfig("Vibrato", R.drawable.pota_rot),
        DrawbarConfig("Reverb", R.drawable.pota_rot),
        DrawbarConfig("Volume", R.drawable.pota_rot),
        DrawbarConfig("Click", R.drawable.pota_rot),
        DrawbarConfig("Treeble", R.drawable.pota_rot),
        DrawbarConfig("Bass", R.drawable.pota_rot)
    )

    // === MULTI-TOUCH: mapping pointer ↔ slot (index) drawbar ===
    private val pointerToIndex = SparseIntArray() // pointerId -> index slot
    /**
     * Mirror of pointerToIndex; -1 marks a free slot, which lets claimIndexForPointer refuse a
     * second finger on a slot that is already held.
     */
    private val indexToPointer = IntArray(9) { -1 } // slot index -> pointerId (atau -1)

    // === Potensiometer state & helpers ===
    private companion object {
        private const val POT_QUANT_STEP = 4        // nilai pot: 0,4,8,...,124
        private const val POT_MIN_DELTA  = 3        // anti spam kecil
        /**
         * Exponent applied in potTouchToValue; below 1 it lifts the curve, so half-way down the
         * track gives about 57% of the range instead of 50%.
         */
        private const val POT_GAMMA      = 0.8f     // <1 = agak eksponensial (lebih presisi di bawah)
        const val KNOB_MIN_ANGLE = 0f       // ⟵ sudut awal (derajat)
        const val KNOB_SWEEP     = 270f     // ⟵ rentang putar knob (derajat)
        const val KNOB_MAX_ANGLE = KNOB_MIN_ANGLE + KNOB_SWEEP
    }

    // label tombol
    private val buttonLabels = listOf(
        "VIB UPP", "VIB LOW", "PERC ON", "PERC VOL", "PERC DECAY", "PERC HARM", "LESLIE START", "LESLIE SPEED"
    )

    /**
     * Holds 0..8 for drawbar slots and 0..127 for pot slots; which range applies depends on the
     * page at the time the entry was written.
     */
    private val drawbarValues = IntArray(9) { 0 }
    private val buttonStates = BooleanArray(8) { false }
    /**
     * The setter redraws and re-sends the current values, because the text format from
     * notifyCurrentValues also depends on this flag.
     */
    var isButtonMode: Boolean = false
        set(value) {
            field = value
            invalidate()
            notifyCurrentValues()
        }

    // scale faktor (area bar), dibatasi 0.6..1.0
    var scaleFactor: Float = 0.87f
        set(value) { field = value.coerceIn(0.6f, 1.0f); invalidate() }

    // layout aktual (dihitung tiap onSizeChanged berdasar designW/H)
    private var drawbarWidth = 0f
    private var buttonWidth = 0f
    /**
     * Filled once at construction by loadDrawbarBitmaps; an entry stays null if its drawable could
     * not be rasterized, and drawDrawbars skips such slots.
     */
    private val drawbarBitmaps = arrayOfNulls<Bitmap>(15)
    /**
     * Rebuilt by onSizeChanged in design units; each rectangle spans one ninth of designW, from
     * topMargin down to the value-text area.
     */
    private val drawbarRects = Array(9) { RectF() }
    private val buttonRects = Array(8) { RectF() }

    private var topMargin = 0f
    private var valuesTextHeight = 0f
    private var usableHeight = 0f

    /**
     * Text sizes are converted from sp to pixels but drawn after drawMatrix is applied, so on
     * screen they are scaled again by the fit factor.
     */
    private val labelPaint = TextPaint().apply {
        color = 0xFFFFFFFF.toInt()
        textSize = sp(16f)
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.DEFAULT_BOLD
    }
    private val valuePaint = TextPaint().apply {
        color = 0xFFFFFF00.toInt()
        textSize = sp(18f)
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.MONOSPACE
    }
    private val buttonPaint = Paint().apply { style = Paint.Style.FILL; isAntiAlias = true }
    private val strokePaint = Paint().apply {
        style = Paint.Style.STROKE
        // Width is in design units and is scaled with everything else by drawMatrix.
        strokeWidth = 3f
        color = Color.DKGRAY
        isAntiAlias = true
    }
    private val buttonTextPaint = TextPaint().apply {
        color = Color.BLACK
        textSize = sp(12f)
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
        typeface = Typeface.DEFAULT_BOLD
    }

    // State animasi knob 3..8
    private val knobAngles = FloatArray(9)                 // simpan sudut terkini tiap drawbar
    /**
     * One animator per slot, so a new target can cancel the running one; slots 0 to 2 never get
     * one because only pot slots animate.
     */
    private val knobAnimators = arrayOfNulls<ValueAnimator>(9)

    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }

    /**
     * Receives a control number (slot index + 70) and a 0..127 value; it is fired only from touch
     * handling, never from setDrawbarValue.
     */
    var onControlChange: ((Int, Int) -> Unit)? = null
    /**
     * Fired on each button toggle with the button index 0..7 and its new state.
     */
    var onButtonChange: ((Int, Boolean) -> Unit)? = null
    /**
     * Receives the space-separated text from notifyCurrentValues: either nine numbers or eight 1/0
     * flags, depending on isButtonMode.
     */
    var onCurrentValuesChanged: ((String) -> Unit)? = null

    /**
     * Runs after all property initializers above it, so drawbarConfigs and drawbarBitmaps already
     * exist when the bitmaps are loaded.
     */
    init {
        loadDrawbarBitmaps()
        // sudut awal knob mengikuti nilai awal slot 3..8
        for (i in 3 until 9) knobAngles[i] = valueToAngle(drawbarValues[i])
        notifyCurrentValues()
    }

    // ===== Helpers untuk claim/release slot =====
    private fun claimIndexForPointer(pid: Int, index: Int): Boolean {
        // Fails for out-of-range slots and for slots already held, so the first finger on a slot
        // keeps it until releasePointer frees it.
        if (index !in 0..8) return false
        if (indexToPointer[index] != -1) return false
        indexToPointer[index] = pid
        pointerToIndex.put(pid, index)
        return true
    }

    private fun releasePointer(pid: Int) {
        // Pointers that never claimed a slot, such as taps in button mode or fingers on an
        // occupied slot, give -1 and are ignored.
        val ix = pointerToIndex.get(pid, -1)
        if (ix != -1) {
            indexToPointer[ix] = -1
            pointerToIndex.delete(pid)
        }
    }

    private fun clearAllPointers() {
        // Used on ACTION_CANCEL, when no further up events are guaranteed for the active pointers.
        pointerToIndex.clear()
        for (i in indexToPointer.indices) indexToPointer[i] = -1
    }

    private fun sp(value: Float): Float = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics
    )

    /**
     * Rasterizes each drawable once, at its intrinsic size, into an ARGB_8888 bitmap; a drawable
     * with no intrinsic size makes createBitmap throw, and the catch leaves that entry null.
     */
    private fun loadDrawbarBitmaps() {
        for (i in drawbarConfigs.indices) {
            try {
                ContextCompat.getDrawable(context, drawbarConfigs[i].drawableRes)?.let {
                    drawbarBitmaps[i] = Bitmap.createBitmap(it.intrinsicWidth, it.intrinsicHeight, Bitmap.Config.ARGB_8888)
                    it.setBounds(0,0, drawbarBitmaps[i]!!.width, drawbarBitmaps[i]!!.height)
                    it.draw(Canvas(drawbarBitmaps[i]!!))
                }
            } catch (_: Exception) { }
        }
    }

    // status POT untuk page
    private fun isPot(index: Int) = MainActivity.currentPage == 2 && index > 2

    // value → sudut knob (0..270 derajat)
    private fun valueToAngle(v: Int): Float {
        // Clamps first, so out-of-range values pin the knob at an end; e.g. 64 gives 64 × 270 /
        // 127 ≈ 136.1 degrees.
        return v.coerceIn(0, 127) * (KNOB_SWEEP / 127f) + KNOB_MIN_ANGLE
    }

    /**
     * Starts from the angle currently shown, so retargeting mid-animation continues smoothly
     * instead of jumping; the previous animator is cancelled so two animators never write the same
     * slot.
     */
    private fun animateKnobTo(index: Int, targetAngle: Float, durationMs: Long = 120L) {
        val current = knobAngles[index]
        if (current == targetAngle) return
        knobAnimators[index]?.cancel()
        val animator = ValueAnimator.ofFloat(current, targetAngle).apply {
            duration = durationMs
            addUpdateListener {
                knobAngles[index] = it.animatedValue as Float
                invalidate()
            }
        }
        animator.start()
        knobAnimators[index] = animator
    }

    // mapping sentuhan vertical → value (atas=0, bawah=124) + gamma curve + quantize
    private fun potTouchToValue(relativeY: Float): Int {
        // t is the fraction of usableHeight, 0 at the top and 1 at the bottom. Half-way gives
        // 0.5^0.8 ≈ 0.574, and raw = (127 × 0.574 + 0.5).toInt() = 73, quantized to 72. The very
        // bottom gives 127, quantized down to 124, so touch never produces 127.
        val t = (relativeY / usableHeight).coerceIn(0f, 1f)
        val curved = t.toDouble().pow(POT_GAMMA.toDouble()).toFloat()
        val raw = (127f * curved + 0.5f).toInt()
        val q = (raw / POT_QUANT_STEP) * POT_QUANT_STEP
        return q.coerceIn(0, 127)
    }

    /**
     * Returns 0 for an index outside 0..8 instead of throwing.
     */
    fun getDrawbarValue(index: Int) = drawbarValues.getOrNull(index) ?: 0

    /**
     * Programmatic update: clamps to 0..127 for pot slots and 0..8 otherwise, using the page at
     * call time. It animates the knob for pots and refreshes the text, but does not fire
     * onControlChange.
     */
    fun setDrawbarValue(index: Int, value: Int) {
        if (index !in 0..8) return
        val maxVal = if (isPot(index)) 127 else 8
        val clamped = value.coerceIn(0, maxVal)
        drawbarValues[index] = clamped

        if (isPot(index)) {
            val angle = valueToAngle(clamped)
            animateKnobTo(index, angle)
        }
        invalidate()
        notifyCurrentValues()
    }

    fun setButtonStates(states: BooleanArray) {
        // Copies at most eight entries; a shorter array leaves the remaining buttons unchanged.
        for (i in 0 until min(8, states.size)) buttonStates[i] = states[i]
        invalidate()
        notifyCurrentValues()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // 1) tentukan dimensi desain sesuai orientasi
        if (w >= h) { // landscape atau persegi
            designW = PORTRAIT_H
            designH = PORTRAIT_W
        } else {      // portrait
            designW = PORTRAIT_W
            designH = PORTRAIT_H
        }
        designRect.set(0f, 0f, designW, designH)

        // 2) buat matrix fit-center
        val sx = w / designW
        val sy = h / designH
        // A uniform scale with the smaller factor keeps the aspect ratio. E.g. a 2400 × 1080 view
        // uses the 2340 × 1080 design: sx ≈ 1.026 and sy = 1, so s = 1, and the leftover 60 px is
        // split as dx = 30.
        val s = min(sx, sy)
        val dx = (w - s * designW) / 2f
        val dy = (h - s * designH) / 2f
        drawMatrix.reset()
        drawMatrix.postScale(s, s)
        drawMatrix.postTranslate(dx, dy)
        // The inverse must be refreshed together with the forward matrix, or touches would map
        // through a stale transform.
        drawMatrix.invert(invMatrix)

        // 3) space bawah untuk angka nilai
        valuesTextHeight = designH * 0.10f

        // 4) HITUNG ULANG layout berdasarkan designW/designH
        topMargin = designH * 0.15f
        // In portrait this is 2340 − 351 − 234 = 1755 units; both touch mapping and drawing divide
        // by it.
        usableHeight = designH - topMargin - valuesTextHeight

        // One ninth of the design width, e.g. 120 units in portrait; onTouchEvent divides the
        // design x by it to find the slot.
        drawbarWidth = designW / 9f
        for (i in 0 until 9) {
            drawbarRects[i].set(
                i * drawbarWidth,
                topMargin,
                (i + 1) * drawbarWidth,
                designH - valuesTextHeight
            )
        }

        // Buttons split the width in eight, e.g. 135 units in portrait, with the same vertical
        // span as the drawbars.
        buttonWidth = designW / 8f
        for (i in 0 until 8) {
            buttonRects[i].set(
                i * buttonWidth,
                topMargin,
                (i + 1) * buttonWidth,
                designH - valuesTextHeight
            )
        }
    }

    // mapping koordinat sentuh (px) → koordinat canvas desain
    private fun mapToDesign(x: Float, y: Float): Pair<Float, Float> {
        // mapPoints writes the result back into the same array.
        val pts = floatArrayOf(x, y)
        invMatrix.mapPoints(pts)
        return pts[0] to pts[1] // (dx, dy) dalam ruang desain
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {

            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                // actionIndex picks the pointer that just went down; for ACTION_DOWN this is the
                // first pointer.
                val pid = event.getPointerId(event.actionIndex)

                // Button mode toggles on touch down and claims no slot, so moves are ignored and
                // up events release nothing.
                if (isButtonMode) {
                    // tombol: langsung handle single-tap (tetap quick)
                    val (dx, _) = mapToDesign(event.getX(event.actionIndex), event.getY(event.actionIndex))
                    // Coerced so touches in the letterbox margins still hit the first or last
                    // button.
                    val index = (dx / buttonWidth).toInt().coerceIn(0, 7)
                    buttonStates[index] = !buttonStates[index]
                    onButtonChange?.invoke(index, buttonStates[index])
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    invalidate()
                    notifyCurrentValues()
                    return true
                }

                // hit-test slot berdasar X
                val (dx, dy) = mapToDesign(event.getX(event.actionIndex), event.getY(event.actionIndex))
                // E.g. dx = 250 with a 120-unit bar width gives slot 2. The slot is chosen once
                // here, and later horizontal movement does not change it.
                val index = (dx / drawbarWidth).toInt().coerceIn(0, 8)

                // claim slot jika belum dipakai
                if (claimIndexForPointer(pid, index)) {
                    // Distance below topMargin, clamped so touches above or below the bar area
                    // give the ends of the range.
                    val relativeY = (dy - topMargin).coerceIn(0f, usableHeight)

                    if (isPot(index)) {
                        // POT multi-touch
                        val newValue = potTouchToValue(relativeY)
                        // Touch values are multiples of 4, so against a value set by touch this
                        // only filters out no change; a value from setDrawbarValue can differ by 1
                        // to 3 and is then kept.
                        if (abs(newValue - drawbarValues[index]) >= POT_MIN_DELTA) {
                            drawbarValues[index] = newValue
                            val targetAngle = valueToAngle(newValue)
                            animateKnobTo(index, targetAngle)
                            // The outgoing value is inverted: the top of the track sends 127, and
                            // the bottom (value 124) sends 3.
                            onControlChange?.invoke(index + 70, 127 - newValue)
                            invalidate()
                            notifyCurrentValues()
                        }
                    } else {
                        // Drawbar multi-touch
                        val newValue = (relativeY / usableHeight * 8f).toInt().coerceIn(0, 8)
                        if (drawbarValues[index] != newValue) {
                            drawbarValues[index] = newValue
                            // Inverted and scaled to the MIDI range: 0 sends 127, 4 sends 127 −
                            // 63.5 = 63.5 truncated to 63, and 8 sends 0.
                            val midiValue = (127 - (newValue * (127f / 8f))).toInt().coerceIn(0, 127)
                            onControlChange?.invoke(index + 70, midiValue)
                            invalidate()
                            notifyCurrentValues()
                        }
                    }
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (isButtonMode) return true // tidak perlu drag untuk tombol

                // update untuk semua pointer yang masih "memegang" slot
                var dirty = false
                // Each move event carries every active pointer, so all claimed slots update in one
                // pass, with one redraw and one text update at the end.
                for (i in 0 until event.pointerCount) {
                    val pid = event.getPointerId(i)
                    val index = pointerToIndex.get(pid, -1)
                    if (index == -1) continue // pointer ini belum claim slot

                    val (_, dy) = mapToDesign(event.getX(i), event.getY(i))
                    // Only y matters here; the slot stays the one claimed on touch down.
                    val relativeY = (dy - topMargin).coerceIn(0f, usableHeight)

                    when {
                        isPot(index) -> {
                            val newVal = potTouchToValue(relativeY)
                            if (abs(newVal - drawbarValues[index]) >= POT_MIN_DELTA) {
                                drawbarValues[index] = newVal
                                animateKnobTo(index, valueToAngle(newVal))
                                onControlChange?.invoke(index + 70, 127 - newVal)
                                dirty = true
                            }
                        }
                        else -> {
                            val newVal = (relativeY / usableHeight * 8f).toInt().coerceIn(0, 8)
                            if (drawbarValues[index] != newVal) {
                                drawbarValues[index] = newVal
                                onControlChange?.invoke(
                                    index + 70,
                                    (127 - (newVal * (127f / 8f))).toInt().coerceIn(0, 127)
                                )
                                dirty = true
                            }
                        }
                    }
                }
                if (dirty) {
                    invalidate()
                    notifyCurrentValues()
                }
                return true
            }

            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                // lepas pointer yang sesuai
                val pid = event.getPointerId(event.actionIndex)
                // Frees only this pointer's slot, so other fingers keep controlling theirs.
                releasePointer(pid)
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // reset total (misal parent cegat event)
                clearAllPointers()
                return true
            }
        }
        // Other actions, such as hover, fall back to the default View handling.
        return super.onTouchEvent(event)
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Painting black before the transform also fills the letterbox bars outside the design
        // area.
        canvas.drawColor(Color.BLACK)

        // Aplikasikan seluruh composite (scale+translate desain)
        canvas.save()
        // From here on, all coordinates are design units.
        canvas.concat(drawMatrix)

        if (isButtonMode) {
            drawButtons(canvas)
        } else {
            drawDrawbars(canvas)
            drawLabels(canvas)
        }

        canvas.restore() // batal transform, aman untuk overlay lain
    }

    private fun notifyCurrentValues() {
        // E.g. drawbar mode gives "0 0 8 0 0 0 0 0 0" and button mode gives "1 0 0 0 0 0 0 0".
        val text = if (isButtonMode) buttonStates.joinToString(" ") { if (it) "1" else "0" }
        else drawbarValues.joinToString(" ") { it.toString() }
        onCurrentValuesChanged?.invoke(text)
    }

    private fun drawButtons(canvas: Canvas) {
        for (i in 0 until 8) {
            val r = buttonRects[i]
            // Gray marks an active button and white an inactive one.
            buttonPaint.color = if (buttonStates[i]) Color.GRAY else Color.WHITE
            canvas.drawRect(r, buttonPaint)
            canvas.drawRect(r, strokePaint)

            // Splits at the last space into two lines, e.g. "PERC DECAY" becomes PERC over DECAY;
            // a label without a space stays on one line.
            val lines = buttonLabels[i].let { txt ->
                if (txt.contains(' ')) {
                    val idx = txt.lastIndexOf(' ')
                    arrayOf(txt.substring(0, idx), txt.substring(idx + 1))
                } else arrayOf(txt, "")
            }

            // The first line sits just above the center, and the second about one text size below
            // it.
            val cx = r.centerX()
            val cy = r.centerY()

            // Gambar atas
            canvas.drawText(lines[0], cx, cy - buttonTextPaint.textSize * 0.3f, buttonTextPaint)
            // Gambar bawah
            if (lines[1].isNotEmpty()) {
                canvas.drawText(lines[1], cx, cy + buttonTextPaint.textSize * 1.1f, buttonTextPaint)
            }
        }
    }

    private fun drawDrawbars(canvas: Canvas) {
        for (i in 0 until 9) {
            val rect = drawbarRects[i]

            // Uses the same page and index test as isPot, so pot slots 3 to 8 draw the rotary
            // images from entries 9 to 14.
            if (MainActivity.currentPage == 2 && i > 2) {
                // piksen gambar rotate
                val potBmp = drawbarBitmaps[i + 6] ?: continue

                val barWidth = drawbarWidth
                val scaledWidth = barWidth * scaleFactor
                val sideMargin = (barWidth - scaledWidth) / 2
                val scale = scaledWidth / potBmp.width
                val scaledHeight = potBmp.height * scale

                // The knob image is centered vertically in the usable area at a fixed spot; only
                // its rotation reflects the value.
                val top = topMargin + (usableHeight - scaledHeight) / 2f
                val potRect = RectF(
                    rect.left + sideMargin,
                    top,
                    rect.right - sideMargin,
                    top + scaledHeight
                )

                // Rotasi pakai angle hasil animate knob
                canvas.save()
                // Rotates about the knob's center so the image turns in place; save and restore
                // keep the rotation from leaking into later slots.
                canvas.rotate(knobAngles[i], potRect.centerX(), potRect.centerY())
                canvas.drawBitmap(potBmp, null, potRect, bmpPaint)
                canvas.restore()

            } else {
                // === drawbar ===
                val bitmap = drawbarBitmaps[i] ?: continue
                val barWidth = drawbarWidth
                val scaledWidth = barWidth * scaleFactor
                val sideMargin = (barWidth - scaledWidth) / 2
                val scale = scaledWidth / bitmap.width
                val scaledHeight = bitmap.height * scale

                // The bar image moves down as the value grows. At value 6 its bottom meets the
                // bottom of the usable area, value 0 raises it by half of usableHeight, and value
                // 8 lowers it by another third of that half. All positions are then lifted by the
                // fixed 150 units.
                val fixedMidHeight = usableHeight * 0.5f
                val ratio = drawbarValues[i] / 6f
                val valueOffset = ratio * fixedMidHeight
                val bmpTop = (topMargin + (usableHeight - scaledHeight)) - (fixedMidHeight - valueOffset)
                val offset = 150f  // ini menjadikan tampilan drawbar berubah (naik)
                val adjustedTop = bmpTop - offset

                val bitmapRect = RectF(
                    rect.left + sideMargin,
                    adjustedTop,
                    rect.right - sideMargin,
                    adjustedTop + scaledHeight
                )
                canvas.drawBitmap(bitmap, null, bitmapRect, null)
            }
        }
    }

    private fun drawLabels(canvas: Canvas) {
        // Kotak label
        val rectPaint = Paint().apply { color = Color.BLACK }
        // The black strip spans the full design width and is 180 units tall, ending 20 units above
        // topMargin, e.g. from 151 to 331 in portrait.
        val boxHeight = 180f
        val boxTop = topMargin - 20f - boxHeight
        val boxBottom = topMargin - 20f
        canvas.drawRect(0f, boxTop, designW, boxBottom, rectPaint)

        for (i in 0 until 9) {
            // Pot slots on page 2 take their label from entry i + 6, matching the image chosen in
            // drawDrawbars.
            val label = if (MainActivity.currentPage == 2 && i > 2) {
                drawbarConfigs[(i + 6).coerceAtMost(drawbarConfigs.lastIndex)].label
            } else {
                drawbarConfigs[i].label
            }
            val cx = drawbarRects[i].centerX()
            val fm = labelPaint.fontMetrics
            // ascent is negative, so subtracting half of ascent + descent puts the baseline where
            // the glyphs sit centered vertically in the box.
            val baseline = boxTop + (boxBottom - boxTop) / 2f - (fm.ascent + fm.descent) / 2f
            canvas.drawText(label, cx, baseline, labelPaint)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops running animators so their update listeners no longer write knobAngles or
        // invalidate a detached view.
        knobAnimators.forEach { it?.cancel() }
    }

}
