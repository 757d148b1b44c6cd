/*
 * Drives AppState's jobs the way the screens call them and checks the results against the server
 * reached through TestEnv. One AppState is built lazily in the companion and shared by every test.
 * Each test therefore sets its own inputs before starting a job. Jobs finish asynchronously, so
 * each test starts a job and then polls with env.waitFor or done until the busy marker clears.
 * events reads back the SOC events the server recorded, filtered by type, so tests can see what
 * the app sent.
 */
package ai.cyber3.preview

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** Each job through AppState, as the screens call it, against the stand-in. */
class AppStateTest {
    companion object {
        val env = TestEnv
        val dest = File(env.home, "server")
        /**
         * The version property and the backup config are set before AppState is constructed. The
         * instance is handed out only after its ready flag turns true.
         */
        val st: AppState by lazy {
            System.setProperty("jpackage.app-version", "1.0.0")
            saveBackupConfig(BackupConfig(dest.path, retention = 1))
            AppState().also { s -> env.waitFor(what = "engine sync") { s.ready } }
        }
        /**
         * The second element of the call's result is the response body. Its events array is
         * filtered down to one event type.
         */
        fun events(type: String) = JSONObject(env.call("GET", "/test/soc/events").second).getJSONArray("events")
            .let { a -> (0 until a.length()).map { a.getJSONObject(it) }.filter { it.optString("type") == type } }
    }

    /**
     * Polls until busy is false for the current value, then returns a fresh read. Example:
     * pcResult stays busy while it is null.
     */
    private fun <T> done(get: () -> T, busy: (T) -> Boolean): T { env.waitFor { !busy(get()) }; return get() }
    /**
     * A Check still counts as pending while its title is the placeholder "…" or its AI explanation
     * is loading.
     */
    private fun check(get: () -> Check): Check = done(get) { it.title == "…" || it.aiLoading }

    @Test fun `scam message is dangerous, explained and sent to the SOC, a clean link is safe`() {
        st.scamInput = "URGENT: plătește taxa de livrare aici http://0-pal-summit.ru/login"
        st.scanScam()
        val c = check { st.scam }
        assertEquals(Verdict.DANGER, c.verdict)
        assertTrue(!c.ai.isNullOrBlank(), "the AI explanation arrives")
        // The danger verdict must also produce a threat event on the server's SOC log.
        env.waitFor(what = "SOC threat event") { events("threat").isNotEmpty() }
        st.malwareInput = "https://google.com/search"
        st.scanMalware()
        val m = check { st.malware }
        assertEquals(Verdict.SAFE, m.verdict)
    }

    /**
     * Covers three cases: urgency wording alone is suspect, a risky TLD alone is suspect, and a
     * message without a link gets the no-link title.
     */
    @Test fun `message verdict rules`() {
        st.scamInput = "Urgent, răspunde acum"
        st.scanScam()
        assertEquals(Verdict.SUSPECT, check { st.scam }.verdict)
        st.scamInput = "Vezi oferta pe promo-shop.xyz"
        st.scanScam()
        assertEquals(Verdict.SUSPECT, check { st.scam }.verdict, "a risky TLD alone is suspect")
        // This reports the last scanned message, the one with promo-shop.xyz. The wait passes once
        // the server's report list contains it.
        st.reportScam()
        env.waitFor(what = "report at the stand-in") { "promo-shop.xyz" in env.call("GET", "/test/reports").second }
        assertTrue(st.scam.reported, "the stand-in queued the report")
        st.scamInput = "Salut, ne vedem mâine"
        st.scanScam()
        assertEquals(t("Niciun link de verificat"), check { st.scam }.title)
    }

    @Test fun `phone numbers`() {
        st.numInput = "+40 700 111 222"; st.checkNumber()
        assertEquals(Verdict.DANGER, check { st.num }.verdict)
        st.numInput = "+40 721 000 000"; st.checkNumber()
        assertEquals("phone", check { st.num }.reportType)
        st.numInput = "abc"; st.checkNumber()
        assertEquals(t("Număr invalid"), check { st.num }.title)
    }

    @Test fun `email breach, its error code, password and monitoring`() {
        st.breachInput = "breached@example.com"; st.checkBreach()
        assertEquals(Verdict.DANGER, check { st.breach }.verdict)
        st.breachInput = "nope"; st.checkBreach()
        assertEquals(t("Email invalid"), check { st.breach }.title)
        st.pwdInput = "123456"; st.checkPwd()
        assertEquals(Verdict.DANGER, check { st.pwd }.verdict)
        st.monitorInput = "Breached@Example.com"; st.addMonitor()
        // The address is stored lowercased, paired with a count of 3.
        env.waitFor(what = "monitor count") { st.monitored == listOf("breached@example.com" to 3) }
        st.removeMonitor("breached@example.com")
        assertTrue(st.monitored.isEmpty())
    }

    @Test fun `pc scan finds a listed file in Downloads, reports to the SOC, and the file goes to quarantine`() {
        // Plants a marker file in Downloads for the PC scan to find.
        File(env.home, "Downloads").apply { mkdirs() }.resolve("invoice.exe").writeText("C3-TEST-MALWARE-SAMPLE")
        // The event count is taken before the scan, so only an event sent by this scan satisfies
        // the wait below.
        val sent = events("pc_scan").size
        st.startPcScan()
        // done returns only once pcResult is non-null.
        val r = done({ st.pcResult }) { it == null }!!
        assertEquals(1, r.malwareFound)
        val path = assertNotNull(r.issues.firstNotNullOfOrNull { it.filePath?.takeIf { p -> p.endsWith("invoice.exe") } })
        assertTrue(r.score < 100)
        env.waitFor(what = "SOC pc_scan event") { events("pc_scan").size > sent }
        assertTrue(quarantine(path), "the PC scan screen's quarantine action")
        assertFalse(File(path).exists())
        // The quarantined copy keeps the file's content, and its name ends with "-invoice.exe".
        assertEquals("C3-TEST-MALWARE-SAMPLE", File(env.home, "CYBER3-Quarantine").listFiles()!!.single { it.name.endsWith("-invoice.exe") }.readText())
    }

    @Test fun `backup runs and its history refreshes`() {
        st.backupSource = File(env.home, "Docs").apply { mkdirs(); resolve("a.txt").writeText("a") }.path
        st.runBackupNow()
        env.waitFor { !st.backupBusy }
        assertTrue(st.backupOk, st.backupStatus)
        env.waitFor(what = "backup history") { st.backupHistory.size == 1 }
    }

    /**
     * An unknown code leaves the SOC agent unenrolled with the invalid-code message; the known
     * code enrols under the "Demo SOC" organisation.
     */
    @Test fun `soc enrolment takes a known code only, and disconnect`() {
        st.socCode = "WRONG-0000"; st.enrollSoc()
        env.waitFor { !st.socBusy }
        assertEquals(t("Cod invalid sau fără conexiune. Verifică codul de la organizația ta."), st.socStatus)
        st.socCode = "DEMO-0001"; st.enrollSoc()
        env.waitFor { !st.socBusy }
        assertTrue(st.socEnrolled); assertEquals("Demo SOC", st.socOrg)
        st.disconnectSoc()
        assertFalse(SocAgent.isEnrolled())
    }

    @Test fun `updates on Linux answer with their own messages`() {
        st.checkUpdate(manual = true)
        // The wait ends when the message changes from the searching text.
        env.waitFor { st.updMsg != t("Caut actualizări…") }
        assertEquals(String.format(t("Versiune nouă disponibilă: %s"), "1.9.2"), st.updMsg)
        st.enableAutoUpdate()
        env.waitFor { !st.updBusy }
        assertEquals(String.format(t("Nu s-a activat (%s)."), "windows_only"), st.updMsg)
        st.updateNow()
        env.waitFor { !st.updBusy }
        assertEquals(String.format(t("Actualizarea nu a pornit (%s). Reîncearcă."), "windows_only"), st.updMsg)
    }

    @Test fun `vpn subscription recovery takes a paid email and its code only`() {
        val email = "paid@example.com"
        val msg = mutableStateOf(""); val sent = mutableStateOf(false); val code = mutableStateOf(""); val open = mutableStateOf(true)
        // Each submit runs the whole restore flow with a fresh email state, while msg, sent, code
        // and open carry over between calls.
        fun submit() = runBlocking { vpnRestoreFlow(st, msg, sent, mutableStateOf(email), code, open) }
        submit(); assertEquals(t("Emailul nu are un abonament activ."), msg.value)
        env.call("POST", "/test/paid", JSONObject().put("email", email).toString())
        submit(); assertTrue(sent.value, msg.value)
        // The wrong code is the real one plus one, modulo a million, padded to six digits.
        // Example: 999999 becomes 000000 and 123456 becomes 123457, so it always differs from the
        // real code.
        code.value = "%06d".format((env.codeFor(email).toInt() + 1) % 1_000_000); submit()
        assertEquals(t("Cod greșit sau expirat. Reîncearcă."), msg.value)
        code.value = env.codeFor(email); submit()
        assertEquals(t("Abonament recuperat ✓"), msg.value); assertFalse(open.value)
        env.waitFor(what = "premium plan") { st.vpnMe?.premium == true }
    }

    /**
     * The steps run in order because later ones need the account: scans are saved to its reports,
     * the node syncs to it, and revocation signs it out.
     */
    @Test fun `account, devices, a global scan saved to its reports, vpn node sync, connect on Linux, sign-out`() {
        val email = "ana@test.example"
        st.accRequestCode(email); env.waitFor { st.accCodeSent }
        st.accVerify(email, env.codeFor(email)); env.waitFor { st.accLogged }
        st.refreshDevices(); env.waitFor { st.accDevices?.size == 1 }

        val redis = ServerSocket(6379, 5, InetAddress.getByName("127.0.0.6"))
        thread(isDaemon = true) { while (!redis.isClosed) runCatching { redis.accept().close() } }
        st.startNetScan()
        val scan = done({ st.netResult }) { it == null }!!
        redis.close()
        val finding = String.format(t("%s expus pe %s"), "Redis", "127.0.0.6")
        assertTrue(scan.hostsFound >= 1)
        assertEquals(Sev.HIGH, scan.issues.single { it.title == finding }.sev)
        assertTrue(finding in scan.report!!.readText())
        val id = assertNotNull(scan.scanId)
        env.waitFor(what = "scan in the account's reports") { st.accScans?.any { it.id == id } == true }
        st.openAccScan(id)
        env.waitFor(what = "account report file") { ScanReport.dir().listFiles().orEmpty().any { it.name.contains(id) && finding in it.readText() } }

        st.refreshVpnMe(); st.refreshVpnNodes()
        env.waitFor { st.vpnMe != null && st.vpnNodes.isNotEmpty() }
        st.vpnNode = st.vpnNodes.last()
        // The sync PUT with empty data reads back the account's stored data, and the loop waits
        // until that data names the chosen node.
        env.waitFor(what = "vpn node synced to the account") {
            env.call("PUT", "/v1/account/sync", "{\"data\":{}}", Account.key()).second.contains(st.vpnNodes.last())
        }
        // On Linux, connect ends in ERROR with the Windows-only message.
        st.vpnConnect(); env.waitFor { !st.vpnBusy }
        assertEquals(Vpn.Status.ERROR, st.vpnStatus)
        assertEquals(t("Tunelul VPN e disponibil doar pe Windows în această versiune."), st.vpnDetail)

        // The remote monitor's timestamp is one minute in the future, so it is newer than anything
        // local and should be merged.
        val remote = JSONObject().put("monitored", JSONObject().put("remote@example.com", JSONObject().put("ts", System.currentTimeMillis() + 60_000)))
        env.call("PUT", "/v1/account/sync", JSONObject().put("data", remote).toString(), Account.key())
        runBlocking(Dispatchers.Main) { st.syncAccount() }
        assertTrue(st.monitored.any { it.first == "remote@example.com" }, "a monitor added on another device is merged")

        // Revoking the only device revokes this app's own key, which must sign it out. The test
        // then signs in again to check a plain logout.
        st.revokeDevice(st.accDevices!!.single().id)
        env.waitFor(what = "revoked key signs out") { !st.accLogged }
        assertFalse(Account.loggedIn())
        st.accRequestCode(email); env.waitFor { !st.accBusy }
        st.accVerify(email, env.codeFor(email)); env.waitFor { st.accLogged }
        st.accLogout(); env.waitFor { !st.accLogged }
        assertFalse(Account.loggedIn())
    }
}
