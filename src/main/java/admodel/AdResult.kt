/*
 * What an ad request ends with when it succeeds: the loaded ad, handed on to the request that
 * waits for it.
 */
package admodel

class AdResult(@JvmField val ad: Any?)
