/*
 * Reads the outline rings once, walks a staggered latitude and longitude grid, and keeps the grid
 * points that fall inside a ring as unit-sphere xyz floats. load() builds the result lazily and
 * caches it. build() parses each ring with its bounding box, then tests every grid point with
 * inside().
 */
package ai.cyber3.preview

import org.json.JSONArray
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/** The land masses of the world as dots on the unit sphere, built once
 *  from the outline rings in "/world-outlines.json". */
internal object LandDots {
    /** x,y,z triplets on the unit sphere. */
    @Volatile private var dots: FloatArray? = null

    /**
     * The volatile read skips locking once the array is built, and the second check under
     * synchronized stops two threads from both building it.
     */
    fun load(): FloatArray =
        dots ?: synchronized(this) { dots ?: build().also { dots = it } }

    private class Ring(val points: DoubleArray, val minLon: Double, val maxLon: Double, val minLat: Double, val maxLat: Double)

    private fun build(): FloatArray {
        /**
         * A missing resource gives an empty array, which load() caches like any other result.
         */
        val stream = LandDots::class.java.getResourceAsStream("/world-outlines.json") ?: return FloatArray(0)
        val txt = stream.use { it.readBytes().decodeToString() }
        val arr = JSONArray(txt)
        val rings = ArrayList<Ring>(arr.length())
        for (i in 0 until arr.length()) {
            val r = arr.getJSONArray(i)
            val p = DoubleArray(r.length())
            // Bounds start inverted so the first point sets all four.
            var minLon = 180.0; var maxLon = -180.0; var minLat = 90.0; var maxLat = -90.0
            var j = 0
            while (j < p.size) {
                val lon = r.getDouble(j); val lat = r.getDouble(j + 1)
                p[j] = lon; p[j + 1] = lat
                if (lon < minLon) minLon = lon; if (lon > maxLon) maxLon = lon
                if (lat < minLat) minLat = lat; if (lat > maxLat) maxLat = lat
                j += 2
            }
            rings.add(Ring(p, minLon, maxLon, minLat, maxLat))
        }
        val out = ArrayList<Float>(45000)
        val step = 0.95 // deg
        var row = 0
        var lat = -89.0
        while (lat <= 89.0) {
            val cl = cos(Math.toRadians(lat))
            // The longitude count shrinks with cos(lat) to keep spacing roughly even. For example,
            // at lat 60, 360*0.5/0.95 rounds to 189 points, and max keeps at least one point near
            // the poles.
            val nLon = max(1, (360.0 * cl / step).roundToInt())
            val dLon = 360.0 / nLon
            // Odd rows shift by half a cell, which staggers the dots.
            val off = if (row % 2 == 0) 0.0 else 0.5
            for (k in 0 until nLon) {
                val lon = -180.0 + (k + off) * dLon
                if (inside(rings, lon, lat)) {
                    val lo = Math.toRadians(lon); val la = Math.toRadians(lat)
                    // The value from sin(lat) is the y axis, so lon 0 and lat 0 map to (1,0,0).
                    out.add((cos(la) * cos(lo)).toFloat())
                    out.add(sin(la).toFloat())
                    out.add((cos(la) * sin(lo)).toFloat())
                }
            }
            lat += step; row++
        }
        return out.toFloatArray()
    }

    /** Even-odd ray casting over all rings whose bounding box contains the point. */
    private fun inside(rings: List<Ring>, lon: Double, lat: Double): Boolean {
        var cross = 0
        for (rg in rings) {
            if (lon < rg.minLon || lon > rg.maxLon || lat < rg.minLat || lat > rg.maxLat) continue
            val p = rg.points
            // j starts at the last vertex, so the first edge closes the ring.
            var j = p.size - 2
            var i = 0
            while (i < p.size) {
                val xi = p[i]; val yi = p[i + 1]; val xj = p[j]; val yj = p[j + 1]
                // The straddle check rules out yj equal to yi, so the division never divides by
                // zero.
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) cross++
                j = i; i += 2
            }
        }
        // Crossings are summed over all rings, so a point inside two overlapping rings counts as
        // outside.
        return (cross and 1) == 1
    }
}
