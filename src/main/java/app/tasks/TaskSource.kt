package app.tasks

/** The side of a Play services task that settles it with a result or an exception. */
typealias TaskSource = com.google.android.gms.tasks.TaskCompletionSource<Any?>
