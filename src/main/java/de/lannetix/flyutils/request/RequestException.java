/*
 * Checked exception for request errors, carrying no message or cause.
 */
package de.lannetix.flyutils.request;

public class RequestException extends Exception {

	public RequestException() {
	}

}
