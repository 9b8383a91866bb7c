/*
 * Thrown by ExpiryPolicy when work started under one session generation would end under
 * another (a sign-in or sign-out happened meanwhile); callers report it as a changed session.
 */
package app.work

class WorkTask(val generation: Long) : IllegalStateException("session generation $generation has ended")
