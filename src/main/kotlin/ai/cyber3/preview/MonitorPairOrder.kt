/*
 * Sorts pairs by their first string in case-sensitive String order, so "B" comes before "a"; the
 * second element is ignored.
 */
package ai.cyber3.preview

val monitorPairOrder: Comparator<Pair<String, *>> = compareBy { it.first }
