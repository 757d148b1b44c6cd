package ai.cyber3.preview

// Breaks ties of the previous comparator by country code, ascending.
class CountryCodeComparator<T>(private val thisComparator: Comparator<Any?>, private val countryLabels: List<CountryLabel>) : Comparator<Any?> {
    /**
     * Elements must be Int indices into countryLabels, or the cast throws; equal codes still tie.
     */
    override fun compare(a: Any?, b: Any?): Int = thisComparator.compare(a, b).let { if (it != 0) it else compareValues(countryLabels[a as Int].code, countryLabels[b as Int].code) }
}
