/*
 * The app's base activity under the name these callers use: the same class as app.jobs.BaseActivity.
 */
package base

typealias BaseActivity = app.jobs.BaseActivity
