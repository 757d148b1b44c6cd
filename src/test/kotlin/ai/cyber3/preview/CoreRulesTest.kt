/*
 * Checks the rules the app's jobs depend on: numeric version comparison, one distinct colour per
 * verdict, backup zipping with retention and newest-first listing, parsing of the guardian's JSON
 * state files under ProgramData, and HTML escaping in network reports.
 */
package ai.cyber3.preview

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules the build layer's jobs rest on: versions, backup, the guardian's state files, reports. */
class CoreRulesTest {
    private val env = TestEnv
    private val programData = File(System.getenv("ProgramData"), Brand.name)

    @Test fun `newer compares numeric segments`() {
        // "1.10" is newer than "1.9-beta" because 10 beats 9. "1.2" is not newer than "1.2.0", and
        // "1.9.1" is not newer than "1.9.2".
        assertTrue(Updater.newer("1.10", "1.9-beta"))
        assertFalse(Updater.newer("1.2", "1.2.0"))
        assertFalse(Updater.newer("1.9.1", "1.9.2"))
    }

    @Test fun `each verdict has its own colour`() {
        assertEquals(3, listOf(Verdict.SAFE, Verdict.SUSPECT, Verdict.DANGER).map { verdictColor(it) }.toSet().size)
    }

    @Test fun `backup zips the source, keeps the newest per retention and lists newest first`() {
        val src = File(env.home, "Docs").apply { mkdirs(); File(this, "a.txt").writeText("hello") }
        val dest = File(env.home, "server").apply { mkdirs() }
        // Old backups aged 3, 2 and 1 days are created. With retention 2, only the new zip and
        // old1 remain, newest first.
        listOf(3, 2, 1).forEach { age ->
            File(dest, "cyber3-backup_old${age}_x.zip").apply { writeText("old"); setLastModified(System.currentTimeMillis() - age * 86_400_000L) }
        }
        val r = runBackup(src.path, BackupConfig(dest.path, retention = 2)) {}
        assertTrue(r.ok, r.message)
        assertEquals(listOf(r.name, "cyber3-backup_old1_x.zip"), listBackups(dest.path).map { it.name })
        // A missing source folder and an empty destination both make the backup fail.
        assertFalse(runBackup(File(env.home, "missing").path, BackupConfig(dest.path)) {}.ok)
        assertFalse(runBackup(src.path, BackupConfig("")) {}.ok)
    }

    @Test fun `tunnel and isolation state come from the guardian's files`() {
        // With no file present, the state is down, with an empty detail and ts 0.
        assertEquals(Vpn.TunnelState(false, "", 0), Vpn.tunnelState())
        programData.mkdirs()
        // A leading byte-order mark is tolerated and the extra hs field is read. Text that is not
        // JSON yields not-up.
        File(programData, "vpn.json").writeText("\uFEFF{\"up\":true,\"detail\":\"ok\",\"ts\":42,\"hs\":7}")
        assertEquals(Vpn.TunnelState(true, "ok", 42, 7), Vpn.tunnelState())
        File(programData, "vpn.json").writeText("not json")
        assertFalse(Vpn.tunnelState().up)

        val iso = File(System.getenv("ProgramData"), "CYBER3").apply { mkdirs() }
        File(iso, "isolation.json").writeText("{\"isolated\":true,\"reason\":\"malware\",\"threats\":[\"a.exe\",\"b.dll\"],\"ts\":5}")
        assertEquals(HostIsolation.State(true, "malware", listOf("a.exe", "b.dll"), 5), HostIsolation.state())
    }

    @Test fun `network report escapes what the network says`() {
        val issue = PcIssue("<script>alert(1)</script>", "a & b", Sev.HIGH, "", "")
        // The issue title, its detail and the summary must all reach the HTML escaped, so no raw
        // script tag appears.
        val f = ScanReport.writeNet(listOf("127.0.0.0/29"), 1, emptyList(), listOf(issue), "\"summary\"")!!
        val html = f.readText()
        assertTrue("&lt;script&gt;alert(1)&lt;/script&gt;" in html && "a &amp; b" in html && "&quot;summary&quot;" in html)
        assertFalse("<script>alert" in html)
    }
}
