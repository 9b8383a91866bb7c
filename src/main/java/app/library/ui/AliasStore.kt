/*
 * The retry action of My List's error snackbar, as MyListRefreshCoroutine names it (AliasStore(activity, 2)):
 * MyListAction under another name (the same (MyListActivity, kind) callback; kind 2 is
 * its default branch, MyListActivity.exitSelectionMode).
 */
package app.library.ui

typealias AliasStore = MyListAction
