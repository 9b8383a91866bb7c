/*
 * What a FilterDialog has picked so far: multiSelect says whether rows toggle (with the apply
 * button) or pick at once, selectedIds the ids ticked, submitted that the pick was handed on, so a
 * second apply or a dismiss after it delivers nothing.
 */
package ui.filter

class SelectionState {
    @JvmField var multiSelect = false
    @JvmField var selectedIds: MutableSet<String> = HashSet()
    @JvmField var submitted = false
}
