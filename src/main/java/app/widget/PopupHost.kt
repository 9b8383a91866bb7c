/*
 * A view's hold on the popup it shows (a CascadingPopup for a cascading menu), so a posted task
 * can reach the popup that is showing when it runs.
 */
package app.widget

class PopupHost {
    @JvmField
    var popup: Any? = null
}
