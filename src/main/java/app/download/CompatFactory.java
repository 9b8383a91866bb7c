/*
 * Static helpers that each wrap one platform or library call, so callers need no compatibility
 * checks of their own. There is no shared state, and the helpers can be called in any order.
 */
package app.download;

import android.media.MediaCodec;
import android.widget.Toolbar;

import app.extractor.SortComparator;
import app.channelfilter.FeedItem;
import app.media.SortKeys;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Spliterator;
import java.util.Spliterators;

public abstract class CompatFactory {
  /**
   * Sets the toolbar's start title margin to zero.
   */
  public static void resetTitleMargin(Toolbar toolbar) {
    toolbar.setTitleMarginStart(0);
  }

  /**
   * Orders items by the key that SortKeys.EXTRACTOR pulls out, comparing those keys with
   * SortComparator.ASCENDING.
   */
  public static Comparator comparator() {
    return Comparator.comparing(SortKeys.EXTRACTOR, SortComparator.ASCENDING);
  }

  public static PriorityQueue newPriorityQueue(Comparator comparator) {
    return new PriorityQueue(comparator);
  }

  /**
   * Spliterators.spliterator with this signature accepts a Collection, so a FeedItem is passed
   * here as that collection; its size supplies the estimate.
   */
  public static Spliterator spliteratorOf(FeedItem feedItem) {
    return Spliterators.spliterator(feedItem, 1296);
  }

  public static MediaCodec.CryptoInfo.Pattern emptyCryptoPattern() {
    return new MediaCodec.CryptoInfo.Pattern(0, 0);
  }

  public static void noOp() {
  }

  /**
   * The arguments keep the Pattern constructor's order: encrypted blocks first, then skipped
   * blocks.
   */
  public static MediaCodec.CryptoInfo.Pattern newCryptoPattern(int encryptBlocks, int skipBlocks) {
    return new MediaCodec.CryptoInfo.Pattern(encryptBlocks, skipBlocks);
  }
}
