package ai.cyber3.preview

/**
 * Every field has a default, so Check() is an empty result with verdict NONE.
 */
data class Check(
    val verdict: Verdict = Verdict.NONE,
    val title: String = "",
    val detail: String = "",
    val ai: String? = null,
    val aiLoading: Boolean = false,
    val reportType: String? = null,
    val reportValue: String? = null,
    val reported: Boolean = false,
)
