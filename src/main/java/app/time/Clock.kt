package app.time

/** A source of the current time in milliseconds, called like a function (`clock()`). */
typealias Clock = () -> Long
