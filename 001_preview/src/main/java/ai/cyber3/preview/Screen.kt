package ai.cyber3.preview

/**
 * Private to this file, so only Svc and code here can reference it.
 */
private enum class Screen {
    HOME, VPN, GLOBALSCAN, MONITOR, PC, BROWSER, NUM, PWD, BREACH, SCAM, MALWARE, BACKUP, ISOLATION, SETTINGS, FASTCHECK, ACCOUNT
}

// ── Hub servicii ─────────────────────────────────────────────────────────────

private data class Svc(val screen: Screen, val icon: String, val title: String, val sub: String)
