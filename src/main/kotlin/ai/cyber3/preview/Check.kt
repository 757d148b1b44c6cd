package ai.cyber3.preview

/**
 * Every field has a default, so Check() is an empty result with verdict NONE.
 * An all-default instance is an empty result: Verdict.NONE, blank texts, no AI verdict, not
 * reported.
 */
data class Check(
    val verdict: Verdict = Verdict.NONE,
    val title: String = "",
    val detail: String = "",
    // verdict explicat de AI — null dacă lipsește; aiLoading = analiza AI e în curs
    val ai: String? = null,
    val aiLoading: Boolean = false,
    // raport după scanare: ce s-a verificat + dacă a fost raportat
    val reportType: String? = null,
    val reportValue: String? = null,
    val reported: Boolean = false,
)
