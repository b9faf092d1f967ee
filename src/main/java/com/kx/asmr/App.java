/*
 * Starts the app: once the base has stored its context, installs TimeTheme on it.
 */
package com.kx.asmr;

import com.kx.asmr.utils.TimeTheme;
import com.yc.basis.base.BasisApplication;

public class App extends BasisApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        TimeTheme.install(this);
    }
}
