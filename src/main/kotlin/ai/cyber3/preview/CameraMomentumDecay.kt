/*
 * Coasts the camera after a drag: each frame moves it by velocity times elapsed seconds, until
 * both velocities drop to 2 or below.
 */
package ai.cyber3.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos
import kotlin.math.abs
import kotlin.math.exp

// ─── INERTIA: momentum decay ───────────────────────────
suspend fun applyCameraMomentum(startVLon: Float, startVLat: Float, camLon: MutableFloatState, camLat: MutableFloatState) {
    var vLon = startVLon; var vLat = startVLat
    var last = withFrameNanos { it }
    while (abs(vLon) > 2f || abs(vLat) > 2f) {
        val now = withFrameNanos { it }; val dt = (now - last) / 1e9f; last = now
        camLon.floatValue = (camLon.floatValue + vLon * dt) % 360f
        camLat.floatValue = (camLat.floatValue + vLat * dt).coerceIn(-80f, 80f)
        // Reaching a latitude limit stops vertical coasting.
        if (camLat.floatValue <= -80f || camLat.floatValue >= 80f) vLat = 0f
        // Decay depends only on elapsed time, so at dt 0.0167 s each velocity keeps about 94%.
        vLon *= exp(-3.5f * dt); vLat *= exp(-3.5f * dt)
    }
}
