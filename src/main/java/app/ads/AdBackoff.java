/*
 * Tracks time spent active and picks the first DelayTask in entries that has not been excluded. It
 * then decides whether that task is in its lead window, counting down, or due. Both
 * excludedIndices and lastIndex are keyed by delaySeconds, so two entries with the same delay
 * share one exclusion.
 */
package app.ads;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class AdBackoff {
    public long elapsedMs;
    public Integer lastIndex;
    public Long lastUpdateTime;
    public boolean wasActive;
    public long lastSwitchTime;
    public List entries = java.util.Collections.emptyList();
    public final HashSet excludedIndices = new HashSet();

    public final void excludeIndex(int index) {
        this.excludedIndices.add(Integer.valueOf(index));
        Integer num = this.lastIndex;
        if (num != null && num.intValue() == index) {
            this.lastIndex = null;
        }
    }

    public final PreloadState computeRetryDelay(long now, boolean active, Set<Integer> enabledIndices) {
        Long last = this.lastUpdateTime;
        // Only time spent while active counts towards the elapsed total
        if (active && this.wasActive && last != null) {
            this.elapsedMs = Math.max(now - last.longValue(), 0L) + this.elapsedMs;
        }
        this.lastUpdateTime = Long.valueOf(now);
        this.wasActive = active;
        if (!active) {
            this.lastIndex = null;
            return new PreloadState(null, false, 0, false);
        }
        Iterable<DelayTask> iterable = this.entries;
        ArrayList arrayList = new ArrayList();
        for (Object obj : iterable) {
            // Entries more than 30 s past due are dropped; for example, delaySeconds 60 is
            // excluded once elapsedMs reaches 90000.
            if (this.elapsedMs >= ((long) ((DelayTask) obj).getDelaySeconds()) * 1000 + 30000) {
                arrayList.add(obj);
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            excludeIndex(((DelayTask) it.next()).getDelaySeconds());
        }
        // List order decides, not the smallest delay: the first entry whose delay is not excluded
        // is chosen.
        Iterator it2 = this.entries.iterator();
        Object obj;
        while (true) {
            if (!it2.hasNext()) {
                obj = null;
                break;
            }
            obj = it2.next();
            if (!this.excludedIndices.contains(Integer.valueOf(((DelayTask) obj).getDelaySeconds()))) {
                break;
            }
        }
        DelayTask delayTask = (DelayTask) obj;
        if (delayTask == null) {
            return new PreloadState(null, false, 0, false);
        }
        long dueMs = delayTask.getDelaySeconds() * 1000L;
        // Nothing is shown before dueMs - leadMs. With delay 60 and leadMs 15000, the task shows
        // from elapsedMs 45000.
        if (this.elapsedMs < dueMs - delayTask.getLeadMs()) {
            return new PreloadState(null, false, 0, false);
        }
        // A countdown needs the delay to be in enabledIndices and elapsedMs to be at or past dueMs
        // - countdownMs. lastSwitchTime restarts only when the chosen delay changes.
        if (enabledIndices.contains(Integer.valueOf(delayTask.getDelaySeconds())) && this.elapsedMs >= dueMs - delayTask.getCountdownMs()) {
            long index = delayTask.getDelaySeconds();
            Integer num = this.lastIndex;
            if (num == null || num.intValue() != index) {
                this.lastIndex = Integer.valueOf((int) index);
                this.lastSwitchTime = this.elapsedMs;
            }
            long elapsed = this.elapsedMs;
            long countdown = delayTask.getCountdownMs();
            // Remaining is the later of the due time and a full countdown from the switch. Due
            // 60000, countdown 10000, and a switch at elapsedMs 52000 give max(8000, 10000) =
            // 10000, shown as 10 s.
            long remaining = Math.max(dueMs - elapsed, Math.max(countdown - (elapsed - this.lastSwitchTime), 0L));
            // Remaining time rounded up to whole seconds
            return new PreloadState(delayTask, true, (int) ((999 + remaining) / 1000), remaining == 0);
        }
        // Outside the countdown lastIndex is cleared, so the next countdown starts with a fresh
        // switch time.
        this.lastIndex = null;
        return new PreloadState(delayTask, true, 0, false);
    }
}
