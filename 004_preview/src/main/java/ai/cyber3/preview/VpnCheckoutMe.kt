package ai.cyber3.preview

/** Încarcă starea curentă a abonamentului VPN. */
internal fun loadVpnMe(): Vpn.Me = Vpn.me()
