// Stand-in for the uni-app host SDK, which the host app brings: only what the module uses.
package io.dcloud.feature.uniapp;

import android.content.Context;

/** The host's page instance, holding the context that the host runs in. */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
