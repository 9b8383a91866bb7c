/*
 * Image view that lets the user pinch-zoom between 1x and 5x and drag the zoomed image, with
 * screen-reader scroll actions mapped to zoom steps. Every change goes through one Matrix.
 * fitImage resets the matrix to fit and centre the drawable with currentScale at 1. zoomTo scales
 * the matrix around a focus point, and clampTranslation then pulls the image back into the view.
 * onTouchEvent feeds both gesture detectors first and then handles panning itself.
 */
package com.garvenix.orgs.ui.common

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import app.ui2.MultiModeGestureListener
import app.ui2.ZoomScaleListener
import kotlin.math.min
import androidx.appcompat.widget.AppCompatImageView

class ZoomImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs, 0) {

    private val imageMatrix = Matrix()
    private val imageBounds = RectF()

    /**
     * Zoom relative to the fitted image. 1 means fully fitted, and zoomTo keeps the value between
     * 1 and 5.
     */
    var currentScale = 1f
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Public flag. The next call to onTouchEvent performs one click and clears it.
     */
    var pendingClick = false

    private val scaleDetector = ScaleGestureDetector(context, ZoomScaleListener(this))
    private val gestureDetector = GestureDetector(context, MultiModeGestureListener(this, 0))

    init {
        // The MATRIX scale type makes the view draw with the matrix set here instead of doing its
        // own fitting.
        scaleType = ImageView.ScaleType.MATRIX
        isClickable = true
        isFocusable = true
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Fitting is posted because a new drawable may arrive before layout. If the size is still
        // zero at that point, onSizeChanged fits the image later.
        post { fitImage() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (drawable == null) {
            return super.onTouchEvent(event)
        }

        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)

        // Checked after both detectors have seen the event, so a flag set during those calls fires
        // the click within the same event.
        if (pendingClick) {
            pendingClick = false
            super.performClick()
        }

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps parents from taking over the gesture while the image is being touched. The
                // hold is released on up or cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                lastTouchX = event.x
                lastTouchY = event.y
            }

            MotionEvent.ACTION_MOVE -> {
                // Panning needs one finger, no pinch in progress and a zoom above 1. At fitted
                // size the image stays put.
                if (!scaleDetector.isInProgress && event.pointerCount == 1 && currentScale > 1f) {
                    imageMatrix.postTranslate(event.x - lastTouchX, event.y - lastTouchY)
                    clampTranslation()
                }

                // Updated on every move, even when nothing pans, so the next delta never jumps.
                lastTouchX = event.x
                lastTouchY = event.y
            }

            MotionEvent.ACTION_POINTER_UP -> {
                // Switches to a finger that stays down: if index 0 lifts, index 1 is used,
                // otherwise index 0. The next move delta then starts from a pointer that is still
                // on screen.
                val pointerIndex = if (event.actionIndex == 0) 1 else 0
                lastTouchX = event.getX(pointerIndex)
                lastTouchY = event.getY(pointerIndex)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> parent?.requestDisallowInterceptTouchEvent(false)
        }

        return true
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        if (drawable == null) {
            return
        }

        info.isScrollable = true
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        return when (action) {
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
                // Each step scales by 1.5 around the view centre. Forward from 1 gives 1.5.
                // Backward from 1 gives 0.67, which zoomTo raises back to 1, so the image does not
                // change.
                zoomTo(currentScale * 1.5f, width / 2f, height / 2f)
                true
            }

            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
                zoomTo(currentScale / 1.5f, width / 2f, height / 2f)
                true
            }

            else -> super.performAccessibilityAction(action, arguments)
        }
    }

    fun fitImage() {
        val loadedDrawable = drawable ?: return
        if (width <= 0 || height <= 0 || loadedDrawable.intrinsicWidth <= 0 || loadedDrawable.intrinsicHeight <= 0) {
            return
        }

        // Example: a 1000x500 view and a 2000x2000 image give min(0.5, 0.25) = 0.25, so the image
        // draws at 500x500.
        val scale = min(
            width.toFloat() / loadedDrawable.intrinsicWidth,
            height.toFloat() / loadedDrawable.intrinsicHeight,
        )

        imageMatrix.setScale(scale, scale)
        // Centres the fitted image. In the example above it moves right by (1000 - 500) / 2 = 250
        // and does not move down.
        imageMatrix.postTranslate(
            (width - loadedDrawable.intrinsicWidth * scale) / 2f,
            (height - loadedDrawable.intrinsicHeight * scale) / 2f,
        )
        // The fitted scale counts as zoom 1, so later zoom factors are relative to it.
        currentScale = 1f
        super.setImageMatrix(imageMatrix)
    }

    fun zoomTo(requestedScale: Float, focusX: Float, focusY: Float) {
        if (drawable == null) {
            return
        }

        // Example: at zoom 4, a request of 6 is capped to 5, which gives a factor of 5 / 4 = 1.25
        // around the focus point.
        val nextScale = requestedScale.coerceIn(1f, 5f)
        val factor = nextScale / currentScale
        imageMatrix.postScale(factor, factor, focusX, focusY)
        currentScale = nextScale
        clampTranslation()
    }

    //Centers the image on an axis where it fits, otherwise keeps its edges from leaving the view.
    private fun clampTranslation() {
        val drawable = drawable ?: return
        imageBounds.set(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        imageMatrix.mapRect(imageBounds)

        val dx = when {
            // Example for a 1000-wide view: a 500-wide image at left 100 moves by 150 to sit
            // centred; a 2000-wide image at left 50 moves by -50; one whose right edge is at 900
            // moves by 100.
            imageBounds.width() <= width -> (width - imageBounds.width()) / 2f - imageBounds.left
            imageBounds.left > 0f -> -imageBounds.left
            imageBounds.right < width -> width - imageBounds.right
            else -> 0f
        }
        val dy = when {
            imageBounds.height() <= height -> (height - imageBounds.height()) / 2f - imageBounds.top
            imageBounds.top > 0f -> -imageBounds.top
            imageBounds.bottom < height -> height - imageBounds.bottom
            else -> 0f
        }

        imageMatrix.postTranslate(dx, dy)
        super.setImageMatrix(imageMatrix)
    }
}
