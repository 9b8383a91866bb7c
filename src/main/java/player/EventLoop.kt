package player

/** The player's own event loop, handed to components when their looper is known. */
interface EventLoop
