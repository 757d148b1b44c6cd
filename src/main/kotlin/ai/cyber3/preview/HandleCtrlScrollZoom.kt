/*
 * Loops forever over pointer events, turning Ctrl plus scroll into multiplicative zoom clamped to
 * 1..14, after stamping the last-touch time and cancelling the stored animation job.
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

/** Ctrl + scroll zooms the globe (dy > 0 zooms out), cancelling any running
 *  camera animation and consuming the handled events. */
internal suspend fun AwaitPointerEventScope.handleCtrlScrollZoom(
    lastTouch: MutableLongState,
    animJob: MutableState<Job?>,
    zoom: MutableFloatState,
) {
    while (true) {
        val ev = awaitPointerEvent()
        if (ev.type == PointerEventType.Scroll && ev.keyboardModifiers.isCtrlPressed) {
            // Only the first change's vertical delta is read; with no changes it falls back to
            // zero and the event is skipped.
            val dy = ev.changes.firstOrNull()?.scrollDelta?.y ?: 0f
            if (dy != 0f) {
                lastTouch.value = System.currentTimeMillis(); animJob.value?.cancel(); animJob.value = null
                // The exp makes each step a ratio: dy=1 scales zoom by about 0.86, dy=-1 by about
                // 1.16.
                zoom.value = (zoom.value * exp(-dy * 0.15f)).coerceIn(1f, 14f)
                ev.changes.forEach { it.consume() }
            }
        }
    }
}
