/*
 * Abstract ConstraintLayout base that also implements EventSink, built with null context and
 * attributes.
 */
package app.ui.base;

import app.player.support.EventSink;

import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class BaseConstraintLayout extends ConstraintLayout implements EventSink {
  public static final int DEFAULT_FLAGS;

  static {
    DEFAULT_FLAGS = 0;
  }

  protected BaseConstraintLayout() {
    super(null, null);
  }
}
