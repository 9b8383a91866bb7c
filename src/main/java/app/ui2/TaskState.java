/*
 * The state of the poster export that ExportViewModel publishes: Idle, Stopped or Finished.
 */
package app.ui2;

public abstract class TaskState {
}
