package ai.cyber3.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.withFrameNanos
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.exp

// ─── INERTIA: momentum decay ───────────────────────────
suspend fun applyCameraMomentum(vLon: Ref.FloatRef, vLat: Ref.FloatRef, camLon: MutableFloatState, camLat: MutableFloatState) {
    var last = withFrameNanos { it }
    while (abs(vLon.element) > 2f || abs(vLat.element) > 2f) {
        val now = withFrameNanos { it }; val dt = (now - last) / 1e9f; last = now
        camLon.floatValue = (camLon.floatValue + vLon.element * dt) % 360f
        camLat.floatValue = (camLat.floatValue + vLat.element * dt).coerceIn(-80f, 80f)
        // At a latitude limit, latitude speed drops to zero so it can't keep pressing against the
        // clamp.
        if (camLat.floatValue <= -80f || camLat.floatValue >= 80f) vLat.element = 0f
        // Velocity decays by e^(-3.5·dt): ×0.943 per 60 fps frame, about ×0.03 after one second.
        vLon.element *= exp(-3.5f * dt); vLat.element *= exp(-3.5f * dt)
    }
}
