package com.selranex.socketjw;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

import com.Logger;

public class NSIOServer {

    public static String disabledSslv3Prefix;
    public static volatile int connectionCount;
    public static Object sessionLock;
    public static String cgiPath;
    public static String cgiRoot;
    public static BufferedImage cachedImage;
    private static String installDir;

    protected static final Object ioLock = new Object();
    private static final Object rdgLock = new Object();
    private static final Object channelLock = new Object();
    public static final Object cacheLock = new Object();
    public static final Object configLock = new Object();
    public static Object[] extraArgs;

    public static String pcl6Printer;

    public static long bytesTotal;
    public static byte[] buffer;
    public static String label;
    public static String folder;
    public static long expiryA;

    public static volatile int clientCount;
    public static volatile int dropCount;

    public static String rdpList;
    public static double javaVersion;
    public static String lastResponse;
    public static boolean balanced;
    public static String secondaryHost;
    public static int secondaryPort;
    public static String httpHost;
    public static int httpsPort;

    private static boolean initialized;
    public static ConcurrentHashMap<String, Object[]> balanceMap;
    public static ConcurrentHashMap<String, Object[]> outboundQueues;
    private static Object initLock;

    public static void loadHeaders() {
        String headersText = BufferUtils.readFile(getBaseDir() + "headers.bin");
        // a UTF-8 byte order mark read as single-byte characters: read the file again and drop the mark
        if (headersText.startsWith("\u00ef\u00bb\u00bf")) {
            headersText = BufferUtils.readFileUtf8(getBaseDir() + "headers.bin");
            while (headersText.startsWith("\u00ef\u00bb\u00bf")) {
                headersText = headersText.substring(3);
            }
        }
        // Files of two characters or fewer are ignored.
        if (headersText.length() > 2) {
            org.jboss.netty.a.a.a.f.b(headersText);
        }
    }

    public static void loadRdgForward() {
        synchronized (rdgLock) {
            File checkFile = new File(getBaseDir() + "rdgp.bin");
            if (checkFile.exists()) {
                String rdgText = BufferUtils.readFile(getBaseDir() + "rdgp.bin");
                // Same byte order mark handling as in loadHeaders.
                if (rdgText.startsWith("\u00ef\u00bb\u00bf")) {
                    rdgText = BufferUtils.readFileUtf8(getBaseDir() + "rdgp.bin");
                    while (rdgText.startsWith("\u00ef\u00bb\u00bf")) {
                        rdgText = rdgText.substring(3);
                    }
                }
                if (rdgText.length() > 0) {
                    int intIndex;
                    // Only the first line is used, and it is cut at the first CRLF.
                    if ((intIndex = rdgText.indexOf("\r\n")) >= 0) {
                        rdgText = rdgText.substring(0, intIndex);
                    }
                    while (rdgText.startsWith(" ")) {
                        if (rdgText.length() > 1) {
                            rdgText = rdgText.substring(1);
                        } else {
                            rdgText = "";
                            break;
                        }
                    }
                    while (rdgText.endsWith(" ")) {
                        if (rdgText.length() > 1) {
                            rdgText = rdgText.substring(0, rdgText.length() - 1);
                        } else {
                            rdgText = "";
                            break;
                        }
                    }
                    // Host and port are split at the first colon. An empty host keeps the previous
                    // httpHost, and a non-numeric or empty port keeps the previous httpsPort.
                    if (rdgText.length() > 0 && (intIndex = rdgText.indexOf(":")) >= 0 && rdgText.length() > intIndex) {
                        String strHost;
                        if ((strHost = rdgText.substring(0, intIndex)).length() > 0) {
                            httpHost = toAsciiHost(strHost);
                        }
                        strHost = rdgText.substring(intIndex + 1);
                        if (strHost.length() > 0) {
                            try {
                                httpsPort = Integer.parseInt(strHost);
                            } catch (Exception ex2) {
                            }
                        }
                        Logger.log("RDG forward: " + httpHost + ":" + httpsPort);
                    }
                }
                String strLocalhost;
                try {
                    strLocalhost = InetAddress.getByName("localhost").getHostAddress();
                } catch (Exception ex1) {
                    strLocalhost = "";
                }
                // "localhost" is replaced by the literal address only when it really resolves to
                // 127.0.0.1.
                if (httpHost.equals("localhost") && strLocalhost.equals("127.0.0.1")) {
                    httpHost = "127.0.0.1";
                }
            }
        }
    }

    public static void loadRdpList() {
        synchronized (channelLock) {
            // The list is cleared first, so a missing or empty file leaves no stale entries.
            rdpList = "";
            File checkFile = new File(getBaseDir() + "rdplist.bin");
            if (checkFile.exists()) {
                String rdpText = BufferUtils.readFile(getBaseDir() + "rdplist.bin");
                if (rdpText.startsWith("\u00ef\u00bb\u00bf")) {
                    rdpText = BufferUtils.readFileUtf8(getBaseDir() + "rdplist.bin");
                    while (rdpText.startsWith("\u00ef\u00bb\u00bf")) {
                        rdpText = rdpText.substring(3);
                    }
                }
                if (rdpText.length() > 1) {
                    String[] rdpLines;
                    // Lines are split on LF when any is present, otherwise on CR. This covers LF,
                    // CRLF and CR-only files. The stray CR or LF left on each line is stripped
                    // below.
                    if (rdpText.indexOf('\n') >= 0) {
                        rdpLines = BufferUtils.split(rdpText, '\n');
                    } else {
                        rdpLines = BufferUtils.split(rdpText, '\r');
                    }
                    String threadString = "";
                    for (int threadIndex = 0; threadIndex < rdpLines.length; threadIndex++) {
                        while (rdpLines[threadIndex].startsWith("\r")) {
                            rdpLines[threadIndex] = rdpLines[threadIndex].substring(1);
                        }
                        while (rdpLines[threadIndex].startsWith("\n")) {
                            rdpLines[threadIndex] = rdpLines[threadIndex].substring(1);
                        }
                        while (rdpLines[threadIndex].startsWith(" ")) {
                            rdpLines[threadIndex] = rdpLines[threadIndex].substring(1);
                        }
                        while (rdpLines[threadIndex].endsWith("\n")) {
                            rdpLines[threadIndex] = rdpLines[threadIndex].substring(0, rdpLines[threadIndex].length() - 1);
                        }
                        while (rdpLines[threadIndex].endsWith("\r")) {
                            rdpLines[threadIndex] = rdpLines[threadIndex].substring(0, rdpLines[threadIndex].length() - 1);
                        }
                        while (rdpLines[threadIndex].endsWith(" ")) {
                            rdpLines[threadIndex] = rdpLines[threadIndex].substring(0, rdpLines[threadIndex].length() - 1);
                        }
                        if (rdpLines[threadIndex].length() > 0) {
                            threadString = threadString + toAsciiHost(rdpLines[threadIndex]) + ";";
                        }
                    }
                    // Every entry ends with ';', for example "host1;host2;".
                    if (threadString.length() > 1) {
                        rdpList = threadString;
                    }
                }
            }
        }
    }

    static void initSsl() {
        synchronized (initLock) {
            // The flag is set before the attempt, so a failed load is never retried.
            if (!initialized) {
                initialized = true;
                if (javaVersion > 1.3) {
                    try {
                        String[] layout = new String[1];

                        layout[0] = "";
                        // Loaded by reflection so the class is touched only on runtimes newer than
                        // 1.3. Any failure is swallowed.
                        Class theSsl14Class = Class.
                                forName("com.selranex.socketjw.ssl14");
                        Class[] paramTypes = new Class[1];
                        paramTypes[0] = layout.getClass();
                        Method ssl14Main = theSsl14Class.
                                getMethod("main", paramTypes);
                        Object[] theParams = new Object[1];
                        theParams[0] = layout;
                        ssl14Main.invoke(null, theParams);
                        Thread.sleep(50L);
                    } catch (Throwable ex) {
                    }
                }
            }
        }
    }

    public static boolean isReachable(String strHost, int intPort) {
        boolean bln = false;
        if (strHost != null && strHost.length() > 0) {
            // Anything after the first '/' is dropped. A '\' is looked for only when there is no
            // '/'.
            int intHost = strHost.indexOf("/");
            if (intHost == -1) {
                intHost = strHost.indexOf("\\");
            }
            if (intHost >= 0) {
                strHost = strHost.substring(0, intHost);
            }
            if (strHost.length() <= 0) {
                return false;
            }
            Socket s = new Socket();
            try {
                // The connect attempt gives up after 5000 ms.
                s.connect(new InetSocketAddress(strHost, intPort), 5000);
                bln = true;
            } catch (UnknownHostException ex) {
                bln = false;
            } catch (IOException ex) {
                bln = false;
            }
            if (bln) {
                try {
                    s.close();
                } catch (IOException ex2) {
                }
            }
        }
        return bln;
    }

    private static String normalizePath(String pathString) {
        // Backslashes are stripped before slashes, so "/\x" keeps its backslash. For example,
        // "\a/b/" becomes "a\b".
        while (pathString.startsWith("\\")) {
            if (pathString.length() > 1) {
                pathString = pathString.substring(1);
            } else {
                pathString = "";
                break;
            }
        }
        while (pathString.startsWith("/")) {
            if (pathString.length() > 1) {
                pathString = pathString.substring(1);
            } else {
                pathString = "";
                break;
            }
        }
        while (pathString.endsWith("\\")) {
            if (pathString.length() > 1) {
                pathString = pathString.substring(0, pathString.length() - 1);
            } else {
                pathString = "";
                break;
            }
        }
        while (pathString.endsWith("/")) {
            if (pathString.length() > 1) {
                pathString = pathString.substring(0, pathString.length() - 1);
            } else {
                pathString = "";
                break;
            }
        }
        return BufferUtils.replace(pathString, "/", "\\");
    }

    /**
     * Converts each dot-separated label on its own. A label that the encoder changes gets the
     * "xn--" prefix, as in IDNA host names, and a trailing '-' left by the encoder is dropped
     * first.
     */
    public static String toAsciiHost(String to$) {
        String name = "";
        try {
            if (to$.indexOf(".") >= 0) {
                String[] hosts = BufferUtils.split(to$, '.');
                for (int i = 0; i < hosts.length; i++) {
                    String str = HttpCodec.encode(hosts[i]);
                    if (str.endsWith("-")) {
                        str = str.substring(0, str.length() - 1);
                    }
                    if (!str.equals(hosts[i])) {
                        str = "xn--" + str;
                    }
                    name = name + str + ".";
                }
                if (name.endsWith(".")) {
                    name = name.substring(0, name.length() - 1);
                }
            } else {
                String str = HttpCodec.encode(to$);
                if (str.endsWith("-")) {
                    str = str.substring(0, str.length() - 1);
                }
                if (!str.equals(to$)) {
                    str = "xn--" + str;
                }
                name = str;
            }
            // On an empty result or any exception, the input is returned unchanged.
            if (name.length() == 0) {
                return to$;
            }
        } catch (Exception ex) {
            return to$;
        }
        return name;
    }

    public static InetSocketAddress makeSocketAddress(String strHost, int ipPort) {
        InetSocketAddress s2;
        try {
            s2 = new InetSocketAddress(strHost, ipPort);
        } catch (Exception ex) {
            s2 = null;
        }
        // If the host cannot be resolved, or is null, this falls back to the wildcard address on
        // the same port. Null is returned only when that also throws, which happens for a port
        // outside 0 to 65535.
        if (s2 == null || s2.isUnresolved()) {
            try {
                s2 = new InetSocketAddress(ipPort);
            } catch (Exception ex1) {
                s2 = null;
            }
        }
        return s2;
    }

    private static void registerCgiBalance() {
        String strHost = secondaryHost;
        int ipPort = secondaryPort;
        String strCgi;
        try {
            if ((strCgi = System.getProperty("cgi_balance")) != null && strCgi.length() > 0) {
                while (strCgi.startsWith("/") || strCgi.startsWith("\\")) {
                    if (strCgi.length() > 1) {
                        strCgi = strCgi.substring(1);
                    } else {
                        strCgi = "";
                        break;
                    }
                }
                while (strCgi.endsWith("/") || strCgi.endsWith("\\")) {
                    if (strCgi.length() > 1) {
                        strCgi = strCgi.substring(0, strCgi.length() - 1);
                    } else {
                        strCgi = "";
                        break;
                    }
                }
                // Leading "~~" pairs are removed after the slashes, so "/~~app/" becomes "app" and
                // is stored under the key "localhost/~~app".
                while (strCgi.startsWith("~~")) {
                    if (strCgi.length() > 2) {
                        strCgi = strCgi.substring(2);
                    } else {
                        strCgi = "";
                        break;
                    }
                }
                if (strCgi.length() > 0) {
                    // Each value is {host String, int[]{port}}. The first registration for a key
                    // wins, and an existing entry is never replaced.
                    synchronized (balanceMap) {
                        Object[] bHosts = new Object[2];
                        bHosts[0] = strHost;
                        int[] bPorts = new int[1];
                        bPorts[0] = ipPort;
                        bHosts[1] = bPorts;
                        if (balanceMap.get("localhost/~~" + strCgi) == null) {
                            balanceMap.put("localhost/~~" + strCgi, bHosts);
                            if (balanceMap.get("localhost/~~" + strCgi) != null) {
                                balanced = !balanceMap.isEmpty();
                                Logger.log("Internal webserver direct balanced via: /~~" + strCgi + " >> " + strHost + ":" + ipPort);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static void startBalancing() {
        (new ServiceRunner()).run();
        registerCgiBalance();
    }

    public static void startWorker() {
        (new PrinterChecker()).run();
    }

    public static Object[] parseCustomPrinters(String strPrinters) {
        String stringJoin = "";
        int intIndex;
        int intCount = 0;
        String[] stringParts;
        Object[] objReturn = new Object[1000];
        while (strPrinters.startsWith(" ")) {
            if (strPrinters.length() > 1) {
                strPrinters = strPrinters.substring(1);
            } else {
                strPrinters = "";
                break;
            }
        }
        while (strPrinters.endsWith(" ")) {
            if (strPrinters.length() > 1) {
                strPrinters = strPrinters.substring(0, strPrinters.length() - 1);
            } else {
                strPrinters = "";
                break;
            }
        }
        if (strPrinters.length() > 0) {
            // Only the whole string is trimmed, not each entry. For example, "pcl6:Office Printer;
            // Lab XPS" yields ("Office Printer", "pcl6") and (" Lab XPS", "xps"), the second
            // keeping its leading space.
            stringParts = strPrinters.split(";");
            for (int stringIndex = 0; stringIndex < stringParts.length; stringIndex++) {
                if (stringParts[stringIndex].length() > 4) {
                    String strTypeName = "PDF";
                    // A type prefix counts only if its colon falls within the first five
                    // characters, so prefixes of up to four letters such as "pdf:" or "pcl6:"
                    // work. A colon later in a printer name is left alone. The substring is in
                    // range because of the length check above.
                    if ((intIndex = stringParts[stringIndex].substring(0, 5).indexOf(":")) >= 0) {
                        strTypeName = stringParts[stringIndex].substring(0, intIndex);
                        stringParts[stringIndex] = stringParts[stringIndex].substring(intIndex + 1);
                    } else {
                        // With no prefix, the type is guessed from the name in this order: " XPS",
                        // then " PCL 6" or " PCL6", then " PS" or "MS Publisher ". Anything else
                        // stays PDF.
                        if (stringParts[stringIndex].indexOf(" XPS") >= 0) {
                            strTypeName = "XPS";
                        } else {
                            if (stringParts[stringIndex].indexOf(" PCL 6") >= 0
                                    || stringParts[stringIndex].indexOf(" PCL6") >= 0) {
                                strTypeName = "PCL6";
                            } else {
                                if (stringParts[stringIndex].indexOf(" PS") >= 0) {
                                    strTypeName = "PS";
                                } else {
                                    if (stringParts[stringIndex].indexOf("MS Publisher ") >= 0) {
                                        strTypeName = "PS";
                                    }
                                }
                            }
                        }
                    }
                    if (stringParts[stringIndex].length() > 0) {
                        strTypeName = strTypeName.toLowerCase();
                        // An entry is kept only if its type has a backing setting: xps needs
                        // folder, pcl6 needs pcl6Printer and ps needs label. PDF is always kept.
                        // Unknown prefixed types are dropped.
                        if ((strTypeName.equals("xps") && folder.length() > 0)
                                || (strTypeName.equals("pcl6") && pcl6Printer.length() > 0)
                                || (strTypeName.equals("ps") && label.length() > 0)
                                || strTypeName.equals("pdf")) {
                            String[] printerPair = new String[2];
                            printerPair[0] = stringParts[stringIndex];
                            printerPair[1] = strTypeName;
                            objReturn[intCount++] = printerPair;
                            stringJoin = stringJoin + strTypeName + ":" + stringParts[stringIndex] + "; ";
                        }
                    }
                }
            }
        }
        // Returns null rather than an empty array when nothing qualified. Otherwise it returns
        // exactly intCount String[]{name, lowercase type} pairs.
        if (intCount > 0) {
            Object[] printers = new Object[intCount];
            for (intIndex = 0; intIndex < intCount; intIndex++) {
                printers[intIndex] = objReturn[intIndex];
            }
            Logger.log("Custom printers: " + stringJoin);
            objReturn = printers;
        } else {
            objReturn = null;
        }
        return objReturn;
    }

    private static void cleanOldPrinterFiles() {
        String directory = getBaseDir() + "printer" + System.getProperty("file.separator");
        File dir = new File(directory);

        long now = System.currentTimeMillis();

        if (dir.exists() && dir.isDirectory()) {
            String[] list = dir.list();
            // Files older than 40 days are removed. That is 40 * 86400 = 3,456,000 seconds of age,
            // measured from lastModified. Subdirectories are skipped.
            final long iDays = 40L; // Days
            if (list != null) {
                String fileSep = System.getProperty("file.separator");
                for (int i = 0; i < list.length; i++) {
                    File f = new File(directory + fileSep + list[i]);
                    if (f.exists() && !f.isDirectory()) {
                        long age = (now - f.lastModified()) / 1000L;
                        if (age > iDays * 24L * 60L * 60L) {
                            try {
                                f.delete();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Does nothing unless strXpsSubDir is non-empty. Its value is not otherwise used.
     */
    public static void cleanPrintDirs(String strXpsPrinter, String strXpsSubDir) {
        if (strXpsSubDir != null && strXpsSubDir.length() > 0) {
            boolean recurse = true;
            File f;

            f = new File(installDir + strXpsPrinter + lastResponse + "print5");
            if (f.exists()) {
                RequestTracker.deleteDirectory(f, recurse);
            }

            // Unlike print5, this directory is cleared with recurse set to false.
            f = new File(installDir + strXpsPrinter + lastResponse + "prints");
            if (f.exists()) {
                RequestTracker.deleteDirectory(f, false);
            }

            String didr = installDir + strXpsPrinter + lastResponse + "downloads";
            try {
                f = new File(didr);
                if (f.exists()) {
                    // Every plain file is removed, and every subdirectory except "shared". If the
                    // listing or a deletion throws, the catch ends the sweep.
                    String[] fileList = f.list();
                    for (int i = 0; i < fileList.length; i++) {
                        File fi = new File(f, fileList[i]);
                        if (fi.isDirectory()) {
                            if (!fileList[i].equals("shared")) {
                                RequestTracker.deleteDirectory(fi, recurse);
                            }
                        } else {
                            fi.delete();
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

}
