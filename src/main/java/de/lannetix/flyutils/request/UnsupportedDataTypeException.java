package de.lannetix.flyutils.request;

/**
 * Die Exception UnsupportedDataTypeException wird geworfen, wenn der Typ des ResponseCallback eines
 * HttpRequest nicht unterstuetzt wird.
 *
 * Unterstuetzt werden die Typen "String", "JSONObject", "File" und "Bitmap".
 * Ein Beispiel dafuer findet sich in HttpRequest.deliverResult(final Result<Payload> content)
 *
 */
public class UnsupportedDataTypeException extends Exception {

    /**
     * deliverResult catches it and passes it to onFailure, so it never reaches the caller of
     * execute.
     */
    public UnsupportedDataTypeException() {
    }

    public UnsupportedDataTypeException(String message) {
        super(message);
    }

}
