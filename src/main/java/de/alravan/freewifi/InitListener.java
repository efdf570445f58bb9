/*
 * Callback pair through which Hotspot.requestInit delivers the portal's init reply or reports a
 * failed request.
 */
package de.alravan.freewifi;

public interface InitListener {
    void onInitResponse(String response);
    void onInitError();
}
