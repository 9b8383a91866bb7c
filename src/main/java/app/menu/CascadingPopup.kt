/*
 * A popup that shows a menu and its submenus as cascading levels. While closeImmediately is set,
 * a level closes without its exit animation, as when a submenu item replaces the level it came
 * from.
 */
package app.menu

class CascadingPopup {
    @JvmField
    var closeImmediately = false
}
