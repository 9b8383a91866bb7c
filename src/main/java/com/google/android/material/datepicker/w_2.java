package com.google.android.material.datepicker;

import android.graphics.Point;
import android.view.Display;

import com.bumptech.glide.request.RequestOptions;

/**
 * Small helpers the older app's screens share under this name: the screen size for their grids
 * and the image options their posters load with.
 */
public final class w_2 {
    private w_2() {
    }

    /** The size of the display in pixels, as Display.getSize gives it. */
    public static Point c(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /** Fresh image options for a poster, set further by the caller. */
    public static RequestOptions g() {
        return new RequestOptions();
    }

    /** A client builder whose connections go through the given proxy. */
    public static okhttp3.OkHttpClient.Builder p(java.net.Proxy proxy) {
        return new okhttp3.OkHttpClient.Builder().proxy(proxy);
    }
}
