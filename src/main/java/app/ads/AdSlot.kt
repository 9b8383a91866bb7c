/*
 * One slot of a placement's ad rotation, by its index: the index AdBackoff excludes after the
 * slot fails and that AdController's failure counts and retry times are kept under.
 */
package app.ads

class AdSlot(val index: Int)
