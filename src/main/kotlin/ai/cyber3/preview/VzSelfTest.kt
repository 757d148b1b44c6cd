package ai.cyber3.preview

// AUTOTEST desktop: verifică planul de control, lista serverelor, linkurile de
// plată, versiunea publicată și gardianul, iar rezultatul se scrie la consolă.
//
// Orice alt mod decât "vpn": doar citește planul de control + gardianul (nu pornește tunelul).
// Modul "vpn":  conectează → verifică traficul prin tunel → deconectează.

fun vzSelfTest(mode: String) {
    fun line(ok: Boolean?, name: String, detail: String) {
        // null means INFO. Labels are padded to 6 characters so the names line up.
        println(when (ok) { true -> "OK    "; false -> "PICA  "; null -> "INFO  " } + name + " — " + detail)
    }

    println("AUTOTEST " + Brand.name + " Desktop · mod=" + mode +
        " · versiunea acestui program=" + Updater.current())

    // 1. Planul de control răspunde
    val me = runCatching { Vpn.me() }.getOrNull()
    line(me != null, "Planul de control răspunde (/me)",
        if (me == null) "fără răspuns"
        else "abonament=${me.premium}, plan=${me.tier}, legat de cont=${me.linked}")

    // 2. Catalogul serverelor
    val nodes = runCatching { Vpn.nodes() }.getOrDefault(emptyList())
    // A failed request yields an empty list, so this check fails.
    line(nodes.size >= 10, "Lista serverelor", "${nodes.size} servere")

    // 3. Link de plată pentru nivelul superior: urmărim lanțul de redirecționări
    //    (cel mult 6 pași) și cerem ca ultimul răspuns să fie 200.
    for (period in listOf("monthly", "annual")) {
        val url = runCatching { Vpn.checkoutUrl(vpnCheckoutTier("faster"), period) }.getOrNull()
        val first = url?.let { runCatching { java.net.URI(it) }.getOrNull() }
        if (first == null) { line(false, "Link de plată ($period)", "nu s-a primit"); continue }
        var cur: String = url!!
        var code = -1; val chain = StringBuilder()
        for (hop in 0 until 6) {
            val c = runCatching {
                (java.net.URL(cur).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 15000
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "Mozilla/5.0")
                }
            }.getOrNull() ?: break
            // If reading the status throws, it becomes -1, which is logged and ends the chain
            // because it is not a 3xx.
            code = runCatching { c.responseCode }.getOrDefault(-1)
            chain.append(if (chain.isEmpty()) "" else " → ").append(java.net.URI(cur).host)
                .append(" (").append(code).append(")")
            val loc = c.getHeaderField("Location")
            c.disconnect()
            // Redirects are followed by hand so each hop's host and code get recorded. A relative
            // Location is resolved against the current URL. A chain still redirecting after 6 hops
            // ends on a 3xx, so the check fails.
            if (code in 300..399 && loc != null) cur = java.net.URL(java.net.URL(cur), loc).toString()
            else break
        }
        line(code == 200, "Link de plată ($period): se ajunge la pagina de plată", chain.toString())
    }

    // 4. Se poate citi versiunea publicată? Comparăm cu versiunea acestui program
    //    pentru a ști dacă pe server e una mai nouă.
    val latest = runCatching { Updater.latest() }.getOrNull()
    line(latest != null, "Versiunea publicată se poate citi",
        if (latest == null) "fără răspuns"
        else "publicată ${latest.version}; pe server e mai nouă decât aceasta: " +
             Updater.newer(latest.version, Updater.current()))

    // 5. Actualizare automată pe acest calculator
    line(null, "Actualizare automată pe acest calculator",
        "sarcina instalată=${Updater.autoTaskInstalled()}, gardianul știe comanda de actualizare=${Updater.guardianCanUpdate()}")

    // 6. Gardianul e cel nou? (protecția „mai bine fără VPN decât fără internet")
    //    Pe macOS se verifică separat.
    val g = java.io.File(Brand.programData, "cyber3-guardian.ps1")
    // On macOS this is forced true so the connection test in step 8 is not blocked.
    val gNew = if (MacOs.isMac()) true // pe macOS, gardianul Windows nu e verificabil de aici
               else runCatching { g.readText().contains("VpnDeadSec") }.getOrDefault(false)
    line(!Vpn.setupNeeded(), "Pregătirea VPN (WireGuard + gardian)",
        "mai e necesară=${Vpn.setupNeeded()}, gardianul rulează=${Vpn.guardianAlive()}")
    if (MacOs.isMac()) {
        line(null, "Gardianul de macOS", "protecția „mai bine fără VPN decât fără internet” se verifică separat (vezi docs/GHID_MAC_20261118)")
    } else {
        line(gNew, "Gardianul instalat are protecția „mai bine fără VPN decât fără internet”",
            when { !g.exists() -> "nu există gardian"; gNew -> "da"; else -> "NU — e cel vechi" })
    }

    // 7. Starea scrisă de gardian (vpn.json) se poate citi
    val ts0 = Vpn.tunnelState()
    val stRaw = java.io.File(
        if (MacOs.isMac()) MacOs.supportDir else Brand.programData, "vpn.json")
    // A missing vpn.json passes. One that exists must parse to ts > 0.
    line(!stRaw.exists() || ts0.ts > 0, "Aplicația poate citi starea scrisă de gardian (vpn.json)",
        "există=${stRaw.exists()}, citit: detaliu='${ts0.detail}', ts=${ts0.ts}")
    line(null, "Starea tunelului acum", "pornit=${ts0.up}, handshake acum ${ts0.hs} s")

    // Any mode other than "vpn" stops here and never touches the tunnel.
    if (mode != "vpn") return

    // 8. Conexiunea reală
    if (Vpn.setupNeeded() || !gNew) {
        line(false, "Proba de conectare", "NU am pornit-o: gardianul nou nu e instalat")
        return
    }

    var lastIp = ""
    fun exitInfo(): String = runCatching {
        val c = java.net.URL(serverUrl("https://ipinfo.io/json")).openConnection()
            .apply { connectTimeout = 8000; readTimeout = 8000 }
        val j = org.json.JSONObject(c.inputStream.bufferedReader().use { it.readText() })
        // Each successful probe overwrites lastIp, so ipBefore must be copied right after the
        // first call. A failed probe leaves the previous IP in place.
        lastIp = j.optString("ip")
        "${j.optString("country")} / ${j.optString("city")} / ${j.optString("org")}"
    }.getOrDefault("FĂRĂ INTERNET")

    // Interfața prin care pleacă traficul (ruta spre un IP public)
    fun routeIf(): String = runCatching {
        // Connecting a UDP socket sends no packet. It only makes the OS choose the local address
        // it would route through to a public IP, and that address's interface names the outgoing
        // adapter.
        java.net.DatagramSocket().use { s ->
            s.connect(java.net.InetAddress.getByName("1.1.1.1"), 53)
            java.net.NetworkInterface.getByInetAddress(s.localAddress)?.displayName
        } ?: "?"
    }.getOrDefault("?")

    val before = exitInfo(); val ipBefore = lastIp
    line(before != "FĂRĂ INTERNET", "Internet înainte de VPN", before)
    var routeBefore = routeIf()
    val usedBefore = runCatching { Vpn.me()?.used ?: -1L }.getOrDefault(-1L)

    val err = Vpn.connect(null)
    line(err == null, "Cererea de conectare", err ?: "configurația a fost dată gardianului")
    if (err != null) return

    var up = false
    val t0 = System.currentTimeMillis()
    // Polls once a second for up to 45 s. The sleep comes before the check, so the reported time
    // is at least 1 s.
    while (System.currentTimeMillis() - t0 < 45000) {
        Thread.sleep(1000)
        if (Vpn.tunnelState().up) { up = true; break }
    }
    line(up, "Tunelul a pornit", "după ${(System.currentTimeMillis() - t0) / 1000} s")

    Thread.sleep(5000)
    val during = exitInfo()
    line(up && during != "FĂRĂ INTERNET", "Internet cu tunelul pornit",
        during + if (lastIp == ipBefore) " — aceeași adresă publică (serverul gratuit e pe aceeași linie cu acest calculator)" else " — altă adresă publică decât înainte")

    // Traficul trece prin placa tunelului? (ruta implicită nu mai trebuie să arate
    // interfața obișnuită)
    val routeDuring = routeIf()
    line(up && routeDuring != routeBefore, "Traficul pleacă prin placa tunelului, nu prin cea obișnuită",
        "înainte: $routeBefore → acum: $routeDuring")

    val got = runCatching {
        java.net.URL(serverUrl("https://speed.cloudflare.com/__down?bytes=2000000"))
            .openConnection().apply { connectTimeout = 8000; readTimeout = 15000 }
            .getInputStream().use { it.readBytes().size }
    }.getOrDefault(0)
    // 2,000,000 bytes are requested. The 1,900,000 threshold tolerates a 5% shortfall, and a
    // failed download counts as 0.
    line(got >= 1900000, "Descărcare de probă prin tunel", "${got / 1000} kB")

    // Handshake-ul, scris de gardian
    var hs = -1
    val th = System.currentTimeMillis()
    // -1 means no handshake yet. Polls every 2 s for up to 50 s, then passes only for 0 to 150 s.
    while (System.currentTimeMillis() - th < 50000) {
        hs = Vpn.tunnelState().hs
        if (hs >= 0) break
        Thread.sleep(2000)
    }
    line(hs in 0..150, "Handshake WireGuard proaspăt (scris de gardian)", "$hs s")

    // Contorul de pe server a crescut? (fără creștere rezultatul e doar informativ)
    val usedDuring = runCatching { Vpn.me()?.used ?: -1L }.getOrDefault(-1L)
    // null prints INFO, so an unchanged counter is not reported as a failure. -1 means /me failed
    // or gave no count.
    val moved = if (usedBefore >= 0 && usedDuring > usedBefore) true else null
    line(moved, "Serverul VPN a contorizat traficul acestui dispozitiv",
        "înainte ${usedBefore / 1000} kB → acum ${usedDuring / 1000} kB")

    // Oprire: după deconectare internetul trebuie să fie ca înainte
    Vpn.disconnect()
    var down = false
    val t1 = System.currentTimeMillis()
    while (System.currentTimeMillis() - t1 < 30000) {
        Thread.sleep(1000)
        if (!Vpn.tunnelState().up) { down = true; break }
    }
    line(down, "Tunelul s-a oprit la cerere", "după ${(System.currentTimeMillis() - t1) / 1000} s")
    Thread.sleep(4000)
    val after = exitInfo()
    // Passes only if the exit info, public IP and outgoing interface all match the pre-connect
    // values.
    line(after == before && lastIp == ipBefore && routeIf() == routeBefore,
        "Internet după oprire (ca înainte, pe placa obișnuită)", after)
    val usedAfter = runCatching { Vpn.me()?.used ?: -1L }.getOrDefault(-1L)
    line(null, "Contorul serverului după oprire", "${usedAfter / 1000} kB")
}
