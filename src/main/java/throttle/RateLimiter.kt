package throttle

/** Lets at most [maxEvents] events through in any window of [windowMillis] milliseconds. */
class RateLimiter(private val windowMillis: Long, private val maxEvents: Int) {
    private val times = ArrayDeque<Long>()

    @Synchronized
    fun tryAcquire(nowMillis: Long = System.currentTimeMillis()): Boolean {
        while (times.isNotEmpty() && nowMillis - times.first() >= windowMillis) times.removeFirst()
        if (times.size >= maxEvents) return false
        times.addLast(nowMillis)
        return true
    }
}
