package ai.cyber3.preview

/**
 * The node named selectedNode sorts first; all other pairs tie.
 */
class NodeSelectedComparator<T>(private val selectedNode: String) : Comparator<Pair<GlobeNode, Int>> {
    override fun compare(a: Pair<GlobeNode, Int>?, b: Pair<GlobeNode, Int>?): Int = compareValues(b!!.first.name == selectedNode, a!!.first.name == selectedNode)
}
