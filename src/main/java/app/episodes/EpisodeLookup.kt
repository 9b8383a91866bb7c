/*
 * Looks an episode up by its index in a season (null while the page holding it is not loaded);
 * EpisodeAdapter reads its rows through one.
 */
package app.episodes

typealias EpisodeLookup = (Any?) -> Any?
