// Stand-in for the uni-app host SDK, which the host app brings: only what the module uses.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/** Base of a native module; the host hands it its SDK instance before calling it. */
public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
