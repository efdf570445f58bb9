/*
 * Callback pair through which Hotspot.disconnect reports the portal's reply or a failure.
 */
package de.alravan.freewifi;

public interface DisconnectListener {
    void onDisconnectResponse(String response);
    void onDisconnectError();
}
