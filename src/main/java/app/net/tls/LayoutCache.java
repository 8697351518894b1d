package app.net.tls;

import java.io.File;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

// Time stamps of the keyboard layouts (keymaps/locales/<code>.klc) that the jar holds, by code
public class LayoutCache {
    public static ConcurrentHashMap<String, Long> cache = new ConcurrentHashMap<String, Long>();

    public static void load() {
        String prefix = "keymaps/locales/";
        try {
            File src = new File(LayoutCache.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (src.isDirectory()) {
                File[] files = new File(src, prefix).listFiles();
                for (int i = 0; files != null && i < files.length; i++) {
                    if (files[i].getName().endsWith(".klc")) {
                        cache.put(files[i].getName().substring(0, files[i].getName().length() - 4), Long.valueOf(files[i].lastModified()));
                    }
                }
                return;
            }
            try (JarFile jar = new JarFile(src)) {
                for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
                    JarEntry entry = en.nextElement();
                    String name = entry.getName();
                    if (name.startsWith(prefix) && name.endsWith(".klc") && name.indexOf('/', prefix.length()) < 0) {
                        cache.put(name.substring(prefix.length(), name.length() - 4), Long.valueOf(entry.getTime()));
                    }
                }
            }
        } catch (Exception ex) {
        }
    }
}
