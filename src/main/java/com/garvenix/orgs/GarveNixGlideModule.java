package com.garvenix.orgs;

import appmodule.AppModuleBase;

/**
 * Adds nothing to AppModuleBase beyond passing 0 to its constructor.
 */
public final class GarveNixGlideModule extends AppModuleBase {
    public GarveNixGlideModule() {
        super(0);
    }
}
