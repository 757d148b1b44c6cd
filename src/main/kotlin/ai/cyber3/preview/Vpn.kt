/*
 * Keeps a per-machine VPN identity and drives the client side of a WireGuard tunnel. A local JSON
 * config holds a stable uid and an X25519 keypair, the control plane is reached over HTTP, and the
 * tunnel config is written for a separate guardian process. Every control-plane call goes through
 * http(), which returns a status and body pair, with -1 on transport failure instead of throwing.
 * connect() sends the uid and public key, turns the reply into vpn-up.conf and records
 * wanted=true; disconnect() deletes that file, writes vpn-down.cmd and records wanted=false. The
 * config file is shared read-modify-write state, and uid() runs a one-time migration before its
 * first read.
 */
package ai.cyber3.preview

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.security.KeyPairGenerator
import java.security.spec.NamedParameterSpec
import java.util.Base64
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Control VPN: uid stabil per mașină, keypair WireGuard (X25519) generat local,
 * apeluri către planul de control și configul de tunel scris pentru guardian.
 */
object Vpn {
    /**
     * Base prefix for every control-plane request; http() appends the path and passes the result
     * through serverUrl before opening it.
     */
    private const val CP = "https://vpn-cp.example"

    private val cfgFile = Brand.vpnCfgFile
    /**
     * Directory for the up and down files below; on macOS it is a cmd subfolder of the support
     * dir, elsewhere Brand.programData itself.
     */
    private val pdDir = if (MacOs.isMac()) File(MacOs.supportDir, "cmd") else Brand.programData
    private val upFile = File(pdDir, "vpn-up.conf")
    private val downFile = File(pdDir, "vpn-down.cmd")
    /**
     * Read only by tunnelState(); on macOS it sits directly in the support dir, not under cmd.
     */
    private val stateFile = if (MacOs.isMac()) File(MacOs.supportDir, "vpn.json") else File(pdDir, "vpn.json")

    // --- config local: uid + keypair ---
    private fun load(): JSONObject = try { if (cfgFile.exists()) JSONObject(cfgFile.readText()) else JSONObject() } catch (_: Throwable) { JSONObject() }
    /**
     * Write errors are swallowed, so values returned by uid() or ensureKeys() may not survive to
     * the next process.
     */
    private fun save(o: JSONObject) { runCatching { cfgFile.parentFile?.mkdirs(); cfgFile.writeText(o.toString()) } }

    /**
     * Double-checked flag: the unlocked read skips the lock after the first call, and volatile
     * makes the write visible across threads; it is set before any work, so the migration runs at
     * most once per process.
     */
    @Volatile
    private var vzMigrationChecked = false

    // Migrare unică (doar pe brandul VZ) a configului vechi din ~/.cyber3-vpn.json.
    @Suppress("ReturnCount")
    private fun vzMigrateOnce() {
        if (!IS_VZ) return
        if (vzMigrationChecked) return
        synchronized(this) {
            if (vzMigrationChecked) return
            vzMigrationChecked = true
            // An existing config always wins and no flag is written, so later runs stop here for
            // as long as the file exists.
            if (cfgFile.exists()) return
            // The flag's content records the outcome ("fresh", "fresh-dual", "no-uid" or
            // "kept:<uid>"); only its existence is checked to skip future migrations.
            val flag = File(Brand.vzDir, "migrated")
            if (flag.exists()) return
            val old = File(System.getProperty("user.home"), ".cyber3-vpn.json")
            if (!old.exists()) {
                runCatching { Brand.vzDir.mkdirs(); flag.writeText("fresh") }
                return
            }
            if (Brand.cyber3Installed()) {
                runCatching { Brand.vzDir.mkdirs(); flag.writeText("fresh-dual") }
                return
            }
            // A parse or IO failure inside this block leaves no flag, so the migration is tried
            // again in the next process.
            runCatching {
                val oldUid = JSONObject(old.readText()).optString("uid")
                // Only old uids starting with "dt" are considered; anything else is flagged and
                // ignored.
                if (!oldUid.startsWith("dt")) {
                    Brand.vzDir.mkdirs(); flag.writeText("no-uid"); return
                }
                // http is called with the old uid, not uid(), and with a short 8 s timeout.
                val (st, txt) = http("GET", "/me?user_id=$oldUid", null, 8000)
                if (st !in 200..299) return // nu se setează flag: retry data viitoare
                val j = JSONObject(txt)
                Brand.vzDir.mkdirs()
                // The old identity is kept only if the server reports it premium or linked; for
                // example {"premium":false,"linked":false} writes "fresh" and uid() then derives a
                // new id.
                if (!j.optBoolean("premium") && !j.optBoolean("linked")) {
                    flag.writeText("fresh")
                } else {
                    // The whole old file is copied, so any stored keypair moves along with the
                    // uid.
                    cfgFile.writeText(old.readText())
                    flag.writeText("kept:$oldUid")
                }
            }
        }
    }
    // MachineGuid Windows → primele 8 caractere hex; pe macOS identificatorul platformei.
    @Suppress("TooGenericExceptionCaught")
    private fun machineGuidShort(): String? {
        val os = System.getProperty("os.name")?.lowercase() ?: return null
        if (MacOs.isMac()) return MacOs.platformUuidShort()
        if (!os.contains("win")) return null
        // Any failure starting or reading reg yields null, which makes uid() fall back to the
        // stored or random id.
        return runCatching {
            val p = ProcessBuilder("reg", "query",
                "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                .redirectErrorStream(true).start()
            // Output is read fully before waitFor so the child cannot block on a full pipe.
            val out = String(p.inputStream.readBytes(), Charsets.UTF_8)
            p.waitFor()
            // Takes the 36-character GUID, drops dashes and keeps 8 hex chars, e.g.
            // "1A2B3C4D-0000-…" becomes "1A2B3C4D".
            Regex("""MachineGuid\s+REG_SZ\s+([0-9a-fA-F-]{36})""").find(out)
                ?.groupValues?.get(1)?.replace("-", "")?.take(8)
        }.getOrNull()
    }

    /**
     * With a machine id the uid is Brand.uidPrefix + host + "-" + 8 chars, e.g. prefix +
     * "OFFICEPC" + "-" + "1a2b3c4d", rewritten whenever the stored one differs; without it the
     * stored uid is reused, or a random one is created and saved.
     */
    fun uid(): String {
        vzMigrateOnce()
        val o = load()
        val existing = o.optString("uid", "")
        // On IS_VZ a migrated "dt-" uid is returned as is and overrides the derived one.
        if (IS_VZ && existing.startsWith("dt-")) return existing
        // Prefix per brand; stabil per mașină (hostname + MachineGuid).
        val host = (System.getenv("COMPUTERNAME") ?: (if (MacOs.isMac()) MacOs.hostName() else null) ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: "pc")
            .replace(Regex("[^A-Za-z0-9-]"), "").take(24)
        val stable = machineGuidShort()
        if (stable != null) {
            val want = Brand.uidPrefix + host + "-" + stable
            // Saved only on change, so repeat calls do not rewrite the file.
            if (existing != want) { o.put("uid", want); save(o) }
            return want
        }
        if (existing.isNotBlank()) return existing
        val id = Brand.uidPrefix + host + "-" + UUID.randomUUID().toString().take(8)
        o.put("uid", id); save(o)
        return id
    }
    /**
     * Returns (private, public) as base64 of the raw 32-byte keys, the form WireGuard configs use;
     * a new pair is generated when either is blank, and if the save fails the next call generates
     * yet another.
     */
    private fun ensureKeys(): Pair<String, String> {
        val o = load()
        var priv = o.optString("wg_priv", ""); var pub = o.optString("wg_pub", "")
        if (priv.isBlank() || pub.isBlank()) {
            val kpg = KeyPairGenerator.getInstance("XDH")
            kpg.initialize(NamedParameterSpec("X25519"))
            val kp = kpg.generateKeyPair()
            // Ultimii 32 octeți = materialul X25519 (PKCS#8 / X.509 standard).
            val p8 = kp.private.encoded; val x = kp.public.encoded
            // 32 bytes encode to 44 base64 characters per key.
            priv = Base64.getEncoder().encodeToString(p8.takeLast(32).toByteArray()); pub = Base64.getEncoder().encodeToString(x.takeLast(32).toByteArray())
            o.put("wg_priv", priv).put("wg_pub", pub); save(o)
        }
        return priv to pub
    }
    /**
     * May generate and persist a keypair as a side effect.
     */
    fun clientPubkey(): String = ensureKeys().second

    // --- API plan de control ---
    @Suppress("TooGenericExceptionCaught")
    private fun http(method: String, path: String, body: String? = null, timeoutMs: Int = 15000): Pair<Int, String> {
        val c = (URL(serverUrl("$CP$path")).openConnection() as HttpURLConnection)
        c.requestMethod = method
        c.connectTimeout = timeoutMs
        // The read timeout is 5 s longer than the connect timeout, e.g. 15000 gives 20000.
        c.readTimeout = timeoutMs + 5000
        if (body != null) { c.doOutput = true; c.setRequestProperty("content-type", "application/json") }
        return try {
            if (body != null) c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            code to text
        } catch (e: Throwable) { -1 to (e.message ?: "") } finally { c.disconnect() }
    }

    data class Me(val premium: Boolean, val tier: String, val linked: Boolean, val used: Long, val cap: Long, val capped: Boolean, val resetAt: Long)

    // --- /me -> plan + linked + usage (null la eroare) ---
    @Suppress("TooGenericExceptionCaught")
    fun me(): Me? {
        /**
         * Any non-2xx status, including -1, or an unparsable body returns null.
         */
        val (st, txt) = http("GET", "/me?user_id=${uid()}", timeoutMs = 12000)
        if (st !in 200..299) return null
        return try {
            val o = JSONObject(txt); val u = o.optJSONObject("usage")
            // Without a usage object the defaults are used 0, cap 314572800, capped false and
            // resetAt 0; if usage exists but lacks a field, optLong gives 0 instead, so cap can be
            // 0.
            Me(o.optBoolean("premium"), o.optString("tier", "free"), o.optBoolean("linked"),
               u?.optLong("used") ?: 0L, u?.optLong("cap") ?: 300L*1024*1024, u?.optBoolean("capped") ?: false, u?.optLong("reset_at") ?: 0L)
        } catch (_: Throwable) { null }
    }
    /**
     * True only on 2xx; a transport failure (-1) gives false.
     */
    fun linkAccount(key: String): Boolean =
        http("POST", "/auth/c3key", JSONObject().put("key", key).put("user_id", uid()).toString()).first in 200..299
    fun unlinkAccount() {
        // The reply is ignored; failures are not reported.
        http("POST", "/auth/logout", JSONObject().put("user_id", uid()).toString())
    }

    // --- auth prin cod pe email. error = cheie stabilă (nu text uman).
    fun requestCode(email: String): Boolean? {
        val (st, txt) = http("POST", "/auth/request-code",
            JSONObject().put("email", email.trim()).toString())
        // Three outcomes: null on HTTP or parse failure, otherwise the server's sent flag, false
        // when absent.
        return if (st !in 200..299) null else runCatching { JSONObject(txt).optBoolean("sent") }.getOrNull()
    }
    // null = ok; altfel cheia de eroare.
    fun verifyCode(email: String, code: String): String? {
        val (st, txt) = http("POST", "/auth/verify",
            JSONObject().put("email", email.trim()).put("code", code.trim())
                .put("user_id", uid()).toString())
        if (st in 200..299) return null
        // A transport failure's body is an exception message, not JSON, so it maps to "eroare".
        return runCatching { JSONObject(txt).optString("error").takeIf { it.isNotBlank() } }.getOrNull() ?: "eroare"
    }

    // --- Checkout ---
    fun checkoutUrl(tier: String, period: String): String? {
        val (st, txt) = http("GET", "/billing/checkout?tier=$tier&period=$period&user_id=${uid()}")
        if (st !in 200..299) return null
        // Null when the status is non-2xx, the body does not parse, or url is missing or blank.
        return runCatching { JSONObject(txt).optString("url").takeIf { it.isNotBlank() } }.getOrNull()
    }

    // Numele nodurilor disponibile (listă goală la eroare).
    fun nodes(): List<String> {
        val (st, txt) = http("GET", "/nodes", timeoutMs = 10000)
        if (st !in 200..299) return emptyList()
        return runCatching {
            val arr = JSONObject(txt).optJSONArray("nodes") ?: JSONArray()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("name")?.takeIf { n -> n.isNotBlank() } }
        }.getOrNull() ?: emptyList()
    }

    // --- Windows + setup ---
    private val isWindows: Boolean get() = System.getProperty("os.name")?.lowercase()?.contains("win") == true
    /**
     * Only the default install path is checked.
     */
    private fun wireguardInstalled(): Boolean = File("C:\\Program Files\\WireGuard\\wireguard.exe").exists()

    // Guardianul e viu dacă timbrul din guardian.alive are sub 180 s.
    fun guardianAlive(): Boolean = runCatching {
        // The file holds epoch seconds; with ts=1000, now 1179 counts as alive and 1180 does not;
        // a missing or non-numeric file gives false.
        val ts = File(Brand.programData, "guardian.alive").readText().trim().toLong()
        System.currentTimeMillis() / 1000 - ts < 180
    }.getOrDefault(false)

    private fun guardianTaskExists(): Boolean {
        // A fresh heartbeat counts as an existing task without starting PowerShell.
        if (guardianAlive()) return true
        return runCatching {
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-Command",
                "if (Get-ScheduledTask -TaskName '${Brand.guardianTask}' -ErrorAction SilentlyContinue) { exit 0 } else { exit 1 }")
                .redirectErrorStream(true).start()
            p.inputStream.readBytes(); p.waitFor() == 0
        }.getOrDefault(false)
    }

    // Tunelul WireGuard al celuilalt brand rulează deja?
    @Suppress("TooGenericExceptionCaught")
    private fun otherTunnelUp(): Boolean {
        // Only Windows is checked, so on macOS this is always false; the escaped dollar gives the
        // service name WireGuardTunnel$<name>.
        if (isWindows) runCatching {
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-Command",
                "if ((Get-Service 'WireGuardTunnel\$${Brand.otherTunnel}' -ErrorAction SilentlyContinue).Status -eq 'Running') { exit 0 } else { exit 1 }")
                .redirectErrorStream(true).start()
            p.inputStream.readBytes(); if (p.waitFor() == 0) return true
        }
        return false
    }

    /**
     * && binds tighter than ||, so this is (Windows and WireGuard or task missing) or (macOS and
     * guardian not ready); other systems get false.
     */
    fun setupNeeded(): Boolean =
        isWindows && (!wireguardInstalled() || !guardianTaskExists()) || MacOs.isMac() && !MacOs.guardianReady()

    data class TunnelState(val up: Boolean, val detail: String, val ts: Long, val hs: Int = -1)
    /** Stare tunel din fișierul de status (`hs` = -1 dacă lipsește). */
    fun tunnelState(): TunnelState = try {
        if (!stateFile.exists()) TunnelState(false, "", 0)
        else { val o = JSONObject(stateFile.readText().trimStart('\uFEFF'))
            TunnelState(o.optBoolean("up"), o.optString("detail"), o.optLong("ts"), o.optInt("hs", -1)) }
    } catch (_: Throwable) { TunnelState(false, "", 0) }

    enum class Status { DOWN, CONNECTING, UP, DISCONNECTING, CAP_REACHED, SETUP_REQUIRED, ERROR }

    /** Conectează pe `node` (null = auto). Scrie configul; guardianul îl încarcă.
     *  Ret: null=ok · "windows_only" · "setup" · "other_tunnel" · "cap_reached" · "tunnel_limit" · altfel mesaj. */
    @Suppress("TooGenericExceptionCaught", "ReturnCount")
    fun connect(node: String? = null): String? {
        // Local checks run before any network call, in this order, so the first failing one
        // decides the returned key.
        if (!isWindows && !MacOs.isMac()) return "windows_only"
        if (setupNeeded()) return "setup"
        if (otherTunnelUp()) return "other_tunnel"
        // One keypair for the whole connect: if the config can't be saved, a second ensureKeys()
        // would make a new private key that no longer matches the public key sent here.
        val keys = ensureKeys()
        val body = JSONObject().put("user_id", uid()).put("client_pubkey", keys.second)
            .put("app", Brand.appId).put("platform", if (MacOs.isMac()) "mac" else "windows")
        if (node != null) body.put("node", node)
        // A 20 s timeout applies here.
        val (st, txt) = http("POST", "/connect", body.toString(), 20000)
        // 402 and 409 are mapped before the generic branch; other failures give "conn:" plus the
        // server's error key or the status, e.g. "conn:-1" on transport failure.
        if (st == 402) return "cap_reached"
        if (st == 409) return "tunnel_limit"
        if (st !in 200..299) return "conn:" + (runCatching { JSONObject(txt).optString("error").takeIf { it.isNotBlank() } }.getOrNull() ?: st.toString())
        val o = runCatching { JSONObject(txt) }.getOrNull() ?: return "conn:bad_json"
        val priv = keys.first
        val clientIp = o.optString("client_ip").let { if (it.contains("/")) it else "$it/32" }
        val conf = buildString {
            append("[Interface]\n"); append("PrivateKey = ").append(priv).append('\n')
            append("Address = ").append(clientIp).append('\n'); append("DNS = ").append(o.optString("dns")).append('\n')
            append("\n[Peer]\n"); append("PublicKey = ").append(o.optString("server_pubkey")).append('\n')
            // When the server omits them, AllowedIPs routes all IPv4 and IPv6 traffic and
            // keepalive is 25.
            append("AllowedIPs = ").append(o.optString("allowed_ips", "0.0.0.0/0, ::/0")).append('\n')
            append("Endpoint = ").append(o.optString("endpoint")).append('\n')
            append("PersistentKeepalive = ").append(o.optInt("keepalive", 25)).append('\n')
        }
        // Null on success, "write:<message>" if the config write fails; save() swallows its own
        // errors, so wanted may not persist even when null is returned.
        return runCatching {
            pdDir.mkdirs()
            upFile.writeText(conf)
            val lo = load(); lo.put("last_tier", o.optString("tier")); lo.put("last_node", o.optString("node")); lo.put("wanted", true); save(lo)
        }.exceptionOrNull()?.let { "write:${it.message ?: "eroare scriere"}" }
    }

    /** Anunță planul de control, cere guardianului oprirea și marchează wanted=false. */
    @Suppress("TooGenericExceptionCaught")
    fun disconnect() {
        // Each step has its own runCatching, so local teardown happens even if the control plane
        // is unreachable.
        runCatching { http("POST", "/disconnect", JSONObject().put("user_id", uid()).toString(), 10000) }
        runCatching { pdDir.mkdirs(); upFile.delete(); downFile.writeText("1") }
        runCatching { val lo = load(); lo.put("wanted", false); save(lo) }
    }
    /** true = utilizatorul a cerut explicit conectarea. */
    fun wantedUp(): Boolean = load().optBoolean("wanted", false)
    /** ultimul tier + ultimul nod ales. */
    fun lastTier(): String = load().optString("last_tier", "")
    fun lastNode(): String = load().optString("last_node", "")

    // Extrage scripturile din resurse, descarcă WireGuard dacă lipsește și rulează setup-ul elevat (UAC).
    @Suppress("TooGenericExceptionCaught", "ReturnCount")
    fun runElevatedSetup(onProgress: (String) -> Unit = {}): String? {
        // macOS takes a separate path and never reaches the Windows logic.
        if (MacOs.isMac()) return runMacSetup(onProgress)
        if (!isWindows) return "windows_only"
        val tmp = File(System.getenv("TEMP") ?: System.getProperty("java.io.tmpdir"))
        val guardian = File(tmp, "cyber3-guardian.ps1")
        val setup = File(tmp, "cyber3-setup-elevated.ps1")
        // All three scripts are extracted to the temp dir; a missing resource returns "resursa
        // lipsă: <name>" before anything runs.
        try { for ((res, f) in listOf("/cyber3-guardian.ps1" to guardian, "/cyber3-setup-elevated.ps1" to setup, "/cyber3-updater.ps1" to File(tmp, "cyber3-updater.ps1"))) {
            (Vpn::class.java.getResourceAsStream(res)?.use { it.readBytes() })?.let { f.writeBytes(it) } ?: return "resursa lipsă: $res"
        } } catch (e: Throwable) { return "extract: ${e.message ?: "eroare"}" }

        val wgMsi = File(tmp, "wireguard-amd64.msi")
        // Evită descărcarea dacă WireGuard este deja instalat (verificare rapidă în Program Files)
        val wgExists = File("C:\\Program Files\\WireGuard\\wireguard.exe").exists()
        // The download is skipped when WireGuard is installed or an MSI is already in the temp
        // dir, and that cached file is reused without a size check.
        if (!wgExists && !wgMsi.exists()) {
            onProgress(t("Descarc componenta VPN (WireGuard)…"))
            try { (URL(serverUrl("https://edge.example/v1/desktop/wireguard.msi")).openConnection() as HttpURLConnection).apply { connectTimeout = 15000; readTimeout = 120000 }.also { c -> c.inputStream.use { i -> wgMsi.outputStream().use { i.copyTo(it) } }; c.disconnect() }
                // A file under 100,000 bytes counts as a failed download and is deleted.
                if (wgMsi.length() < 100_000) { wgMsi.delete(); return "download WireGuard eșuat" }
            } catch (e: Throwable) { runCatching { wgMsi.delete() }; return "download: ${e.message ?: "eroare"}" }
        }
        onProgress(t("Aștept confirmarea de administrator (UAC)…"))
        return runCatching {
            val args = "-NoProfile -ExecutionPolicy Bypass -File \"" + setup.absolutePath + "\" -Guardian \"" + guardian.absolutePath + "\" -WgMsi \"" + wgMsi.absolutePath + "\" -Updater \"" + File(tmp, "cyber3-updater.ps1").absolutePath + "\" -Brand ${Brand.name}"
            // Apostrophes are doubled inside the single-quoted PowerShell string. The outer shell exits
            // with the elevated script's exit code, or 1 when it did not start.
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-Command", "\$p = Start-Process -FilePath 'powershell.exe' -Verb RunAs -WindowStyle Hidden -Wait -PassThru -ArgumentList '${args.replace("'", "''")}'; if (\$p) { exit \$p.ExitCode }; exit 1").redirectErrorStream(true).start()
            // Output is drained before waitFor; exit 0 maps to null, anything else to a refusal
            // message.
            p.inputStream.readBytes()
            if (p.waitFor() == 0) null else "setup refuzat sau eșuat"
        }.getOrElse { "setup: ${it.message ?: "eroare"}" }
    }

    /** Mac setup: extrage scripturile incluse → runAsAdmin (o singură parolă). */
    private fun runMacSetup(onProgress: (String) -> Unit): String? {
        // Scripts go to "<tmpPrefix>-setup" under java.io.tmpdir, created if missing.
        val tmp = File(System.getProperty("java.io.tmpdir") ?: "/tmp", "${Brand.tmpPrefix}-setup").apply { mkdirs() }
        val scripts = listOf("cyber3-guardian-mac.sh", "cyber3-wg-mac.sh", "cyber3-setup-elevated-mac.sh")
        try {
            for (s in scripts) {
                val bytes = Vpn::class.java.getResourceAsStream("/$s")?.use { it.readBytes() } ?: return "resursa lipsă: $s"
                File(tmp, s).writeBytes(bytes)
            }
        } catch (e: Throwable) { return "extract: ${e.message ?: "eroare"}" }
        // Setup fails early when no bundled binary directory is found.
        val binDir = MacOs.bundledBinDir() ?: return "binarele WireGuard lipsesc din aplicație"
        val user = System.getProperty("user.name") ?: "root"
        onProgress(t("Aștept parola de administrator…"))
        val helper = File(tmp, "cyber3-setup-elevated-mac.sh")
        // The helper gets the script dir, binary dir and user name as arguments, and runAsAdmin's
        // result is returned unchanged.
        return MacOs.runAsAdmin(helper, listOf(tmp.absolutePath, binDir.absolutePath, user),
            "${if (IS_VZ) "VPNZONE" else "CYBER3"} needs administrator rights once, to install the VPN helper.")
    }
}
