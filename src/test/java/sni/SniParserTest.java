/*
 * Builds a real ClientHello with the JDK's SSLEngine and checks that SniParser reads its server
 * name in lower case, and returns no names for a cut-short record or for plain HTTP bytes.
 */
package sni;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.junit.Test;

public class SniParserTest {
    /**
     * wrap in client mode with an empty buffer produces the first handshake record, which carries
     * the SNI name. copyOf keeps only the bytes written.
     */
    static byte[] clientHello(String host) throws Exception {
        SSLEngine engine = SSLContext.getDefault().createSSLEngine(host, 443);
        engine.setUseClientMode(true);
        SSLParameters params = engine.getSSLParameters();
        params.setServerNames(Collections.singletonList(new SNIHostName(host)));
        engine.setSSLParameters(params);
        ByteBuffer out = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.wrap(ByteBuffer.allocate(0), out);
        return Arrays.copyOf(out.array(), out.position());
    }

    @Test
    public void serverNameIsReadFromAClientHello() throws Exception {
        byte[] hello = clientHello("Other.Example");
        assertEquals("other.example", ((SniEntry) SniParser.parse(hello).getServerNames().get(0)).getHostName());
        // Forty bytes end inside the random, so reading the session id length runs past the array,
        // and parse catches that and returns an empty list.
        assertTrue(SniParser.parse(Arrays.copyOf(hello, 40)).getServerNames().isEmpty());
        assertTrue(SniParser.parse("GET / HTTP/1.1\r\n".getBytes()).getServerNames().isEmpty());
    }
}
