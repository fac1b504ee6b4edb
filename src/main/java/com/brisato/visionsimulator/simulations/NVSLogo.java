/*
 * Reuses NVSNormal under the logo index, overriding only the name id, which is 0, and the
 * thumbnail.
 */
package com.brisato.visionsimulator.simulations;

import com.brisato.visionsimulator.R;

public class NVSLogo extends NVSNormal {

    protected NVSLogo() {
        super(SIM_INDEX_LOGO);
    }

    @Override
    public int getName() {
        return 0;
    }

    @Override
    public int getThumb() {
        return R.drawable.nvslogo;
    }
}
