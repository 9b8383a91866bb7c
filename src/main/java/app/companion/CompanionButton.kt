/*
 * Holds one button of a campaign; only label and target are required.
 */
package app.companion

data class CompanionButton(
    val label : String,
    val kind : String?,
    val style : String?,
    val url : String?,
    val route : String?,
    val target : String,
    val episode : String?,
)
