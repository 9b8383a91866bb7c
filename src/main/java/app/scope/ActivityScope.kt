/*
 * The coroutine scope of the activity that hosts the download gate (its lifecycleScope): the name
 * the gate's series-ad tasks (PlaybackCallbacks, StateTask, ProgressPoller) hand it on by.
 */
package app.scope

typealias ActivityScope = kotlinx.coroutines.CoroutineScope
