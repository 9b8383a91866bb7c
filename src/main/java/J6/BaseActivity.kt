/*
 * The app's base activity under the name these callers use: the same class as app.jobs.BaseActivity.
 */
package J6

typealias BaseActivity = app.jobs.BaseActivity
