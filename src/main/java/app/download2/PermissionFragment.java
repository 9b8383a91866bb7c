/*
 * Headless fragment that asks once for permission to write to external storage and resumes every
 * pending waiter with the outcome. onCreate launches the request only on a fresh start. A launch
 * error, stopping, or pausing with no waiters all resolve the request as false. completePending is
 * guarded by resultPending, so waiters are resumed at most once, after which the fragment removes
 * itself.
 */
package app.download2;

import android.os.Bundle;

import java.util.Iterator;
import java.util.LinkedHashSet;

import activity.result.ResultContract;
import app.base.PendingWaiter;
import app.handler.ActivityCallbacks;
import collections.ListUtils;
import core.Result;
import core.Unit;
import fragment.BaseFragment;
import fragment.FragmentManager;
import fragment.FragmentTransaction;
import fragment.ResultLauncher;

public final class PermissionFragment extends BaseFragment {
    /**
     * Set by the first completePending call; every later call returns at once.
     */
    public boolean resultPending;
    public final LinkedHashSet pendingContinuations = new LinkedHashSet<>();
    public final ResultLauncher permissionRequest = (ResultLauncher) registerForActivityResult(new ResultContract(2), new ActivityCallbacks(28, this));

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        Object outcome;
        super.onCreate(savedInstanceState);
        // Only a fresh creation launches the request; a restored instance does not ask again.
        if (savedInstanceState == null) {
            try {
                this.permissionRequest.launch("android.permission.WRITE_EXTERNAL_STORAGE");
                outcome = Unit.INSTANCE;
            } catch (Throwable e) {
                outcome = com.bumptech.glide.d_2.n(e);
            }
            // A failed launch resolves all waiters with false at once instead of leaving them
            // suspended.
            if (Result.exceptionOrNull(outcome) != null) {
                completePending(false);
            }
        }
    }

    @Override
    public final void onStop() {
        completePending(false);
        this.called = true;
    }

    @Override
    public final void onPause() {
        this.called = true;
        // While waiters are still queued, a pause leaves them waiting; with none queued, the
        // fragment resolves and removes itself.
        if (this.pendingContinuations.isEmpty()) {
            completePending(false);
        }
    }

    /**
     * Resumes all pending callers with the given result, then removes this fragment.
     * No-op if already resolved.
     */
    public final void completePending(boolean result) {
        if (this.resultPending) {
            return;
        }
        this.resultPending = true;
        // The waiters are taken out and the set is cleared before any of them is resumed.
        Iterator it = ListUtils.snapshot(this.pendingContinuations).iterator();
        this.pendingContinuations.clear();
        while (it.hasNext()) {
            PendingWaiter waiter = (PendingWaiter) it.next();
            // Waiters that are no longer active, such as cancelled ones, are skipped.
            if (waiter.isActive()) {
                waiter.resumeWith(Boolean.valueOf(result));
            }
        }
        // Removal happens only while the fragment is attached; a failure while committing is
        // caught, so waiters that were already resumed are unaffected.
        if (isAdded()) {
            try {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = new FragmentTransaction(fragmentManager);
                transaction.remove(this);
                transaction.commit(true, true);
            } catch (Throwable e) {
                com.bumptech.glide.d_2.n(e);
            }
        }
    }
}
