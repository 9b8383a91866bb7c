/*
 * The app's base activity as the helpers in app.* name it: the same class as app.jobs.BaseActivity.
 */
package app.base

typealias ActivityBase = app.jobs.BaseActivity
