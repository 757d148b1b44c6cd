package ai.cyber3.preview

import kotlinx.coroutines.runBlocking
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The network scan on a loopback range (c3.scan=127.0.0.0/29, set by TestEnv). */
class NetScanTest {
    private val env = TestEnv

    @Test fun `finds a listening service, reports it and saves the scan to the account`() {
        val redis = ServerSocket(6379, 5, InetAddress.getByName("127.0.0.6"))
        thread(isDaemon = true) { while (!redis.isClosed) runCatching { redis.accept().close() } }
        val email = "scan@example.com"
        Account.requestCode(email); Account.verify(email, env.codeFor(email))

        val r = runBlocking { NetScan().run(Account.key()) { _, _ -> } }
        val finding = String.format(t("%s expus pe %s"), "Redis", "127.0.0.6")
        assertTrue(r.hostsFound >= 1)
        assertEquals(Sev.HIGH, r.issues.single { it.title == finding }.sev)
        assertTrue(finding in r.report!!.readText())
        val id = assertNotNull(r.scanId)
        assertTrue(Account.scans()!!.any { it.id == id })
        assertTrue(finding in Account.scanReport(id)!!)
        redis.close()
    }
}
