package com.selranex.socketjw;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

// Starts the gateway once through NSIOServer.main in the working directory target/run
public class NSIOServerStartTest {
    static int httpPort;
    static int httpsPort;
    static File html5 = new File(System.getProperty("user.dir"), "software/html5");

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        html5.mkdirs();
        String broken = "W.user = \"\";\r\n"
                + "server = \"srv\";\r\n"
                + "W.pass =\"\";\r\n"
                + "W.port = 3389;\r\n"
                + "W.domain = \"dom\";\r\n"
                + "W.domain = \"dom\";\r\n";
        Files.write(new File(html5, "settings.js").toPath(), broken.getBytes(StandardCharsets.UTF_8));
        httpPort = freePort();
        httpsPort = freePort();
        NSIOServer.main(new String[] { "" + httpPort, "" + httpsPort });
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static int count(String text, String find) {
        int n = 0;
        for (int i = text.indexOf(find); i >= 0; i = text.indexOf(find, i + 1)) n++;
        return n;
    }

    @Test
    public void startWritesClientFilesAndBindsBothPorts() throws Exception {
        assertTrue(new File(html5, "language.js").length() > 0);
        assertTrue(new File(html5.getParentFile(), "java/img/port.bin").exists());
        for (int port : new int[] { httpPort, httpsPort }) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                assertTrue(s.isConnected());
            }
        }
    }

    @Test
    public void settingsJsIsRepaired() throws Exception {
        String text = read(new File(html5, "settings.js"));
        assertTrue("missing W. prefix added", text.contains("W.server = \"srv\";"));
        assertFalse("malformed line removed", text.contains("W.pass =\"\";"));
        assertFalse("port without quotes removed", text.contains("W.port = 3389;"));
        assertEquals("duplicate removed", 1, count(text, "W.domain = \"dom\";"));
        assertTrue("missing defaults appended", text.contains("W.port = \"3389\";") && text.contains("W.clipboard = \"yes\";"));
    }
}
