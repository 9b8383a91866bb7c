/*
 * Runnable wrapper built as BadgeDetails(kind, runnable). Its one caller, DownloadThreadFactory's
 * default pool type, hands the pool's task to it as kind 0, which runs that task on the new thread.
 */
package badge;

public final class BadgeDetails implements Runnable {
    public final int kind;
    public final Object target;

    public BadgeDetails(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        ((Runnable) this.target).run();
    }
}
