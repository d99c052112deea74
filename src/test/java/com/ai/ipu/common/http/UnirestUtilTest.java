/*
 * Checks UnirestUtil against a MockWebServer. Each test queues its canned responses, makes the
 * call, then takes the recorded requests in arrival order to check method, path, headers and body.
 * Timeouts and default headers are static settings, so resetUnirest undoes them after every test,
 * and the proxy test clears its own proxy; otherwise they would leak into the next test. Timeout
 * tests use a response that never comes and rely on the read timeout to end the call.
 */
package com.ai.ipu.common.http;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UnirestUtilTest {

    /**
     * As a JUnit rule the server starts before each test and shuts down after it, so every test
     * gets a fresh port and an empty request queue.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, failed ones included, because header and timeout settings persist in
     * the static UnirestUtil.
     */
    @After
    public void resetUnirest() {
        UnirestUtil.clearHeaders();
        // Puts 5000 and 60000 back as the stored default, replacing the 1000/300 pair that the
        // restore test stores, whose second value is short enough to end slow reads.
        UnirestUtil.setDefaultTimeout(5000, 60000);
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private static Map<String, Object> param() {
        return Collections.<String, Object>singletonMap("name", "ipu");
    }

    private static Map<String, String> header() {
        return Collections.singletonMap("X-Test", "yes");
    }

    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    @Test
    public void formPostSendsFieldsAndHeadersAndReturnsBody() throws Exception {
        server.enqueue(new MockResponse().setBody("done"));
        assertEquals("done", UnirestUtil.requestByPost(url("/form"), param(), header()));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/form", request.getPath());
        assertEquals("yes", request.getHeader("X-Test"));
        assertEquals("name=ipu", request.getBody().readUtf8());
    }

    @Test
    public void textPostSendsBodyAsGiven() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ok\":true}"));
        String answer = UnirestUtil.requestByPost(url("/json"), Collections.singletonMap("Content-Type", "application/json"), "{\"a\":1}");
        assertEquals("{\"ok\":true}", answer);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("application/json", request.getHeader("Content-Type"));
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
    }

    @Test
    public void asyncPostHandsAnswerToCallback() throws Exception {
        server.enqueue(new MockResponse().setBody("later"));
        CompletableFuture<String> answer = new CompletableFuture<>();
        UnirestUtil.requestByPostAsync(url("/async"), param(), new Callback<String>() {
            public void completed(HttpResponse<String> response) {
                answer.complete(response.getBody());
            }

            public void failed(UnirestException e) {
                answer.completeExceptionally(e);
            }

            public void cancelled() {
                answer.cancel(false);
            }
        }, header());
        // Waits at most ten seconds, so a callback that never fires fails the test instead of
        // hanging it.
        assertEquals("later", answer.get(10, TimeUnit.SECONDS));
        RecordedRequest request = server.takeRequest();
        assertEquals("yes", request.getHeader("X-Test"));
        assertEquals("name=ipu", request.getBody().readUtf8());
    }

    @Test
    public void downloadByPostReturnsBodyBytes() throws Exception {
        // The bytes include 0 and 0xff, which decoding as text would alter, so the stream must
        // hand back raw bytes.
        byte[] content = {0, 1, 2, (byte) 0xff};
        server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        InputStream in = UnirestUtil.downloadByPost(url("/download"), param(), header());
        byte[] got = new byte[8];
        // The buffer is larger than the body, so a single read returning 4 shows that the whole
        // body arrived and nothing more.
        assertEquals(4, in.read(got));
        assertEquals(0xff, got[3] & 0xff);
        assertEquals("name=ipu", server.takeRequest().getBody().readUtf8());
    }

    @Test
    public void uploadByPostSendsFilesAsMultipartParts() throws Exception {
        File file = folder.newFile("report.txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> param = new HashMap<>(param());
        // The File value is expected to arrive as a multipart part named after its map key and
        // carrying its own file name, next to the plain name field.
        param.put("file", file);
        server.enqueue(new MockResponse().setBody("stored"));
        assertEquals("stored", UnirestUtil.uploadByPost(url("/upload"), param, header()));
        RecordedRequest request = server.takeRequest();
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"file\"; filename=\"report.txt\""));
        assertTrue(body.contains("file content"));
        assertTrue(body.contains("name=\"name\""));
    }

    @Test
    public void getSendsParamAsQueryAndDecodesUtf8() throws Exception {
        // The response declares ISO-8859-1 but carries UTF-8 bytes, so expecting "héllo" means
        // requestByGet must decode as UTF-8 rather than by the declared charset.
        server.enqueue(new MockResponse().setHeader("Content-Type", "text/plain; charset=ISO-8859-1")
                .setBody(new Buffer().writeUtf8("héllo")));
        assertEquals("héllo", UnirestUtil.requestByGet(url("/get"), param(), header()));
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/get?name=ipu", request.getPath());
        assertEquals("yes", request.getHeader("X-Test"));
    }

    @Test
    public void getStreamReturnsBody() throws Exception {
        server.enqueue(new MockResponse().setBody("streamed"));
        assertEquals("streamed", read(UnirestUtil.requestStreamByGet(url("/stream"), param(), header())));
        assertEquals("/stream?name=ipu", server.takeRequest().getPath());
    }

    private void assertSlowGetTimesOut() {
        // NO_RESPONSE takes the request but never answers, so only the read timeout can end the
        // call; the test's 10 s limit catches a timeout that did not take effect.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        try {
            UnirestUtil.requestByGet(url("/slow"), null);
            fail("expected a read timeout");
        } catch (UnirestException expected) {
        }
    }

    @Test(timeout = 10000)
    public void setTimeoutEndsSlowRead() throws Exception {
        UnirestUtil.setTimeout(1000, 300);
        assertSlowGetTimesOut();
    }

    @Test(timeout = 10000)
    public void restoreDefaultTimeoutReturnsToStoredDefaultNotLastTimeout() throws Exception {
        UnirestUtil.setDefaultTimeout(1000, 300);
        // A later setTimeout with a long read timeout must not become what restoreDefaultTimeout
        // goes back to.
        UnirestUtil.setTimeout(1000, 60000);
        UnirestUtil.restoreDefaultTimeout();
        assertSlowGetTimesOut();
    }

    @Test
    public void proxyReceivesRequestsForOtherHosts() throws Exception {
        server.enqueue(new MockResponse().setBody("via proxy"));
        UnirestUtil.setProxy(server.getHostName(), server.getPort());
        try {
            assertEquals("via proxy", UnirestUtil.requestByGet("http://example.invalid/page", param()));
            // A request sent through a proxy carries the absolute URI in its request line, which
            // shows the mock server received it as a proxy and not as the target.
            assertEquals("GET http://example.invalid/page?name=ipu HTTP/1.1", server.takeRequest().getRequestLine());
        } finally {
            // Cleared directly on Unirest because resetUnirest does not touch the proxy; left set,
            // it would send later requests to this test's server after it has shut down.
            Unirest.setProxy(null);
        }
    }

    @Test
    public void defaultHeadersGoOnEveryRequestUntilCleared() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        UnirestUtil.setHeaders(Collections.singletonMap("X-Default", "on"));
        UnirestUtil.requestByPost(url("/one"), param());
        UnirestUtil.clearHeaders();
        UnirestUtil.requestByPost(url("/two"), param());
        // Requests come out in arrival order, so the first is /one with the header and the second
        // is /two without it.
        assertEquals("on", server.takeRequest().getHeader("X-Default"));
        assertNull(server.takeRequest().getHeader("X-Default"));
    }

    @Test
    public void emptyParamSendsNoFieldsOrQuery() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        UnirestUtil.requestByPost(url("/post"), new HashMap<String, Object>());
        UnirestUtil.requestByGet(url("/get"), new HashMap<String, Object>());
        // An empty map gives an empty POST body and, on the GET, no '?' at all.
        assertEquals(0, server.takeRequest().getBodySize());
        assertEquals("/get", server.takeRequest().getPath());
    }

    @Test
    public void loggerLogsErrorsAtSevere() {
        // IpuLoggerFactory names the java.util.logging logger after the class, so a handler added
        // here sees what UnirestUtil.log writes.
        Logger logger = Logger.getLogger(UnirestUtil.class.getName());
        CompletableFuture<LogRecord> logged = new CompletableFuture<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.complete(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            UnirestUtil.log.error("read failed");
            // Handlers are called on the logging thread, so the record is already there; if
            // nothing was logged, getNow(null) returns null and getLevel throws.
            assertEquals(Level.SEVERE, logged.getNow(null).getLevel());
            assertEquals("read failed", logged.getNow(null).getMessage());
        } finally {
            logger.removeHandler(handler);
        }
    }
}
