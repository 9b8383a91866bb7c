package handlers;

import com.garvenix.orgss.Server_MO.Activity.VideoPlayerActivity;
import com.garvenix.orgss.Server_MO.MyApplication;

import core.AppConfig;

import http.ConfigLoader;

/** Mode 1: the older player keeps the player mode it shows by. Mode 12: keeps the session settings that the application loads at start as its sessionHelper. */
public class ProxyCallback implements ConfigLoader.Listener {
    public final Object owner;
    public final int mode;

    public ProxyCallback(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onConfig(AppConfig config) {
        if (mode == 12) {
            ((MyApplication) owner).sessionHelper = config;
        } else if (mode == 1) {
            ((VideoPlayerActivity) owner).showLink = config.playerMode;
        }
    }
}
