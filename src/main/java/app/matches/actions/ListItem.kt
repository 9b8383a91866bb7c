/*
 * A row of the matches list: a section header (ListHeader) or one match (MatchItem).
 */
package app.matches.actions

sealed class ListItem
