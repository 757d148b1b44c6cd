/*
 * Animates the camera over 700 ms to center on a node, linearly moving longitude, latitude and
 * zoom from their current values toward the node and a zoom of 3.2.
 */
package ai.cyber3.preview

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

// ─── TWEEN: center on node (shortest-path lon) ─────────
suspend fun animateCameraTween(n: GlobeNode, camLon: MutableFloatState, camLat: MutableFloatState, zoom: MutableFloatState) {
    // The start values are captured once, so every frame interpolates from the same origin.
    val sLon = camLon.floatValue; val sLat = camLat.floatValue; val sZ = zoom.floatValue
    val tLon = shortestLon(sLon, n.lon.toFloat())
    val tLat = n.lat.toFloat(); val tZ = 3.2f
    animate(0f, 1f, animationSpec = tween(700)) { t, _ ->
        camLon.floatValue = sLon + (tLon - sLon) * t
        camLat.floatValue = sLat + (tLat - sLat) * t
        zoom.floatValue = sZ + (tZ - sZ) * t
    }
}
