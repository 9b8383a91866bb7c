/*
 * Mutable holder for one home-screen section. It combines display settings, one item list per
 * content type, block and refresh metadata, and the fields of an ad. A section is normally filled
 * in through the public setters and lists, and then read through the two derived flags at the end.
 */
package com.garvenix.orgs.data.model

import com.garvenix.orgs.data.Library.Progress

class HomeSection {
   var id = 0
   var title = ""
   var titleEn = ""
   var viewType = "row"
   var posterSize = ""
   var itemsType = "poster"
   var moreGenre = ""
   var showAll = true
   var ranked = false
   var icon = ""
   val posters: MutableList<Poster> = ArrayList()
   val slides: MutableList<Slide> = ArrayList()
   val actors: MutableList<Actor> = ArrayList()
   val companies: MutableList<Company> = ArrayList()
   val buttons: MutableList<HomeButton> = ArrayList()
   var buttonStyle = "quiet"
   val channels: MutableList<Channel> = ArrayList()
   var channelMode = "tv"
   val matches: MutableList<Match> = ArrayList()
   val carry: MutableList<Progress> = ArrayList()
   var loadingItems = false
   var blockId = 0
   var queryType = ""
   var catalogOrder = ""
   var blockConfigRevision = ""
   var countryCode = ""
   var refreshIntervalSeconds = 0
   var count = 0
   var key = ""
   var sourceUnavailable = false
   var adImage = ""
   var adTitle = ""
   var adText = ""
   var adCta = ""
   var adUrl = ""

   /**
    * The check ignores case, so a viewType of "AD" or "Ad" also marks the section as an ad.
    */
   val isAd: Boolean get() = viewType.equals("ad", ignoreCase = true)

   /**
    * This is true only when all eight item lists are empty. Scalar fields such as the ad text are
    * not checked, so an ad section with no list items still reports empty.
    */
   val isEmpty: Boolean
      get() = posters.isEmpty() && slides.isEmpty() && actors.isEmpty() &&
              companies.isEmpty() && matches.isEmpty() && carry.isEmpty() &&
              buttons.isEmpty() && channels.isEmpty()
}
