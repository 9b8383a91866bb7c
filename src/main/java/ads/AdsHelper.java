package ads;

/** The main screen's ads holder; the ads themselves never fill (see the stand-ins in stubs/). */
public class AdsHelper {
}
