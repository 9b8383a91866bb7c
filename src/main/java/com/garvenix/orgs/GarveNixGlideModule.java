package com.garvenix.orgs;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Adds nothing to Glide's AppGlideModule.
 */
public final class GarveNixGlideModule extends AppGlideModule {
    public GarveNixGlideModule() {
        super();
    }
}
