/*
 * Orders DownloadItem objects by their autoStart values.
 */
package app.download;

import java.util.Comparator;

public final class FirstFieldComparator implements Comparator {
  @Override // java.util.Comparator
  public final int compare(Object obj, Object obj2) {
    // Passing any other type fails the cast with ClassCastException.
    return Integer.compare(((DownloadItem) obj).getAutoStart(), ((DownloadItem) obj2).getAutoStart());
  }
}
