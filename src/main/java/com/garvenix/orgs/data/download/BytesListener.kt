/*
 * The service's byte-count callback under the name its downloads build it by:
 * app.download.DownloadOffsetHandler (kind 0 reports the bytes, other kinds also throttle an update).
 */
package com.garvenix.orgs.data.download

typealias BytesListener = app.download.DownloadOffsetHandler
