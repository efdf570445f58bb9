/*
 * Runs one HTTP GET or form POST per execute call on an AsyncTask and hands the answer to a
 * ResponseCallback on the main thread. The callback's type argument, read once by reflection,
 * decides both how the body is read and what onSuccess gets: a trimmed String, a JSONObject, a
 * File or a Bitmap, the last two after the body is streamed to disk. RequestTask reads the outer
 * object's method, headers and file settings when it runs, so changes made after execute can still
 * affect a request that has not started yet. Exceptions and non-200 answers reach onFailure as a
 * Result.
 */
package de.lannetix.flyutils.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpRequest-Klasse, welche zum Verbinden und Senden von Daten, sowie empfangen von Daten an einen Server genutzt werden kann.
 * <p/>
 * Beispiel:
 * <p/>
 * Instanz holen, Methode und Daten-Typ setzen
 * HttpRequest request = new HttpRequest(context, new ResponseCallback<JSONObject>(){
 * <p/>
 * public void onSuccess(JSONObject content) {
 * // hier kann der JSONObject verarbeitet werden
 * }
 * <p/>
 * public void onFailure(Result<Payload> content) {
 * // hier kann eine Fehlermeldung ausgegeben werden
 * }
 * <p/>
 * }
 * );
 * <p/>
 * // HTTP-Method definieren
 * request.setMethod("POST");
 * <p/>
 * // Senden an die zu verbindende URL
 * request.execute("http://www.example.com/test.php");
 */
public class HttpRequest {

    private final String tag = HttpRequest.class.getSimpleName();
    private Context context;
    private String method = "GET";
    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * When set, downloads go to filesDir/downloaded_db/<name>, the folder FileCopier also uses;
     * this takes precedence over customFile.
     */
    private String downloadFileName;
    private File customFile;
    /**
     * When true, performRequest installs a trust manager that delegates to the platform default
     * before opening the connection.
     */
    private boolean ignoreSsl = false;
    /**
     * Simple class name of the callback's type argument, e.g. "JSONObject". performRequest and
     * deliverResult compare it as a string, so only "String", "JSONObject", "File" and "Bitmap"
     * lead to onSuccess.
     */
    private String responseType;

    /**
     * Raw type: onSuccess accepts any Object, and deliverResult chooses what to pass by
     * responseType.
     */
    private ResponseCallback callback;

    public HttpRequest(Context context, ResponseCallback rc) {
        // callback must be assigned before resolveTypeName runs, because that method reads it.
        this.callback = rc;
        this.responseType = resolveTypeName();
        this.context = context;
    }

    private String resolveTypeName() {
        // The callback's class must implement ResponseCallback as its first interface with a
        // concrete class argument, as an anonymous new ResponseCallback<JSONObject>(){...} does; a
        // raw implementation or a type variable makes one of these casts throw ClassCastException.
        ParameterizedType callbackType = (ParameterizedType) callback.getClass().getGenericInterfaces()[0];
        Class<?> cls = (Class<?>) callbackType.getActualTypeArguments()[0];
        return cls.getSimpleName();
    }

    /**
     * Setzt das HttpRequest method zum verbinden mit dem Server
     *
     * @param method Method
     */
    public void setMethod(String method) {
        // Upper-casing lets "post" match the POST check. Any other method sends GET, because
        // setRequestMethod is only called for POST.
        this.method = method.toUpperCase();
    }

    /**
     * HTTP-Request ausfuehren
     *
     * @param url URL
     */
    public void execute(String url) {
        RequestParams p = new RequestParams(url);
        // An AsyncTask runs only once, so each call starts a fresh task.
        new RequestTask().execute(p);
    }

    /**
     * HTTP-Request ausfuehren und bei POST die Parameter als Formular senden
     *
     * @param url        URL
     * @param postParams Parameter (POST)
     */
    public void execute(String url, List<Pair> postParams) {
        RequestParams p = new RequestParams(url);
        // Used as the form body only when method is POST; for GET the list is ignored.
        p.postParams = postParams;
        new RequestTask().execute(p);
    }

    /**
     * Action definieren, die aus dem Hintergrund-Thread heraus ausgefuehrt wird
     */
    private class RequestTask extends AsyncTask<RequestParams, Void, Result<Payload>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Result<Payload> doInBackground(RequestParams... args) {
            // Runs on the worker thread. The returned Result goes to onPostExecute on the main
            // thread, which is skipped if the task is cancelled.
            return executeRequest(args);
        }

        @Override
        protected void onPostExecute(Result<Payload> result) {
            // Runs on the main thread, so the callbacks may touch the UI.
            deliverResult(result);
        }

        /**
         * Actions, die aus dem Hintergrund Thread heraus ausgefuehrt wird
         */
        protected Result<Payload> executeRequest(final RequestParams... args) {
            try {
                // Only the first RequestParams is used. A null Payload, from a non-200 answer or a
                // cancelled download, becomes a Result whose value and error are both null.
                return new Result<>(performRequest(args[0].url, args[0].postParams));
            } catch (KeyException | NoSuchAlgorithmException | IOException e) {
                Log.e(tag, "Error during executeRequest", e);
                e.printStackTrace();
                return new Result<Payload>(e);
            }
        }

        /**
         * Ausfuehren des Requests.
         */
        private Payload performRequest(String url, final List<Pair> postParams) throws IOException, KeyManagementException, NoSuchAlgorithmException {

            StringBuilder builder = new StringBuilder();
            URL requestUrl = new URL(url);
            // Declared outside the try so the catch can close the stream if the failure came after
            // it was opened.
            InputStream inputStream = null;
            File outputFile = null;

            HttpURLConnection httpURLConnection = null;
            try {
                if (ignoreSsl) {
                    Log.i(tag, "SSL Certificate checked by platform trust manager");
                    // SSL-Zertifikate mit dem Standard-TrustManager der Plattform pruefen

                    SSLContext sslContext = null;
                    final X509TrustManager platformTrust = defaultTrustManager();
                    // Create a trust manager that validates certificate chains with the platform default
                    TrustManager[] platformTrustManagers = new TrustManager[]{new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(
                                java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                            platformTrust.checkClientTrusted(certs, authType);
                        }

                        @Override
                        public void checkServerTrusted(
                                java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                            platformTrust.checkServerTrusted(certs, authType);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return platformTrust.getAcceptedIssuers();
                        }
                    }};

                    // Install the trust manager

                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, platformTrustManagers, null);


                    // This replaces the process-wide default socket factory, so it applies to
                    // every HttpsURLConnection created afterwards, not just to this request.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                }

                // A protocol of exactly "http" gets a plain connection; anything else is cast to
                // HttpsURLConnection.
                if (requestUrl.getProtocol().equals("http")) {
                    httpURLConnection = (HttpURLConnection) requestUrl.openConnection();
                } else {
                    httpURLConnection = (HttpsURLConnection) requestUrl.openConnection();
                }

                // add headers to the connection
                for (String key : headers.keySet()) {
                    // Headers are set before any output or response call, as HttpURLConnection
                    // requires.
                    httpURLConnection.setRequestProperty(key, headers.get(key));
                }

                if (method.equals("POST")) {
                    httpURLConnection.setDoOutput(true);
                    httpURLConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    httpURLConnection.setRequestMethod("POST");
                    OutputStreamWriter wr = new OutputStreamWriter(
                            httpURLConnection.getOutputStream());
                    // The parameters given to execute are the body; without them it is empty.
                    wr.write(encodeParams(postParams));
                    wr.close();
                }

                // Only 200 counts as success. Any other code, such as 201 or 404, is logged and
                // yields a null Payload, so onFailure gets a Result without an exception.
                if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = httpURLConnection.getInputStream();
                    if (responseType.equals("File") || responseType.equals("Bitmap")) {
                        int n = 0;
                        byte[] bytesIn = new byte[4096];
                        // Destination order: downloadFileName under filesDir/downloaded_db first,
                        // then customFile, and a new temp file in the cache dir when neither is
                        // set. Parent folders are created where needed.
                        if (downloadFileName != null) {
                            outputFile = new File(context.getFilesDir() + File.separator
                                    + "downloaded_db" + File.separator
                                    + downloadFileName);
                            if (!outputFile.getParentFile().exists()) {
                                outputFile.getParentFile().mkdirs();
                            }
                        } else if (customFile == null) {
                            outputFile = File.createTempFile("tmp", "download",
                                    context.getCacheDir());
                        } else {
                            Log.i(tag, "handle custom File path");
                            outputFile = customFile;
                            if (!outputFile.getParentFile().exists()) {
                                outputFile.getParentFile().mkdirs();
                            }
                        }
                        // The file is closed on every path: done, cancelled or failed.
                        try (OutputStream out = new FileOutputStream(outputFile)) {
                            while ((n = inputStream.read(bytesIn)) != -1) {
                                // Cancellation is checked once per chunk of up to 4096 bytes.
                                // Returning null stops the download and leaves the bytes written
                                // so far in the file.
                                if (isCancelled()) {
                                    inputStream.close();
                                    return null;
                                }
                                out.write(bytesIn, 0, n);
                            }
                        }
                    } else if (!responseType.equals("Bitmap")) {
                        // Bitmap-Antworten werden hier nicht gelesen
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(inputStream));
                        // readLine drops line breaks, so a body "a\nb" becomes "ab". Every type
                        // other than File and Bitmap, unsupported ones included, is read as text
                        // here.
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            builder.append(line);
                        }
                    }
                } else {
                    Log.e(tag,
                            "ResponseCode: " + httpURLConnection.getResponseCode());
                    return null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (inputStream != null) {
                    inputStream.close();
                }
                // A broken connection or read is a failure, not a payload with what was read.
                throw e;
            } finally {
                if (httpURLConnection != null) {
                    // Runs on success, on the null return and on a thrown error alike.
                    httpURLConnection.disconnect();
                }
            }

            // The File case hands out the file written above; nothing here deletes it, temp files
            // included.
            if (responseType.equals("File")) {
                final File downloadedFile = outputFile;
                return new Payload() {
                    public File getFile() {
                        return downloadedFile;
                    }

                    @Override
                    public Object getContent() {
                        return getFile();
                    }
                };
            }
            if (responseType.equals("Bitmap")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass only fills options with the image size and decodes no pixels; the
                // second pass, with the flag cleared, decodes the image. decodeFile returns null
                // for data it cannot decode, and that null is passed on to onSuccess.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(outputFile.getAbsolutePath(),
                        options);
                options.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeFile(outputFile.getAbsolutePath(), options);
                return new Payload() {
                    public Bitmap getBitmap() {
                        return bitmap;
                    }

                    @Override
                    public Object getContent() {
                        return getBitmap();
                    }
                };
            }
            // Every type other than File and Bitmap gets the text read above; deliverResult then
            // trims or parses it.
            final String res = builder.toString();
            return new Payload() {
                public String getText() {
                    return res;
                }

                @Override
                public Object getContent() {
                    return getText();
                }
            };
        }

        private X509TrustManager defaultTrustManager() throws NoSuchAlgorithmException, KeyManagementException {
            // Initialising with a null KeyStore loads the platform's default trusted certificates;
            // the first X509TrustManager found is used.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            try {
                tmf.init((KeyStore) null);
            } catch (KeyStoreException e) {
                throw new KeyManagementException(e);
            }
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
            throw new KeyManagementException("no X509TrustManager available");
        }

        /**
         * Encode params for POST
         */
        private String encodeParams(final List<Pair> postParams)
                throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;
            if (postParams != null) {
                // Example: [("a","1"), ("b","x y")] encodes to "a=1&b=x+y". A null or empty list
                // gives an empty body.
                for (Pair pair : postParams) {
                    if (first)
                        first = false;
                    else
                        result.append("&");

                    result.append(URLEncoder.encode(pair.first.toString(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(pair.second.toString(), "UTF-8"));
                }
            }

            return result.toString();
        }

        /**
         * Uebergibt das Ergebnis des HTTP-Requests an den Callback.
         */
        protected void deliverResult(final Result<Payload> content) {
            try {
                // A null value means a non-200 answer. Exceptions from the request also arrive
                // with a null value, so both take the onFailure branch.
                if (content.getValue() != null) {
                    switch (responseType) {
                        case "String":
                            // Leading and trailing whitespace is removed, so " ok " arrives as
                            // "ok".
                            callback.onSuccess(((String) content.getValue().getContent()).trim());
                            break;
                        case "JSONObject":
                            try {
                                // Only an object is passed to onSuccess. Any other JSON value, such
                                // as "[1]" or "\"x\"", and empty or non-JSON text go to onFailure.
                                Object json = new JSONObject(((String) content.getValue().getContent()).trim());
                                callback.onSuccess(json);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                callback.onFailure(new Result<Payload>(e));
                            }
                            break;
                        case "Bitmap":
                            callback.onSuccess(content.getValue().getContent());
                            break;
                        case "File":
                            callback.onSuccess(content.getValue().getContent());
                            break;
                        default:
                            // Any other type argument, e.g. Integer, ends here after the body was
                            // already read as text, and goes to onFailure below.
                            throw new UnsupportedDataTypeException(responseType + " data type is not supported");
                    }

                } else {
                    callback.onFailure(content);
                    // For a non-200 answer getError is null, so only the message is logged.
                    Log.e(tag, "Fehler beim Request", content.getError());
                }
            } catch (UnsupportedDataTypeException e) {
                e.printStackTrace();
                callback.onFailure(new Result<Payload>(e));
                return;
            }
        }
    }

    /**
     * RequestParams-Klasse, welche dazu genutzt wird die URL und zusaetzliche Parameter (POST) zu speichern.
     */
    private class RequestParams {
        String url;
        List<Pair> postParams;

        RequestParams(String url) {
            this.url = url;
            this.postParams = null;
        }

        @Override
        public String toString() {
            return "Params{url='" + url + "', postParams='" + postParams + "'}";
        }
    }
}
