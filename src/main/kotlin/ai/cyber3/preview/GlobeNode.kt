/*
 * Immutable node record; GlobeNodeRegistry.merge treats name as its unique key.
 */
package ai.cyber3.preview

data class GlobeNode(
    val name: String,
    val city: String,
    val country: String,
    val lat: Double,
    val lon: Double,
    val ip: String
)
