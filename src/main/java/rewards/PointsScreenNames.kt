/*
 * The points screen's parts under the names PointsActivity calls them: the click, result and
 * action handlers, the view model with its factory, and the screen state are the app.reward
 * classes.
 */
package rewards

typealias ClickListener = app.reward.PointsClickListener

typealias ResultCallback = app.reward.PointsResultHandler

typealias ActionClickHandler = app.reward.PointsInvoker

typealias AdAvailability = app.reward.RewardViewModelFactory

typealias PointsViewModel = app.reward.RewardViewModel

typealias RewardState = app.reward.PointsScreenState
