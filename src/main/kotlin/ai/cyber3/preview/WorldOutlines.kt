/*
 * Caches the two parsed outline sets lazily, so each resource is read and converted once and later
 * calls return the same list.
 */
package ai.cyber3.preview

import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray

/** Load the country outline rings (lon/lat pairs in degrees) and convert them to
 *  unit-sphere points x=cos(lon)cos(lat), y=sin(lat), z=sin(lon)cos(lat).
 *  Two densities: a light set and a denser 50m set. */
internal object WorldOutlines {
    @Volatile private var rings: List<FloatArray>? = null
    @Volatile private var ringsHi: List<FloatArray>? = null
    /**
     * The volatile read skips the lock once the list is set, and the second check inside
     * synchronized keeps two threads from both parsing.
     */
    fun load(): List<FloatArray> = rings ?: synchronized(this) {
        rings ?: parse("/world-outlines.json").also { rings = it }
    }
    fun loadHi(): List<FloatArray> = ringsHi ?: synchronized(this) {
        ringsHi ?: parse("/world-outlines-50m.json").also { ringsHi = it }
    }

    private fun parse(res: String): List<FloatArray> {
        val txt = WorldOutlines::class.java.getResourceAsStream(res)
            ?.use { it.readBytes().decodeToString() } ?: return emptyList()
        val arr = JSONArray(txt)
        return (0 until arr.length()).map { i ->
            val r = arr.getJSONArray(i)
            // An odd trailing coordinate is dropped, so 7 numbers give 3 points stored as 9
            // floats.
            val n = r.length() / 2
            FloatArray(n * 3).also { v ->
                for (j in 0 until n) {
                    val lon = Math.toRadians(r.getDouble(j * 2))
                    val lat = Math.toRadians(r.getDouble(j * 2 + 1))
                    val cl = cos(lat)
                    v[j * 3] = (cl * cos(lon)).toFloat()
                    v[j * 3 + 1] = sin(lat).toFloat()
                    v[j * 3 + 2] = (cl * sin(lon)).toFloat()
                }
            }
        }
    }
}
