package com.google.android.gms.internal.measurement;

/*
 * Stand-in for a flag group's supplier of the measurement SDK's internals, under the name the
 * app's code uses (the served SDK names them otherwise). I is the one instance; I.H holds the
 * group's flags object.
 */
public final class n3_2 {
    public static final n3_2 I = new n3_2();
    public final FlagGroup H = new FlagGroup(new o3_2());

    /*
     * The same name is also the older app's server page reader of its site screens: a server page
     * (sent with the referer given) whose text goes to the listener, which lists its sources.
     */
    public final Object owner;
    public final int kind;
    public final f3.RequestExecutor.Listener listener;

    private n3_2() {
        this(null, 0, null);
    }

    public n3_2(Object owner, int kind, f3.RequestExecutor.Listener listener) {
        this.owner = owner;
        this.kind = kind;
        this.listener = listener;
    }

    public void g(String url, String referer) {
        extractor.SourceFetcher.get(url, referer, null, listener);
    }
}
