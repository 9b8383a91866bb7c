/*
 * A call made on a connected service client: accept gets the client and the task source the
 * call's answer settles (TrackerController's binder arm).
 */
package api

fun interface RemoteInvocation {
    fun accept(client: Any?, source: Any?)
}
