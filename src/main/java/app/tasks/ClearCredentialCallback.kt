package app.tasks

import com.google.android.gms.tasks.TaskCompletionSource

/** Settles the task of a clear-restore-credential call with whether a credential was cleared. */
class ClearCredentialCallback(@JvmField val source: TaskCompletionSource<Boolean>)
