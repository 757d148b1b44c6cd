package ai.cyber3.preview

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Globe measurement probe.
 *
 * While attached, two loops run: one pings every globe node (min of 3
 * reachability checks) every 20s, the other measures throughput by a
 * time-bounded ranged download from each node's DC `-speed` host, one node
 * per 20s, plus a periodic upload probe. All measurement stands down while a
 * tunnel is up. Results are kept in [GlobeStats] and persisted to
 * `~/.cyber3-globe.json`.
 */
object GlobeProbe {
    /** Node short name → that DC's speed-file host. */
    val dcHost = mapOf(
        "vpn-1"     to "nbg1-speed.hetzner.com",
        "vpn-2"     to "fsn1-speed.hetzner.com",
        "vpn-fi1"   to "hel1-speed.hetzner.com",
        "vpn-us1"   to "ash-speed.hetzner.com",
        "vpn-us2"   to "hil-speed.hetzner.com",
        "vpn-sg1"   to "sin-speed.hetzner.com",
    )

    private val EDGE = "https://upload-probe.example"
    private val UA = "CYBER3/1.0 (Desktop)"

    private val file = File(System.getProperty("user.home"), ".cyber3-globe.json")
    /**
     * SupervisorJob: a failure in one loop does not cancel the other.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var users = 0
    private var jobs: List<Job> = emptyList()

    /** A node tunnel is up: all measurement stands down. */
    @Volatile var tunnelUp = false

    internal val latency = java.util.concurrent.ConcurrentHashMap<String, Double>() // node -> last ms
    private val hist = HashMap<String, MutableList<Double>>()    // node -> last 3 samples
    internal var localUp = 0.0                                   // Mbps, from the upload probe
    private var loaded = false

    /** Start the continuous measurement flow (reference-counted; the first attach starts it). */
    @Synchronized fun attach() {
        // Only the first attach starts the loops. Later ones just count.
        users++
        if (users > 1) return
        load()
        jobs = listOf(
            // Latency: one ICMP round every 20s, all nodes in parallel.
            scope.launch {
                while (isActive) {
                    if (!paused()) runCatching { refreshLatency() }
                    delay(20_000)
                }
            },
            // Throughput: one full round first, then one node every 20s,
            // with an upload probe after each full cycle.
            scope.launch {
                delay(1_200)
                if (!paused()) runCatching { sweep() }
                var i = 0
                while (isActive) {
                    delay(20_000)
                    // While paused the loop still waits 20s between checks.
                    if (paused()) continue
                    val nodes = GLOBE_NODES
                    if (nodes.isEmpty()) continue
                    // i only advances on rounds that are not paused, and the modulo keeps it in
                    // range if the node list changes size.
                    runCatching { probe(nodes[i % nodes.size].name, 8_000_000) }
                    i++
                    if (i % nodes.size == 0) uploadProbe(4_000_000)?.let { localUp = it }
                    recompute()
                }
            },
        )
    }

    @Synchronized fun detach() {
        // Extra detaches cannot drive the count below zero.
        users = (users - 1).coerceAtLeast(0)
        if (users > 0) return
        jobs.forEach { it.cancel() }
        jobs = emptyList()
        // Cleared so views don't show a probe still running after cancel.
        GlobeStats.measuring = null
    }

    /** True when measurement must stand down. Mirrors the flag for the view too. */
    internal fun paused(): Boolean {
        GlobeStats.pausedByTunnel = tunnelUp
        // On macOS a stopped guest stops probing even with the tunnel down. pausedByTunnel is
        // still published first.
        if (MacOs.isMac() && !VzLive.on) return true
        return tunnelUp
    }

    /**
     * The sample to show for a node. The measured sample with the current
     * latency when it has a download rate; otherwise a latency-only sample
     * when a ping succeeded; otherwise null.
     */
    fun label(node: String): GlobeStats.Sample? {
        // -1 means no latency is known.
        val ms = latency[node]?.toInt() ?: -1
        GlobeStats.samples[node]?.let {
            if (it.down > 0) return it.copy(ms = ms)
        }
        return if (ms >= 0) GlobeStats.Sample(ms = ms) else null
    }

    /**
     * 12.34 gives "12" and 9.87 gives "9.9".
     */
    fun fmt(v: Double): String = if (v >= 10) "%.0f".format(v) else "%.1f".format(v)

    // ── Continuous ICMP ──────────────────────────────────────────────────

    /** Min of 3 reachability pings; null when unreachable or unresolvable. */
    internal fun pingMin(ip: String): Double? {
        if (MacOs.isMac()) return MacOs.pingMinMs(ip)
        // Resolved once, so all 3 pings hit the same address.
        val a = runCatching { InetAddress.getByName(ip) }.getOrNull() ?: return null
        var best: Double? = null
        repeat(3) {
            val t0 = System.nanoTime()
            val ok = runCatching { a.isReachable(2000) }.getOrDefault(false)
            val ms = (System.nanoTime() - t0) / 1e6
            // Only successful pings count. A failed one can take up to the 2s timeout and is
            // ignored.
            if (ok) best = minOf(best ?: ms, ms)
        }
        return best
    }

    /** The healthy node with the lowest measured latency; null when none
     *  qualifies. A null healthy set counts every node as healthy. */
    fun fastestKnown(): GlobeNode? {
        val healthy = GlobeNodeRegistry.healthy
        return GLOBE_NODES
            .filter { (healthy == null || it.name in healthy) && latency[it.name] != null }
            .minByOrNull { latency[it.name]!! }
    }

    internal suspend fun refreshLatency() {
        // Ping all nodes in parallel.
        val results = coroutineScope {
            GLOBE_NODES.filter { it.ip.isNotBlank() }.map { n -> async { n.name to pingMin(n.ip) } }.awaitAll()
        }
        var any = false
        for ((name, ms) in results) {
            if (ms != null) { latency[name] = ms; any = true }
        }
        // Failed pings keep a node's previous latency. All known latencies are pushed to the
        // samples, including older ones. Held under the lock that recompute() takes, so neither
        // loop's copy of a sample overwrites the other's.
        if (any) synchronized(this) {
            for ((name, ms) in latency) {
                val s = GlobeStats.samples[name] ?: GlobeStats.Sample()
                GlobeStats.samples[name] = s.copy(ms = ms.toInt())
            }
            save()
        }
    }

    // ── Throughput probe ─────────────────────────────────────────────────

    /** One full round: the upload probe, then every node's download, lowest
     *  latency first (unmeasured nodes last); stops as soon as paused. */
    internal suspend fun sweep() {
        uploadProbe(4_000_000)?.let { localUp = it }
        // 999.0 puts nodes with no latency after every measured one.
        for (name in GLOBE_NODES.map { it.name }.sortedBy { latency[it] ?: 999.0 }) {
            // Checked before each node, so a tunnel coming up stops the next probe, not the one in
            // flight.
            if (paused()) break
            probe(name, 8_000_000)
            recompute()
        }
    }

    /** Download from one node's DC host and keep its last 3 goodput samples;
     *  on failure only the probe error is recorded. */
    internal fun probe(node: String, capBytes: Long) {
        val host = dcHost[node] ?: return
        GlobeStats.measuring = node
        val windowMs = 1200L
        val r = download(host, capBytes, windowMs)
        // Cleared before results are applied, also on failure.
        GlobeStats.measuring = null
        // A zero result returns without touching probeError; only a real success clears it.
        r.onSuccess { mbps ->
            if (mbps <= 0.0) return@onSuccess
            // The latency loop's save() reads hist, so it changes under the same lock.
            synchronized(this) {
                val h = hist.getOrPut(node) { mutableListOf() }
                h.add(mbps)
                // Keeps only the 3 newest samples; the oldest is dropped first.
                while (h.size > 3) h.removeAt(0)
                GlobeStats.probeError = null
                GlobeStats.updatedAt = System.currentTimeMillis()
                save()
            }
        }.onFailure { e ->
            GlobeStats.probeError = e.message ?: "net"
        }
    }

    /**
     * Ranged download of up to [cap] bytes, read for at most [windowMs] after
     * the first byte. Returns Mbps: the rate after the warm-up mark when that
     * tail lasted at least 0.35s, otherwise the whole-read rate. Failures are
     * reported as "http<code>", "nodata" or "net".
     */
    private fun download(host: String, cap: Long, windowMs: Long = 1200L): Result<Double> = runCatching {
        val c = (URL(serverUrl("https://$host/100MB.bin")).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            useCaches = false
            setRequestProperty("User-Agent", UA)
            // Bytes [0, cap) only; reading also stops at `cap`.
            setRequestProperty("Range", "bytes=0-${cap - 1}")
        }
        try {
            val code = c.responseCode
            // A 200 means the range was ignored. Reading still stops at the cap.
            if (code != 200 && code != 206) error("http$code")
            val buf = ByteArray(64_000)
            var bytes = 0L; var t1 = 0L; var t2 = 0L; var b2 = 0L
            c.inputStream.use { ins ->
                while (true) {
                    val n = ins.read(buf)
                    if (n > 0) {
                        val now = System.nanoTime()
                        if (t1 == 0L) t1 = now
                        bytes += n
                        // Warm-up mark: after the first 1MB (or a quarter of the cap).
                        if (t2 == 0L && bytes >= minOf(1_000_000L, cap / 4)) {
                            t2 = now; b2 = bytes
                        }
                        // Stop at the cap or once the time window has elapsed.
                        // The window counts from the first byte, so connect time and time to first
                        // byte are excluded.
                        val done = bytes >= cap || (now - t1) / 1e6 >= windowMs
                        if (!done) continue
                    }
                    // Reached on end of stream or a zero-length read, or once done.
                    break
                }
            }
            if (bytes <= 0L || t1 == 0L) error("nodata")
            val t3 = System.nanoTime()
            // Tail rate: with an 8,000,000-byte cap the mark falls at 1,000,000 bytes, so
            // 5,000,000 bytes read with 0.5s since the mark gives 4,000,000 × 8 / 0.5 / 1e6 = 64
            // Mbps. This leaves out connection warm-up. The t2 check matters because dt is
            // meaningless while t2 is still 0.
            val dt = (t3 - t2) / 1e9
            if (t2 != 0L && bytes > b2 && dt >= 0.35)
                (bytes - b2) * 8 / dt / 1e6
            else
                bytes * 8 / maxOf(0.05, (t3 - t1) / 1e9) / 1e6
        } finally {
            c.disconnect()
        }
    }.recoverCatching { e ->
        // Only "httpNNN" and "nodata" survive; timeouts and every other failure become "net".
        throw IllegalStateException(
            if (e.message?.startsWith("http") == true || e.message == "nodata") e.message else "net"
        )
    }

    /** POST N zero bytes to the edge's probe endpoint to measure local upload;
     *  null on failure. */
    internal fun uploadProbe(bytes: Int): Double? = runCatching {
        val c = (URL(serverUrl("$EDGE/v1/net/up?probe=globe")).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 5000; readTimeout = 7000; useCaches = false
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Content-Type", "application/octet-stream")
            // Sends a Content-Length and streams the body instead of buffering all of it.
            setFixedLengthStreamingMode(bytes)
        }
        try {
            val buf = ByteArray(64_000)
            val t0 = System.nanoTime()
            c.outputStream.use { out ->
                var left = bytes
                // 4,000,000 bytes go out as 63 writes of at most 64,000 bytes.
                while (left > 0) { val n = minOf(left, buf.size); out.write(buf, 0, n); left -= n }
                out.flush()
            }
            // Reading the response waits for the server to take the whole body, and that wait is
            // part of the timing.
            c.inputStream.use { it.readBytes() }       // drain the response
            // 4,000,000 bytes in 1 s gives 32 Mbps.
            bytes * 8 / maxOf(0.05, (System.nanoTime() - t0) / 1e9) / 1e6
        } finally { c.disconnect() }
    }.getOrNull()

    // ── Derivation ───────────────────────────────────────────────────────

    /** Down = best of the last 3 samples; a node's up is the local upload
     *  scaled by its down relative to the best node, capped at the local upload. */
    @Synchronized internal fun recompute() {
        // The best of the last 3 samples stands for each node's down.
        val down = hist.mapValues { it.value.maxOrNull() ?: 0.0 }.filterValues { it > 0 } // zero rates carry no signal
        // With no positive samples, the samples are left untouched.
        val best = down.values.maxOrNull() ?: return
        val up = localUp
        for ((node, dn) in down) {
            val s = GlobeStats.samples[node] ?: GlobeStats.Sample()
            // A local up of 40, dn 200 and best 400 give up 20.
            GlobeStats.samples[node] = s.copy(
                down = dn,
                up = if (up > 0) minOf(up, up * dn / best) else 0.0,
                upEstimated = true,
                at = System.currentTimeMillis(),
            )
        }
    }

    // ── Persistence (so a restart doesn't re-measure) ────────────────────

    private fun save() = runCatching {
        val o = JSONObject().put("at", System.currentTimeMillis()).put("up", localUp)
        val lat = JSONObject(); latency.forEach { (k, v) -> lat.put(k, v) }; o.put("lat", lat)
        val hs = JSONObject(); hist.forEach { (k, v) -> hs.put(k, JSONArray(v)) }; o.put("hist", hs)
        file.writeText(o.toString())
    }

    private fun load() {
        // Runs once per process, so after detach and attach again the in-memory state is kept
        // rather than reread.
        if (loaded) return; loaded = true
        // Set before parsing, so a failed load is not retried.
        runCatching {
            if (!file.exists()) return
            val o = JSONObject(file.readText())
            // 72 hours is 259,200,000 ms. A missing "at" reads as 0 and counts as stale.
            if (System.currentTimeMillis() - o.optLong("at") > 72 * 3600_000L) return // stale
            localUp = o.optDouble("up", 0.0)
            o.optJSONObject("lat")?.let { lat -> lat.keys().forEach { latency[it] = lat.getDouble(it) } }
            o.optJSONObject("hist")?.let { hs -> hs.keys().forEach { k ->
                val a = hs.getJSONArray(k); hist[k] = MutableList(a.length()) { a.getDouble(it) }
            } }
            // Seed the samples with the cached latencies.
            for ((node, ms) in latency) {
                val s = GlobeStats.samples[node] ?: GlobeStats.Sample()
                GlobeStats.samples[node] = s.copy(ms = ms.toInt())
            }
            if (hist.isNotEmpty()) GlobeStats.updatedAt = o.optLong("at")
            recompute()
        }
    }
}
