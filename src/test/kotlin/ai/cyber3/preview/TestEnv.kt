/*
 * Brings up the Python stub server once per test JVM as a child process, learns its port from its
 * log, and sets the system properties the program reads. Every test class therefore shares one
 * server and one emptied home folder. The init order matters: home is wiped before anything is
 * written into it, the port is parsed only after the start line appears, and a first call must
 * succeed before the properties are published. call(), codeFor() and waitFor() are the helpers
 * tests use to arrange server state, read the log and poll for background effects.
 */
package ai.cyber3.preview

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * One stand-in server (stubs/server.py) for the whole test JVM, on a free port, with `c3.server`
 * pointing at it and `user.home` (a folder under target/, set by Surefire) emptied once, its
 * `.cyber3-sensor` naming the stub as the local SOC sensor. Touch [TestEnv.base] before any
 * program object is used.
 */
object TestEnv {
    val home = File(System.getProperty("user.home"))
    /**
     * The log sits beside home, not inside it, so it is never touched by the wipe or by the
     * program's own files.
     */
    private val log = File(home.parentFile, "stub.log")
    /** The port the stub bound itself (port 0: no other process can take it in between). */
    val port: Int
    val base: String
    private val proc: Process

    init {
        home.deleteRecursively(); home.mkdirs()
        // A ProgramData folder named by the environment is wiped as well, so files from an earlier
        // run cannot satisfy the Windows-branch waits.
        System.getenv("ProgramData")?.let { File(it).deleteRecursively() }
        val stubs = File(System.getProperty("stubs.dir") ?: "stubs")
        // The last argument 0 makes the server bind any free port. Its output goes to the log so
        // the port and the emailed codes can be read back.
        proc = ProcessBuilder("python3", "-u", File(stubs, "server.py").path, "0")
            .redirectErrorStream(true).redirectOutput(log).start()
        // The server is ended when the test JVM shuts down.
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val started = Regex("stand-in services on http://127\\.0\\.0\\.1:(\\d+)")
        // The log is polled every 50 ms for up to 15 seconds, and the port is parsed only once the
        // start line is there.
        waitFor(15_000, "the stub server") { started in log.readText() }
        port = started.find(log.readText())!!.groupValues[1].toInt()
        base = "http://127.0.0.1:$port"
        // Also starts the JDK's networking here, before a test (WindowsBranchTest) changes os.name.
        check(call("GET", "/v1/manifest").first == 200) { "stub server does not answer" }
        File(home, ".cyber3-sensor").writeText("127.0.0.1:$port")
        System.setProperty("c3.server", base)
        System.setProperty("c3.scan", "127.0.0.0/29")
    }

    /** A raw call to the stub, for what a test must arrange or read back (e.g. the printed code). */
    fun call(method: String, path: String, body: String? = null, bearer: String? = null): Pair<Int, String> {
        val c = URL(base + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (bearer != null) c.setRequestProperty("Authorization", "Bearer $bearer")
        // A body switches on doOutput and is sent as JSON. Without a body the request goes out
        // with no content.
        if (body != null) { c.doOutput = true; c.setRequestProperty("content-type", "application/json"); c.outputStream.use { it.write(body.toByteArray()) } }
        val code = c.responseCode
        // Statuses of 400 and above are read from the error stream, which may be null. A missing
        // body becomes the empty string, so an error status is returned to the caller, not thrown.
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() } ?: "")
    }

    /** The last sign-in code the stub printed ("sent") for [email]. */
    fun codeFor(email: String): String =
        Regex("emailed code for ${Regex.escape(email)} \\([^)]*\\): (\\d{6})").findAll(log.readText()).last().groupValues[1]

    /** Waits until [cond] holds (state written on the UI thread), or fails after [ms]. */
    fun waitFor(ms: Long = 20_000, what: String = "condition", cond: () -> Boolean) {
        val t0 = System.currentTimeMillis()
        // The condition is tested before the deadline, so one that already holds returns at once.
        // After that it is re-tested every 50 ms until it holds or the limit passes.
        while (!cond()) {
            check(System.currentTimeMillis() - t0 < ms) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }
}
