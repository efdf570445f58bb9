/*
 * Runs HttpRequest and AssetDownloader against a local HttpServer that is started fresh for each
 * test. Its single handler picks the body and status by path and records the method and body it
 * received. A test starts a request through get, which pumps the main looper with waitFor until a
 * callback fills one of the answer slots: the success value in the first, the failure Result in
 * the second. Because the wait ends as soon as either slot is non-null, tests clear the slot they
 * check before reusing it. AssetDownloader replies come back as Bundles through a Messenger whose
 * Handler runs on the main looper.
 */
package de.lannetix.flyutils;

import static de.alravan.freewifi.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import de.lannetix.flyutils.core.AssetDownloader;
import de.lannetix.flyutils.request.HttpRequest;
import de.lannetix.flyutils.request.Payload;
import de.lannetix.flyutils.request.ResponseCallback;
import de.lannetix.flyutils.request.Result;
import de.lannetix.flyutils.request.UnsupportedDataTypeException;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    /**
     * The path is relative, so the tests need the module folder as their working directory.
     */
    private static final byte[] PNG = readPng();

    private HttpServer server;
    /**
     * Set by the handler on each request, so tests can check what HttpRequest actually sent.
     */
    private String lastMethod;
    private String lastBody;
    /** What a callback got: the success value, or the failure result. */
    private final Object[] answer = new Object[2];

    private static byte[] readPng() {
        try {
            return Files.readAllBytes(Paths.get("src/main/res/drawable/btn_pill.png"));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            // Any path not listed here, such as /broken or /missing, gets a body that is not valid
            // JSON.
            byte[] body = path.equals("/image.png") ? PNG
                    : path.equals("/text") || path.equals("/cut") ? " Hallo\nWelt \n".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/json") ? "{\"a\": 1}".getBytes(StandardCharsets.UTF_8)
                    : path.equals("/array") ? "[1]".getBytes(StandardCharsets.UTF_8)
                    : "{kein json".getBytes(StandardCharsets.UTF_8);
            // A length of 0 makes HttpServer send the body chunked. Throwing before close leaves
            // /cut's chunked answer unterminated, so the client sees a truncated response, while
            // /missing gets status 404 with a full body.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/cut") ? 0 : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            if (path.equals("/cut")) {
                // The connection drops before the answer is complete.
                out.flush();
                throw new IOException("connection lost");
            }
            out.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Both slots have to be in the state the caller expects: a leftover value from an earlier
     * request would end the wait at once.
     */
    private void get(HttpRequest request, String path) {
        request.execute(url(path));
        waitFor(() -> answer[0] != null || answer[1] != null);
    }

    private void succeeded(Object content) {
        answer[0] = content;
    }

    private void failed(Result<Payload> result) {
        answer[1] = result;
    }

    @Test
    public void stringAnswerIsTrimmedTextForGetAndPost() {
        get(new HttpRequest(app(), new ResponseCallback<String>() {
            public void onSuccess(String content) { succeeded(content); }
            public void onFailure(Result<Payload> content) { failed(content); }
        }), "/text");
        // The body " Hallo\nWelt \n" arrives as "HalloWelt", without its line breaks and outer
        // spaces.
        assertEquals("HalloWelt", answer[0]);
        assertEquals("GET", lastMethod);

        answer[0] = null;
        HttpRequest post = new HttpRequest(app(), new ResponseCallback<String>() {
            public void onSuccess(String content) { succeeded(content); }
            public void onFailure(Result<Payload> content) { failed(content); }
        });
        // The method is given in lower case, yet the server records "POST".
        post.setMethod("post");
        post.execute(url("/text"), List.of(new Pair<>("a", "1"), new Pair<>("b", "x y")));
        // Only the success slot is checked here, because the first request left the failure slot
        // empty.
        waitFor(() -> answer[0] != null);
        assertEquals("POST", lastMethod);
        // The pairs are sent form-encoded in their order, with the space in "x y" written as "+".
        assertEquals("a=1&b=x+y", lastBody);
        assertEquals("HalloWelt", answer[0]);
    }

    @Test
    public void jsonAnswerIsParsedAndBrokenJsonFails() throws Exception {
        get(new HttpRequest(app(), new ResponseCallback<JSONObject>() {
            public void onSuccess(JSONObject content) { succeeded(content); }
            public void onFailure(Result<Payload> content) { failed(content); }
        }), "/json");
        assertEquals(1, ((JSONObject) answer[0]).getInt("a"));

        answer[0] = null;
        get(new HttpRequest(app(), new ResponseCallback<JSONObject>() {
            public void onSuccess(JSONObject content) { succeeded(content); }
            public void onFailure(Result<Payload> content) { failed(content); }
        }), "/broken");
        // Unparsable JSON goes to onFailure with an error set, and onSuccess is not called.
        assertNull(answer[0]);
        assertNotNull(((Result<?>) answer[1]).getError());

        answer[1] = null;
        get(new HttpRequest(app(), new ResponseCallback<JSONObject>() {
            public void onSuccess(JSONObject content) { succeeded(content); }
            public void onFailure(Result<Payload> content) { failed(content); }
        }), "/array");
        assertNull(answer[0]);
        assertNotNull(((Result<?>) answer[1]).getError());
    }

    @Test
    public void fileAndBitmapAnswersAreSavedAndDecoded() throws Exception {
        get(new HttpRequest(app(), new ResponseCallback<File>() {
            public void onSuccess(File content) { succeeded(content); }
            public void onFailure(Result<Payload> content) { failed(content); }
        }), "/image.png");
        // A File answer holds the downloaded bytes unchanged.
        assertArrayEquals(PNG, Files.readAllBytes(((File) answer[0]).toPath()));

        answer[0] = null;
        get(new HttpRequest(app(), new ResponseCallback<Bitmap>() {
            public void onSuccess(Bitmap content) { succeeded(content); }
            public void onFailure(Result<Payload> content) { failed(content); }
        }), "/image.png");
        Bitmap bitmap = (Bitmap) answer[0];
        // The expected size is that of btn_pill.png, so changing that drawable breaks this test.
        assertEquals(96, bitmap.getWidth());
        assertEquals(48, bitmap.getHeight());
    }

    @Test
    public void aNon200StatusABrokenConnectionAndAnUnsupportedTypeFail() {
        // A 404 status and a body cut off mid-transfer both reach onFailure. answer[0] stays null
        // for the whole loop.
        for (String path : new String[]{"/missing", "/cut"}) {
            answer[1] = null;
            get(new HttpRequest(app(), new ResponseCallback<String>() {
                public void onSuccess(String content) { succeeded(content); }
                public void onFailure(Result<Payload> content) { failed(content); }
            }), path);
            assertNull(answer[0]);
            assertNotNull(answer[1]);
        }

        answer[1] = null;
        get(new HttpRequest(app(), new ResponseCallback<Integer>() {
            public void onSuccess(Integer content) { succeeded(content); }
            public void onFailure(Result<Payload> content) { failed(content); }
        }), "/text");
        assertNull(answer[0]);
        assertTrue(((Result<?>) answer[1]).getError() instanceof UnsupportedDataTypeException);
    }

    @Test
    public void assetDownloaderCopiesIntoAssetsWithTheSuffixAndRefusesPathsOutsideIt() throws Exception {
        List<Bundle> replies = new ArrayList<>();
        // The Handler runs on the main looper, which waitFor idles, so replies arrive while
        // waiting.
        Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), message -> replies.add(message.getData())));

        download("logo.png", messenger);
        waitFor(() -> replies.size() == 1);
        Bundle reply = replies.get(0);
        assertTrue(reply.getBoolean("SUCCESS"));
        // The reply names a file starting with "tmp" and echoes the AFP and CONVERT extras.
        assertTrue(reply.getString("FILENAME").startsWith("tmp"));
        assertEquals("afp", reply.getString("AFP"));
        assertEquals("small", reply.getString("CONVERT"));
        // The file is saved under the data dir's assets folder, with the CONVERT value added as a
        // suffix: logo.png with "small" gives logo_small.png.
        File copy = new File(app().getApplicationInfo().dataDir, "assets/logo_small.png");
        assertArrayEquals(PNG, Files.readAllBytes(copy.toPath()));

        // "../escaped.png" would lead out of the assets folder. The reply reports failure, and no
        // file appears beside that folder.
        download("../escaped.png", messenger);
        waitFor(() -> replies.size() == 2);
        assertFalse(replies.get(1).getBoolean("SUCCESS"));
        assertFalse(new File(app().getApplicationInfo().dataDir, "escaped_small.png").exists());

        // A download without extras gets no reply and does not hold up the next one.
        ServiceController<AssetDownloader> service = Robolectric.buildService(AssetDownloader.class,
                new Intent(app(), AssetDownloader.class).setData(Uri.parse(url("/image.png")))).create();
        // Both commands reach the same service instance, the second with start id 2. The third
        // reply therefore shows that the service went on after the request it could not answer.
        service.startCommand(0, 1);
        service.withIntent(downloadIntent("second.png", messenger)).startCommand(0, 2);
        waitFor(() -> replies.size() == 3);
        assertTrue(replies.get(2).getBoolean("SUCCESS"));
    }

    /**
     * The extras under the keys AssetDownloader reads. The messenger's key carries the class's
     * full name.
     */
    private Intent downloadIntent(String fileName, Messenger messenger) {
        return new Intent(app(), AssetDownloader.class)
                .setData(Uri.parse(url("/image.png")))
                .putExtra("FILENAME", fileName)
                .putExtra("CONVERT", "small")
                .putExtra("AFP", "afp")
                .putExtra("de.lannetix.flyutils.core.AssetDownloader.EXTRA_MESSENGER", messenger);
    }

    /**
     * Each call builds a new service instance and starts it with id 1.
     */
    private void download(String fileName, Messenger messenger) {
        Robolectric.buildService(AssetDownloader.class, downloadIntent(fileName, messenger)).create().startCommand(0, 1);
    }
}
