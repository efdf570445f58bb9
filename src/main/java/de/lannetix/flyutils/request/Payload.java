package de.lannetix.flyutils.request;

/**
 * In HttpRequest, getContent returns a File, a String or a Bitmap, depending on the callback's
 * type argument.
 */
public interface Payload <T>{
	public T getContent();
}
