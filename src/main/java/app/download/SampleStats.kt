package app.download

data class Stats(
    val format: SampleFormat,
    var first: Long = Long.MAX_VALUE,
    var last: Long = Long.MIN_VALUE,
    var count: Long = 0,
    var previous: Long = Long.MIN_VALUE,
    var step: Long = Long.MAX_VALUE
)
