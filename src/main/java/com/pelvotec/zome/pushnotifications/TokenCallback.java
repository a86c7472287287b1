/*
 * Receives the identifier PinpointHelper reports each time it registers a device token.
 */
package com.pelvotec.zome.pushnotifications;

interface TokenCallback {
    void onToken(String token);
}
