package ai.cyber3.preview

// Breaks ties of the previous comparator by country code, ascending.
class CountryCodeComparator(private val previous: Comparator<Int>, private val countryLabels: List<CountryLabel>) : Comparator<Int> {
    /**
     * Elements are indices into countryLabels; equal codes still tie.
     */
    override fun compare(a: Int, b: Int): Int = previous.compare(a, b).let { if (it != 0) it else compareValues(countryLabels[a].code, countryLabels[b].code) }
}
