/*
 * Handles one pointer gesture from first down until every pointer lifts, turning finger movement
 * into globe rotation and pinch zoom. Pixel deltas become degrees by dividing by globe scale times
 * zoom and multiplying by 57.3. Outside VZ, a fast release launches a momentum job kept in
 * animJob, which the next gesture cancels.
 */
package ai.cyber3.preview

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

// One touch gesture on the server globe: drag rotates, pinch zooms, release flings.
internal suspend fun AwaitPointerEventScope.serverGlobeTouchGesture(
    ctrl: GlobeControl,
    aim: GlobeAim,
    scope: CoroutineScope,
    lastTouch: MutableLongState,
    animJob: MutableState<Job?>,
    insL: Float, insR: Float, inset: GlobeInset?,
    zoom: MutableFloatState,
    camLon: MutableFloatState,
    camLat: MutableFloatState
) {
    awaitFirstDown(requireUnconsumed = false).also { lastTouch.longValue = System.currentTimeMillis() }
        // Stops any running fling so it does not fight the new touch.
        animJob.value?.cancel(); animJob.value = null
        val tracker = VelocityTracker()
        // accX and accY sum movement until touch slop is crossed; usedPinch reflects only the
        // latest event.
        var usedPinch = false; var dragging = false; var accX = 0f; var accY = 0f
        val slop = viewConfiguration.touchSlop
        while (true) {
            val ev = awaitPointerEvent(); val pressed = ev.changes.count { it.pressed }; if (pressed == 0) break
            // Recomputed per event because a pinch can change zoom mid-gesture.
            val s = globeScale(insL, insR, inset, size.width, size.height) * zoom.floatValue
            val pan = ev.calculatePan(); var dX = pan.x; var dY = pan.y
            if (pressed >= 2) {
                // A pinch zooms and starts dragging at once.
                dragging = true
                // For example, zoom 10 times a pinch factor of 2 gives 20, clamped to 14.
                zoom.floatValue = (zoom.floatValue * ev.calculateZoom()).coerceIn(1f, 14f)
                ctrl.zoomTarget.value = zoom.floatValue
                // Pinch motion is kept out of the fling velocity.
                tracker.resetTracking(); usedPinch = true
            } else {
                tracker.addPosition(ev.changes.first { it.pressed }.uptimeMillis, ev.changes.first { it.pressed }.position); usedPinch = false
            }
            // When slop is crossed, the whole accumulated delta is applied at once. For example,
            // with slop 8, moves of 5 and 5 give accX 10, so dX becomes 10.
            if (!dragging) { accX += dX; accY += dY; if (abs(accX) > slop || abs(accY) > slop) { dragging = true; dX = accX; dY = accY } }
            if (dragging) {
                if (IS_VZ) {
                    // VZ: dragging moves the aim instead of the camera.
                    aim.lon -= dX / s * 57.3f; aim.lat = (aim.lat + dY / s * 57.3f).coerceIn(-80f, 80f)
                    lastTouch.longValue = System.currentTimeMillis()
                } else {
                    // For example, dX 100 with s 500 turns about 11.5 degrees. The remainder keeps
                    // the magnitude under 360 but keeps the sign.
                    camLon.floatValue = (camLon.floatValue - dX / s * 57.3f) % 360f
                    camLat.floatValue = (camLat.floatValue + dY / s * 57.3f).coerceIn(-80f, 80f)
                }
                // Only moved changes are consumed, and only while dragging.
                ev.changes.forEach { c -> if (c.positionChanged()) c.consume() }
            }
        }
        // Fling — skipped in VZ, and when the last move was a pinch.
        if (dragging) {
            if (IS_VZ) lastTouch.longValue = System.currentTimeMillis()
            else {
                val s = globeScale(insL, insR, inset, size.width, size.height) * zoom.floatValue
                val fling = if (usedPinch) Velocity.Zero else tracker.calculateVelocity()
                // Velocity in pixels per second becomes degrees per second, clamped to ±240.
                val sLon = (-fling.x / s * 57.3f).coerceIn(-240f, 240f); val sLat = (fling.y / s * 57.3f).coerceIn(-240f, 240f)
                // A fling needs more than 15 degrees per second on either axis.
                if (abs(sLon) > 15f || abs(sLat) > 15f)
                    animJob.value = scope.launch { applyCameraMomentum(sLon, sLat, camLon, camLat) }
            }
        }
}
