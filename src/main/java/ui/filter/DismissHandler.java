/*
 * One dismiss listener shared by many dialogs, in which the int given to the constructor decides
 * how target is cast. Kind and target must therefore be created as a matched pair, or the cast
 * throws ClassCastException. Most kinds release what the dialog held, such as handlers, listeners,
 * the soft keyboard and an adapter. Kinds 0 and 5 pass the dismissal on to a panel or a preview
 * dialog, and kind 3 runs a stored callback.
 */
package ui.filter;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import app.cast.CastDevicePicker;
import app.databinding.ConstraintBinding;
import app.detail.MediaPreviewDialog;
import app.diagnostics.SwitchTask;
import app.library.UpdateGate;
import app.notifications.PushManager;
import app.notifications2.InAppMessageDialog;
import app.voice.AnimatedArtView;
import app.voice.ArtDialog;

import com.garvenix.orgs.ui.common.FocusSafeRecyclerView;

import java.util.ArrayList;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Dismiss listener shared by several dialogs; {@code kind} picks the clean-up run for {@code target}.
 */
public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final int kind;
    public final Object target;

    public DismissHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface it) {
        switch (this.kind) {
            case 0:
                ((FilterPanel) this.target).dismiss();
                return;
            case 1:
                FilterDialog selectionDialog = (FilterDialog) this.target;
                // Marking the selection as submitted means a later kind 0 click in
                // FilterSheetClickListener will not deliver the selection after the dialog has
                // closed.
                selectionDialog.getSelectionState().submitted = true;
                Object systemService = selectionDialog.getContext().getSystemService("input_method");
                // The service is checked by type, so if no InputMethodManager is returned the
                // keyboard step is skipped and clean-up continues.
                InputMethodManager imm = systemService instanceof InputMethodManager ? (InputMethodManager) systemService : null;
                ConstraintBinding constraintBinding = selectionDialog.getBinding();
                if (imm != null) {
                    imm.hideSoftInputFromWindow(((LinearLayout) constraintBinding.root).getWindowToken(), 0);
                }
                ((FocusSafeRecyclerView) constraintBinding.recyclerView).setAdapter(null);
                return;
            case 2:
                CoroutineScopeKt.cancel((CoroutineScope) this.target, null);
                return;
            case 3:
                ((kotlin.jvm.functions.Function0<?>) this.target).invoke();
                return;
            case 4:
                ArtDialog artDialog = (ArtDialog) this.target;
                // Removes every queued message and the art view's frame runnable, so no animation
                // frame runs after the dialog closes; the dialog's theme callback is then invoked.
                artDialog.handler.removeCallbacksAndMessages(null);
                AnimatedArtView animatedArtView = artDialog.artView;
                animatedArtView.attached = false;
                animatedArtView.removeCallbacks(animatedArtView.frameRunnable);
                artDialog.theme.invoke();
                return;
            case 5:
                ((MediaPreviewDialog) this.target).dismiss();
                return;
            case 6:
                InAppMessageDialog inAppMessageDialog = (InAppMessageDialog) this.target;
                inAppMessageDialog.callback.getClass();
                PushManager unused = PushManager.INSTANCE;
                return;
            case 7:
                SwitchTask task = (SwitchTask) this.target;
                ArrayList arrayList = UpdateGate.listeners;
                // The removal is done inside a block synchronized on UpdateGate.listeners, so it
                // cannot overlap other code that locks the same list.
                synchronized (UpdateGate.listeners) {
                    UpdateGate.listeners.remove(task);
                }
                return;
            default:
                CastDevicePicker picker = (CastDevicePicker) this.target;
                // The dismissed flag makes repeated dismissals do nothing, and it also stops
                // PopupLifecycleObserver.onStart from restarting the search.
                if (!picker.dismissed) {
                    picker.dismissed = true;
                    if (picker.getMediaRouter() != null) picker.getMediaRouter().removeCallback(picker.getRouteCallbackListener());
                    picker.cancelSearch();
                    CoroutineScopeKt.cancel(picker.scope, null);
                    return;
                }
                return;
        }
    }
}
