/*
 * Handles one touch sequence. It waits for the first down and cancels any spin job stored in
 * animJob. On each pointer event it either pinch-zooms (two or more fingers) or samples the single
 * finger's velocity. Once movement passes the touch slop, it rotates camLon/camLat. After every
 * pointer lifts, a qualifying drag launches inertiaSpin in scope and stores that job in animJob,
 * so the next touch can cancel it.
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

// ── One-finger drag (pan) + two-finger pinch (zoom) → spin the CLIENT globe
// (longitude/latitude only — no tilt). On release a fast enough drag keeps
// spinning it; the speed is converted by the globe radius at the current zoom.
internal suspend fun AwaitPointerEventScope.serverGlobeGesture(
    scope: CoroutineScope,
    lastTouch: MutableLongState,
    animJob: MutableState<Job?>,
    zoom: MutableFloatState,
    camLon: MutableFloatState,
    camLat: MutableFloatState,
) {
    awaitFirstDown(requireUnconsumed = false)
    lastTouch.longValue = System.currentTimeMillis()
    // Cancelling first stops a running fling the moment a finger lands, so it cannot fight the new
    // drag.
    animJob.value?.cancel(); animJob.value = null
    val tracker = VelocityTracker()
    // accX/accY sum movement until it passes slop; usedPinch reflects only the most recent event.
    var accX = 0f; var accY = 0f; var dragging = false; var usedPinch = false
    val touchSlop = viewConfiguration.touchSlop
    while (true) {
        val event = awaitPointerEvent()
        val pressed = event.changes.count { it.pressed }
        if (pressed == 0) break
        // Globe radius in px: a 1000×800 view at zoom 2 gives 800/2*0.92*2 = 736.
        val radius = minOf(size.width, size.height) / 2f * 0.92f * zoom.floatValue
        val pan = event.calculatePan()
        var dx = pan.x; var dy = pan.y
        if (pressed >= 2) {
            dragging = true
            // Zoom multiplies per event and is clamped to 1–14; a pinch also counts as dragging
            // and clears the velocity samples.
            zoom.floatValue = (zoom.floatValue * event.calculateZoom()).coerceIn(1f, 14f)
            tracker.resetTracking(); usedPinch = true
        } else {
            val change = event.changes.first { it.pressed }
            tracker.addPosition(change.uptimeMillis, change.position)
            usedPinch = false
        }
        if (!dragging) {
            accX += dx; accY += dy
            // Crossing slop applies the whole accumulated offset at once, so no movement is lost.
            if (abs(accX) > touchSlop || abs(accY) > touchSlop) { dragging = true; dx = accX; dy = accY }
        }
        if (dragging) {
            // 57.3 is about degrees per radian, so a 736 px drag at radius 736 turns about 57.3°;
            // rightward drags lower longitude, and % keeps it within ±360.
            camLon.floatValue = (camLon.floatValue - dx / radius * 57.3f) % 360f
            camLat.floatValue = (camLat.floatValue + dy / radius * 57.3f).coerceIn(-80f, 80f)
            // Only moving changes are consumed while dragging, so a tap below slop stays
            // unconsumed.
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    }
    if (!dragging) return
    // release velocity in px/s, converted px→deg by the globe radius at the current zoom
    val radius = minOf(size.width, size.height) / 2f * 0.92f * zoom.floatValue
    // If the last event before release was a pinch, velocity is zero and no fling starts.
    val velocity = if (usedPinch) Velocity.Zero else tracker.calculateVelocity()
    // clamp the fling speed
    val vLon = (-velocity.x / radius * 57.3f).coerceIn(-240f, 240f)
    val vLat = (velocity.y / radius * 57.3f).coerceIn(-240f, 240f)
    // Speeds of 15°/s or less on both axes end the gesture without a fling.
    if (abs(vLon) > 15f || abs(vLat) > 15f) {
        animJob.value = scope.launch { inertiaSpin(vLon, vLat, camLon, camLat) }
    }
}
