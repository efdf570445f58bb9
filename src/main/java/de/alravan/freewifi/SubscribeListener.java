/*
 * Callback pair through which Hotspot.subscribe delivers the portal's subscribe reply or reports a
 * failed request.
 */
package de.alravan.freewifi;

public interface SubscribeListener {
    void onSubscribeResponse(String response);
    void onSubscribeError();
}
