/*
 * Wraps an HttpUrl; its class is the tag key that range requests set.
 */
package app.playback;

import okhttp3.HttpUrl;

public final class RangeTag {
   public final HttpUrl url;

   public RangeTag(HttpUrl httpUrl) {
      this.url = httpUrl;
   }
}
