/*
 * A pinch scales from the current scale around the fingers' focus point; for example, a scale of
 * 2.0 with a factor of 1.1 gives zoomTo(2.2). Returning true makes the detector measure the next
 * factor from this event.
 */
package app.ui2

import android.view.ScaleGestureDetector
import com.garvenix.orgs.ui.common.ZoomImageView

class ZoomScaleListener(private val zoomView: ZoomImageView) :
    ScaleGestureDetector.SimpleOnScaleGestureListener() {

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        zoomView.zoomTo(
            zoomView.currentScale * detector.scaleFactor,
            detector.focusX,
            detector.focusY
        )
        return true
    }
}
