/*
 * The home feed owner that ChipAdapter's fixed-count mode is built for; the adapter only keeps it
 * as its items and calls no member on it.
 */
package app.home

interface HomeFeedController
