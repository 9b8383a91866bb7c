/* A FilterDialog's dismiss listener (kind 1): DismissHandler. */
package ui.filter

typealias DialogDismissHandler = DismissHandler
