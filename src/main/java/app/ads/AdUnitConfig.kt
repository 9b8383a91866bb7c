/*
 * Holds one ad unit's settings. requestLoad hands a list of these to the loader, and toString
 * prints every field by name.
 */
package app.ads

data class AdUnitConfig(
    val unitId: String,
    val format: String,
    val sdkMode: String,
    val ssvConfiguration: String,
    val allowServing: Boolean,
    val ssvUnitKey: String,
    val ssvMappingStatus: String,
) {
    /** The unit's id, under the name the ad loaders read it by. */
    val id: String get() = unitId

    override fun toString(): String =
        "Unit(unitId=$unitId, format=$format, sdkMode=$sdkMode, ssvConfiguration=$ssvConfiguration, " +
            "allowServing=$allowServing, ssvUnitKey=$ssvUnitKey, ssvMappingStatus=$ssvMappingStatus)"
}
