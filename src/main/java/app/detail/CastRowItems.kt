/*
 * The cast row's form of HomeAdapter.setItems, as app.detail.ActorsLoader calls it: page 0 (or
 * replace) starts the row with these items, a later page adds them to it.
 */
package app.detail

import app.home.HomeAdapter

internal fun HomeAdapter.setItems(itemsType: String, items: List<Any?>, replace: Boolean, page: Int) =
    setItems(itemsType, if (replace || page == 0) items else this.items + items, false, 0)
