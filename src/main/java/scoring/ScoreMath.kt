package scoring

object ScoreMath {
    /** Mean of the samples; 0 when there are none. */
    fun mean(samples: List<Int>): Double = if (samples.isEmpty()) 0.0 else samples.average()
}
