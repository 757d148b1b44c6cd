/*
 * Runs the Windows code paths on any host by setting os.name to Windows and placing in ProgramData
 * the files the program checks for. One test enrols with the SOC, queues isolate, deisolate and
 * scan, and checks that a new AppState writes the command files and reports the events back. The
 * other test provides a live guardian timestamp and a tunnel executable, connects, and writes
 * vpn.json to reach UP. It then uses up the free cap to see CAP_REACHED.
 */
package ai.cyber3.preview

import org.json.JSONObject
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * The Windows branches of the VPN and SOC-isolation jobs, driven through the code's own checks: os.name says Windows,
 * and the files the guardian would write are laid in the temporary ProgramData.
 */
class WindowsBranchTest {
    // TestEnv starts the JDK's networking first: it picks its platform from os.name once.
    private val env = TestEnv.also { System.setProperty("os.name", "Windows 11") }

    @Test fun `the SOC's commands at start, isolate and deisolate reach the guardian, scan reports to the SOC once the engine is ready`() {
        SocAgent.enroll("ACME-7421")
        for (cmd in listOf("isolate", "deisolate", "scan")) env.call("POST", "/test/soc/command", "{\"cmd\":\"$cmd\"}")
        // The commands are queued before AppState is built, so they are already waiting when it
        // starts.
        AppState()
        for (f in listOf("isolate.cmd", "deisolate.cmd")) env.waitFor(what = f) { File(System.getenv("ProgramData"), "CYBER3/$f").exists() }
        env.waitFor(what = "heartbeat, the de-isolation request and the scan at the SOC") {
            env.call("GET", "/test/soc/events").second.let { e -> listOf("heartbeat", "host_deisolate_requested", "pc_scan").all { "\"$it\"" in e } }
        }
    }

    @Test fun `connect writes the tunnel config, reaches UP from vpn json, and a used-up free cap is reported`() {
        val pd = Brand.programData.apply { mkdirs() }
        // The timestamp is the current time in seconds.
        File(pd, "guardian.alive").writeText((System.currentTimeMillis() / 1000).toString())
        File("C:\\Program Files\\WireGuard\\wireguard.exe").writeText("")
        val st = AppState()

        st.vpnConnect()
        env.waitFor(what = "tunnel config") { File(pd, "vpn-up.conf").exists() }
        assertTrue("[Peer]" in File(pd, "vpn-up.conf").readText())
        // vpn.json with up set to true and a current ts is the signal that the status should
        // become UP.
        File(pd, "vpn.json").writeText(JSONObject().put("up", true).put("ts", System.currentTimeMillis() / 1000).toString())
        env.waitFor(what = "UP") { st.vpnStatus == Vpn.Status.UP && !st.vpnBusy }

        // 400 shl 20 is 419,430,400 bytes, more than the 314,572,800-byte free cap, so the next
        // connect ends at CAP_REACHED.
        env.call("POST", "/test/usage", JSONObject().put("user_id", Vpn.uid()).put("bytes", 400L shl 20).toString())
        st.vpnConnect()
        env.waitFor(what = "CAP_REACHED") { st.vpnStatus == Vpn.Status.CAP_REACHED && !st.vpnBusy }
    }
}
