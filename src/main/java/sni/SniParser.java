package sni;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads the server_name extension (RFC 6066) of a TLS ClientHello record. A record that is not a
 * ClientHello, or is cut short, gives no names.
 */
public final class SniParser {

    private final List<SniEntry> serverNames = new ArrayList<SniEntry>();

    public List<SniEntry> getServerNames() {
        return serverNames;
    }

    public static SniParser parse(byte[] b) {
        SniParser result = new SniParser();
        try {
            // record: type 22, version, length; handshake: type 1 (ClientHello), 3-byte length
            if (b.length < 9 || b[0] != 22 || b[5] != 1) {
                return result;
            }
            int end = Math.min(b.length, 5 + u16(b, 3));
            int p = 9 + 2 + 32; // client version, random
            p += 1 + (b[p] & 0xff); // session id
            p += 2 + u16(b, p); // cipher suites
            p += 1 + (b[p] & 0xff); // compression methods
            int extEnd = Math.min(end, p + 2 + u16(b, p));
            p += 2;
            while (p + 4 <= extEnd) {
                int type = u16(b, p);
                int len = u16(b, p + 2);
                p += 4;
                if (type == 0) {
                    int listEnd = Math.min(p + len, p + 2 + u16(b, p));
                    int q = p + 2;
                    while (q + 3 <= listEnd) {
                        int nameLen = u16(b, q + 1);
                        if (b[q] == 0 && q + 3 + nameLen <= listEnd) {
                            String name = new String(b, q + 3, nameLen, StandardCharsets.US_ASCII);
                            result.serverNames.add(new SniEntry(name.toLowerCase(Locale.ROOT)));
                        }
                        q += 3 + nameLen;
                    }
                    break;
                }
                p += len;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // cut short
        }
        return result;
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }
}
