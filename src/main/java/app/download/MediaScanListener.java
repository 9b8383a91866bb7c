/*
 * Listener for MediaScannerConnection completion callbacks. kind chooses a branch, but neither
 * branch acts on the path or uri it is given.
 */
package app.download;

import android.media.MediaScannerConnection;
import android.net.Uri;

import java.util.Set;

public final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
  public final int kind;

  public MediaScanListener(int kind) {
    this.kind = kind;
  }

  private final void ignoreScanResult(Uri uri, String path) {
  }

  @Override // android.media.MediaScannerConnection.OnScanCompletedListener
  public final void onScanCompleted(String path, Uri uri) {
    switch (this.kind) {
      case 0:
        Set set = MediaScanTracker.pending;
        return;
      default:
        return;
    }
  }
}
