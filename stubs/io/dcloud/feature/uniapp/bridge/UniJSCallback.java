// Stand-in for the uni-app host SDK, which the host app brings: only what the module uses.
package io.dcloud.feature.uniapp.bridge;

/** Hands a payload back to the JS caller. */
public interface UniJSCallback {
    /** Answers once; the JS callback ends with it. */
    void invoke(Object data);

    /** Answers and keeps the JS callback alive for later payloads. */
    void invokeAndKeepAlive(Object data);
}
