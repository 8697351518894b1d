/*
 * Starts one gateway for the whole class and then talks to it over raw sockets, HTTP, TLS and
 * WebSocket, to check that it tells each kind of traffic apart and handles it. start writes every
 * file the gateway reads at launch, including settings.js, settings.bin, rdplist.bin, balance.bin,
 * two keystores and a CGI script. It also starts an echo host and a route listener before calling
 * NSIOServer.main. All tests share these static fields and the one running server, so a file that
 * a test changes, such as headers.bin, stays changed for the tests after it. Helpers build
 * WebSocket frames, X.224 requests and CONNECT lines by hand, so replies can be compared byte for
 * byte.
 */
package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

// Starts the gateway once through NSIOServer.main in the working directory target/run
public class NSIOServerStartTest {
    /**
     * The plain port. Besides HTTP, the tests send RDP bytes, a policy request, OpenVPN-like
     * bytes, CONNECT lines and WebSocket upgrades to it, and disable_ssl_on_http in settings.bin
     * makes TLS fail here.
     */
    static int httpPort;
    /**
     * The TLS port. It is served with software/cert.jks by default, or with a keystore from
     * software/multicerts when the client sends a matching server name.
     */
    static int httpsPort;
    /**
     * The echo host's port. It is passed to main as several of its host and port pairs, and it is
     * also used as the target in the CONNECT and session tests.
     */
    static int echoPort;
    // a listener standing for a balance.bin route target
    static ServerSocket route;
    // the socket path set by socket_io_path in settings.bin, and its comma form
    static String io = "/webrdp.tunnel";
    /**
     * Browser relays (WebSocket and polling) use this comma form, while io opens server-side
     * sessions, so each test picks the path for the behaviour it checks.
     */
    static String ioComma = "/webrdp,tunnel";
    /**
     * The served client folder below the working directory. start writes inputs into it, and the
     * tests read back the files the gateway generates or repairs there.
     */
    static File html5 = new File(System.getProperty("user.dir"), "software/html5");

    /**
     * Binds port 0 so the OS picks an unused port, then closes the socket and returns the number
     * for the gateway or the echo host to bind.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Runs once before any test. Every file must be in place before NSIOServer.main, because the
     * gateway reads them while it starts.
     */
    @BeforeClass
    public static void start() throws Exception {
        html5.mkdirs();
        new File(html5, "imgs/key").mkdirs();
        // A 64 by 64 PNG that the gateway is expected to cut into the sixteen numbered tiles
        // checked by initializeCutsTheMouseImageIntoTiles.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(html5, "imgs/key/nicemouse.png"));
        // Each line carries one fault that settingsJsIsRepaired checks: server has no W. prefix,
        // pass has no space before its quote, port is an unquoted number, and domain appears
        // twice.
        String broken = "W.user = \"\";\r\n"
                + "server = \"srv\";\r\n"
                + "W.pass =\"\";\r\n"
                + "W.port = 3389;\r\n"
                + "W.domain = \"dom\";\r\n"
                + "W.domain = \"dom\";\r\n";
        Files.write(new File(html5, "settings.js").toPath(), broken.getBytes(StandardCharsets.UTF_8));
        // The five bytes "hello" written to the working directory, which serves as the web root.
        // The range tests depend on this length, for example bytes=1-3 giving "ell".
        Files.write(new File(System.getProperty("user.dir"), "hi.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // CGI: a script below cgi-bin/ of the served folder, let run by cgi_filter=|*.sh| in settings.bin
        File cgi = new File(System.getProperty("user.dir"), "cgi-bin/echo.sh");
        cgi.getParentFile().mkdirs();
        // The script prints a Content-Type header and a blank line, then the method, the query
        // string and whatever arrives on stdin, separated by spaces.
        Files.write(cgi.toPath(), "#!/bin/sh\necho \"Content-Type: text/plain\"\necho\necho \"$REQUEST_METHOD $QUERY_STRING $(cat)\"\n".getBytes(StandardCharsets.UTF_8));
        // Without the execute bit the script could not be run directly as a program.
        cgi.setExecutable(true);
        File base = new File(System.getProperty("user.dir"), "software");
        // keytool -genkeypair fails when the alias already exists in the keystore, so the old file
        // is removed first. waitFor holds start until the new keystore is written.
        new File(base, "cert.jks").delete();
        // A self-signed RSA key for CN=localhost. Its key and store passwords are "secret", the
        // same value passed twice to main.
        new ProcessBuilder("keytool", "-genkeypair", "-alias", "jwts", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-storetype", "JKS", "-keypass", "secret", "-storepass", "secret",
                "-keystore", new File(base, "cert.jks").getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        // Four keys, one per feature under test: TLS refused on the HTTP port, the password abc
        // for the reload URLs, the socket path, and the CGI filter for *.sh.
        Files.write(new File(base, "settings.bin").toPath(), "disable_ssl_on_http=true\r\nconfiguration_pass=abc\r\nsocket_io_path = \"webrdp.tunnel\"\r\ncgi_filter=|*.sh|\r\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(base, "rdplist.bin").toPath(), "127.0.0.1\r\n".getBytes(StandardCharsets.UTF_8));
        route = new ServerSocket(0);
        // With the five-second timeout, accept in relayedToRoute and recordAtRoute throws instead
        // of hanging when nothing is relayed.
        route.setSoTimeout(5000);
        // Two routes to the same listener: the mixed-case cookie name MixedHost and the path
        // /~~app. The route-marking, cookie-case and front-node tests rely on them.
        Files.write(new File(base, "balance.bin").toPath(), ("MixedHost=127.0.0.1:" + route.getLocalPort() + "\r\n/~~app=127.0.0.1:" + route.getLocalPort() + "\r\n").getBytes(StandardCharsets.UTF_8));
        // Removed so that no extra header exists until configReloadRereadsHeadersBin writes the
        // file and triggers a reload.
        new File(base, "headers.bin").delete();
        new File(base, "multicerts").mkdirs();
        new File(base, "multicerts/other.example.jks").delete();
        new ProcessBuilder("keytool", "-genkeypair", "-alias", "jwts", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=other.example", "-storetype", "JKS", "-keypass", "secret", "-storepass", "secret",
                "-keystore", new File(base, "multicerts/other.example.jks").getPath()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        // The same keystore under a second file name, so the handshake for a.b.other.example in
        // tlsIsServedOnTheSamePort also yields the subject CN=other.example.
        Files.copy(new File(base, "multicerts/other.example.jks").toPath(), new File(base, "multicerts/_.b.other.example.jks").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // the RDP host: the TCP echo stand-in of stubs/
        echoPort = freePort();
        // The thread swallows its exceptions, so a failure to start the echo host shows up later
        // as failing relay tests. As a daemon it does not keep the JVM alive.
        Thread t = new Thread(() -> {
            try {
                tcp.EchoHost.main(new String[] { "" + echoPort });
            } catch (Exception ex) {
            }
        });
        t.setDaemon(true);
        t.start();
        httpPort = freePort();
        httpsPort = freePort();
        NSIOServer.main(new String[] { "" + httpPort, "" + httpsPort, "secret", "secret", "127.0.0.1", "0",
                "127.0.0.1", "" + echoPort, "127.0.0.1", "" + echoPort, "software", "127.0.0.1", "1", "127.127.0.1", "2",
                "127.0.0.1", "" + echoPort });
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Moves on by one character after each match, so overlapping matches count: count("aaa", "aa")
     * gives 2.
     */
    static int count(String text, String find) {
        int n = 0;
        for (int i = text.indexOf(find); i >= 0; i = text.indexOf(find, i + 1)) n++;
        return n;
    }

    @Test
    public void startWritesClientFilesAndBindsBothPorts() throws Exception {
        // language.js in html5 and java/img/port.bin beside it are written by the gateway at
        // start, not by this class.
        assertTrue(new File(html5, "language.js").length() > 0);
        assertTrue(new File(html5.getParentFile(), "java/img/port.bin").exists());
        // Opening a connection only proves that something listens on each port. The protocol tests
        // check what it answers.
        for (int port : new int[] { httpPort, httpsPort }) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                assertTrue(s.isConnected());
            }
        }
        // only ie6_ssl_workaround=true puts SSLv3 back into the JDK's TLS
        assertTrue(java.security.Security.getProperty("jdk.tls.disabledAlgorithms").contains("SSLv3"));
    }

    @Test
    public void serverWhosePortIsTakenStopsCleanly() throws Exception {
        // Calls the private constructor by reflection with httpPort, which the running gateway
        // already holds. The test passes if that instance can be built and stopped without an
        // exception escaping.
        java.lang.reflect.Constructor<NSIOServer> c = NSIOServer.class.getDeclaredConstructor(int.class, boolean.class, String[].class, String.class);
        c.setAccessible(true);
        c.newInstance(httpPort, false, new String[] { "" + httpPort }, "").stop();
    }

    @Test
    public void initializeCutsTheMouseImageIntoTiles() throws Exception {
        for (int i = 1; i <= 16; i++) {
            // %02d pads the tile numbers, giving nicemouse_01.png through nicemouse_16.png.
            assertTrue(new File(html5, String.format("imgs/key/parts/nicemouse_%02d.png", i)).exists());
        }
    }

    @Test
    public void settingsJsIsRepaired() throws Exception {
        String text = read(new File(html5, "settings.js"));
        assertTrue("missing W. prefix added", text.contains("W.server = \"srv\";"));
        assertFalse("malformed line removed", text.contains("W.pass =\"\";"));
        assertFalse("port without quotes removed", text.contains("W.port = 3389;"));
        assertEquals("duplicate removed", 1, count(text, "W.domain = \"dom\";"));
        // The port line removed above comes back as a quoted default, and clipboard, which was
        // never in the file, is appended with its default.
        assertTrue("missing defaults appended", text.contains("W.port = \"3389\";") && text.contains("W.clipboard = \"yes\";"));
    }

    /**
     * Returns the connection without sending anything. The request goes out on the first call that
     * needs the response, so callers can still set redirect handling or turn on output.
     */
    static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // each request starts a connection: the gateway detects the protocol per connection
        c.setRequestProperty("Connection", "close");
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    /**
     * getInputStream throws an IOException on 4xx and 5xx replies, so tests that expect those
     * codes call getResponseCode instead.
     */
    static String body(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void webPagesComeThroughTheInternalWebServer() throws Exception {
        String url = "http://127.0.0.1:" + httpPort;
        assertEquals("hello", body(get(url + "/hi.txt", null)));
        HttpURLConnection part = get(url + "/hi.txt", "bytes=1-3");
        assertEquals(206, part.getResponseCode());
        assertEquals("ell", body(part));
        // The file has five bytes, so a range starting at byte 10 cannot be served and gets 416.
        assertEquals(416, get(url + "/hi.txt", "bytes=10-20").getResponseCode());
        assertEquals(404, get(url + "/missing.txt", null).getResponseCode());
        // Redirects are turned off before the request is sent, so the Location of the
        // trailing-slash redirect itself is read.
        HttpURLConnection dir = get(url + "/~~x", null);
        dir.setInstanceFollowRedirects(false);
        assertEquals("/~~x/", dir.getHeaderField("Location"));
        // The /w0jw/ URL answers with the gateway's instance id as its whole body.
        assertEquals(NSIOServer.instanceId, body(get(url + "/w0jw/", null)));
        // a keep-alive download leaves the connection open for the next request
        try (Socket s = new Socket("127.0.0.1", httpPort)) {
            s.setSoTimeout(5000);
            // Both requests use one socket. The headers are read one byte at a time up to the
            // blank line, then exactly five body bytes, so the second round only passes if the
            // server kept the connection open after the first.
            for (int i = 0; i < 2; i++) {
                s.getOutputStream().write("GET /hi.txt HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                String head = "";
                for (int c = 0; !head.endsWith("\r\n\r\n") && (c = s.getInputStream().read()) >= 0;) head += (char) c;
                assertTrue(head.startsWith("HTTP/1.1 200"));
                assertEquals("hello", new String(s.getInputStream().readNBytes(5), StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void cgiScriptGetsQueryAndBody() throws Exception {
        String url = "http://127.0.0.1:" + httpPort + "/cgi-bin/echo.sh";
        // GET sends nothing on stdin, so the text after the query is empty and the line ends in a
        // space before the newline.
        assertEquals("GET a=1&b=2 \n", body(get(url + "?a=1&b=2", null)));
        HttpURLConnection post = get(url, null);
        // Turning on output makes HttpURLConnection send a POST. With no query string this gives
        // two spaces between POST and posted.
        post.setDoOutput(true);
        post.getOutputStream().write("posted".getBytes(StandardCharsets.UTF_8));
        assertEquals("POST  posted\n", body(post));
    }

    /**
     * The gateway's keystores are self-signed, so this context's trust manager accepts any chain
     * without checking it.
     */
    static SSLContext trustAll() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) { }
            public void checkServerTrusted(X509Certificate[] c, String a) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, new SecureRandom());
        return ctx;
    }

    @Test
    public void tlsIsServedOnTheSamePort() throws Exception {
        SSLContext ctx = trustAll();
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + httpsPort + "/hi.txt").openConnection();
        c.setSSLSocketFactory(ctx.getSocketFactory());
        // The certificate names localhost while the URL uses an IP address, so host name checking
        // is switched off for this request.
        c.setHostnameVerifier((h, s) -> true);
        assertEquals("hello", body(c));
        // a name of four labels takes the wildcard certificate of its parent domain
        for (String name : new String[] { "other.example", "a.b.other.example" }) {
            // A new socket for each name, with SNI set explicitly, so each handshake picks its
            // certificate from that name alone.
            try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) trustAll().getSocketFactory().createSocket("127.0.0.1", httpsPort)) {
                javax.net.ssl.SSLParameters p = s.getSSLParameters();
                p.setServerNames(java.util.Collections.singletonList(new javax.net.ssl.SNIHostName(name)));
                s.setSSLParameters(p);
                s.startHandshake();
                assertEquals("CN=other.example", ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName());
            }
        }
        try (javax.net.ssl.SSLSocket s = (javax.net.ssl.SSLSocket) trustAll().getSocketFactory().createSocket("127.0.0.1", httpsPort)) {
            // Limiting the client to TLSv1.2 checks that the server still negotiates that version.
            s.setEnabledProtocols(new String[] { "TLSv1.2" });
            s.startHandshake();
            assertEquals("TLSv1.2", s.getSession().getProtocol());
        }
    }

    @Test
    public void rdpBytesAreRelayedToTheRdpHost() throws Exception {
        // Sent raw to the plain port with no HTTP line. The gateway must recognise the bytes and
        // relay them to the echo host, so the reply must equal them exactly.
        byte[] hello = { 3, 0, 0, 19, 14, -32, 0, 0, 0, 0, 0, 1, 0, 8, 0, 3, 0, 0, 0 };
        try (Socket s = new Socket("127.0.0.1", httpPort)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(hello);
            byte[] back = new byte[hello.length];
            int n = 0;
            while (n < back.length) n += s.getInputStream().read(back, n, back.length - n);
            assertArrayEquals(hello, back);
        }
    }

    @Test
    public void flashPolicyRequestIsAnswered() throws Exception {
        try (Socket s = new Socket("127.0.0.1", httpPort)) {
            s.setSoTimeout(5000);
            // The request ends in a NUL byte. The reply is read with one read call into a
            // 4096-byte buffer.
            s.getOutputStream().write("<policy-file-request/>\0".getBytes(StandardCharsets.US_ASCII));
            byte[] b = new byte[4096];
            assertTrue(new String(b, 0, s.getInputStream().read(b), StandardCharsets.US_ASCII).contains("<cross-domain-policy>"));
        }
    }

    @Test
    public void openVpnRelayOutlivesTheFirstBytesTimeout() throws Exception {
        byte[] reset = { 0, 14, 56, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 };
        try (Socket s = new Socket("127.0.0.1", httpPort)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(reset);
            byte[] back = new byte[reset.length];
            for (int n = 0; n < back.length;) n += s.getInputStream().read(back, n, back.length - n);
            assertArrayEquals(reset, back);
            // Waits seven seconds with no traffic, then sends one byte, so the echo only comes
            // back if the relay stayed open past that idle time.
            Thread.sleep(7000);
            s.getOutputStream().write(7);
            assertEquals(7, s.getInputStream().read());
        }
    }

    /**
     * Client frames must be masked. 0x81 sets FIN and the text opcode, the second byte sets the
     * mask bit plus a seven-bit length, so text must stay under 126 bytes. The four zero mask
     * bytes leave the payload unchanged.
     */
    static void frame(OutputStream out, String text) throws Exception {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        out.write(new byte[] { (byte) 0x81, (byte) (0x80 | b.length), 0, 0, 0, 0 });
        out.write(b);
    }

    // the gateway pings socket.io sessions every 5 s: a ping between two messages is skipped
    static String readFrame(InputStream in) throws Exception {
        // Assumes unmasked server frames under 126 bytes. A ping's payload is read in full before
        // the recursive call, so the next frame starts at its first byte.
        int opcode = in.read() & 0x0f;
        byte[] b = new byte[in.read() & 0x7f];
        for (int n = 0; n < b.length;) n += in.read(b, n, b.length - n);
        return opcode == 0x9 ? readFrame(in) : new String(b, StandardCharsets.UTF_8);
    }

    /**
     * Uses a fixed key and checks only for the 101 status, not the Sec-WebSocket-Accept value.
     * Reading the headers byte by byte consumes none of the first frame.
     */
    static Socket webSocket(String path) throws Exception {
        Socket s = new Socket("127.0.0.1", httpPort);
        s.setSoTimeout(5000);
        s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        String head = "";
        while (!head.endsWith("\r\n\r\n")) head += (char) s.getInputStream().read();
        assertTrue(head.startsWith("HTTP/1.1 101"));
        return s;
    }

    @Test
    public void browserWebSocketIsRelayedToTheBackend() throws Exception {
        String id;
        try (Socket s = webSocket(ioComma + "/websocket")) {
            OutputStream out = s.getOutputStream();
            InputStream in = s.getInputStream();
            frame(out, "uniqueid");
            String first = readFrame(in);
            assertTrue(first.startsWith("W.uniqueid(\""));
            // W.uniqueid(" is twelve characters, so the id runs from index 12 to the next quote.
            id = first.substring(12, first.indexOf('"', 12));
        }
        // a browser that comes back with its id is attached to the running relay
        try (Socket s = webSocket(ioComma + "/websocket")) {
            // Sending uniqueid followed by the id asks for the relay started on the first
            // connection, not a new one.
            frame(s.getOutputStream(), "uniqueid" + id);
            String data = Base64.getEncoder().encodeToString("ping".getBytes(StandardCharsets.UTF_8));
            frame(s.getOutputStream(), data);
            String reply = readFrame(s.getInputStream());
            while (!reply.startsWith("W.rS(")) reply = readFrame(s.getInputStream());
            assertEquals("W.rS(\"" + data + "\");", reply);
        }
    }

    @Test
    public void serverSideSessionStartsOnTheMainSocketPath() throws Exception {
        try (Socket s = webSocket(io + "/websocket")) {
            assertTrue(readFrame(s.getInputStream()).startsWith("W.uniqueid("));
            // A "host port" message on the io path starts the server-side session, which reports
            // connecting and then connected.
            frame(s.getOutputStream(), "127.0.0.1 " + echoPort);
            assertEquals("W.status(\"connecting\");", readFrame(s.getInputStream()));
            assertEquals("W.status(\"connected\");", readFrame(s.getInputStream()));
        }
    }

    @Test
    public void serverNotInRdplistIsNotConnected() throws Exception {
        try (Socket s = webSocket(io + "/websocket")) {
            assertTrue(readFrame(s.getInputStream()).startsWith("W.uniqueid("));
            frame(s.getOutputStream(), "localhost " + echoPort);
            assertEquals("W.status(\"error\");", readFrame(s.getInputStream()));
        }
    }

    // an X.224 connection request carrying cookie
    static byte[] x224(String cookie) {
        // Sets only these fields: the first byte is 3, byte 3 holds the total length in one byte,
        // byte 4 holds the length minus five, and byte 5 is 0xe0. The cookie line starts at offset
        // 11. For "Cookie: mstshash=MixedHost", 26 characters plus CRLF make 28, so the total is
        // 39 and byte 4 is 34.
        byte[] c = (cookie + "\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] b = new byte[11 + c.length];
        b[0] = 3;
        b[3] = (byte) b.length;
        b[4] = (byte) (b.length - 5);
        b[5] = (byte) 0xe0;
        System.arraycopy(c, 0, b, 11, c.length);
        return b;
    }

    /**
     * Reads exactly as many bytes as were sent from the one connection accepted on route, so it
     * expects the relayed request to keep the same length.
     */
    static byte[] relayedToRoute(byte[] request) throws Exception {
        try (Socket s = new Socket("127.0.0.1", httpPort)) {
            s.getOutputStream().write(request);
            Socket target = route.accept();
            byte[] b = new byte[request.length];
            for (int n = 0; n < b.length;) n += target.getInputStream().read(b, n, b.length - n);
            target.close();
            return b;
        }
    }

    @Test
    public void rdpCookieNameKeepsItsCase() throws Exception {
        // The relayed bytes must match what was sent, including the mixed-case name.
        byte[] request = x224("Cookie: mstshash=MixedHost");
        assertArrayEquals(request, relayedToRoute(request));
    }

    @Test
    public void rdpCookiePathRouteIsMarkedInTheRelayedRequest() throws Exception {
        String relayed = new String(relayedToRoute(x224("Cookie: mstshash=x/~~app")), StandardCharsets.US_ASCII);
        // The slash before the route path is relayed as a tilde, which keeps the request length.
        // The first 11 header bytes are skipped before the comparison.
        assertEquals("Cookie: mstshash=x~~~app\r\n", relayed.substring(11));
    }

    static String connect(String target) throws Exception {
        try (Socket s = new Socket("127.0.0.1", httpPort)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // Reads only the status line's first 12 bytes, which is enough to compare "HTTP/1.1
            // 200" with "HTTP/1.1 407".
            return new String(s.getInputStream().readNBytes(12), StandardCharsets.US_ASCII);
        }
    }

    @Test
    public void connectOpensOnlyListedTargets() throws Exception {
        assertEquals("HTTP/1.1 200", connect("127.0.0.1:" + echoPort));
        assertEquals("HTTP/1.1 200", connect("127.0.0.1:" + httpsPort));
        // 127.0.1 (127.0.0.1 to Java) is the tail of the listed second RDP target 127.127.0.1:2
        assertEquals("HTTP/1.1 407", connect("127.0.1:2"));
    }

    // the client-info record the route target gets for a request that starts with a front node's record
    static String recordAtRoute(String from) throws Exception {
        // Connecting to from decides which source address the gateway sees: loopback, or another
        // interface of this host. The SJW record up to (#) is followed by a GET for the /~~app
        // route, which sends it on to route.
        try (Socket s = new Socket(from, httpPort)) {
            s.getOutputStream().write("SJW/10.0.0.9:1000,10.0.0.9,/127.0.0.1:80,80(#)GET /~~app/ HTTP/1.1\r\nHost: a\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            try (Socket target = route.accept()) {
                String head = "";
                while (!head.endsWith("(#)")) head += (char) target.getInputStream().read();
                return head;
            }
        }
    }

    @Test
    public void frontNodeRecordIsTakenOnlyFromThisHost() throws Exception {
        assertTrue(recordAtRoute("127.0.0.1").startsWith("SJW/10.0.0.9:1000,10.0.0.9,"));
        java.net.InetAddress other = null;
        // Keeps the last non-loopback IPv4 address found. assumeNotNull skips the test on a
        // machine without one.
        for (java.net.NetworkInterface n : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces()))
            for (java.net.InetAddress a : java.util.Collections.list(n.getInetAddresses()))
                if (!a.isLoopbackAddress() && a instanceof java.net.Inet4Address) other = a;
        org.junit.Assume.assumeNotNull(other);
        String record = recordAtRoute(other.getHostAddress());
        // From another address the sent record is not passed on, and a record carrying that
        // address takes its place.
        assertFalse(record, record.contains("10.0.0.9"));
        assertTrue(record, record.contains("," + other.getHostAddress() + ","));
    }

    @Test
    public void uploadIsStoredInTheUploadFolder() throws Exception {
        // A POST below the socket path's /upload/ is stored under upload in the working directory.
        HttpURLConnection post = get("http://127.0.0.1:" + httpPort + io + "/upload/up.txt", null);
        post.setDoOutput(true);
        post.getOutputStream().write("uploaded".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, post.getResponseCode());
        assertEquals("uploaded", read(new File(System.getProperty("user.dir"), "upload/up.txt")));
    }

    @Test
    public void browserPollingIsRelayedToTheBackend() throws Exception {
        String path = "http://127.0.0.1:" + httpPort + ioComma + "/xhr-polling/";
        String first = body(get(path + "new", null));
        assertTrue(first.startsWith("W.uniqueid(\""));
        String id = first.substring(12, first.indexOf('"', 12));
        String data = Base64.getEncoder().encodeToString("poll".getBytes(StandardCharsets.UTF_8));
        // Posting Base64 data to id/1 is answered "1", and a GET of id/2 returns the relayed data
        // as W.rS.
        HttpURLConnection post = get(path + id + "/1", null);
        post.setDoOutput(true);
        post.getOutputStream().write(data.getBytes(StandardCharsets.US_ASCII));
        assertEquals("1", body(post));
        assertEquals("W.rS(\"" + data + "\");", body(get(path + id + "/2", null)));
    }

    @Test
    public void settingsBinRefusesTlsOnTheHttpPort() throws Exception {
        // TLS on the plain port must end in an IOException, because settings.bin sets
        // disable_ssl_on_http.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + httpPort + "/hi.txt").openConnection();
        c.setSSLSocketFactory(trustAll().getSocketFactory());
        c.setHostnameVerifier((h, s) -> true);
        try {
            c.getResponseCode();
            fail("TLS answered on the HTTP port");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void configReloadRereadsHeadersBin() throws Exception {
        String url = "http://127.0.0.1:" + httpPort;
        // Written before any reload is asked for. The wrong password gets the refusal text, and
        // the correct one gets a reply naming the reloaded file.
        Files.write(new File(System.getProperty("user.dir"), "software/headers.bin").toPath(), "X-Test: yes\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("Configuration password not recognized!", body(get(url + "/w0j3?headers_bin@configpass=wrong", null)));
        assertTrue(body(get(url + "/w0j3?headers_bin@configpass=abc", null)).contains("headers.bin"));
        assertTrue(body(get(url + "/w0j3?cert_jks@configpass=abc", null)).contains("cert.jks"));
        String header = null;
        // the reload runs on its own thread
        for (int i = 0; i < 50 && header == null; i++, Thread.sleep(100)) header = get(url + "/hi.txt", null).getHeaderField("X-Test");
        assertEquals("yes", header);
    }
}
