/*
 * Runs the console entry points AccountE2EKt and FeaturesE2EKt by reflection, captures their
 * standard output and looks for marker text in it. The account test's commands must run in order:
 * request, verify with the sent code, sync, then logout.
 */
package ai.cyber3.preview

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The console programs AccountE2E and FeaturesE2E, run as their users run them, against the stand-in. */
class ConsoleProgramsTest {
    private val env = TestEnv

    /**
     * System.out is swapped for a UTF-8 buffer and restored in finally even if main throws. The
     * captured output is then echoed.
     */
    private fun run(program: String, vararg args: String): String {
        val out = ByteArrayOutputStream(); val old = System.out
        System.setOut(PrintStream(out, true, "UTF-8"))
        try {
            val c = Class.forName("ai.cyber3.preview.$program")
            // FeaturesE2EKt's main takes no parameters, so it is looked up without any. The other
            // programs get the arguments as a String array.
            if (program == "FeaturesE2EKt") c.getMethod("main").invoke(null)
            else c.getMethod("main", Array<String>::class.java).invoke(null, arrayOf(*args))
        } finally { System.setOut(old) }
        return out.toString("UTF-8").also { print(it) }
    }

    @Test fun `account program signs in, syncs and signs out`() {
        val email = "console@example.com"
        assertTrue("request → TRIMIS" in run("AccountE2EKt", "request", email))
        val v = run("AccountE2EKt", "verify", email, env.codeFor(email))
        assertTrue("verify → OK" in v && "loggedIn=true" in v && "scanId=scan_" in v)
        val s = run("AccountE2EKt", "sync")
        assertTrue("ACESTA" in s && "sync 2 → Synced(monitoredAdd=[sync-pc@test.example]" in s)
        assertTrue("loggedIn=false" in run("AccountE2EKt", "logout"))
    }

    @Test fun `features program passes every line against the stand-in`() {
        val out = run("FeaturesE2EKt")
        assertTrue(out.lines().count { it.startsWith("✅") } >= 12)
        assertFalse("❌" in out)
    }
}
