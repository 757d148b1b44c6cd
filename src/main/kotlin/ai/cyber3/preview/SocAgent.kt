/*
 * Keeps this device enrolled with a remote edge service and reports events both to it and to a
 * sensor on the local network. A JSON state file in the user's home holds the bearer token, org
 * and device id, and load and save read and rewrite it whole. Each public call reloads that file,
 * so enroll must succeed before send mirrors events to the cloud or pollCommands returns anything.
 * send builds the event on the caller's thread and then starts a daemon thread. That thread finds
 * a sensor through an address file or a UDP broadcast, posts the event to it, and posts a leaner
 * copy to the edge. Failures are swallowed throughout: callers get null, -1, false or empty lists
 * instead of exceptions.
 */
package ai.cyber3.preview

import java.io.File
import java.lang.management.ManagementFactory
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.UUID
import org.json.JSONObject

/**
 * Endpoint SOC agent.
 *
 * Pairs this device to the SOC dashboard via an enrollment code. After enrollment it sends events
 * (heartbeat and others) to a local sensor if one is found and to the edge, and polls the edge for
 * operator commands.
 *
 * Events are sent from a daemon thread so the SOC agent stays secondary to the local
 * scanner/protection. State is persisted at ~/.cyber3-soc.json.
 */
object SocAgent {

    private const val EDGE = "https://edge.soc-vendor.example"
    private val cfgFile = File(System.getProperty("user.home"), ".cyber3-soc.json")

    /**
     * A missing file and unparseable content both give an empty object, so callers read defaults
     * for every key and the next save replaces the bad content.
     */
    private fun load(): JSONObject = runCatching {
        if (cfgFile.exists()) JSONObject(cfgFile.readText()) else JSONObject()
    }.getOrDefault(JSONObject())

    /**
     * Write errors are discarded, so the disk keeps its previous state and the caller gets no sign
     * that the write failed.
     */
    private fun save(o: JSONObject) {
        runCatching {
            cfgFile.writeText(o.toString())
        }
    }

    /** Is this device already enrolled? */
    fun isEnrolled(): Boolean = load().optString("token", "").isNotBlank()

    /** The enrolled organisation name, or "". */
    fun org(): String = load().optString("org", "")

    /** POST JSON to a path on the edge. Returns (statusCode, responseText); I/O failures give (-1, message). */
    private fun post(path: String, body: String, bearer: String? = null): Pair<Int, String> {
        // The full edge URL goes through serverUrl, so the host actually contacted is whatever
        // that function returns.
        val c = (URL(serverUrl("$EDGE$path")).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 12_000; readTimeout = 15_000
            setRequestProperty("content-type", "application/json")
            if (bearer != null) setRequestProperty("authorization", "Bearer $bearer")
        }
        return try {
            // Writing the body opens the connection, so an unreachable host lands in the catch
            // here and becomes -1 rather than an exception.
            c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            // Non-2xx bodies come from errorStream, which can be null; in that case the text is
            // empty instead of an exception being thrown.
            val txt = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            code to txt
        } catch (e: Throwable) {
            -1 to (e.message ?: "")
        } finally {
            // Runs after the return value is computed in both the try and the catch path, so the
            // connection is always released.
            c.disconnect()
        }
    }

    /**
     * Enroll this device with the one-time [code] from the SOC dashboard. Returns the org name on
     * success, or null. Stores the returned device token locally.
     */
    fun enroll(code: String): String? {
        // A blank code returns null without any network call. Otherwise " ab12-cd " is sent as
        // "AB12-CD", because the code is trimmed and uppercased.
        if (code.isBlank()) return null
        val os = "${System.getProperty("os.name")} ${System.getProperty("os.version")}"
        val body = JSONObject().put("code", code.trim().uppercase()).put("device_id", deviceId()).put("os", os).toString()
        val (st, txt) = post("/v1/soc/enroll", body)
        // Both an HTTP error and an I/O failure (-1) return null and leave any stored token as it
        // was.
        if (st !in 200..299) return null
        return runCatching {
            val r = JSONObject(txt)
            // A 2xx reply without ok:true gives null. A missing token makes getString throw, which
            // runCatching also turns into null, and nothing is saved.
            if (!r.optBoolean("ok")) return@runCatching null
            val o = load()
            // The new keys are merged into the loaded state, so an existing device_id survives
            // enrollment.
            o.put("token", r.getString("token")); o.put("org", r.optString("org"))
            o.put("enrolled_ts", System.currentTimeMillis()); save(o)
            r.optString("org")
        }.getOrNull()
    }

    /**
     * Only the enrollment keys are dropped, and only locally; device_id stays, so a later enroll
     * reports the same identity.
     */
    fun disconnect() { val o = load(); o.remove("token"); o.remove("org"); o.remove("enrolled_ts"); save(o) }

    /** Plain POST to a full URL; returns HTTP code or -1 on I/O failure. Used for the local sensor. */
    private fun postUrl(fullUrl: String, body: String, bearer: String?): Int {
        // The timeouts are shorter than in post, so an unresponsive sensor holds the background
        // thread for roughly ten seconds at most.
        val c = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true
            connectTimeout = 4_000; readTimeout = 6_000
            setRequestProperty("content-type", "application/json")
            if (bearer != null) setRequestProperty("authorization", "Bearer $bearer")
        }
        return try {
            c.outputStream.use { it.write(body.toByteArray()) }
            // Only the status code matters to callers; the response body is never read.
            c.responseCode
        } catch (e: Throwable) {
            -1
        } finally {
            c.disconnect()
        }
    }

    /**
     * Marked volatile because several send threads may run discoverSensor at once; two threads can
     * both sweep, but each write is a whole reference.
     */
    @Volatile private var cachedSensor: Sensor? = null
    @Volatile private var lastDiscover = 0L
    private data class Sensor(val ip: String, val port: Int)

    /** Find a local sensor: address file first, then a UDP-broadcast discovery sweep. */
    private fun discoverSensor(): Sensor? {
        val now = System.currentTimeMillis()
        /**
         * Only a found sensor is reused. A null result is never served from the cache, so with no
         * sensor present every send rereads the file and broadcasts again for up to 1.5 s.
         */
        if (now - lastDiscover < 60_000 && cachedSensor != null) return cachedSensor
        var found: Sensor? = null
        // 1) sensor address file ("ip[:port]")
        runCatching {
            val f = File(System.getProperty("user.home"), ".cyber3-sensor")
            if (f.exists()) {
                val line = f.readText().trim()
                if (line.isNotBlank()) {
                    val parts = line.split(":")
                    found = Sensor(parts[0].trim(), parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 8765)
                }
            }
        }
        // 2) UDP broadcast discovery (the sensor replies with its address)
        if (found == null) {
            runCatching {
                DatagramSocket().use { sock ->
                    sock.broadcast = true
                    // Each receive blocks for at most 1.2 s, and a timeout throws and breaks the
                    // loop, so the sweep ends at the first silent interval.
                    sock.soTimeout = 1200
                    val msg = "CYBER3-SOC-DISCOVER".toByteArray()
                    sock.send(DatagramPacket(msg, msg.size, InetAddress.getByName("255.255.255.255"), 8766))
                    val deadline = now + 1500
                    val buf = ByteArray(512)
                    while (System.currentTimeMillis() < deadline) {
                        val pkt = DatagramPacket(buf, buf.size)
                        try { sock.receive(pkt) } catch (_: Throwable) { break }
                        // pkt.length limits decoding to this datagram's bytes, because buf is
                        // reused. Replies that are not JSON, or that name another service, are
                        // skipped until the deadline.
                        val j = runCatching { JSONObject(String(pkt.data, 0, pkt.length)) }.getOrNull() ?: continue
                        if (j.optString("service") == "cyber3-soc") {
                            // The reply's ip is taken as is; if the field is missing it is "",
                            // which sensorIpForAllowlist filters out.
                            found = Sensor(j.optString("ip"), j.optInt("http_port", 8765))
                            break
                        }
                    }
                }
            }
        }
        /**
         * The timestamp is set even when nothing was found, but the cache check also requires a
         * non-null sensor.
         */
        lastDiscover = now
        cachedSensor = found
        return found
    }

    private fun localIp(): String? = runCatching {
        DatagramSocket().use {
            // Connecting sends nothing; with c3.server set, the route is the one towards that server.
            it.connect(InetAddress.getByName(System.getProperty("c3.server")?.let { s -> java.net.URI(s).host } ?: "8.8.8.8"), 53)
            val ip = it.localAddress?.hostAddress ?: return@use null
            // Rejects IPv6 addresses (they contain ':'), loopback and 0.x addresses, so such hosts
            // send events without local_ip.
            if (':' !in ip && ip != "127.0.0.1" && !ip.startsWith("0.")) ip else null
        }
    }.getOrNull()

    /** Send an event to the local sensor if one is found and, when enrolled, to the cloud
     *  (flagged as a mirror if the sensor accepted it). */
    fun send(type: String, data: JSONObject) {
        // The token, device id and local IP are read on the caller's thread before the background
        // thread starts; deviceId may also rewrite the state file here.
        val cfg = load(); val tok = cfg.optString("token", "")
        val devId = deviceId(); val myIp = localIp()
        Thread {
            // The sensor copy carries device_id, os and local_ip, while the edge copy below holds
            // only type, data and mirror.
            val evt = JSONObject().put("type", type).put("device_id", devId)
                .put("os", "${System.getProperty("os.name")} ${System.getProperty("os.version")}")
                .put("data", data)
            if (myIp != null) evt.put("local_ip", myIp)
            val body = evt.toString()
            var sentLocal = false
            discoverSensor()?.let { s ->
                sentLocal = runCatching {
                    // No bearer token is sent to the sensor, and only a 2xx response counts as
                    // delivered.
                    postUrl("http://${s.ip}:${s.port}/v1/soc/event", body, null) in 200..299
                }.getOrDefault(false)
            }
            if (tok.isNotBlank()) {
                val cloud = JSONObject().put("type", type).put("data", data)
                // mirror is added only when the sensor returned 2xx for this same event.
                if (sentLocal) cloud.put("mirror", true)
                // The edge's status and body are ignored, and there is no retry.
                runCatching { post("/v1/soc/event", cloud.toString(), tok) }
            }
        }.apply { isDaemon = true; start() }
    }

    /** Fetch queued command strings. Returns an empty list on any failure. */
    fun pollCommands(): List<String> {
        // A device that is not enrolled makes no request at all.
        val tok = load().optString("token", ""); if (tok.isBlank()) return emptyList()
        return runCatching {
            val c = (URL(serverUrl("$EDGE/v1/soc/commands")).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"; connectTimeout = 8_000; readTimeout = 10_000
                setRequestProperty("authorization", "Bearer $tok")
            }
            try {
                val code = c.responseCode
                if (code !in 200..299) return@runCatching emptyList()
                val txt = c.inputStream.bufferedReader().use { it.readText() }
                val arr = JSONObject(txt).optJSONArray("commands") ?: return@runCatching emptyList()
                (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("cmd")?.takeIf { s -> s.isNotBlank() } }
            } finally {
                c.disconnect()
            }
        }.getOrDefault(emptyList())
    }

    /**
     * Shortened system UUID/MachineGuid for a stable deviceId. Uses the macOS platform UUID or the
     * Windows MachineGuid; returns null on any failure (caller falls back to hostname + a persisted
     * random uuid).
     */
    private fun machineGuidShort(): String? {
        val os = System.getProperty("os.name")?.lowercase() ?: return null
        if (MacOs.isMac()) return MacOs.platformUuidShort()
        if (!os.contains("win")) return null
        return runCatching {
            val p = ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                .redirectErrorStream(true).start()
            val out = p.inputStream.readBytes().toString(Charsets.UTF_8)
            // The output is read to the end before waitFor, so the child process never blocks
            // writing to a full pipe.
            p.waitFor()
            // The 36-character GUID loses its dashes and keeps its first 8 hex characters, so
            // "1a2b3c4d-..." becomes "1a2b3c4d".
            Regex("MachineGuid\\s+REG_SZ\\s+([0-9a-fA-F-]{36})").find(out)?.groupValues?.get(1)
                ?.replace("-", "")?.take(8)
        }.getOrNull()
    }

    /** Stable per-device id: host + (stable machine GUID OR a persisted random uuid). */
    private fun deviceId(): String {
        val o = load()
        // The host name is tried in order: the COMPUTERNAME variable, then the macOS host name,
        // then the local host lookup, and finally "pc".
        val host = System.getenv("COMPUTERNAME") ?: (if (MacOs.isMac()) MacOs.hostName() else null) ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "pc"
        val guid = machineGuidShort()
        if (guid != null) {
            val id = "$host-$guid"
            // With a machine GUID, the stored id is overwritten to match it, replacing any earlier
            // random id.
            if (o.optString("device_id", "") != id) { o.put("device_id", id); save(o) }
            return id
        }
        var id = o.optString("device_id", "")
        // The random suffix is created once and then persisted; if save keeps failing, each call
        // produces a new id.
        if (id.isBlank()) { id = "$host-${UUID.randomUUID().toString().take(8)}"; o.put("device_id", id); save(o) }
        return id
    }

    /** System vitals + protection status for the dashboard. Every probe is guarded so
     *  a failing probe just omits its field rather than throwing. */
    private fun sysStats(): JSONObject {
        val o = JSONObject()
        runCatching { val osb = ManagementFactory.getOperatingSystemMXBean()
            if (osb is com.sun.management.OperatingSystemMXBean) {
                // cpuLoad is negative when unavailable; otherwise the 0 to 1 fraction becomes a
                // percent, so 0.237 gives 24.
                val cpu = osb.cpuLoad; if (cpu >= 0) o.put("cpu", Math.round(cpu * 100))
                val tot = osb.totalMemorySize; val free = osb.freeMemorySize
                // Used-memory percent: 16 GiB total with 4 GiB free gives 75.
                if (tot > 0) o.put("ram", Math.round((tot - free) * 100.0 / tot))
            } }
        runCatching { val r = File(if (MacOs.isMac()) "/" else "C:\\")
            // Integer division truncates to whole GiB, so 250.9 GiB reports as 250.
            if (r.totalSpace > 0) { o.put("disk_free_gb", r.freeSpace / (1024L * 1024L * 1024L)); o.put("disk_gb", r.totalSpace / (1024L * 1024L * 1024L)) } }
        runCatching { o.put("ver", System.getProperty("jpackage.app-version") ?: "dev") }
        // Quarantined-file count (files in ~/CYBER3-Quarantine)
        runCatching { o.put("q", File(System.getProperty("user.home"), "CYBER3-Quarantine").listFiles()?.size ?: 0) }
        // VPN tunnel + host isolation state
        runCatching { o.put("vpn", Vpn.tunnelState().up) }
        runCatching { o.put("iso", HostIsolation.state().isolated) }
        return o
    }

    /** Convenience: send a heartbeat event with live system stats + protection status. */
    fun heartbeat() = send("heartbeat", sysStats())

    /** The discovered sensor's LAN IP (for an allowlist), or null. */
    fun sensorIpForAllowlist(): String? = discoverSensor()?.ip?.takeIf { it.isNotBlank() }

    /** Enroll silently from args or the enrollment code file if present, then heartbeat. Safe no-op otherwise. */
    fun maybeSilentEnroll(args: Array<String>) {
        // An enrolled device skips everything here, including the heartbeat.
        if (isEnrolled()) return
        var code = ""
        // The last matching argument wins, so "--enroll=A /enroll:B" uses B.
        for (a in args) {
            if (a.startsWith("--enroll=")) { code = a.substringAfter("=") }
            else if (a.startsWith("/enroll:")) { code = a.substringAfter(":") }
        }
        if (code.isBlank()) {
            // No code on the command line: fall back to the enrollment code file.
            val f = File(System.getProperty("user.home"), ".cyber3-enroll")
            // A read error counts as no code.
            if (f.exists()) code = runCatching { f.readText().trim() }.getOrDefault("")
        }
        // A heartbeat is sent only after a successful enroll. A failed attempt saves nothing, so
        // the next launch tries again.
        if (code.isNotBlank()) enroll(code)?.also { _ -> heartbeat() }
    }
}
