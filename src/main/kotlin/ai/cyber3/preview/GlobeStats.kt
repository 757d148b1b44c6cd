package ai.cyber3.preview

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

// Live per-node stats: RTT plus down/up throughput, kept in observable state so the UI
// recomposes when they change.
object GlobeStats {
    /**
     * The defaults mean not yet measured: ms of -1 and zero throughput.
     */
    data class Sample(
        val ms: Int = -1,
        val down: Double = 0.0,
        val up: Double = 0.0,
        val upEstimated: Boolean = true,
        val at: Long = 0L
    )
    /**
     * Reads of this map are observed, so entry changes reach readers without reassigning it.
     */
    val samples: SnapshotStateMap<String, Sample> = mutableStateMapOf<String, Sample>()
    var measuring by mutableStateOf<String?>(null)
    var updatedAt by mutableStateOf(0L)
    var probeError by mutableStateOf<String?>(null)
    var pausedByTunnel by mutableStateOf(false)
}
