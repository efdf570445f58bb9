/*
 * Callback pair through which Hotspot.authenticate reports the portal's login reply or a failure.
 */
package de.alravan.freewifi;

public interface AuthListener {
    void onAuthResponse(String response);
    void onAuthError();
}
