/*
 * Drives the threat engine through JvmEdgeApi against the stub server held by TestEnv. A sync must
 * load exactly the manifest's indicator count and flag listed indicators however they are cased or
 * formatted. A bundle with a wrong hash must raise SecurityException and leave the loaded set
 * untouched. Each indicator type must normalise its input as shown.
 */
package ai.cyber3.preview

import ai.cyber3.engine.IndicatorType.*
import ai.cyber3.engine.ThreatEngine
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The threat engine through JvmEdgeApi against the stand-in. */
class EngineTest {
    /**
     * Reading the object runs its init once per JVM, so the server is up and the system properties
     * are set before any engine is built.
     */
    private val env = TestEnv

    @Test fun `sync loads the manifest's count and flags known indicators only`() = runBlocking {
        val e = ThreatEngine(JvmEdgeApi())
        assertTrue(e.sync())
        // The expected count is read back from the server's own manifest, so the assertion holds
        // whatever list the server serves.
        assertEquals(org.json.JSONObject(env.call("GET", "/v1/manifest").second).getInt("count"), e.indicatorCount)
        assertTrue(e.check(DOMAIN, "WWW.0-Pal-Summit.RU.").malicious)
        assertTrue(e.check(URL, "HTTP://0-PAL-SUMMIT.RU/login").malicious)
        assertTrue(e.check(PHONE, "+40 (700) 111-222").malicious)
        assertFalse(e.check(DOMAIN, "google.com").malicious)
        assertTrue(e.check(DOMAIN, "lookup-only-phish.test").malicious, "found only through the 4-character lookup")
    }

    @Test fun `a bundle whose hash differs is refused and the set is kept`() = runBlocking {
        // Indicators bundled with the test's class resources are loaded first, so there is a
        // non-empty set that a refused sync could lose.
        val e = ThreatEngine(JvmEdgeApi()).also { it.loadBundledIndicators(javaClass) }
        val before = e.indicatorCount
        env.call("POST", "/test/tamper-bundle", "{\"on\":true}")
        // The tamper switch is turned off in finally, so later tests that sync are not refused as
        // well.
        try { assertFailsWith<SecurityException> { e.sync() } } finally { env.call("POST", "/test/tamper-bundle", "{\"on\":false}") }
        assertEquals(before, e.indicatorCount)
        assertTrue(e.check(DOMAIN, "0-pal-summit.ru").malicious, "bundled indicators work without a sync")
    }

    @Test fun `normalisation per type`() = runBlocking {
        // No sync is run here, so only the normalisation of each input is under test.
        val e = ThreatEngine(JvmEdgeApi("http://127.0.0.1:9"))
        assertEquals("example.com", e.check(DOMAIN, " www.Example.COM. ").normalized)
        assertEquals("https://example.com/A?b=C", e.check(URL, "HTTPS://Example.com/A?b=C").normalized)
        assertEquals("+40721000000", e.check(PHONE, "+40 721 000 000").normalized)
        // Input that is not a phone number normalises to the empty string instead of failing.
        assertEquals("", e.check(PHONE, "garbage").normalized)
        // 64 upper-case hex characters come back lower-cased. A string that is not hex yields the
        // empty string.
        assertEquals("ab".repeat(32), e.check(HASH, "AB".repeat(32)).normalized)
        assertEquals("", e.check(HASH, "xyz").normalized)
        assertEquals("10.0.0.1", e.check(IP, "10.0.0.1").normalized)
    }
}
