/*
 * Holds either a value or an exception; each constructor fills one field and leaves the other
 * null.
 */
package de.lannetix.flyutils.request;

public class Result<T> {

    private T value;
    private Exception error = null;

    public Result(T value) {
        this.value = value;
    }

    public Result(Exception error) {
        this.error = error;
    }

    public T getValue() {
        return value;
    }

    public Exception getError() {
        return error;
    }

}
