/*
 * Exercises the program's own service clients (Vpn, the globe probe and Account) against the stub
 * server named by c3.server. The tests rely on server state that persists across calls: usage
 * posted through the /test endpoints caps the plan, repeated code requests reach the rate limit,
 * and a revoked device makes later calls answer 401. The last test swaps c3.server for a local
 * HttpServer that returns HTML. This shows that a non-JSON error page surfaces as its HTTP status
 * in the message.
 */
package ai.cyber3.preview

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.net.InetSocketAddress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The program's own clients of the outside services, pointed at the stand-in with c3.server. */
class ServicesTest {
    private val env = TestEnv

    @Test fun `vpn plan is free with a daily cap, checkout leaves it unpaid, the cap is reported`() {
        val me = Vpn.me()!!
        // The free cap is 300 MiB: 300 × 1024 × 1024 = 314,572,800 bytes, and nothing has been
        // used yet.
        assertFalse(me.premium); assertEquals(300L * 1024 * 1024, me.cap); assertFalse(me.capped)
        assertNotNull(Vpn.checkoutUrl("faster", "monthly"))
        assertFalse(Vpn.me()!!.premium)
        // Posting usage equal to the cap for this user marks the plan as capped on the next
        // Vpn.me().
        env.call("POST", "/test/usage", JSONObject().put("user_id", Vpn.uid()).put("bytes", me.cap).toString())
        assertTrue(Vpn.me()!!.capped)
        assertTrue(Vpn.nodes().isNotEmpty())
    }

    @Test fun `the globe measures every stand-in node's latency, and throughput where a speed host is known`() {
        runBlocking { fetchHealthyNodes() }   // the stand-in's nodes and their addresses, as the globe screen loads them
        GlobeProbe.attach()
        env.waitFor(30_000, "a measured sample for every node") {
            // A node counts as measured once its sample has a non-negative latency. If the node
            // has a speed host in dcHost, its sample also needs a positive download figure.
            GLOBE_NODES.all { n -> GlobeStats.samples[n.name]?.let { it.ms >= 0 && (it.down > 0 || n.name !in GlobeProbe.dcHost) } == true }
        }
        GlobeProbe.detach()
    }

    @Test fun `account sign-in, devices, bad email, rate limit, a revoked key signing out and a proxy's error page`() {
        assertEquals(t("Adresa de email nu e validă."), Account.requestCode("not-an-email"))
        val email = "user@example.com"
        // A null result means the request succeeded. Errors come back as translated messages.
        assertNull(Account.requestCode(email))
        assertEquals(t("Cod greșit sau expirat. Reîncearcă."), Account.verify(email, "000000"))
        assertNull(Account.verify(email, env.codeFor(email)))
        assertTrue(Account.loggedIn()); assertEquals(email, Account.email())
        val devices = Account.devices()!!
        assertEquals(1, devices.size)
        // Four more requests for the same address bring it to the server's limit, so the next one
        // is refused.
        repeat(4) { Account.requestCode(email) }
        assertEquals(t("Prea multe cereri. Încearcă din nou peste o oră."), Account.requestCode(email))
        assertTrue(Account.revoke(devices.single().id))
        // With the device revoked, the stored key is refused. devices() returns null and the
        // session is cleared.
        assertNull(Account.devices())
        assertFalse(Account.loggedIn(), "a 401 signs out")

        // A proxy's error page in place of the service's JSON.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path answers 502 with an HTML body instead of JSON.
            createContext("/") { x -> x.sendResponseHeaders(502, 0); x.responseBody.use { it.write("<html>Bad Gateway</html>".toByteArray()) } }
            start()
        }
        // Port 0 let the system pick a free port. The finally block restores TestEnv's base and
        // stops this server, so later tests reach the stub again.
        System.setProperty("c3.server", "http://127.0.0.1:${proxy.address.port}")
        try { assertEquals(t("Nu am putut trimite codul (%s).").format("502"), Account.requestCode(email)) }
        finally { System.setProperty("c3.server", env.base); proxy.stop(0) }
    }
}
