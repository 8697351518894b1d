package app.net.tls;

import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentHashMap;

// Time stamps of the keyboard layouts in the jar, by layout code
public class LayoutCache {
    public static ConcurrentHashMap<String, Long> cache = new ConcurrentHashMap<String, Long>();

    // Records the time of each layout that WebSocketServerHandler.languages names and the jar holds
    public static void load() {
        if (com.selranex.socketjw.WebSocketServerHandler.languages == null) return;
        for (String code : com.selranex.socketjw.WebSocketServerHandler.languages.keySet()) {
            try {
                URL url = LayoutCache.class.getClassLoader().getResource("keymaps/locales/" + code + ".klc");
                if (url != null) {
                    URLConnection con = url.openConnection();
                    cache.put(code, Long.valueOf(con.getLastModified()));
                }
            } catch (Exception ex) {
            }
        }
    }
}
