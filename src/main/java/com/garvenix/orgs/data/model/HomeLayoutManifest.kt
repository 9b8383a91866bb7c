/*
 * Pairs a content revision string with a list of home block headers.
 */
package com.garvenix.orgs.data.model

data class HomeLayoutManifest(val contentRevision: String, val blocks: List<HomeBlockHeader>)
