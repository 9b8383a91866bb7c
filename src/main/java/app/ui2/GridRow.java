/*
 * A row of PosterGridAdapter: a poster (PosterRow) or an ad slot (AdRow).
 */
package app.ui2;

public abstract class GridRow {
}
