/*
 * The owner a BackPressedCallback acts on: each kind casts it to its own screen (MainActivity,
 * DetailActivity, NetworkPolicyActivity, PlayerActivity), all of them ComponentActivity.
 */
package app.jobs

typealias BackTarget = androidx.activity.ComponentActivity
