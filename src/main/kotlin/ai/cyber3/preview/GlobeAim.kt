/*
 * Holds a mutable lon and lat pair, starting at 15 and 30.
 */
package ai.cyber3.preview

internal class GlobeAim {
    var lon = 15f
    var lat = 30f
}
