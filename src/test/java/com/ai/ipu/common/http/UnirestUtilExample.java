/*
 * Runs the calls of UnirestUtil once against a live server named by the first argument and prints
 * each returned body under a numbered label. The argument must end in a slash, because paths are
 * appended straight to it. The asynchronous POST is started after the stream GET and printed once
 * its callback fires, so labels are not in call order. Timeout, default-header and proxy settings
 * come last, since each one affects the requests that follow it.
 */
package com.ai.ipu.common.http;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.http.async.Callback;
import com.mashape.unirest.http.exceptions.UnirestException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CompletableFuture;

/**
 * Calls each job of UnirestUtil once against a server, e.g. stubs/EchoServer.java, and prints what came back.
 * Run with: mvn -q test-compile exec:java -Dexec.args=http://localhost:8080/
 */
public class UnirestUtilExample {

    public static void main(String[] args) throws Exception {
        String url = args[0];
        Map<String, Object> param = new HashMap<>();
        param.put("name", "ipu");
        param.put("page", 1);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Example", "yes");

        print("1 form POST", UnirestUtil.requestByPost(url + "form", param, headers));
        // Content-Type is added only for the text POST and removed right after, so the later
        // download and upload calls do not go out labelled as JSON.
        headers.put("Content-Type", "application/json");
        print("2 text POST", UnirestUtil.requestByPost(url + "json", headers, "{\"name\":\"ipu\"}"));
        headers.remove("Content-Type");

        print("4 download by POST", read(UnirestUtil.downloadByPost(url + "download", param, headers)));

        File file = File.createTempFile("unirest-example", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file content".getBytes("UTF-8"));
        Map<String, Object> upload = new HashMap<>(param);
        upload.put("file", file);
        print("5 upload by POST", UnirestUtil.uploadByPost(url + "upload", upload, headers));

        print("6 GET", UnirestUtil.requestByGet(url + "get", param, headers));
        print("7 GET stream", read(UnirestUtil.requestStreamByGet(url + "stream", param, headers)));

        // The callback runs on another thread, and the future carries its body, error or
        // cancellation back, so get() below blocks until one of them happens.
        CompletableFuture<String> async = new CompletableFuture<>();
        UnirestUtil.requestByPostAsync(url + "async", param, new Callback<String>() {
            public void completed(HttpResponse<String> response) {
                async.complete(response.getBody());
            }

            public void failed(UnirestException e) {
                async.completeExceptionally(e);
            }

            public void cancelled() {
                async.cancel(false);
            }
        }, headers);
        print("3 async form POST", async.get());
        // The timeout and proxy settings below make new clients; close the ones the async call started.
        Unirest.shutdown();

        UnirestUtil.setTimeout(2000, 10000);
        print("8 after setTimeout", UnirestUtil.requestByGet(url + "timeout", null));
        UnirestUtil.setDefaultTimeout(3000, 30000);
        UnirestUtil.restoreDefaultTimeout();
        print("9 after restoreDefaultTimeout", UnirestUtil.requestByGet(url + "default-timeout", null));

        Map<String, String> defaults = new HashMap<>();
        defaults.put("X-Default", "on every request");
        UnirestUtil.setHeaders(defaults);
        print("11 with default headers", UnirestUtil.requestByGet(url + "headers", null));
        UnirestUtil.clearHeaders();

        URL server = new URL(url);
        // The echo server itself acts as the proxy, so the URL must name its port explicitly;
        // URL.getPort() gives -1 otherwise.
        UnirestUtil.setProxy(server.getHost(), server.getPort());
        print("10 through the proxy", UnirestUtil.requestByGet("http://example.invalid/proxied", null));

        Unirest.shutdown();
    }

    /**
     * The \A delimiter makes the whole stream one token, so an empty stream yields "" instead of
     * throwing; closing the scanner also closes the stream.
     */
    private static String read(InputStream in) {
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }

    private static void print(String job, String echo) {
        System.out.println("== " + job + "\n" + echo);
    }
}
