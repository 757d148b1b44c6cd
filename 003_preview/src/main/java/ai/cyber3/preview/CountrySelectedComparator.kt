package ai.cyber3.preview

/**
 * Sorts indices into countryLabels with the selected country first; null indices throw.
 */
class CountrySelectedComparator<T>(private val countryLabels: List<CountryLabel>, private val selCountry: String) : Comparator<Int?> {
    override fun compare(a: Int?, b: Int?): Int = compareValues(countryLabels[b!!].code == selCountry, countryLabels[a!!].code == selCountry)
}
