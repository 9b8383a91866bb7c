/*
 * The retry action of My Ratings' error snackbar, as MyRatingsRefreshCoroutine names it
 * (PointsViewModel(activity, 2)): MyRatingsAction under another name (the same
 * (MyRatingsActivity, kind) callback; kind 2 is its default branch, MyRatingsActivity.exitSelectionMode).
 */
package app.library.ui

typealias PointsViewModel = MyRatingsAction
