/*
 * The app's base activity under the name these callers use: the same class as app.jobs.BaseActivity.
 */
package app.artwork

typealias ActivityBase = app.jobs.BaseActivity
