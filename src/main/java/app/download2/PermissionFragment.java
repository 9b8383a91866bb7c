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

import androidx.activity.result.contract.ActivityResultContracts;
import kotlinx.coroutines.CancellableContinuation;
import app.handler.ActivityCallbacks;
import java.util.ArrayList;
import androidx.activity.result.ActivityResultCallback;
import kotlin.Unit;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.activity.result.ActivityResultLauncher;

public final class PermissionFragment extends Fragment {
    /**
     * Set by the first completePending call; every later call returns at once.
     */
    public boolean resultPending;
    public final LinkedHashSet pendingContinuations = new LinkedHashSet<>();
    public final ActivityResultLauncher permissionRequest = registerForActivityResult(new ActivityResultContracts.RequestPermission(), (ActivityResultCallback) new ActivityCallbacks(28, this));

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
                outcome = kotlin.ResultKt.createFailure(e);
            }
            // A failed launch resolves all waiters with false at once instead of leaving them
            // suspended.
            if (outcome != Unit.INSTANCE) {
                completePending(false);
            }
        }
    }

    @Override
    public final void onStop() {
        completePending(false);
        super.onStop();
    }

    @Override
    public final void onPause() {
        super.onPause();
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
        Iterator it = new ArrayList(this.pendingContinuations).iterator();
        this.pendingContinuations.clear();
        while (it.hasNext()) {
            CancellableContinuation waiter = (CancellableContinuation) it.next();
            // Waiters that are no longer active, such as cancelled ones, are skipped.
            if (waiter.isActive()) {
                waiter.resumeWith(Boolean.valueOf(result));
            }
        }
        // Removal happens only while the fragment is attached; a failure while committing is
        // caught, so waiters that were already resumed are unaffected.
        if (isAdded()) {
            try {
                FragmentManager fragmentManager = getParentFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(this);
                transaction.commitAllowingStateLoss();
            } catch (Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }
        }
    }
}
