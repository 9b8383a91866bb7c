/*
 * Draws a reveal of the word "SEE" built from glyph outlines, made of thin vertical coloured
 * strips. onSizeChanged lays out the word and centres it. It also picks a zoom anchor inside the
 * second glyph and fills the per-strip arrays. onDraw turns the shared time and fade values into
 * glow, scale, colour-mix and burst amounts. It paints strips clipped to the letters, then
 * unclipped strips that stretch outward. The ready flag keeps onDraw to the background until
 * layout has run. start() jumps time to the end, clears scheduling state, requests a redraw and
 * fires onFinished once.
 */
package com.garvenix.orgs.ui.intro

import android.os.SystemClock
import androidx.core.content.res.ResourcesCompat
import kotlinx.coroutines.Job

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import com.garvenix.orgs.R

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * Animated strip reveal for the SEE wordmark.
 *
 * Timeline (3.85 s):
 * - before 300 ms: background only
 * - 300-540 ms: vertical strips slide into the letters, each after its own delay
 * - 660-1350 ms: light sweep across the word and a slight zoom
 * - 1350-3850 ms: zoom toward the anchor inside the second letter while the strips
 *   change colour and stretch outward
 */
class SeeIntroView(
    context: Context,
    attrs: AttributeSet?,
) : View(context, attrs) {

    /**
     * Called at most once, from finish(); the finished flag blocks repeat calls.
     */
    var onFinished: (() -> Unit)? = null

    /**
     * If ResourcesCompat.getFont throws, runCatching yields null and the bold condensed system face is
     * used, so layout always has a typeface.
     */
    private val typeface: Typeface = context.runCatching { ResourcesCompat.getFont(this, R.font.bebas_neue) }
        .getOrNull() ?: Typeface.create("sans-serif-condensed", Typeface.BOLD)

    /**
     * Milliseconds on the same scale as the companion timings. onDraw subtracts fade from full
     * visibility.
     */
    private var time = 0f
    private var fade = 0f
    var startTime = 0L
    private var lastFrameTime = -1L
    private var pendingJob: Job? = null
    private var running = false
    private var finished = false

    /** Milliseconds of the timeline shown so far; a resume rebases startTime by it. */
    val elapsed: Long
        get() = time.toLong()

    /** The pending job under the name the splash callbacks clear it by. */
    var pendingFrame: Job?
        get() = pendingJob
        set(value) {
            pendingJob = value
        }

    /**
     * One frame: moves time on by the uptime since startTime, redraws, and posts itself for the
     * next frame until the timeline ends, then finishes.
     */
    private val frameTask: Runnable = Runnable {
        if (!running) return@Runnable
        val now = SystemClock.uptimeMillis()
        lastFrameTime = now
        time = min(TOTAL, (now - startTime).toFloat())
        invalidate()
        if (time >= TOTAL) {
            running = false
            finish()
        } else {
            postOnAnimation(frameTask)
        }
    }

    private val textPath = Path()
    private val bounds = RectF()
    private var anchorX = 0f
    private var anchorY = 0f
    /**
     * Replaced in onSizeChanged by a value never below this default.
     */
    private var maxScale = 4.32f
    private var stripWidth = 1f

    /**
     * False until onSizeChanged has built the path, bounds and strip arrays.
     */
    private var ready = false

    /**
     * Parallel per-strip arrays, all of the same length, rebuilt on every size change.
     */
    private var stripX = FloatArray(0)
    private var stripColors = IntArray(0)
    private var stripTint = FloatArray(0)
    private var glowMix = FloatArray(0)
    private var stripHeight = FloatArray(0)
    private var stripDelay = FloatArray(0)
    private var stripDirection = FloatArray(0)
    private var stripSpeed = FloatArray(0)

    private val bgPaint = Paint()
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stripPaint = Paint()
    private val vignettePaint = Paint()
    private val highlightPaint = Paint().apply { color = Color.WHITE }
    private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Lets onDraw run even though the view has no background of its own.
        setWillNotDraw(false)
    }

    /**
     * Sets time to TOTAL, so the next onDraw paints the final frame. It then fires the finish
     * callback at once. A second call after finishing does nothing.
     */
    fun start() {
        if (finished) return
        time = TOTAL
        fade = 0f
        reset()
        invalidate()
        finish()
    }

    private fun finish() {
        if (finished) return
        finished = true
        onFinished?.invoke()
    }

    private fun clamp(v: Float) = max(0f, min(1f, v))

    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

    private fun inverseLerp(value: Float, from: Float, to: Float) =
        clamp((value - from) / (to - from))

    private fun smoothStep(edge0: Float, edge1: Float, x: Float): Float {
        val t = clamp((x - edge0) / (edge1 - edge0))
        return t * t * (3f - 2f * t)
    }

    private fun scaleColor(color: Int, amount: Float): Int = Color.argb(
        Color.alpha(color),
        min(255, (Color.red(color) * amount).toInt()),
        min(255, (Color.green(color) * amount).toInt()),
        min(255, (Color.blue(color) * amount).toInt()),
    )

    /**
     * Drops the pending job and any queued frameTask callbacks so no frame runs after detach.
     */
    private fun reset() {
        running = false
        pendingJob = null
        removeCallbacks(frameTask)
    }

    override fun onDetachedFromWindow() {
        reset()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size leaves the earlier layout and the ready flag as they were.
        if (w <= 0 || h <= 0) return

        val width = w.toFloat()
        val height = h.toFloat()
        val shortSide = min(width, height)
        // Example: on a 1080×1920 view the short side is 1080, so the font size is 496.8 and the
        // letter spacing about 17.4.
        val fontSize = shortSide * 0.46f

        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = this@SeeIntroView.typeface
            textSize = fontSize
        }
        val spacing = fontSize * 0.035f
        textPath.reset()
        var penX = 0f
        val glyph = Path()
        val secondLetterBounds = RectF()
        "SEE".forEachIndexed { index, char ->
            glyph.reset()
            // Each glyph is placed at penX with baseline y = 0, so outlines lie mostly at negative
            // y until centred below. Only index 1 records its own bounds, for the anchor.
            p.getTextPath(char.toString(), 0, 1, penX, 0f, glyph)
            if (index == 1) glyph.computeBounds(secondLetterBounds, true)
            textPath.addPath(glyph)
            penX += p.measureText(char.toString()) + spacing
        }
        textPath.computeBounds(bounds, true)

        // Shifts the path, the word bounds and the second-letter bounds by the same offset so they
        // stay aligned and the word sits centred in the view.
        val dx = width / 2f - bounds.centerX()
        val dy = height / 2f - bounds.centerY()
        textPath.offset(dx, dy)
        bounds.offset(dx, dy)
        secondLetterBounds.offset(dx, dy)

        // Puts the anchor 15% into the second glyph and at the word's vertical centre. The long
        // zoom converges on this point.
        anchorX = secondLetterBounds.left + secondLetterBounds.width() * 0.15f
        anchorY = bounds.centerY()
        // Example: with height 1920 and a second-letter width of 200, this gives 1920 / 60 × 1.25
        // = 40, so maxScale is 40.
        maxScale = max(4.32f, max(width, height) / max(1f, secondLetterBounds.width() * 0.30f) * 1.25f)
        // Example: a word 350 px tall gives strips about 1.67 px wide. Never below 0.5.
        stripWidth = max(0.5f, bounds.height() / 210f)

        val pad = stripWidth * 2f
        val left = bounds.left - pad
        val wordWidth = bounds.width() + pad * 2f
        // Covers the word plus two strip widths of padding on each side. The +1 covers the
        // remainder truncated by toInt().
        val count = (wordWidth / stripWidth).toInt() + 1

        // Fixed seed so the strip pattern is the same on every run.
        val rng = Random(11)
        stripX = FloatArray(count) { i -> left + i * stripWidth }
        stripColors = IntArray(count) { PALETTE[rng.nextInt(PALETTE.size)] }
        stripTint = FloatArray(count) { 0.78f + rng.nextFloat() * 0.22f }
        glowMix = FloatArray(count) { 0.90f + rng.nextFloat() * 0.10f }
        // Squaring the random value favours short burst heights. The range is 0.4 to 7.4 word
        // heights.
        stripHeight = FloatArray(count) { 0.4f + rng.nextFloat().let { it * it } * 7.0f }
        stripDelay = FloatArray(count) { rng.nextFloat() * 0.35f }
        // Direction flips every three strips: indices 0–2 get -1, 3–5 get +1, and so on.
        stripDirection = FloatArray(count) { if ((it / 3) % 2 == 0) -1f else 1f }
        stripSpeed = FloatArray(count) { rng.nextFloat() }

        bgPaint.shader = RadialGradient(
            width / 2f,
            height * 0.48f,
            shortSide * 1.33f,
            intArrayOf(BG_TOP, BG_MID, BG_BOTTOM),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
        // A single centred radial glow; onDraw sets its alpha each frame.
        glowPaint.shader = RadialGradient(
            width / 2f,
            height / 2f,
            shortSide * 0.62f,
            intArrayOf(Color.argb(85, 0, 229, 255), Color.argb(0, 0, 229, 255)),
            null,
            Shader.TileMode.CLAMP,
        )
        // Darkens toward the bottom of the word. It is drawn under the zoom transform, so it stays
        // on the letters.
        vignettePaint.shader = LinearGradient(
            0f,
            bounds.top,
            0f,
            bounds.bottom,
            Color.argb(0, 0, 0, 0),
            Color.argb(120, 0, 10, 30),
            Shader.TileMode.CLAMP,
        )
        // Gradient centred on x = 0. onDraw slides it with a local matrix instead of rebuilding
        // the shader.
        val shimmerWidth = bounds.width() * 0.28f
        shimmerPaint.shader = LinearGradient(
            -shimmerWidth / 2f,
            0f,
            shimmerWidth / 2f,
            0f,
            intArrayOf(0x00FFFFFF, 0xCCFFFFFF.toInt(), 0x00FFFFFF.toInt()),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
        ready = true
        // The timeline starts with the first layout.
        if (!running && !finished) {
            running = true
            startTime = SystemClock.uptimeMillis()
            postOnAnimation(frameTask)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width.toFloat()
        val height = height.toFloat()
        canvas.drawRect(0f, 0f, width, height, bgPaint)
        // Before T_ROLL_START, or before layout, only the background is painted.
        if (!ready || time < T_ROLL_START) return

        // zoom spans 1350–3250 ms. colorMix is complete at about 2585 ms, and burst starts at
        // about 2205 ms.
        val zoom = inverseLerp(time, 1350f, 3250f)
        val colorMix = smoothStep(0.25f, 0.65f, zoom)
        val burst = smoothStep(0.45f, 1f, zoom)
        val visibility = 1f - fade
        val fadeIn = clamp((time - T_ROLL_START) / 90f)
        // Two decaying flashes: one from the start of the roll and a stronger one from the sweep
        // at 660 ms.
        var flash = exp(-max(0f, time - T_ROLL_START) / 260f) * 0.55f
        if (time >= 660f) flash += exp(-(time - 660f) / 420f) * 0.85f
        // The glow fades out as the zoom advances and is skipped when it is almost invisible.
        val glowAlpha = clamp((1f - zoom) * ((flash + 0.28f) * fadeIn))
        if (glowAlpha > 0.01f) {
            glowPaint.alpha = (255 * glowAlpha).toInt()
            canvas.drawRect(0f, 0f, width, height, glowPaint)
        }

        // A slight zoom-in first, then the long zoom toward the anchor.
        val scale: Float
        val zoomProgress: Float
        if (time < 1350f) {
            // Ease-out cubic: scale is 1 at 660 ms and 1.08 at 1350 ms.
            val t = 1f - inverseLerp(time, 660f, 1350f)
            scale = lerp(1f, 1.08f, 1f - t * t * t)
            zoomProgress = 0f
        } else {
            zoomProgress = inverseLerp(time, 1350f, TOTAL)
            // Starts at 1.08, so it continues from the first stage, and reaches maxScale at TOTAL.
            // The 1.5 power slows the early part.
            scale = 1.08f * (maxScale / 1.08f).pow(zoomProgress.pow(1.5f))
        }
        // The translate–scale–translate below draws the anchor at (tx, ty). Over the first 35% of
        // the zoom, the anchor glides from its own spot to the view centre.
        val settle = smoothStep(0f, 0.35f, zoomProgress)
        val tx = lerp(anchorX, width / 2f, settle)
        val ty = lerp(anchorY, height / 2f, settle)
        val layerAlpha = (visibility * 255f * fadeIn).toInt()
        // Returning before saveLayerAlpha avoids an unmatched save.
        if (layerAlpha <= 0) return

        // One offscreen layer applies fade-in and fade to everything drawn inside it.
        val layer = canvas.saveLayerAlpha(null, layerAlpha)
        canvas.translate(tx, ty)
        canvas.scale(scale, scale)
        canvas.translate(-anchorX, -anchorY)

        // Inverts the transform, x = anchorX + (screenX − tx) / scale, to find which strips fall
        // on screen, so off-screen strips are skipped.
        val visibleLeft = anchorX - tx / scale
        val visibleRight = anchorX + (width - tx) / scale
        val roll = inverseLerp(time, T_ROLL_START, T_ROLL_END)
        val height0 = bounds.height()

        val clip = canvas.save()
        canvas.clipPath(textPath)
        for (i in 0 until stripX.size) {
            val x = stripX[i]
            if (x + stripWidth < visibleLeft || x > visibleRight) continue
            // Each strip starts after its own delay and eases into place.
            val localT = clamp((roll - stripDelay[i]) / 0.65f)
            // The largest delay is 0.35, plus the 0.65 window, so every strip lands exactly when
            // roll reaches 1 (540 ms).
            val easeOut = 1f - (1f - localT).let { v -> v * v * v }
            // A strip starts 1.2 word heights above or below and is hidden by the clip until it
            // slides in.
            val lift = (1f - easeOut) * height0 * 1.20f * stripDirection[i]
            val mix = glowMix[i]
            // Each channel blends from dimmed cyan toward the strip's tinted palette colour as
            // colorMix rises.
            val front = scaleColor(GLOW_CYAN, mix)
            val rear = scaleColor(stripColors[i], stripTint[i])
            stripPaint.color = Color.argb(
                lerp(Color.alpha(front).toFloat(), Color.alpha(rear).toFloat(), colorMix).toInt(),
                lerp(Color.red(front).toFloat(), Color.red(rear).toFloat(), colorMix).toInt(),
                lerp(Color.green(front).toFloat(), Color.green(rear).toFloat(), colorMix).toInt(),
                lerp(Color.blue(front).toFloat(), Color.blue(rear).toFloat(), colorMix).toInt(),
            )
            // Strips narrow by up to 45% as the colour change completes, opening gaps between
            // them.
            val stripNow = stripWidth * (1f - colorMix * 0.45f * stripSpeed[i])
            // One extra pixel at top and bottom avoids seams at the clip edges.
            scratchRect.set(x, bounds.top + lift - 1f, x + stripNow, bounds.bottom + lift + 1f)
            canvas.drawRect(scratchRect, stripPaint)
        }
        if (colorMix < 1f) {
            // The vignette fades away as colorMix reaches 1.
            vignettePaint.alpha = ((1f - colorMix) * 255f).toInt()
            canvas.drawRect(bounds, vignettePaint)
        }
        // A white fill over the word. It starts at 0.75 and drops below 0.01 about 475 ms after
        // the roll begins.
        val glow = exp(-max(0f, time - T_ROLL_START) / 110f) * 0.75f
        if (glow > 0.01f) {
            highlightPaint.alpha = (glow * 255f).toInt()
            canvas.drawRect(bounds, highlightPaint)
        }
        // The sweep runs 660–1180 ms and is drawn only while strictly inside that range.
        val sweep = inverseLerp(time, 660f, 1180f)
        if (sweep > 0f && sweep < 1f) {
            val w = bounds.width() * 0.28f
            val startX = bounds.left - w
            val travel = w * 2f + bounds.width()
            val eased = 1f - (1f - sweep).let { v -> v * v * v }
            // Moves the gradient centre from w left of the word to w right of it with ease-out.
            shimmerMatrix.setTranslate(eased * travel + startX, 0f)
            shimmerPaint.shader.setLocalMatrix(shimmerMatrix)
            canvas.drawRect(bounds, shimmerPaint)
        }
        // Drops the text clip so the burst strips can extend past the letters.
        canvas.restoreToCount(clip)

        if (burst > 0f) {
            for (i in 0 until stripX.size) {
                val x = stripX[i]
                if (x + stripWidth < visibleLeft || x > visibleRight) continue
                // Each strip stretches up and down by its own multiple of the word height, scaled
                // by burst.
                val lift = stripHeight[i] * burst * height0
                // Reaches full opacity once burst is about 0.71.
                val rearAlpha = clamp(1.4f * burst)
                val tint = stripTint[i]
                val rear = scaleColor(stripColors[i], tint)
                // A tint of 0.78–1 maps to 90–100% of rearAlpha.
                stripPaint.color = Color.argb(
                    ((0.55f + tint * 0.45f) * rearAlpha * 255f).toInt(),
                    Color.red(rear), Color.green(rear), Color.blue(rear),
                )
                val thesisWidth = stripWidth * (1f - stripSpeed[i] * 0.45f)
                scratchRect.set(x, bounds.top - lift, x + thesisWidth, bounds.bottom + lift)
                canvas.drawRect(scratchRect, stripPaint)
            }
        }

        canvas.restoreToCount(layer)
    }

    /**
     * Reused on every frame instead of being allocated inside onDraw.
     */
    private val shimmerMatrix = Matrix()
    private val scratchRect = RectF()

    private companion object {
        // Timeline constants in milliseconds, shared by start() and onDraw.
        const val T_ROLL_START = 300f
        const val T_ROLL_END = 540f
        const val TOTAL = 3850f

        // Background gradient stops and the strip glow colour.
        val BG_TOP = Color.parseColor("#0F2236")
        val BG_MID = Color.parseColor("#070E1A")
        val BG_BOTTOM = Color.parseColor("#03060C")
        val GLOW_CYAN = Color.parseColor("#00E5FF")

        val PALETTE = intArrayOf(
            0xFF00E5FF.toInt(), // cyan
            0xFF00C3DD.toInt(), // teal
            0xFF1E6BFF.toInt(), // electric blue
            0xFF6A4DFF.toInt(), // violet
            0xFFB14DFF.toInt(), // purple
            0xFFFF4FA3.toInt(), // pink
            0xFFFFFFFF.toInt(), // white
            0xFF2EE6A8.toInt(), // mint
            0xFF0A1A33.toInt(), // dark navy
            0xFF00A8FF.toInt(), // azure
        )
    }
}
