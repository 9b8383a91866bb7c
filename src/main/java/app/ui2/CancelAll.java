/*
 * A composite Cancelable that cancels each job in list order. An empty list does nothing, and an
 * exception from one job stops the remaining jobs from being cancelled.
 */
package app.ui2;

import java.util.ArrayList;
import java.util.Iterator;

import app.artwork.Cancelable;

public final class CancelAll implements Cancelable {
    public final ArrayList jobs;

    public CancelAll(ArrayList arrayList) {
        this.jobs = arrayList;
    }

    @Override // app.artwork.Cancelable
    public final void cancel() {
        Iterator it = this.jobs.iterator();
        while (it.hasNext()) {
            ((Cancelable) it.next()).cancel();
        }
    }
}
