/*
 * Immutable pairing of two GlobeNode endpoints with a start and duration.
 */
package ai.cyber3.preview

class GlobeFlight(val a: GlobeNode, val b: GlobeNode, val start: Long, val dur: Long)
