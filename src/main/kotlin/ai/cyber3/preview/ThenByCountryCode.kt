/*
 * Chains a tie-break onto previous: equal results fall back to ascending country code of the
 * indexed labels.
 */
package ai.cyber3.preview

import kotlin.comparisons.compareValues

// thenBy { countryLabels[it].code }
internal class ThenByCountryCode(
    val previous: Comparator<Int>,
    val countryLabels: List<CountryLabel>,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val previousCompare = previous.compare(a, b)
        // Only a zero from previous reaches the code comparison, so previous always decides first.
        return if (previousCompare != 0) previousCompare else compareValues(
            countryLabels[a].code,
            countryLabels[b].code,
        )
    }
}
