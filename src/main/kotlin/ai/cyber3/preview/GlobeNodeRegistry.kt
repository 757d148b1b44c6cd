package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Observable exit-node roster, starting from the built-in list, plus the set of nodes
// currently reported as healthy.
object GlobeNodeRegistry {
    var nodes by mutableStateOf(BUILTIN_GLOBE_NODES)
        private set
    // Names of healthy nodes; null until first set.
    var healthy: Set<String>? by mutableStateOf(null)
        private set

    // Merges the given nodes into the roster by name (incoming entries win), keeping only
    // registered nodes when a registered set is given. An empty input is ignored.
    fun merge(fromCp: List<GlobeNode>, registered: Set<String>?) {
        if (fromCp.isEmpty()) return
        // LinkedHashMap keeps existing order: an incoming node with a known name replaces it in
        // place, and new names append.
        val byName = LinkedHashMap<String, GlobeNode>()
        nodes.forEach { byName[it.name] = it }
        fromCp.forEach { byName[it.name] = it }
        // An empty registered set removes every node.
        val merged = byName.values.filter { registered == null || it.name in registered }
        // Writes only when the merged list differs structurally.
        if (merged != nodes) nodes = merged
    }

    internal fun setHealthy(h: Set<String>) {
        if (h != healthy) healthy = h
    }
}
