package de.lannetix.flyutils.request;

/**
 * The simple name of Type selects how HttpRequest reads the body. Both methods run on the main
 * thread from onPostExecute.
 */
public interface ResponseCallback<Type> {

    /**
     * Wird aufgerufen, wenn der Request erfolgreich war.
     * @param content
     */
    public void onSuccess(Type content);

    /**
     * Wird aufgerufen, wenn der Request nicht erfolgreich war.
     * @param content
     */
    public void onFailure(Result<Payload> content);

}
