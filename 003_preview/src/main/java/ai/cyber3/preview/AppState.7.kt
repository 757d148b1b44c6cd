package ai.cyber3.preview

import ai.cyber3.preview.Vpn.Status.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SupervisorJob keeps one failed launch from cancelling the other background work in this scope.
 */
class AppState {

    // Scope-ul de fundal al starii.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ════════════════════════════════════════════════════════════════════
    // VPN — actiuni
    // ════════════════════════════════════════════════════════════════════

    private var vpnTickN = 0
    // momentul ultimei reconectari automate (anti reconnect-storm)
    private var lastAutoReconnect: Long = 0

    fun vpnConnect() {
        if (vpnBusy) return
        if (Vpn.setupNeeded()) { vpnStatus = SETUP_REQUIRED; return }
        vpnBusy = true; vpnStatus = CONNECTING; vpnDetail = ""
        scope.launch {
            val err = withContext(Dispatchers.IO) { vpnConnectError(this@AppState) }
            if (err != null) {
                when (err) {
                    "cap_reached" -> { vpnStatus = CAP_REACHED; vpnDetail = "" }
                    "windows_only" -> { vpnStatus = ERROR; vpnDetail = t("Tunelul VPN e disponibil doar pe Windows în această versiune.") }
                    "setup" -> vpnStatus = SETUP_REQUIRED
                    "tunnel_limit" -> { vpnStatus = ERROR; vpnDetail = t("Prea multe tuneluri active simultan pe acest abonament (max 10).") }
                    "other_tunnel" -> { vpnStatus = ERROR; vpnDetail = String.format(t("VPN-ul din aplicația %s e pornit pe acest calculator. Oprește-l acolo, apoi conectează-te aici."), Brand.otherName) }
                    else -> { vpnStatus = ERROR; vpnDetail = err }
                }
                refreshVpnMe(); vpnBusy = false; return@launch
            }
            // asteapta o stare a tunelului scrisa dupa t0 (cel mult ~45 s)
            val t0 = System.currentTimeMillis() / 1000
            var ok = false
            // With 2 s between polls this gives about 22 reads before the timeout message.
            while (System.currentTimeMillis() / 1000 - t0 < 45) {
                delay(2000)
                val s = Vpn.tunnelState()
                // Only a state written at or after t0 (seconds) counts, so an older result from a
                // previous tunnel is ignored. A "wireguard_missing" detail sends the user back to
                // setup instead of ERROR.
                if (s.ts >= t0) { ok = true; if (s.up) { vpnStatus = UP; vpnMeFails = 0 } else { vpnStatus = if (s.detail == "wireguard_missing") SETUP_REQUIRED else ERROR; vpnDetail = s.detail }; break }
            }
            if (!ok) { vpnStatus = ERROR; vpnDetail = String.format(t("Gardianul %s nu răspunde — reia configurarea VPN."), Brand.name) }
            refreshVpnMe()
            vpnBusy = false
        }
    }

    fun vpnDisconnect() {
        if (vpnBusy) return
        vpnBusy = true; vpnStatus = DISCONNECTING
        scope.launch {
            withContext(Dispatchers.IO) { vpnDisconnectWork() }
            // asteapta o stare a tunelului scrisa dupa t0 si cazuta (cel mult ~30 s)
            val t0 = System.currentTimeMillis() / 1000
            while (System.currentTimeMillis() / 1000 - t0 < 30) {
                delay(2000)
                val s = Vpn.tunnelState()
                if (s.ts >= t0 && !s.up) break
            }
            // Set to DOWN even when no fresh down state arrived within 30 s.
            vpnStatus = DOWN; vpnDetail = ""; vpnBusy = false
        }
    }

    fun vpnReconnectIfUp() {
        if (vpnStatus != UP || vpnBusy) return
        vpnDisconnect()
        scope.launch {
            // Poll until the disconnect has cleared vpnBusy; vpnConnect returns at once while
            // busy, so calling it earlier would do nothing.
            while (vpnBusy) delay(300)
            vpnConnect()
        }
    }

    fun vpnRunSetup() {
        if (vpnBusy) return
        vpnBusy = true; vpnSetupLabel = t("Pregătesc componenta VPN…")
        scope.launch {
            val err = withContext(Dispatchers.IO) { vpnRunSetupError(this@AppState) }
            vpnSetupLabel = ""; vpnBusy = false
            // vpnBusy is cleared above first because vpnConnect ignores calls while busy.
            // setupNeeded is checked again, so an error-free run that still needs setup stays in
            // SETUP_REQUIRED.
            if (err == null && !Vpn.setupNeeded()) { vpnStatus = DOWN; vpnConnect() }
            else { vpnStatus = SETUP_REQUIRED; vpnDetail = err ?: t("Configurarea nu s-a terminat. Reîncearcă.") }
        }
    }

    // ════════════════════════════════════════════════════════════════════
    // watcher VPN local
    // ════════════════════════════════════════════════════════════════════

    private var vpnMeFails = 0
    private suspend fun vpnWatchTick() {
        // (1) starea tunelului
        val s = Vpn.tunnelState()
        // handshake invechit → reconnect singur, cu o notificare, dar NUMAI
        // daca nu reconectam deja. Plafon 3 min intre doua incercari.
        if (s.up && s.hs > 150 && !vpnBusy && vpnStatus != CONNECTING
            && System.currentTimeMillis() - lastAutoReconnect > 180_000) {
            // Stamped before reconnecting, so ticks in the next 180 s skip this branch even if the
            // handshake stays old.
            lastAutoReconnect = System.currentTimeMillis()
            notify(Brand.name, t("Conexiunea VPN s-a întrerupt. Reconectează."))
            vpnStatus = UP             // vpnReconnectIfUp cere starea UP
            vpnReconnectIfUp()
            return
        }
        if (s.up) {
            if (vpnStatus in setOf(DOWN, ERROR)) vpnStatus = UP
        }
        if (!s.up && vpnStatus == UP && !vpnBusy) {
            // tunelul a cazut
            vpnStatus = DOWN; vpnDetail = ""
        }

        // (2) datele contului se cer doar cand tunelul e activ, plafonul e
        // atins, ecranul VPN e deschis sau la fiecare al 10-lea tick
        val needMe = vpnStatus == UP
            || vpnStatus == CAP_REACHED
            || screen == Screen.VPN
            || vpnTickN % 10 == 0
        // Incremented after the check, so the first tick (0) always fetches, then ticks 10, 20 and
        // so on.
        vpnTickN++
        if (!needMe) return

        // (3) datele contului
        val me = withContext(Dispatchers.IO) { vpnWatchTickMe() }
        // Failures count only while UP; two in a row trigger the cap check below.
        if (me != null) { vpnMe = me; vpnMeFails = 0 } else if (vpnStatus == UP) vpnMeFails++

        // (4) cont gratuit cu plafon atins (sau datele contului lipsesc de 2
        // ori): se reverifica dupa 8 s
        val freeTier = me?.premium != true
        // A null result counts as free tier, since only premium == true excludes it.
        if (vpnStatus == UP && freeTier && (me?.capped == true || vpnMeFails >= 2)) {
            withContext(Dispatchers.IO) { vpnWatchTickCap() }
            delay(8_000)
            val me2 = withContext(Dispatchers.IO) { vpnWatchTickAfter() }
            if (me2 != null) vpnMe = me2
            vpnMeFails = 0
            // Either reading being capped is enough.
            if (me2?.capped == true || me?.capped == true) {
                vpnStatus = CAP_REACHED
                notify(if (IS_VZ) Brand.name else "CYBER3 VPN",
                    t("Ai atins plafonul gratuit de 300 MB/zi. Treci la Nelimitat pentru trafic fără limită."))
            } else {
                vpnStatus = DOWN; vpnDetail = t("Conexiunea VPN s-a întrerupt. Reconectează.")
            }
        }
        // A null result leaves CAP_REACHED in place.
        if (vpnStatus == CAP_REACHED && me != null && !me.capped && !me.premium) {
            // plafonul nu mai e atins → iesi din CAP_REACHED
            vpnStatus = DOWN
        }
    }

    var onRestore: (() -> Unit)? = null

    var onExit: (() -> Unit)? = null

}
