/*
 * The ads' policy state (whether ads are on, whether the host is prepared), under the name the
 * points screen listens to for changes: ads.AdPolicy holds it and notifies its listeners.
 */
package com.garvenix.orgs.data.remote

typealias AdRepository = ads.AdPolicy
