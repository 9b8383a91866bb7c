/*
 * Fetches one byte range for Mp4DataSource on an executor thread. It checks that the reply is
 * exactly that range of the same unchanged resource and returns the range as a byte array.
 */
package app.playback;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class RangeFetchCallable implements Callable {
   public final RangeRequest request;
   public final int length;
   public final long start;
   public final long end;

   public RangeFetchCallable(RangeRequest rangeRequest, int length, long start, long end) {
      this.request = rangeRequest;
      this.length = length;
      this.start = start;
      this.end = end;
   }

   @Override
   public final Object call() throws IOException {
      long rangeStart = this.start;
      long rangeEnd = this.end;
      RangeRequest rangeRequest = this.request;
      Mp4DataSource owner = rangeRequest.owner;
      // execute blocks this executor thread until the response headers arrive.
      Response response = rangeRequest.response.execute();

      byte[] bytes;
      try {
         ResponseBody body = response.body;
         int code = response.code;
         // Only accept an exact partial response for the requested range of the same resource.
         if (code != 206 || !response.request.url.equals(owner.request.url) || body == null
               || body.contentLength() != this.length
               || !owner.etag.equals(response.header("ETag", null))
               || !("bytes " + rangeStart + "-" + rangeEnd + "/" + owner.length).equals(response.header("Content-Range", null))
               || !response.header("Content-Encoding", "identity").equalsIgnoreCase("identity")) {
            // Example of an accepted Content-Range for start 1048576, end 2097151 and a
            // 5000000-byte resource: "bytes 1048576-2097151/5000000". A missing ETag header yields
            // null, which never equals owner.etag, while a missing Content-Encoding defaults to
            // identity and passes.
            throw new IOException("MP4 range rejected (" + code + ")");
         }
         bytes = new byte[this.length];
         // readFully fills all length bytes or throws, so a short body fails instead of returning
         // partial data.
         body.source().readFully(bytes);
      } catch (Throwable error) {
         // Any failure, including the rejection above, closes the response. A close error is
         // attached as suppressed so the original cause is the one thrown.
         try {
            response.close();
         } catch (Throwable closeError) {
            error.addSuppressed(closeError);
         }
         throw error;
      }

      // The response is closed only after the bytes are fully copied.
      response.close();
      return bytes;
   }
}
