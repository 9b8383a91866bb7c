/*
 * What an action sheet hands the view id of the picked option to (BadgeDetails kind 1 forwards
 * one pick to it, once, after closing the sheet).
 */
package app.common

typealias SelectionAction = (Int) -> Any?
