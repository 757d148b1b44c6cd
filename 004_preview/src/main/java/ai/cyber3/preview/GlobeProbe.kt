package ai.cyber3.preview

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** LIVE GLOBE STATS — shared by every globe view, so all of them read the
 *  same numbers. attach() starts probing for the first user; detach() stops
 *  it when the last one leaves. Measured values are cached on disk. */
object GlobeProbe {
    // Speed-test host per node.
    val dcHost = mapOf("vpn-1" to "nbg1-speed.hetzner.com",
        "vpn-2" to "fsn1-speed.hetzner.com", "vpn-fi1" to "hel1-speed.hetzner.com",
        "vpn-us1" to "ash-speed.hetzner.com", "vpn-us2" to "hil-speed.hetzner.com",
        "vpn-sg1" to "sin-speed.hetzner.com")
    private const val EDGE = "https://probe-edge.example"
    private const val UA = "CYBER3/1.0 (Desktop)"
    private val file = File(System.getProperty("user.home"), ".cyber3-globe.json")

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var users = 0
    private var jobs: List<Job> = emptyList()
    @Volatile var tunnelUp = false

    /** Last measured RTT per node (ms). */
    internal val latency = HashMap<String, Double>()
    private val hist = HashMap<String, MutableList<Double>>()
    internal var localUp = 0.0
    private var loaded = false

    @Synchronized
    fun attach() {
        // Reference count: only the first attach loads the cache and starts the jobs.
        if (++users > 1) return
        load()
        jobs = listOf(scope.launch { refreshLatency() }, scope.launch { sweep() })
    }

    @Synchronized
    fun detach() {
        // Clamped so an extra detach cannot push the count negative and block the next start.
        users = (users - 1).coerceAtLeast(0)
        if (users > 0) return
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        // Cleared so views don't show a probe still running after cancel.
        GlobeStats.measuring = null
    }

    /** True here = probing MUST stop: the tunnel is up, or on macOS the
     *  guest isn't running. Publishes the tunnel state to GlobeStats. */
    internal fun paused(): Boolean {
        GlobeStats.pausedByTunnel = tunnelUp
        // On macOS a stopped guest stops probing even with the tunnel down. pausedByTunnel is
        // still published first.
        if (MacOs.isMac() && !VzLive.on) return true
        return tunnelUp
    }

    /** The live numbers for a node: its ping, plus the throughput if a
     *  download was measured for it; null if there is neither. */
    fun label(node: String): GlobeStats.Sample? {
        // -1 marks "no latency" for the copy below.
        val ms = latency[node]?.toInt() ?: -1
        val s = GlobeStats.samples[node]
        if (s != null && s.down > 0) return s.copy(ms = ms)
        return if (ms >= 0) GlobeStats.Sample(ms = ms) else null
    }

    /**
     * 12.34 gives "12"; 3.14 gives "3.1".
     */
    fun fmt(v: Double) = if (v >= 10) "%.0f".format(v) else "%.1f".format(v)

    /** "Fastest now" by latency. Unmeasured and unhealthy nodes are excluded. */
    fun fastestKnown(): GlobeNode? {
        val h = GlobeNodeRegistry.healthy
        // A null healthy set means no health filter.
        return GLOBE_NODES.filter { (h == null || it.name in h) && latency[it.name] != null }
            .minByOrNull { latency[it.name]!! }
    }

    /** Best of three pings in ms. macOS: system ping; elsewhere InetAddress.isReachable. */
    internal fun pingMin(ip: String): Double? {
        if (MacOs.isMac()) return MacOs.pingMinMs(ip)
        val addr = runCatching { InetAddress.getByName(ip) }.getOrNull() ?: return null
        var best: Double? = null
        repeat(3) {
            val t0 = System.nanoTime()
            val ok = runCatching { addr.isReachable(2000) }.getOrDefault(false)
            val ms = (System.nanoTime() - t0) / 1e6
            // Only successful attempts count, so a 2 s timeout never becomes the result.
            if (ok) best = minOf(best ?: ms, ms)
        }
        return best   // null = unreachable
    }

    /* ── helpers ── */

    internal suspend fun refreshLatency() {
        // Ping all DC hosts in parallel.
        val res = coroutineScope {
            dcHost.map { (node, host) -> async {
                node to withContext(Dispatchers.IO) { pingMin(host) }
            } }.awaitAll()
        }
        var any = false
        // A failed ping keeps the node's previous latency instead of erasing it.
        res.forEach { (node, ms) -> ms?.let { latency[node] = it; any = true } }
        if (any) {
            latency.forEach { (n, ms) ->
                GlobeStats.samples[n] = (GlobeStats.samples[n] ?: GlobeStats.Sample())
                    .copy(ms = ms.toInt())
            }
            save()
        }
    }

    internal suspend fun sweep() {
        uploadProbe(4_000_000)?.let { localUp = it }
        // Lowest latency first; nodes never pinged sort last.
        for (n in GLOBE_NODES.map { it.name }.sortedBy { latency[it] ?: Double.MAX_VALUE }) {
            // Checked before each node, so a tunnel coming up stops the next probe, not the one in
            // flight.
            if (paused()) break            // never measure behind a live tunnel
            probe(n, 8_000_000)
            recompute()
        }
    }

    /** Measures a node's download and keeps its last three results. */
    internal fun probe(node: String, capBytes: Long) {
        val host = dcHost[node] ?: return
        GlobeStats.measuring = node
        val r = download(host, capBytes)
        GlobeStats.measuring = null
        // A zero result returns without touching probeError; only a real success clears it.
        r.onSuccess { v ->
            if (v <= 0) return
            val h = hist.getOrPut(node) { ArrayList() }
            h.add(v)
            // Keeps the newest three; recompute uses the best of them.
            while (h.size > 3) h.removeAt(0)
            GlobeStats.probeError = null
            GlobeStats.updatedAt = System.currentTimeMillis()
            save()
        }
        r.exceptionOrNull()?.let { GlobeStats.probeError = it.message ?: "net" }
    }

    /** Download throughput in Mbps from a node's speed-test host. Reads until
     *  [cap] bytes have arrived or [windowMs] has passed since the first byte;
     *  a warmup ramp is discarded so TCP slow-start doesn't dominate quick
     *  probes. Failures carry "httpNNN", "nodata" or "net". */
    private fun download(host: String, cap: Long, windowMs: Long = 1200): Result<Double> =
        runCatching {
            val c = URL("https://$host/100MB.bin").openConnection() as HttpURLConnection
            c.connectTimeout = 5000; c.readTimeout = 5000; c.useCaches = false
            c.setRequestProperty("User-Agent", UA)
            // Asks for exactly cap bytes (206). A 200 from a host ignoring Range is also accepted,
            // and the loop still stops at cap.
            c.setRequestProperty("Range", "bytes=0-${cap - 1}")
            try {
                val code = c.responseCode
                if (code != 200 && code != 206) error("http$code")
                val buf = ByteArray(64_000)
                var bytes = 0L; var first = 0L
                var warmT = 0L; var warmB = 0L
                c.inputStream.use { ins ->
                    while (true) {
                        val n = ins.read(buf); if (n <= 0) break
                        val now = System.nanoTime()
                        if (first == 0L) first = now
                        bytes += n
                        // Ramp edge = lesser of 1 MB and a quarter of the cap.
                        if (warmT == 0L && bytes >= minOf(1_000_000L, cap / 4)) { warmT = now; warmB = bytes }
                        if (bytes >= cap) break
                        // The window counts from the first byte, so connect time and time to first
                        // byte are excluded.
                        if ((now - first) / 1e6 >= windowMs) break
                    }
                }
                if (bytes <= 0 || first == 0L) error("nodata")
                val now = System.nanoTime()
                // Warmed rate if the post-ramp window was long AND carried enough
                // bytes; else the naive whole-window rate (correct on flat links).
                if (warmT != 0L && bytes > warmB && (now - warmT) / 1e9 >= 0.35)
                    (bytes - warmB) * 8.0 / ((now - warmT) / 1e9) / 1e6
                else bytes * 8.0 / max(0.05, (now - first) / 1e9) / 1e6
            } finally { c.disconnect() }
        }.recoverCatching {
            // Only "httpNNN" and "nodata" survive; timeouts and every other failure become "net".
            throw IllegalStateException(if (it.message?.startsWith("http") == true ||
                it.message == "nodata") it.message!! else "net")
        }

    /** Posts [bytes] to the edge and returns the upload Mbps, or null on failure. */
    internal fun uploadProbe(bytes: Int): Double? = runCatching {
        val c = URL("$EDGE/v1/net/up?probe=globe").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = 5000; c.readTimeout = 7000; c.useCaches = false
        c.setRequestProperty("User-Agent", UA)
        c.setRequestProperty("Content-Type", "application/octet-stream")
        // The body streams unbuffered and must be exactly bytes long.
        c.setFixedLengthStreamingMode(bytes)
        try {
            val chunk = ByteArray(64_000); var left = bytes
            val t0 = System.nanoTime()
            c.outputStream.use {
                while (left > 0) { val n = minOf(left, chunk.size); it.write(chunk, 0, n); left -= n }
                it.flush()
            }
            // The timer stops only after the response is read, not when the local write returns.
            c.inputStream.use { it.readBytes() }
            // 4,000,000 bytes in 1 s gives 32 Mbps.
            bytes * 8.0 / max(0.05, (System.nanoTime() - t0) / 1e9) / 1e6
        } finally { c.disconnect() }
    }.getOrNull()

    /** Upload is shared egress: a node cannot receive faster than our link
     *  delivers. up_est = my_up x (node_dl / best_dl). Back-calculated, labeled. */
    internal fun recompute() {
        // Nodes with no positive result are left out.
        val downs = hist.mapValues { it.value.maxOrNull() ?: 0.0 }.filterValues { it > 0 }
        val best = downs.values.maxOrNull() ?: return
        val myUp = localUp
        downs.forEach { (n, dl) ->
            val cur = GlobeStats.samples[n] ?: GlobeStats.Sample()
            // myUp 40, dl 200, best 400 gives up 20.
            GlobeStats.samples[n] = cur.copy(down = dl,
                up = if (myUp > 0) minOf(myUp, myUp * dl / best) else 0.0,
                paused = true, at = System.currentTimeMillis())
        }
    }

    private fun save() {
        runCatching {
            val o = JSONObject().put("at", System.currentTimeMillis()).put("up", localUp)
                .put("lat", JSONObject().apply { latency.forEach { (n, ms) -> put(n, ms) } })
                .put("hist", JSONObject().apply { hist.forEach { (n, l) -> put(n, JSONArray(l)) } })
            file.writeText(o.toString())
        }
    }
    private fun load() {
        // Set before parsing, so a failed load is not retried.
        if (loaded) return; loaded = true
        runCatching {
            if (!file.exists()) return
            val o = JSONObject(file.readText())
            // A cache older than three days is ignored. A missing "at" reads as 0, which also
            // counts as stale.
            if (System.currentTimeMillis() - o.optLong("at") > 3 * 86_400_000L) return
            localUp = o.optDouble("up", 0.0)
            o.optJSONObject("lat")?.let { 
                for (k in it.keys()) latency[k] = it.getDouble(k) 
            }
            o.optJSONObject("hist")?.let { h ->
                for (k in h.keys()) { 
                    val a = h.getJSONArray(k)
                    hist[k] = MutableList(a.length()) { i -> a.getDouble(i) }
                }
            }
            // Seed the samples with the cached latencies.
            latency.forEach { (n, ms) ->
                GlobeStats.samples[n] = (GlobeStats.samples[n] ?: GlobeStats.Sample()).copy(ms = ms.toInt())
            }
            if (hist.isNotEmpty()) GlobeStats.updatedAt = o.optLong("at")
            recompute()
        }
    }
}
