/*
 * An entry of the home list that HomeAdapter2 draws: a section row (HomeSectionItem) or an ad
 * anchor (BannerAnchor). ItemDiffCallback compares entries of the same kind.
 */
package app.home

sealed class HomeItem
