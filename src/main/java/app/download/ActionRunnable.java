/*
 * Runnable that calls action.invoke when run. Every kind value takes the same path.
 */
package app.download;

import app.functions.Action;

public final class ActionRunnable implements Runnable {
  public final int kind;
  public final Action action;

  public ActionRunnable(int kind, Action action) {
    this.kind = kind;
    this.action = action;
  }

  @Override // java.lang.Runnable
  public final void run() {
    // The three cases do the same thing, so kind only tells instances apart and does not change
    // what runs.
    switch (this.kind) {
      case 0:
        this.action.invoke();
        return;
      case 1:
        this.action.invoke();
        return;
      default:
        this.action.invoke();
        return;
    }
  }
}
