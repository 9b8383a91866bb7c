/*
 * Holds one campaign as returned by CompanionParser. CompanionConfigLoader sorts lists of these by
 * priority, lowest first, and keeps their buttons in the order the parser added them.
 */
package app.companion

data class CompanionCampaign(
    val id : String,
    val revision : Int,
    val epoch : Int,
    val name : String,
    val title : String,
    val body : String,
    val typing : Boolean,
    val motion : Boolean,
    val speed : Int,
    val trigger : String,
    val screen : String,
    val delay : Int,
    val limit : Int,
    val window : String,
    val stopAfterAction : Boolean,
    val scheduled : Boolean,
    val start : Long,
    val end : Long,
    val timezone : String,
    val buttons : ArrayList<CompanionButton>,
    val priority : Int,
)
