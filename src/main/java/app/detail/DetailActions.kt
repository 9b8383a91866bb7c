/*
 * The detail screen's plain actions, named in app.detail by app.detail.DetailClickListener: the
 * same class as detail.DetailActions.
 */
package app.detail

typealias DetailActions = detail.DetailActions
