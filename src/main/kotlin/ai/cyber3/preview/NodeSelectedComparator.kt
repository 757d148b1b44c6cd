/*
 * Sorts pairs whose GlobeNode name equals selectedNode ahead of the rest; the second component is
 * ignored.
 */
package ai.cyber3.preview

import kotlin.comparisons.compareValues

// .sortedByDescending { it.first.name == selectedNode } — the selected node first
internal class NodeSelectedComparator(
    private val selectedNode: String,
) : Comparator<Pair<GlobeNode, *>> {
    /**
     * With b's flag first, a match on a gives compareValues(false, true), which is negative, so a
     * goes first.
     */
    override fun compare(a: Pair<GlobeNode, *>, b: Pair<GlobeNode, *>): Int = compareValues(
        b.first.name == selectedNode,
        a.first.name == selectedNode,
    )
}
