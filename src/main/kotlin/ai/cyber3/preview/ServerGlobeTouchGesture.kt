package ai.cyber3.preview

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import kotlinx.coroutines.launch

// One touch gesture on the server globe: drag rotates, pinch zooms, release flings.
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.serverGlobeTouchGesture(
    ctrl: GlobeControl,
    aim: GlobeAim,
    scope: kotlinx.coroutines.CoroutineScope,
    lastTouch: androidx.compose.runtime.MutableLongState,
    animJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    insL: Float, insR: Float, inset: GlobeInset?,
    zoom: androidx.compose.runtime.MutableFloatState,
    camLon: androidx.compose.runtime.MutableFloatState,
    camLat: androidx.compose.runtime.MutableFloatState
) {
    // requireUnconsumed = false, so a down that another handler already consumed still starts the
    // gesture.
    awaitFirstDown(requireUnconsumed = false).also { lastTouch.longValue = System.currentTimeMillis() }
        // A new touch stops any running fling.
        animJob.value?.cancel(); animJob.value = null
        val tracker = VelocityTracker()
        var tpd = false; var dragging = false; var accX = 0f; var accY = 0f
        val slop = viewConfiguration.touchSlop
        while (true) {
            val ev = awaitPointerEvent(); val dn = ev.changes.count { it.pressed }; if (dn == 0) break
            // Recomputed on every event because a pinch can change zoom mid-gesture.
            val s = globeScale(insL, insR, inset, size.width, size.height) * zoom.floatValue
            val pan = ev.calculatePan(); var dX = pan.x; var dY = pan.y
            if (dn >= 2) {
                // A pinch zooms and starts dragging at once.
                dragging = true
                zoom.floatValue = (zoom.floatValue * ev.calculateZoom()).coerceIn(1f, 14f)
                ctrl.zoomTarget.value = zoom.floatValue
                // Pinch motion must not feed the fling velocity.
                tracker.resetTracking(); tpd = true
            } else {
                tracker.addPosition(ev.changes.first { it.pressed }.uptimeMillis, ev.changes.first { it.pressed }.position); tpd = false
            }
            // Movement accumulates until it passes touch slop; the whole accumulated offset is
            // then applied, so no motion is lost.
            if (!dragging) { accX += dX; accY += dY; if (kotlin.math.abs(accX) > slop || kotlin.math.abs(accY) > slop) { dragging = true; dX = accX; dY = accY } }
            if (dragging) {
                if (IS_VZ) {
                    // VZ: dragging moves the aim instead of the camera.
                    aim.lon -= dX / s * 57.3f; aim.lat = (aim.lat + dY / s * 57.3f).coerceIn(-80f, 80f)
                    lastTouch.longValue = System.currentTimeMillis()
                } else {
                    // Example: dX = 100 px at s = 573 turns 10 degrees. Kotlin % keeps the sign,
                    // so the result stays within (-360, 360).
                    camLon.floatValue = (camLon.floatValue - dX / s * 57.3f) % 360f
                    camLat.floatValue = (camLat.floatValue + dY / s * 57.3f).coerceIn(-80f, 80f)
                }
                // Only moved changes are consumed, so parents do not also scroll.
                ev.changes.forEach { c -> if (c.positionChanged()) c.consume() }
            }
        }
        // Fling — skipped in VZ, and when the last move was a pinch.
        if (dragging) {
            if (IS_VZ) lastTouch.longValue = System.currentTimeMillis()
            else {
                val s = globeScale(insL, insR, inset, size.width, size.height) * zoom.floatValue
                val fling = if (tpd) Velocity.Zero else tracker.calculateVelocity()
                // Each axis is capped at 240 degrees per second, and no fling starts unless one
                // axis exceeds 15.
                val sLon = (-fling.x / s * 57.3f).coerceIn(-240f, 240f); val sLat = (fling.y / s * 57.3f).coerceIn(-240f, 240f)
                if (kotlin.math.abs(sLon) > 15f || kotlin.math.abs(sLat) > 15f)
                    animJob.value = scope.launch { applyCameraMomentum(kotlin.jvm.internal.Ref.FloatRef().apply { element = sLon }, kotlin.jvm.internal.Ref.FloatRef().apply { element = sLat }, camLon, camLat) }
            }
        }
}
