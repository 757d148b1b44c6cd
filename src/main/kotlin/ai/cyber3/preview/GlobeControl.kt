package ai.cyber3.preview

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf

/** Shared zoom and touch state of the globe. */
class GlobeControl {
    /** Current zoom factor (1f = default framing). */
    val zoom = mutableFloatStateOf(1f)
    /** Timestamp of the last user touch (ms). */
    val lastTouch = mutableLongStateOf(System.currentTimeMillis())
    /**
     * Starts at 1f like zoom but is separate state, so the two values can differ.
     */
    val zoomTarget = mutableFloatStateOf(1f)
}
