/*
 * Orders DownloadItem objects by their autoStart values.
 */
package app.download;

import com.google.android.gms.internal.measurement.I1_2;

import java.util.Comparator;

public final class FirstFieldComparator implements Comparator {
  @Override // java.util.Comparator
  public final int compare(Object obj, Object obj2) {
    // Passing any other type fails the cast with ClassCastException.
    return I1_2.c(((DownloadItem) obj).autoStart, ((DownloadItem) obj2).autoStart);
  }
}
