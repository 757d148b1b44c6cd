/*
 * Manages an account session against a remote HTTP API. A key stored in a file marks the user as
 * logged in; verify writes it after an emailed code, and logout removes it. All network traffic
 * goes through call, which returns a status code and body text, with -1 for transport failures.
 * Authenticated calls read the key on each use, and a 401 from the sync, device or scan endpoints
 * triggers logout. Local monitor and field changes collect in a sync file with timestamps, which
 * syncNow sends and then replaces with the server's copy.
 */
package ai.cyber3.preview

import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/** Account login, devices, scans and settings sync. */
object Account {
    private val keyFile = Brand.keyFile
    private val infoFile = Brand.accountFile
    private val API = "https://api.service.example"

    data class Synced(val monitoredAdd: List<String>, val monitoredDel: List<String>, val vpnNode: String?, val lang: String?)

    /**
     * A read failure or a value without the "c3k_" prefix yields an empty string, so loggedIn and
     * the blank-key checks elsewhere treat the user as logged out.
     */
    fun key(): String = runCatching { keyFile.readText().trim() }.getOrDefault("").takeIf { it.startsWith("c3k_") } ?: ""
    fun email(): String = runCatching { JSONObject(infoFile.readText()).optString("email") }.getOrDefault("")
    fun loggedIn() = key().isNotBlank()

    /**
     * Opens a fresh connection per call and disconnects it in finally. The pair's first value is
     * the HTTP status, or -1 if any Throwable occurs, with its message as the text. For non-2xx
     * statuses the body comes from errorStream, which may be null and then gives an empty string.
     */
    internal fun call(method: String, path: String, body: JSONObject? = null, bearer: String? = null): Pair<Int, String> {
        val c = (URL(serverUrl(API + path)).openConnection() as HttpURLConnection).apply {
            requestMethod = method; connectTimeout = 15000; readTimeout = 30000
            setRequestProperty("user-agent", Brand.userAgent)
            if (bearer != null) setRequestProperty("authorization", "Bearer " + bearer)
            if (body != null) { doOutput = true; setRequestProperty("content-type", "application/json") }
        }
        return try {
            // The request body has to be written before responseCode is read, because reading the
            // status completes the request.
            if (body != null) c.outputStream.use { it.write(body.toString().toByteArray()) }
            val st = c.responseCode
            val txt = (if (st in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
            st to txt
        } catch (e: Throwable) { -1 to (e.message ?: "") } finally { c.disconnect() }
    }

    // Returns null on success, else a user-facing error.
    fun requestCode(email: String): String? {
        val (st, txt) = call("POST", "/v1/auth/request", JSONObject().put("email", email.trim()).put("lang", LANG).put("brand", if (IS_VZ) "vpnzone" else "cyber3"))
        // For other statuses the message takes the "error" field of the JSON body. A blank or
        // unparsable body falls back to the numeric status, so a 500 with an empty body formats as
        // "(500)".
        return when {
            st in 200..299 -> null
            st == 429 -> t("Prea multe cereri. Încearcă din nou peste o oră.")
            st == 400 -> t("Adresa de email nu e validă.")
            st == -1 -> t("Fără conexiune. Reîncearcă.")
            else -> t("Nu am putut trimite codul (%s).").format(runCatching { JSONObject(txt.ifBlank { "{}" }) }.getOrDefault(JSONObject()).optString("error", st.toString()))
        }
    }

    fun verify(email: String, code: String): String? {
        val (st, txt) = call("POST", "/v1/auth/verify", JSONObject().put("email", email.trim()).put("code", code.trim()).put("lang", LANG))
        if (st == -1) return t("Fără conexiune. Reîncearcă.")
        val j = runCatching { JSONObject(txt) }.getOrNull()
        val k = j?.optString("api_key") ?: ""
        // Success needs both a 2xx status and a key with the expected prefix, so a 200 whose body
        // lacks api_key is still reported as a wrong code.
        if (st !in 200..299 || !k.startsWith("c3k_")) return t("Cod greșit sau expirat. Reîncearcă.")
        // The key is saved before registerDevice runs, because registerDevice reads it back
        // through key().
        keyFile.parentFile?.mkdirs()
        keyFile.writeText(k)
        // j is non-null here, since a prefixed k could only come from a parsed body. The email
        // falls back to the entered address when the response omits it.
        infoFile.writeText(JSONObject().put("email", j!!.optString("email", email.trim())).put("account_id", j.optString("account_id")).toString())
        Vpn.linkAccount(k)
        registerDevice()
        return null
    }

    /**
     * Each step is wrapped separately so one failure does not skip the rest. Clearing the sync
     * file also drops local changes that were never sent.
     */
    fun logout() {
        runCatching { Vpn.unlinkAccount() }
        runCatching { keyFile.delete() }
        runCatching { infoFile.delete() }
        runCatching { syncFile.delete() }
    }

    // --- local sync store ---
    private val syncFile = Brand.syncFile
    private fun loadSync(): JSONObject = runCatching { JSONObject(syncFile.readText()) }.getOrDefault(JSONObject())
    private fun saveSync(o: JSONObject) = runCatching { syncFile.parentFile?.mkdirs(); syncFile.writeText(o.toString()) }

    fun noteMonitor(email: String, removed: Boolean) {
        val o = loadSync(); val m = o.optJSONObject("monitored") ?: JSONObject()
        // Emails are lowercased so each address maps to one entry, and a later call replaces the
        // earlier one. A removal is recorded as a "del" marker instead of removing the key, so the
        // removal still reaches the server.
        m.put(email.lowercase(), JSONObject().put("ts", System.currentTimeMillis()).also { if (removed) it.put("del", true) })
        o.put("monitored", m); saveSync(o)
    }
    fun noteField(field: String, v: String) {
        // Each field is stored as {"v", "ts"}, the shape that syncNow reads back for vpn_node and
        // lang.
        val o = loadSync(); o.put(field, JSONObject().put("v", v).put("ts", System.currentTimeMillis())); saveSync(o)
    }

    // Pushes the local sync data and stores the server's copy. Returns what to act on, or null if not logged in / failed.
    fun syncNow(): Synced? {
        val k = key(); if (k.isBlank()) return null
        // The whole local store is sent under "data", and a successful reply's data replaces it,
        // so the local store matches the server afterwards.
        val (st, txt) = call("PUT", "/v1/account/sync", JSONObject().put("data", loadSync()), k)
        if (st == 401) { logout(); return null }
        if (st !in 200..299) return null
        val data = runCatching { JSONObject(txt).getJSONObject("data") }.getOrNull() ?: return null
        saveSync(data)
        val m = data.optJSONObject("monitored") ?: JSONObject()
        val add = ArrayList<String>(); val del = ArrayList<String>()
        val it = m.keys()
        // Each monitored email goes to del if its entry has del=true, otherwise to add. For
        // example, {"a@x":{"ts":1},"b@x":{"ts":2,"del":true}} gives add [a@x] and del [b@x].
        while (it.hasNext()) { val e = it.next(); (if (m.getJSONObject(e).optBoolean("del")) del else add).add(e) }
        return Synced(add, del, data.optJSONObject("vpn_node")?.optString("v"), data.optJSONObject("lang")?.optString("v"))
    }

    fun registerDevice() {
        val k = key(); if (k.isBlank()) return
        // The host name falls back to "PC" if the local host cannot be resolved.
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("PC")
        val st = call("POST", "/v1/account/device", JSONObject()
            .put("uid", Vpn.uid()).put("platform", if (MacOs.isMac()) "mac" else "windows").put("app", if (IS_VZ) "vpnzone" else "cyber3")
            .put("name", host).put("version", Updater.current()), k).first
        if (st == 401) logout()
    }

    data class Device(val id: String, val platform: String, val app: String, val name: String, val version: String, val lastSeen: Long, val current: Boolean)
    data class ScanItem(val id: String, val ts: Long, val target: String, val status: String)

    fun devices(): List<Device>? {
        val k = key(); if (k.isBlank()) return null
        val (st, txt) = call("GET", "/v1/account/devices", null, k)
        if (st == 401) { logout(); return null }
        if (st !in 200..299) return null
        /**
         * Malformed JSON or a missing devices array makes the whole result null, the same as a
         * failed request.
         */
        return runCatching {
            val a = JSONObject(txt).getJSONArray("devices")
            (0 until a.length()).map { i -> a.getJSONObject(i).let { d ->
                Device(d.optString("id"), d.optString("platform"), d.optString("app"), d.optString("name"), d.optString("version"), d.optLong("last_seen"), d.optBoolean("current"))
            } }
        }.getOrNull()
    }
    fun revoke(id: String): Boolean {
        val st = call("POST", "/v1/account/devices/revoke", JSONObject().put("id", id), key()).first
        return st in 200..299
    }

    fun scans(): List<ScanItem>? {
        // Unlike devices, a missing key gives an empty list rather than null. Here null means a
        // failed or unauthorized request.
        val k = key(); if (k.isBlank()) return emptyList()
        val (st, txt) = call("GET", "/v1/scans", null, k)
        if (st == 401) { logout(); return null }
        if (st !in 200..299) return null
        return runCatching {
            // Because runCatching is inline, this return exits scans itself with an empty list
            // when the response has no scans array.
            val a = JSONObject(txt).optJSONArray("scans") ?: return emptyList()
            // Păstrată în fișierul contului (șters la logout) pentru cachedScans() la următorul start.
            runCatching { infoFile.writeText(JSONObject(infoFile.readText()).put("scans", a).toString()) }
            scanItems(a)
        }.getOrNull()
    }
    /** Ultima listă primită de scans(), din fișierul contului; null dacă nu există. */
    fun cachedScans(): List<ScanItem>? = runCatching { scanItems(JSONObject(infoFile.readText()).getJSONArray("scans")) }.getOrNull()
    /**
     * Missing fields become empty strings or 0 through the opt getters.
     */
    private fun scanItems(a: JSONArray) =
        (0 until a.length()).map { i -> a.getJSONObject(i).let { s -> ScanItem(s.optString("id"), s.optLong("ts"), s.optString("target"), s.optString("status")) } }
    fun scanReport(id: String): String? {
        // The id is URL-encoded as UTF-8 so it travels as a single query value.
        val (st, txt) = call("GET", "/v1/scan/report?id=" + URLEncoder.encode(id, "UTF-8"), null, key())
        return if (st in 200..299) runCatching { JSONObject(txt).optString("report") }.getOrNull() else null
    }
}
