/*
 * One level of a cascading menu: the menu shown at that level.
 */
package app.menu

import androidx.appcompat.view.menu.MenuBuilder

class CascadingEntry(@JvmField val menu: MenuBuilder)
