package app.home.adapter

/**
 * One row of the search screen's list (HomeSectionAdapter of this package): a filter strip, the
 * top result, a header, channels, a poster cell, chips, a trending entry, tiles, recent searches,
 * a header skeleton, a loading cell, a suggestion or an empty-state message.
 */
abstract class SearchItem
