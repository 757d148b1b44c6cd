package ai.cyber3.preview

// generator pseudo-aleator determinist (LCG pe 64 de biți), valori în [0, 1)
class VzRng(seed: Long) {
    private var s = seed + 0x9E3779B97F4A7C15uL.toLong()
    /**
     * The top 53 bits divided by 2^53 give [0, 1). The same seed always repeats the same sequence.
     */
    fun next(): Double { s = s * 6364136223846793005L + 1442695040888963407L; return ((s ushr 11).toDouble()) / (1L shl 53).toDouble() }
}
