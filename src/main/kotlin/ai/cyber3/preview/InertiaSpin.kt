package ai.cyber3.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos
import kotlin.math.abs
import kotlin.math.exp

/** Inertia: frame-based (velocity in °/s), decaying exponentially until it
 *  drops below 2°/s. Latitude is capped at ±80°. */
internal suspend fun inertiaSpin(
    startVLon: Float, startVLat: Float, camLon: MutableFloatState, camLat: MutableFloatState,
) {
    var vLon = startVLon; var vLat = startVLat
    // The first frame only sets the baseline, so dt never spans time before the spin began.
    var last = withFrameNanos { it }
    while (abs(vLon) > 2f || abs(vLat) > 2f) {
        val now = withFrameNanos { it }; val dt = (now - last) / 1_000_000_000f; last = now
        camLon.value = (camLon.value + vLon * dt) % 360f
        camLat.value = (camLat.value + vLat * dt).coerceIn(-80f, 80f)
        if (camLat.value <= -80f || camLat.value >= 80f) vLat = 0f  // no pole-pressing rest
        // Velocity halves about every 0.2 s (ln2/3.5), whatever the frame rate.
        val k = exp(-3.5f * dt)
        vLon *= k; vLat *= k
    }
}
