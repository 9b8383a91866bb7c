package unnamed;

import com.garvenix.orgs.GarveNixApp;

/**
 * Base of the older app's MyApplication: it joins it to GarveNixApp, so the program has one
 * Application class whose onCreate runs the start-up of both sides.
 */
public class TheInvisibleMaan extends GarveNixApp {

    public TheInvisibleMaan(int flags) {
        super();
    }
}
