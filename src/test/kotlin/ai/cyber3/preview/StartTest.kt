/*
 * Checks start-up as main performs it, either by launching MainKt in a child JVM with the test's
 * home, temporary folder and server, or by calling the start-up helpers directly. One test holds
 * the instance lock itself to act as a running first instance. The second start must then leave a
 * show request and exit 0, and requestFilePoller in this JVM must consume that request and call
 * onRestore. Another test runs --selftest for each brand and compares the printed lines with
 * values taken from the stub's seed files. The last test enrols the SOC agent silently, from an
 * argument, from the enrol file and with an unknown code.
 */
package ai.cyber3.preview

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The start as `main` does it: one instance, the self-test of both brands, silent SOC enrolment. */
class StartTest {
    private val env = TestEnv

    /** Starts `main` in a child JVM as the user starts the program: its exit code and what it printed. */
    private fun start(vararg args: String, brand: String? = null): Pair<Int, String> {
        // Output goes to a file beside the home folder with stderr merged in, so a full pipe
        // cannot stall the child and the text can be read after it exits.
        val log = File(env.home.parentFile, "start.log")
        // The child gets this JVM's classpath, java.io.tmpdir, home and server, runs headless, and
        // writes UTF-8, so non-ASCII lines compare exactly with the expected ones.
        val p = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path,
            "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
            "-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"), "-Duser.home=${env.home}",
            "-Dc3.server=${env.base}", "-Dsun.stdout.encoding=UTF-8", "-Dstdout.encoding=UTF-8") +
            listOfNotNull(brand?.let { "-Dc3.brand=$it" }) + "ai.cyber3.preview.MainKt" + args)
            .redirectErrorStream(true).redirectOutput(log).start()
        // A child still running after 60 seconds is killed, so a hang ends as a killed process and
        // does not block the test run. The second waitFor then returns the exit code.
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly()
        return p.waitFor() to log.readText(Charsets.UTF_8).also { print(it) }
    }

    /**
     * Seed files are read from stubs.dir, or ./stubs, the same folder TestEnv starts the server
     * from.
     */
    private fun seed(name: String) = JSONObject(File(System.getProperty("stubs.dir") ?: "stubs", name).readText())

    @Test fun `a second start asks the first to show its window and exits`() {
        val tmp = File(env.home.parentFile, "tmp").apply { mkdirs() }
        // The property is set before start() reads it, so the child looks for the lock in the same
        // folder that is locked below.
        System.setProperty("java.io.tmpdir", tmp.path)
        // The lock as main() takes it while the first instance runs.
        val lock = RandomAccessFile(File(tmp, Brand.lockName), "rw").channel.tryLock()!!
        // A request left over from an earlier run would make the exists() check below pass without
        // the child's help.
        showRequestFile().delete()
        assertEquals(0, start().first)
        assertTrue(showRequestFile().exists())
        val st = AppState()
        val shown = CountDownLatch(1)
        st.onRestore = { shown.countDown() }
        runBlocking {
            // The poller runs on Dispatchers.Default because await blocks the runBlocking thread.
            // It must delete the request file before it is cancelled.
            val poller = launch(Dispatchers.Default) { requestFilePoller(st) }
            assertTrue(shown.await(10, TimeUnit.SECONDS), "the first instance shows its window")
            poller.cancel()
        }
        assertFalse(showRequestFile().exists())
        // Releasing the lock lets later starts become the first instance.
        lock.release()
    }

    @Test fun `self-test of each brand prints the stand-in's nodes, its feed's version and the checkout page`() {
        // Nodes marked down in the seed are left out of the expected server count.
        val nodes = seed("nodes.json").getJSONArray("nodes").count { !(it as JSONObject).optBoolean("down") }
        // The default brand (no c3.brand) is expected to report the latest channel, and the second
        // brand latest-vz.
        for ((brand, name, channel) in listOf(Triple(null, "CYBER3", "latest"), Triple("vpnzone", "VPNZONE", "latest-vz"))) {
            val version = seed("releases.json").getJSONArray("releases").map { it as JSONObject }
                .filter { it.getString("channel") == channel }.map { it.getString("version") }
                .maxBy { v -> v.split(".").joinToString("") { it.padStart(4, '0') } }
            val (code, out) = start("--selftest", brand = brand)
            assertEquals(0, code)
            val lines = listOf("AUTOTEST $name Desktop", "OK    Planul de control răspunde (/me) — abonament=false",
                "OK    Lista serverelor — $nodes servere", "OK    Versiunea publicată se poate citi — publicată $version;") +
                listOf("monthly", "annual").map { "OK    Link de plată ($it): se ajunge la pagina de plată — 127.0.0.1 (200)" }
            // Each line only has to appear somewhere in the output. Order and extra lines are not
            // checked.
            for (l in lines) assertTrue(l in out, "$name: $l")
        }
    }

    @Test fun `silent SOC enrolment takes the code from the command line or the code file, an unknown one stays personal`() {
        // An --enroll= argument enrols without asking the user, and the org name comes from the
        // server's answer.
        SocAgent.maybeSilentEnroll(arrayOf("--enroll=DEMO-0001"))
        assertTrue(SocAgent.isEnrolled()); assertEquals("Demo SOC", SocAgent.org())
        // The heartbeat is sent in the background, so the event log is polled until an event names
        // the org.
        env.waitFor(what = "heartbeat") { "\"org\": \"Demo SOC\"" in env.call("GET", "/test/soc/events").second }
        val events = JSONObject(env.call("GET", "/test/soc/events").second).getJSONArray("events").map { it as JSONObject }
        // Events from the local sensor must carry a null org, showing that the device's SOC token
        // was not sent there.
        assertTrue(events.any { it.getString("source") == "sensor" } && events.none { it.getString("source") == "sensor" && !it.isNull("org") },
            "the local sensor gets the event without the device's SOC token")
        // Disconnecting between cases makes each enrolment start from an unenrolled agent.
        SocAgent.disconnect()
        val file = File(env.home, ".cyber3-enroll")
        // With no argument the code is read from this file. Here it is lower case with a trailing
        // newline, and enrolment must still succeed.
        file.writeText("acme-7421\n")
        SocAgent.maybeSilentEnroll(emptyArray())
        assertTrue(SocAgent.isEnrolled()); assertEquals("ACME Security SRL", SocAgent.org())
        SocAgent.disconnect()
        file.writeText("WRONG-0000")
        SocAgent.maybeSilentEnroll(emptyArray())
        // An unknown code leaves the agent unenrolled with an empty org.
        assertFalse(SocAgent.isEnrolled()); assertEquals("", SocAgent.org())
    }
}
