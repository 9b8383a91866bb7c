package app.download2

/**
 * A labelled action; [destructive] flags a destructive one.
 */
data class Action(val key: String, val label: String, val destructive: Boolean)
