/*
 * Fetches a manifest, a bundle and hash lookups from an HTTP server on the IO dispatcher, and
 * offers general GET and JSON POST helpers. The three EdgeApi methods go through open, getText and
 * getBytes, which let network errors and error statuses throw to the caller. get and postJson
 * instead catch every Throwable and return null. Each request opens its own connection and
 * disconnects it in finally.
 */
package ai.cyber3.preview

import ai.cyber3.engine.EdgeApi
import ai.cyber3.engine.Manifest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * [EdgeApi] for the desktop/JVM preview, over plain [HttpURLConnection].
 */
class JvmEdgeApi(private val base: String = serverUrl("https://api.example")) : EdgeApi {

    override suspend fun fetchManifest(): Manifest = withContext(Dispatchers.IO) {
        val o = JSONObject(getText("$base/v1/manifest"))
        // Each getString or getInt throws a JSONException if its key is missing or has the wrong
        // type, so a partial manifest fails the whole call.
        Manifest(o.getString("version"), o.getInt("count"), o.getString("bundle_sha256"), o.getString("bundle_key"))
    }

    override suspend fun downloadBundle(): ByteArray = withContext(Dispatchers.IO) { getBytes("$base/v1/bundle") }

    override suspend fun lookup(prefix4: String): List<String> = withContext(Dispatchers.IO) {
        val o = JSONObject(getText("$base/v1/lookup?p=$prefix4"))
        // A missing "hashes" key throws, while an empty array gives an empty list.
        val a = o.getJSONArray("hashes")
        (0 until a.length()).map { a.getString(it) }
    }

    /** GET, return (status, body) or null on error. */
    suspend fun get(path: String): Pair<Int, String>? = withContext(Dispatchers.IO) {
        val c = (URL("$base$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 25000; requestMethod = "GET"
        }
        try {
            val code = c.responseCode
            // On a non-2xx status the body comes from the error stream, so callers get the
            // server's error text along with its code.
            val body = (if (code in 200..299) c.inputStream else c.errorStream)
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
            code to body
        } catch (_: Throwable) { null } finally { c.disconnect() }
    }

    /** POST JSON, return the response text on a 2xx status or null otherwise. */
    suspend fun postJson(path: String, json: String): String? = withContext(Dispatchers.IO) {
        val c = (URL("$base$path").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000; readTimeout = 25000; requestMethod = "POST"; doOutput = true
            setRequestProperty("content-type", "application/json")
        }
        try {
            c.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            // A non-2xx status gives null, the same as a thrown error, so callers cannot tell the
            // two apart.
            if (c.responseCode in 200..299) c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } else null
        } catch (_: Throwable) { null } finally { c.disconnect() }
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // The read timeout is 20 seconds here, against 25 seconds in get and postJson.
            connectTimeout = 15000; readTimeout = 20000; requestMethod = "GET"
        }

    private fun getText(url: String): String = open(url).let { c ->
        try { c.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() } } finally { c.disconnect() }
    }

    /**
     * The whole bundle is read into memory in one array.
     */
    private fun getBytes(url: String): ByteArray = open(url).let { c ->
        try { c.inputStream.use { it.readBytes() } } finally { c.disconnect() }
    }
}
