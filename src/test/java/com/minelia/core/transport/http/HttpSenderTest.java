/*
 * Each test builds an HttpSender and checks one of three things: the echoed request text, the
 * status recorded in an HttpResponseWrapper, or the HttpTransportException thrown and its cause.
 * One plain server is started for the class and shared by all tests. The HTTPS servers are made
 * per test by https(...) and stopped in finally blocks. All servers run their handlers on one
 * cached thread pool, which is shut down after the class.
 */
package com.minelia.core.transport.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minelia.core.transport.http.HttpSender.MethodType;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpStatus;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

/**
 * Every request path of HttpSender against a JDK HTTP server on 127.0.0.1 that answers with what it
 * received: "METHOD uri", the request headers (names as the JDK server spells them, e.g.
 * "Content-type"), a blank line and the body. Request headers steer it: X-Status (answer code),
 * X-Delay (ms before answering), X-Cookie (sent back as Set-Cookie). Paths under /pauth require
 * Proxy-Authorization (407 first), /auth requires Basic credentials u:p.
 *
 * Keystores in src/test/resources/http (password "secret") were made with:
 * keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname CN=localhost
 *   -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore server.p12 -storepass secret
 * keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 36500 -dname CN=client
 *   -storetype PKCS12 -keystore client.p12 -storepass secret
 * keytool -exportcert -alias server|client -keystore server.p12|client.p12 -storepass secret -file X.cer
 * keytool -importcert -noprompt -alias server|client -file X.cer -storetype PKCS12 -keystore trust.p12
 *   -storepass secret
 */
class HttpSenderTest {

    /**
     * This password opens all three PKCS12 stores.
     */
    private static final char[] PASS = "secret".toCharArray();
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * Counts 407 answers for the whole class; only the proxy test reaches /pauth, so it expects
     * exactly 1.
     */
    private static final AtomicInteger PROXY_CHALLENGES = new AtomicInteger();
    private static HttpServer server;
    private static String url;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 picks a free port, and a backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", HttpSenderTest::echo);
        // /auth is the longer matching context path, so it wins over "/" for /auth URIs. Its
        // authenticator runs before echo, so a request without the credentials gets 401.
        server.createContext("/auth", HttpSenderTest::echo).setAuthenticator(new BasicAuthenticator("r") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return "u".equals(user) && "p".equals(password);
            }
        });
        // With the pool, a handler sleeping for X-Delay does not hold the server's own dispatcher
        // thread.
        server.setExecutor(POOL);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
        POOL.shutdownNow();
    }

    private static void echo(HttpExchange x) throws IOException {
        var in = x.getRequestHeaders();
        int status = in.containsKey("X-Status") ? Integer.parseInt(in.getFirst("X-Status")) : 200;
        if (in.containsKey("X-Delay")) {
            try {
                Thread.sleep(Long.parseLong(in.getFirst("X-Delay")));
            } catch (InterruptedException e) {
                // An interrupt, as from shutdownNow, ends the handler without answering.
                return;
            }
        }
        if (in.containsKey("X-Cookie")) {
            x.getResponseHeaders().add("Set-Cookie", in.getFirst("X-Cookie"));
        }
        // A /pauth request without Proxy-Authorization gets 407 and a Basic challenge; the body is
        // still echoed.
        if (x.getRequestURI().getPath().startsWith("/pauth") && !in.containsKey("Proxy-Authorization")) {
            PROXY_CHALLENGES.incrementAndGet();
            status = 407;
            x.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"p\"");
        }
        StringBuilder b = new StringBuilder(x.getRequestMethod() + " " + x.getRequestURI() + "\n");
        // TreeMap sorts header names, so the echo order is stable; several values of one header
        // are joined by commas.
        new TreeMap<>(in).forEach((k, v) -> b.append(k).append(": ").append(String.join(",", v)).append('\n'));
        byte[] out = b.append('\n').append(new String(x.getRequestBody().readAllBytes(), UTF_8)).toString().getBytes(UTF_8);
        // A 204 must have no body, and -1 tells the JDK server none follows; other codes send the
        // exact length.
        x.sendResponseHeaders(status, status == 204 ? -1 : out.length);
        if (status != 204) {
            x.getResponseBody().write(out);
        }
        x.close();
    }

    @Test
    void getSendsParamsAndHeadersAndReturnsErrorAnswers() throws Exception {
        HttpSender sender = new HttpSender();
        String got = sender.executeGet(url + "/g", Map.of("q", "a b&é"), Map.of("X-T", "1"));
        // "a b&é" encodes as a+b%26%C3%A9: the space becomes '+', '&' becomes %26 and é becomes
        // its UTF-8 bytes C3 A9.
        assertTrue(got.startsWith("GET /g?q=a+b%26%C3%A9\n"), got);
        // The JDK server rewrites header names with only the first letter capitalised, so "X-T"
        // arrives as "X-t".
        assertTrue(got.contains("\nX-t: 1\n"), got);

        HttpResponseWrapper w = new HttpResponseWrapper();
        // A 204 yields an empty string, and the wrapper records the status.
        assertEquals("", sender.executeGet(url, null, Map.of("X-Status", "204"), w));
        assertEquals(HttpStatus.NO_CONTENT, w.getResponseStatus());
        w = new HttpResponseWrapper();
        // Error codes do not throw; the echoed body is returned and the wrapper holds the status.
        assertTrue(sender.executeGet(url + "/e", null, Map.of("X-Status", "500"), w).startsWith("GET /e\n"));
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, w.getResponseStatus());
        assertTrue(sender.executeGet(url + "/n", null, Map.of("X-Status", "404")).startsWith("GET /n\n"));
    }

    @Test
    void formParamsGoInTheBodyAndSplitAsListRepeatsTheField() throws Exception {
        HttpSender sender = new HttpSender();
        // The _splitAsList suffix is dropped and the value is split on "$$", so "x$$y" is sent as
        // my_tag=x&my_tag=y.
        String got = sender.executePost(url + "/f", Map.of("a", "1", "my_tag_splitAsList", "x$$y"));
        assertTrue(got.startsWith("POST /f\n"), got);
        assertTrue(got.contains("Content-type: application/x-www-form-urlencoded; charset=UTF-8\n"), got);
        assertTrue(got.contains("my_tag=x&my_tag=y") && got.contains("a=1"), got);
        // PUT takes null headers and still sends form fields in the body, with é encoded as
        // %C3%A9.
        got = sender.executePut(url + "/f", Map.of("id_splitAsList", "1$$2", "b", "é"), null);
        assertTrue(got.startsWith("PUT /f\n") && got.contains("id=1&id=2") && got.contains("b=%C3%A9"), got);
    }

    @Test
    void rawBodyIsSentWithItsContentType() throws Exception {
        HttpSender sender = new HttpSender();
        // The cast selects the overload with a String body and a header map. Without a
        // Content-Type header, the body goes as text/xml in UTF-8.
        String got = sender.executePost(url + "/x", "<a/>", (Map<String, String>) null);
        assertTrue(got.startsWith("POST /x\n") && got.contains("Content-type: text/xml; charset=UTF-8\n"), got);
        // The returned text ends with a newline the echoed body lacks; the file written by
        // downloadToFile below has none.
        assertTrue(got.endsWith("\n\n<a/>\n"), got);
        HttpResponseWrapper w = new HttpResponseWrapper();
        // A Content-Type given in the headers replaces the default.
        got = sender.executePut(url + "/x", "{}", Map.of("Content-Type", "application/json"), w);
        assertTrue(got.startsWith("PUT /x\n") && got.contains("Content-type: application/json\n"), got);
        assertTrue(got.endsWith("\n\n{}\n"), got);
        assertEquals(HttpStatus.OK, w.getResponseStatus());
    }

    @Test
    void patchDeleteAndOptions() throws Exception {
        HttpSender sender = new HttpSender();
        HttpResponseWrapper w = new HttpResponseWrapper();
        // The request line has no query and the body is empty, so the parameter map reaches
        // neither.
        String got = sender.download(url + "/p", Map.of("a", "1"), null, MethodType.PATCH, w);
        assertTrue(got.startsWith("PATCH /p\n") && got.contains("Content-length: 0\n"), got);
        // For DELETE the parameters go into the query string.
        got = sender.download(url + "/d", Map.of("a", "1"), null, MethodType.DELETE, w);
        assertTrue(got.startsWith("DELETE /d?a=1\n"), got);
        got = sender.executeHttp(MethodType.PATCH, url + "/p", "{}", Map.of("Content-Type", "application/json"), w);
        assertTrue(got.startsWith("PATCH /p\n") && got.endsWith("\n\n{}\n"), got);
        assertEquals("", sender.executeHttp(MethodType.DELETE, url + "/d", null, Map.of("X-Status", "204"), w));
        assertEquals(HttpStatus.NO_CONTENT, w.getResponseStatus());

        // The four-argument download refuses PATCH.
        assertThrows(UnsupportedOperationException.class, () -> sender.download(url, null, null, MethodType.PATCH));
        got = sender.executeOptions(url + "/o", Map.of("X-T", "2"));
        assertTrue(got.startsWith("OPTIONS /o\n") && got.contains("\nX-t: 2\n"), got);
    }

    @Test
    void multipartPostAndUpload() throws Exception {
        File file = dir.resolve("f.txt").toFile();
        Files.writeString(file.toPath(), "file-data");
        HttpSender sender = new HttpSender();
        // The string field and the file go as separate parts; the file part carries its file name.
        String got = sender.executeMultipartPost(url + "/m", Map.of("s", "val-1"), Map.of("f", file));
        assertTrue(got.startsWith("POST /m\n") && got.contains("Content-type: multipart/form-data; boundary="), got);
        assertTrue(got.contains("name=\"s\"\n\nval-1\n"), got);
        assertTrue(got.contains("name=\"f\"; filename=\"f.txt\"") && got.contains("\nfile-data\n"), got);

        Path out = dir.resolve("out.txt");
        // This overload writes the answer to the given file.
        sender.executeMultipartPost(url + "/m", Map.of("s", "val-1"), null, Map.of("f", file), out.toString());
        got = Files.readString(out);
        // In the file the multipart body keeps its CRLF line ends, while the string results above
        // show them as \n.
        assertTrue(got.startsWith("POST /m\n") && got.contains("file-data\r\n"), got);

        // The file is sent under the field name "up", with "s" as an extra part.
        got = sender.uploadFile(url + "/u", "up", file.getPath(), Map.of("s", "val-2"), null);
        assertTrue(got.startsWith("POST /u\n") && got.contains("val-2"), got);
        assertTrue(got.contains("name=\"up\"; filename=\"f.txt\"") && got.contains("\nfile-data\n"), got);
    }

    @Test
    void downloadToFileWritesTheAnswer() throws Exception {
        HttpSender sender = new HttpSender();
        String out = dir.resolve("d.txt").toString();
        // GET parameters go into the query string of the request written to the file.
        sender.downloadToFile(url + "/g", Map.of("a", "1"), MethodType.GET, out);
        assertTrue(Files.readString(Path.of(out)).startsWith("GET /g?a=1\n"));
        HttpResponseWrapper w = new HttpResponseWrapper();
        sender.downloadToFile(url + "/b", "<b/>", null, MethodType.POST, out, w);
        String got = Files.readString(Path.of(out));
        assertTrue(got.startsWith("POST /b\n") && got.endsWith("\n\n<b/>"), got);
        assertEquals(HttpStatus.OK, w.getResponseStatus());
        // A GET with a body is refused with HttpTransportException.
        assertThrows(HttpTransportException.class, () -> sender.downloadToFile(url, "<b/>", null, MethodType.GET, out, null));
    }

    @Test
    void basicAuthenticationAnswersTheChallenge() throws Exception {
        HttpResponseWrapper w = new HttpResponseWrapper();
        new HttpSender().executeGet(url + "/auth", null, null, w);
        // Without credentials, the 401 is recorded in the wrapper, not thrown.
        assertEquals(HttpStatus.UNAUTHORIZED, w.getResponseStatus());
        HttpSender sender = new HttpSender();
        sender.setBasicAuthentication("u", "p");
        String got = sender.executeGet(url + "/auth", null);
        // dTpw is the Base64 form of "u:p".
        assertTrue(got.startsWith("GET /auth\n") && got.contains("\nAuthorization: Basic dTpw\n"), got);
    }

    @Test
    void proxyGetsTheAbsoluteUriAndItsCredentialsAfter407() throws Exception {
        // Nothing listens on port 1: only the proxy (our server) can answer.
        HttpSender sender = new HttpSender();
        // Through a proxy, the request line carries the absolute URI, which the echo shows.
        sender.setHttpProxy("127.0.0.1", server.getAddress().getPort());
        assertTrue(sender.executeGet("http://127.0.0.1:1/x", null).startsWith("GET http://127.0.0.1:1/x\n"));

        sender = new HttpSender();
        // The first request gets 407; the sender then repeats it with Proxy-Authorization, and the
        // counter shows a single challenge.
        sender.setHttpProxy(new HttpProxy("127.0.0.1", server.getAddress().getPort(), true, "u", "p"));
        String got = sender.executeGet("http://127.0.0.1:1/pauth", null);
        assertTrue(got.startsWith("GET http://127.0.0.1:1/pauth\n"), got);
        assertTrue(got.contains("\nProxy-authorization: Basic dTpw\n"), got);
        assertEquals(1, PROXY_CHALLENGES.get());
    }

    @Test
    void slowServerTimesOut() {
        HttpSender sender = new HttpSender();
        // 200 ms is far below the 3000 ms delay, so the read times out and the cause is a
        // SocketTimeoutException.
        sender.setTimeout(200, TimeUnit.MILLISECONDS);
        HttpTransportException e = assertThrows(HttpTransportException.class,
                () -> sender.executeGet(url, null, Map.of("X-Delay", "3000")));
        assertInstanceOf(SocketTimeoutException.class, e.getCause());
    }

    @Test
    void cookiesFromSetCookieAreKept() throws Exception {
        HttpSender sender = new HttpSender();
        sender.executeGet(url, null, Map.of("X-Cookie", "sid=abc; Path=/"));
        // The Path attribute is dropped; only the cookie name and value are kept.
        assertEquals(Map.of("sid", "abc"), sender.getCookies());
    }

    @Test
    void httpsTrustAllAcceptsSelfSignedAndDefaultRefusesIt() throws Exception {
        HttpsServer https = https(false);
        try {
            String base = "https://127.0.0.1:" + https.getAddress().getPort();
            // true accepts the server's certificate, which the JVM default trust store does not
            // hold; false validates against that store, and the handshake fails.
            assertTrue(new HttpSender(true).executeGet(base + "/s", null).startsWith("GET /s\n"));
            HttpTransportException e = assertThrows(HttpTransportException.class,
                    () -> new HttpSender(false).executeGet(base, null));
            assertInstanceOf(SSLHandshakeException.class, e.getCause());
            // A name cached first with trust-all gives a validating client to the next caller.
            assertTrue(new HttpSender("tls-name", true).executeGet(base + "/s", null).startsWith("GET /s\n"));
            assertThrows(HttpTransportException.class, () -> new HttpSender("tls-name", false).executeGet(base, null));
        } finally {
            https.stop(0);
        }
    }

    /**
     * setSSLContext registers its Scheme as "https" with default port 443. The SchemeRegistry is
     * keyed by scheme name and the port only stands in when a URL has none, so it replaces the https
     * scheme for every port, this server's free port included.
     */
    @Test
    void clientCertificateReachesServerThatRequiresIt() throws Exception {
        HttpsServer https = https(true);
        try {
            String base = "https://127.0.0.1:" + https.getAddress().getPort();
            // Trusting the server is not enough here: without a client certificate, the server
            // that needs one refuses the handshake.
            assertThrows(HttpTransportException.class, () -> new HttpSender(true).executeGet(base, null));
            HttpSender sender = new HttpSender(false);
            // client.p12 supplies the client key, and trust.p12 holds the server certificate.
            sender.setSSLContext(resource("client.p12"), "secret", resource("trust.p12"), "secret");
            assertTrue(sender.executeGet(base + "/c", null).startsWith("GET /c\n"));
        } finally {
            https.stop(0);
        }
    }

    private static String resource(String name) throws Exception {
        // Turns a classpath resource under /http into a file system path.
        return Path.of(HttpSenderTest.class.getResource("/http/" + name).toURI()).toString();
    }

    private static HttpsServer https(boolean needClientAuth) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // KeyStore.getInstance(File, char[]) detects the store type and loads it with the
        // password.
        kmf.init(KeyStore.getInstance(new File(resource("server.p12")), PASS), PASS);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // trust.p12 also holds the client certificate, so this server accepts the client key from
        // client.p12.
        tmf.init(KeyStore.getInstance(new File(resource("trust.p12")), PASS));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
            @Override
            public void configure(HttpsParameters params) {
                // configure runs for each new connection; with needClientAuth set, a client
                // without a certificate fails the handshake.
                SSLParameters p = ctx.getDefaultSSLParameters();
                p.setNeedClientAuth(needClientAuth);
                params.setSSLParameters(p);
            }
        });
        https.createContext("/", HttpSenderTest::echo);
        https.setExecutor(POOL);
        https.start();
        return https;
    }
}
