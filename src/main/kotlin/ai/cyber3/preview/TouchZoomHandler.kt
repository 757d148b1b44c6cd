/*
 * Waits for pointer events forever and turns scroll-wheel movement into zoom, requiring Ctrl
 * unless IS_VZ is set.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import kotlinx.coroutines.Job
import kotlin.math.exp

// ─── WHEEL ZOOM: ctrl + wheel, or plain wheel when IS_VZ ─
suspend fun AwaitPointerEventScope.awaitTouchZoom(ctrl: GlobeControl, lastTouch: MutableLongState, animJob: MutableState<Job?>, zoom: MutableFloatState) {
    while (true) {
        val ev = awaitPointerEvent()
        val isScroll = ev.type == PointerEventType.Scroll
        val ctrlZoom = isScroll && (IS_VZ || ev.keyboardModifiers.isCtrlPressed)
        if (ctrlZoom) {
            // Only the first change's vertical scroll is read; no change counts as zero and is
            // ignored.
            val dy = ev.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            if (dy != 0f) {
                lastTouch.longValue = System.currentTimeMillis()
                // Cancelling any running animation stops it from overwriting the zoom the user
                // sets.
                animJob.value?.cancel(); animJob.value = null
                // Zoom scales by a factor: dy 1 multiplies by about 0.86 and dy -1 by about 1.16,
                // clamped to 1..14; with IS_VZ only the control's target changes.
                if (IS_VZ) ctrl.zoomTarget.value = (ctrl.zoomTarget.value * exp(-dy * 0.15f)).coerceIn(1f, 14f)
                else zoom.floatValue = (zoom.floatValue * exp(-dy * 0.15f)).coerceIn(1f, 14f)
                ev.changes.forEach { it.consume() }
            }
        }
    }
}
