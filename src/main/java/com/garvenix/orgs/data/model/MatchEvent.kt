/*
 * Holds one match event as strings, deriving a display label and goal, substitution and card flags
 * from its type and detail.
 */
package com.garvenix.orgs.data.model

data class MatchEvent(
    val minute: String = "",
    val team: String = "",
    val side: String = "",
    val player: String = "",
    val assist: String = "",
    val type: String = "",
    val detail: String = "",
    val photo: String = ""
) {
    /**
     * Trimmed non-blank detail wins; otherwise goal, card, then substitution are tested in that
     * order, and a blank type gets a fixed word.
     */
    val label: String get() {
        val d = detail.trim()
        if (d.isNotEmpty()) return d
        return when {
            isGoal -> "هدف"
            type.startsWith("Card") -> "بطاقة"
            isSub -> "تبديل"
            else -> type.ifBlank { "حدث" }
        }
    }
    val isGoal: Boolean
        get() = type.startsWith("Goal") || detail.contains("هدف")
    val isSub: Boolean get() = type.contains("subst", ignoreCase = true)
    val isCard: Boolean get() = type.startsWith("Card") || type.startsWith("Var")
}
