package app.async

/** A Play services task's result as it stands: pending, done, failed or cancelled. */
typealias PendingResult = com.google.android.gms.tasks.Task<Any?>
