/*
 * Rebuilds the balanced routes while holding a lock on the static set of keys from the previous
 * read, so two reloads never interleave their add and remove steps. Each understood line is put
 * into NSIOServer.balanceMap under a key normalised by routeKey. Keys from the last read that are
 * now missing are removed only afterwards, so routes that are still listed stay in the map
 * throughout a reread.
 */
package com.selranex.socketjw;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import com.Logger;

/**
 * Reads balance.bin from the base folder into NSIOServer.balanceMap, at start and on reload.
 * One route a line, "name=host:port"; empty lines and lines starting with '#' are skipped.
 * name is a host name (SNI passthrough, mstshash cookie, jwsJWS/jwsDIR endpoint),
 * "RDPPORT_<host name>" (RDP only) or "/~~<path>" (stored as "localhost/~~<path>"). Each value is
 * {host, int[]{port}}. Routes from an earlier read that are gone from the file are removed.
 */
public final class ServiceRunner implements Runnable {

    /**
     * Keys put by the last run; only these are ever removed, so map entries added elsewhere stay.
     */
    private static final Set<String> loaded = new HashSet<String>();

    @Override
    public void run() {
        synchronized (loaded) {
            String path = NSIOServer.getBaseDir() + "balance.bin";
            Set<String> keys = new HashSet<String>();
            if (new File(path).exists()) {
                String text = BufferUtils.readFile(path);
                // If the plain read shows the UTF-8 byte order mark as three characters, the file
                // is read again as UTF-8 and every leading mark, in either form, is stripped.
                if (text.startsWith("\u00ef\u00bb\u00bf")) {
                    text = BufferUtils.readFileUtf8(path);
                    while (text.startsWith("\ufeff") || text.startsWith("\u00ef\u00bb\u00bf")) {
                        text = text.substring(text.charAt(0) == '\ufeff' ? 1 : 3);
                    }
                }
                String[] lines = text.replace('\r', '\n').split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].trim();
                    int eq = line.indexOf('=');
                    int colon = line.lastIndexOf(':');
                    if (line.length() == 0 || line.startsWith("#")) {
                        continue;
                    }
                    if (eq <= 0 || colon <= eq + 1) {
                        Logger.log("balance.bin line not understood: " + line);
                        continue;
                    }
                    int port;
                    try {
                        port = Integer.parseInt(line.substring(colon + 1).trim());
                    } catch (Exception e) {
                        Logger.log("balance.bin port not understood: " + line);
                        continue;
                    }
                    String key = routeKey(line.substring(0, eq).trim());
                    String host = NSIOServer.toAsciiHost(line.substring(eq + 1, colon).trim());
                    // A later line with the same key overwrites the earlier one.
                    NSIOServer.balanceMap.put(key, new Object[] { host, new int[] { port } });
                    keys.add(key);
                    Logger.log("Balanced route: " + key + " >> " + host + ":" + port);
                }
            }
            for (String old : loaded) {
                if (!keys.contains(old)) {
                    NSIOServer.balanceMap.remove(old);
                }
            }
            loaded.clear();
            loaded.addAll(keys);
            // True whenever the map holds any entry.
            NSIOServer.balanced = !NSIOServer.balanceMap.isEmpty();
        }
    }

    /**
     * "localhost/~~app//" becomes "localhost/~~app"; trailing slashes go but "/~~" itself stays,
     * and the RDPPORT_ test uses the name before backslashes are replaced.
     */
    private static String routeKey(String name) {
        String path = name.replace('\\', '/');
        if (path.startsWith("/~~") || path.startsWith("localhost/~~")) {
            path = path.substring(path.indexOf("/~~"));
            while (path.length() > 3 && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return "localhost" + path;
        }
        if (name.startsWith("RDPPORT_")) {
            return "RDPPORT_" + NSIOServer.toAsciiHost(name.substring(8));
        }
        return NSIOServer.toAsciiHost(name);
    }
}
