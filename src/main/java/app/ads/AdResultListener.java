/*
 * Callback that receives a placement name, its list of ads and the response.
 */
package app.ads;

import app.media.AdResponse;
import java.util.List;

public interface AdResultListener {
    void onResult(String placement, List ads, AdResponse response);
}
