/*
 * Extends previous with a tie-break on country count, largest count first.
 */
package ai.cyber3.preview

import kotlin.comparisons.compareValues

// thenByDescending { countryLabels[it].count }
internal class ThenByCountryCountDescending(
    val previous: Comparator<Int>,
    val countryLabels: List<CountryLabel>,
) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        val previousCompare = previous.compare(a, b)
        // Arguments are reversed for descending order: counts 5 for a and 3 for b give
        // compareValues(3, 5), which is negative, so a comes first.
        return if (previousCompare != 0) previousCompare else compareValues(
            countryLabels[b].count,
            countryLabels[a].count,
        )
    }
}
