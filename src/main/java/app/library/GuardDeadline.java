/*
 * Stores an expiry and a server time, both in seconds, plus the local elapsed reading taken when
 * they arrived. Remaining time is then the server-side gap minus the local time that has passed
 * since. equals and hashCode compare all three fields.
 */
package app.library;

/**
 * Deadline anchored to server seconds and to the elapsed time at which it was received.
 */
public final class GuardDeadline {
    public final long expiresSeconds;
    public final long serverSeconds;
    /**
     * Milliseconds on the elapsed clock; remainingSecondsAt divides the span since this point by
     * 1000.
     */
    public final long receivedElapsed;

    /**
     * Bit 1 of defaultsMask zeroes expiresSeconds. serverSeconds is always 0 from this
     * constructor, so remainingSecondsAt returns null for such objects.
     */
    public GuardDeadline(long expiresSeconds, int defaultsMask) {
        this((defaultsMask & 1) != 0 ? 0L : expiresSeconds, 0L, 0L);
    }

    public GuardDeadline(long expiresSeconds) {
        this(expiresSeconds, 0);
    }

    public GuardDeadline() {
        this(0L, 1);
    }

    /**
     * Seconds left at {@code elapsed}, or null when the anchor is unset or lies after {@code elapsed}.
     */
    public final Long remainingSecondsAt(long elapsed) {
        long expiresSeconds = this.expiresSeconds;
        if (expiresSeconds != 0L) {
            long serverSeconds = this.serverSeconds;
            if (serverSeconds != 0L) {
                long receivedElapsed = this.receivedElapsed;
                // An elapsed value earlier than receipt returns null, so the result never comes
                // from a negative span.
                if (elapsed >= receivedElapsed) {
                    // Example: expires 1000, server 940, received at 5000 and elapsed 25000 gives
                    // 1000 − 940 − 20000/1000 = 40, which is floored at 0.
                    return Math.max(expiresSeconds - serverSeconds - (elapsed - receivedElapsed) / 1000L, 0L);
                }
            }
        }
        return null;
    }

    /**
     * The elapsed-clock millisecond at which the deadline runs out, or 0 when no expiry or server
     * time is set (the same case in which remainingSecondsAt returns null).
     */
    public final long getExpireElapsedMillis() {
        if (expiresSeconds == 0L || serverSeconds == 0L) {
            return 0L;
        }
        return receivedElapsed + (expiresSeconds - serverSeconds) * 1000L;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GuardDeadline)) {
            return false;
        }
        GuardDeadline other = (GuardDeadline) obj;
        if (expiresSeconds != other.expiresSeconds) {
            return false;
        }
        if (serverSeconds != other.serverSeconds) {
            return false;
        }
        return receivedElapsed == other.receivedElapsed;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier combination of the same three fields that equals compares,
        // so equal objects hash equally.
        return (Long.hashCode(expiresSeconds) * 31 + Long.hashCode(serverSeconds)) * 31 + Long.hashCode(receivedElapsed);
    }

    @Override
    public final String toString() {
        return new StringBuilder("GuardDeadline(expiresSeconds=").append(expiresSeconds).append(", serverSeconds=").append(serverSeconds)
                .append(", receivedElapsed=").append(receivedElapsed).append(")").toString();
    }

    public GuardDeadline(long expiresSeconds, long serverSeconds, long receivedElapsed) {
        this.expiresSeconds = expiresSeconds;
        this.serverSeconds = serverSeconds;
        this.receivedElapsed = receivedElapsed;
    }
}
