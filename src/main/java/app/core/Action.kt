/*
 * An action the settings sheet runs when one of its option rows is tapped, or after a choice is
 * made (ActivityActions, the download destination picker): a function whose result is not used.
 */
package app.core

typealias Action = () -> Any?
