/*
 * The visit a screen was in when a job was built: the screen's task and SessionTracker's state
 * generation, which moves on when the app goes to another task. SessionTracker.shouldTrack(activity,
 * scope) holds only while both are unchanged, so a job built before a task switch does nothing.
 */
package app.tracking

class TrackingScope(val taskId: Int, val generation: Long)
