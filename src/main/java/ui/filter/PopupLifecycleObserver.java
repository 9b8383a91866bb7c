/*
 * Lifecycle observer that ties a popup or a picker to its owner's lifecycle, with kind deciding
 * how target is cast. When the owner is destroyed, kind 0 dismisses a FilterPanel's popup and kind
 * 1 dismisses a PopupWindow; kind 1 also dismisses on pause. Other kinds hold a CastDevicePicker,
 * whose search is paused on stop, resumed on start and ended on destroy.
 */
package ui.filter;

import android.widget.PopupWindow;

import app.cast.CastDevicePicker;

public final class PopupLifecycleObserver implements androidx.lifecycle.DefaultLifecycleObserver {
    public final int kind;
    public final Object target;

    public PopupLifecycleObserver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onCreate(androidx.lifecycle.LifecycleOwner owner) {
    }

    @Override
    public final void onResume(androidx.lifecycle.LifecycleOwner owner) {
    }

    @Override
    public final void onPause(androidx.lifecycle.LifecycleOwner owner) {
        // Only kind 1 acts in this callback; kind 0 and all other kinds leave their target alone.
        switch (this.kind) {
            case 0:
                break;
            case 1:
                ((PopupWindow) this.target).dismiss();
                break;
            default:
                return;
        }
    }

    @Override
    public final void onDestroy(androidx.lifecycle.LifecycleOwner owner) {
        switch (this.kind) {
            case 0:
                ((FilterPanel) this.target).popup.dismiss();
                return;
            case 1:
                ((PopupWindow) this.target).dismiss();
                return;
            default:
                ((CastDevicePicker) this.target).dismiss();
                return;
        }
    }

    @Override
    public final void onStart(androidx.lifecycle.LifecycleOwner owner) {
        switch (this.kind) {
            case 0:
            case 1:
                break;
            default: {
                // Resume the search that was paused in onStop, unless the picker is gone.
                CastDevicePicker picker = (CastDevicePicker) this.target;
                if (picker.paused && !picker.dismissed) {
                    picker.paused = false;
                    picker.startSearch();
                }
                break;
            }
        }
    }

    @Override
    public final void onStop(androidx.lifecycle.LifecycleOwner owner) {
        switch (this.kind) {
            case 0:
            case 1:
                break;
            default: {
                CastDevicePicker picker = (CastDevicePicker) this.target;
                // paused is set before cancelSearch so that onStart knows a restart is due; a
                // picker dismissed in the meantime stays stopped, because onStart also checks
                // dismissed.
                picker.paused = true;
                picker.cancelSearch();
                break;
            }
        }
    }
}
