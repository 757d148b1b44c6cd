package ai.cyber3.preview

// ── Hub servicii ─────────────────────────────────────────────────────────────

data class Svc(val screen: Screen, val icon: String, val title: String, val sub: String)
