package ai.cyber3.preview

/**
 * Ties fall back to count, descending, because b is compared before a.
 */
class CountryCountComparator<T>(private val thisComparator: Comparator<Any?>, private val countryLabels: List<CountryLabel>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = thisComparator.compare(a, b).let { if (it != 0) it else compareValues(countryLabels[b as Int].count, countryLabels[a as Int].count) }
}
