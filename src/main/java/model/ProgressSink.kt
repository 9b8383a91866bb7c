/*
 * The request TrackerController's binder arm writes into its call: a Parcelable.
 */
package model

typealias ProgressSink = android.os.Parcelable
