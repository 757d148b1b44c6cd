package ai.cyber3.preview

import kotlin.math.cos
import kotlin.math.sin

// proiecție 3D de vizualizare (rotație + proiecție ortografică) pe ecran
internal class VzCam(camLon: Float, camLat: Float) {
    /**
     * The trig values are computed once per camera, so each projection call uses only multiplies.
     */
    val cl0 = cos(Math.toRadians(camLon.toDouble())).toFloat()
    val sl0 = sin(Math.toRadians(camLon.toDouble())).toFloat()
    val ct0 = cos(Math.toRadians(camLat.toDouble())).toFloat()
    val st0 = sin(Math.toRadians(camLat.toDouble())).toFloat()
    // adâncimea față de cameră: >0 in fata globului, <0 in spate
    fun depth(x: Float, y: Float, z: Float) = (x * cl0 + z * sl0) * ct0 + y * st0
    fun sx(x: Float, z: Float) = -x * sl0 + z * cl0
    fun sy(x: Float, y: Float, z: Float) = y * ct0 - (x * cl0 + z * sl0) * st0
    // true dacă punctul e ascuns (în spatele globului și înăuntrul siluetei lui)
    fun hidden(x: Float, y: Float, z: Float): Boolean {
        // Points in front or exactly on the rim (depth 0) are never hidden.
        if (depth(x, y, z) >= 0f) return false
        val sx = sx(x, z); val sy = sy(x, y, z)
        // This assumes a globe of radius 1 centred at the origin.
        return sx * sx + sy * sy < 1f // proiectat înăuntrul siluetei globului → e acoperit
    }
}
