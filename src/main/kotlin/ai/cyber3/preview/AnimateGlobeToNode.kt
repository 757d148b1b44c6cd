/*
 * Tweens longitude, latitude and zoom together from their current values toward the node, ending
 * at zoom 3.2 after 700 ms.
 */
package ai.cyber3.preview

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState

/** Fly camera to a node and zoom in. */
internal suspend fun animateGlobeToNode(
    node: GlobeNode, camLon: MutableFloatState, camLat: MutableFloatState, zoom: MutableFloatState,
) {
    // Start values are captured once, so each frame interpolates from a fixed origin.
    val sLon = camLon.value; val sLat = camLat.value; val sZ = zoom.value
    val tLon = shortestLon(sLon, node.lon.toFloat()); val tLat = node.lat.toFloat(); val tZ = 3.2f
    animate(0f, 1f, animationSpec = tween(700)) { f, _ ->
        camLon.value = sLon + (tLon - sLon) * f
        camLat.value = sLat + (tLat - sLat) * f
        zoom.value = sZ + (tZ - sZ) * f
    }
}
