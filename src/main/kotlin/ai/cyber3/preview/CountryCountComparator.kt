/*
 * Breaks ties of the previous comparator by count, descending, so larger counts come first.
 */
package ai.cyber3.preview

class CountryCountComparator(private val previous: Comparator<Int>, private val countryLabels: List<CountryLabel>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = previous.compare(a, b).let { if (it != 0) it else compareValues(countryLabels[b].count, countryLabels[a].count) }
}
