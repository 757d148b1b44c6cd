/*
 * Orders indices into countryLabels so that indices whose code equals selCountry sort first; all
 * other pairs compare equal.
 */
package ai.cyber3.preview

import kotlin.comparisons.compareValues

// Selected country first
internal class CountrySelectedComparator(private val countryLabels: List<CountryLabel>, private val selCountry: String) :
    Comparator<Int> {
    override fun compare(a: Int, b: Int): Int {
        // b's flag is passed first because false sorts before true, so a match on a gives a
        // negative result.
        return compareValues(
            countryLabels[b].code == selCountry,
            countryLabels[a].code == selCountry,
        )
    }
}
